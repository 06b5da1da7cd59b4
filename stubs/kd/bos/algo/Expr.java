/* Stand-in for the platform's data-set engine (kd.bos.algo): the expression language of data sets, entity
 * queries and QFilter. One item is an expression with an optional alias ("expr as a", "expr a", "'12'currency").
 * Literals 12, 12L, 100.00, 1.2E+3, 'text', null, true, false; names (dotted paths allowed; a token of letters,
 * digits and _ that is not a number is a name even when it starts with a digit); ? bound to a parameter; unary -;
 * * / + - (+ with a text operand concatenates); = == != <> < <= > >=; is [not] null; [not] in (list) or in name;
 * [not] like; and, or, not; parentheses; case [x] when .. then .. [else ..] end; concat, cast, round, to_char,
 * and sum (only in DataSet.executeSql and GroupbyDataSet). Nulls: arithmetic with null gives null, a comparison
 * with null is false, except x = null (x is null) and x != null (x is not null); null is false as a condition. */
package kd.bos.algo;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Expr {
    /** A quoted text, a number (not followed by a name character), a name, or an operator. */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[lL]?)(?![\\w.$])"
            + "|([\\w.$]+)|(==|!=|<>|<=|>=|[-()+*/=<>,?]))", Pattern.UNICODE_CHARACTER_CLASS);
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "is", "null", "in", "like", "case", "when", "then", "else", "end", "as", "true", "false"));
    private static final List<String> COMPARE = Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");
    private static final List<String> CASTS = Arrays.asList("string", "long", "integer", "bigdecimal");

    private final String src;
    private final String text;
    private final String alias;
    final Node root;
    private final Set<String> names = new LinkedHashSet<>();
    /** Names after "in" without a list: parameters of DataSet.filter(expr, params). */
    final Set<String> params = new LinkedHashSet<>();
    private final List<Tok> toks;
    private final Object[] args;
    private int pos;
    private int argIndex;

    private Expr(String src, Object[] args) {
        this.src = src;
        this.args = args;
        this.toks = lex(src);
        if (toks.isEmpty()) throw error("empty expression");
        root = parseOr();
        text = src.substring(toks.get(0).start, toks.get(pos - 1).end).trim();
        String a = null;
        if (accept("as")) {
            a = aliasName();
        } else if (pos < toks.size() && toks.get(pos).kind == 'i' && !KEYWORDS.contains(toks.get(pos).text.toLowerCase())) {
            a = aliasName();
        }
        if (pos < toks.size()) throw error("unexpected '" + toks.get(pos).text + "'");
        alias = a;
    }

    public static Expr parse(String text) {
        return new Expr(text, null);
    }

    /** Each ? in the text is a literal bound to the next parameter. */
    public static Expr parse(String text, Object... params) {
        return new Expr(text, params);
    }

    /** Parses a comma list of items, splitting on commas outside parentheses and quotes; blank items are skipped. */
    public static List<Expr> parseList(String commaList) {
        List<Expr> out = new ArrayList<>();
        for (String item : split(commaList)) {
            if (!item.trim().isEmpty()) out.add(parse(item));
        }
        return out;
    }

    public String getAlias() {
        return alias;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return alias != null ? alias : text;
    }

    public Set<String> getNames() {
        return Collections.unmodifiableSet(names);
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    /** The argument of a top-level sum(..), or null. */
    Node sumArg() {
        return "fn".equals(root.kind) && "sum".equals(root.value) ? root.kids[0] : null;
    }

    // ---------------------------------------------------------------- lexer and parser

    private static final class Tok {
        final char kind; // s string, n number, i identifier or keyword, o operator
        final String text;
        final int start;
        final int end;

        Tok(char kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        for (int i = 0; !s.substring(i).trim().isEmpty(); i = m.end()) {
            if (!m.region(i, s.length()).lookingAt()) throw error("unexpected '" + s.substring(i).trim().charAt(0) + "'");
            int g = m.group(1) != null ? 1 : m.group(2) != null ? 2 : m.group(3) != null ? 3 : 4;
            out.add(new Tok("snio".charAt(g - 1), m.group(g), m.start(g), m.end(g)));
        }
        return out;
    }

    private static Object number(String t) {
        String digits = t.replaceAll("[lL]$", "");
        return digits.matches("\\d{1,18}") ? (Object) Long.valueOf(digits) : new BigDecimal(digits);
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Cannot parse expression '" + src + "': " + what);
    }

    private boolean peekIs(String s) {
        if (pos >= toks.size()) return false;
        Tok t = toks.get(pos);
        return (t.kind == 'o' || t.kind == 'i') && t.text.equalsIgnoreCase(s);
    }

    private boolean accept(String s) {
        if (!peekIs(s)) return false;
        pos++;
        return true;
    }

    private void expect(String s) {
        if (!accept(s)) throw error("expected '" + s + "'" + (pos < toks.size() ? " at '" + toks.get(pos).text + "'" : " at the end"));
    }

    private Tok next() {
        if (pos >= toks.size()) throw error("unexpected end");
        return toks.get(pos++);
    }

    private String aliasName() {
        Tok t = next();
        if (t.kind != 'i') throw error("expected an alias at '" + t.text + "'");
        return t.text;
    }

    private Node parseOr() {
        Node l = parseAnd();
        while (accept("or")) l = new Node("or", null, l, parseAnd());
        return l;
    }

    private Node parseAnd() {
        Node l = parseNot();
        while (accept("and")) l = new Node("and", null, l, parseNot());
        return l;
    }

    private Node parseNot() {
        return accept("not") ? new Node("not", null, parseNot()) : parseCompare();
    }

    private Node parseCompare() {
        Node l = parseAdd();
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return new Node("test", not ? "is not null" : "is null", l);
        }
        boolean not = accept("not");
        if (accept("in")) return new Node("test", not ? "not in" : "in", l, parseInList());
        if (accept("like")) return new Node("test", not ? "not like" : "like", l, parseAdd());
        if (not) throw error("expected 'in' or 'like' after 'not'");
        if (pos < toks.size() && toks.get(pos).kind == 'o' && COMPARE.contains(toks.get(pos).text)) {
            String op = next().text;
            Node r = parseAdd();
            boolean eq = op.equals("=") || op.equals("==");
            if ((eq || op.equals("!=") || op.equals("<>")) && (r.isNull() || l.isNull())) {
                return new Node("test", eq ? "is null" : "is not null", r.isNull() ? l : r);
            }
            return new Node("test", op, l, r);
        }
        return l;
    }

    private Node parseInList() {
        if (accept("(")) return new Node("list", null, items());
        if (pos < toks.size() && toks.get(pos).kind == 'i' && !KEYWORDS.contains(toks.get(pos).text.toLowerCase())) {
            String name = next().text;
            params.add(name);
            return new Node("param", name);
        }
        return parsePrimary();
    }

    private Node parseAdd() {
        Node l = parseMul();
        while (peekIs("+") || peekIs("-")) l = new Node(next().text, null, l, parseMul());
        return l;
    }

    private Node parseMul() {
        Node l = parseUnary();
        while (peekIs("*") || peekIs("/")) l = new Node(next().text, null, l, parseUnary());
        return l;
    }

    private Node parseUnary() {
        if (accept("-")) return new Node("neg", null, parseUnary());
        if (accept("+")) return parseUnary();
        return parsePrimary();
    }

    private Node parsePrimary() {
        Tok t = next();
        if (t.kind == 'n') return new Node("lit", number(t.text));
        if (t.kind == 's') return new Node("lit", t.text.substring(1, t.text.length() - 1).replace("''", "'"));
        if (t.kind == 'o') {
            if (t.text.equals("(")) {
                Node e = parseOr();
                expect(")");
                return e;
            }
            if (t.text.equals("?")) {
                if (args == null || argIndex >= args.length) throw error("no parameter for ?");
                return new Node("lit", args[argIndex++]);
            }
            throw error("unexpected '" + t.text + "'");
        }
        String word = t.text.toLowerCase();
        if (word.equals("null")) return new Node("lit", null);
        if (word.equals("true") || word.equals("false")) return new Node("lit", Boolean.valueOf(word));
        if (word.equals("case")) return parseCase();
        if (KEYWORDS.contains(word)) throw error("unexpected '" + t.text + "'");
        if (accept("(")) return parseCall(word);
        names.add(t.text);
        return new Node("name", t.text);
    }

    private Node parseCase() {
        List<Node> k = new ArrayList<>();
        k.add(peekIs("when") ? null : parseOr());
        while (accept("when")) {
            k.add(parseOr());
            expect("then");
            k.add(parseOr());
        }
        if (k.size() == 1) throw error("case without when");
        k.add(accept("else") ? parseOr() : null);
        expect("end");
        return new Node("case", null, k.toArray(new Node[0]));
    }

    private Node parseCall(String fn) {
        if (fn.equals("cast")) {
            Node x = parseOr();
            expect("as");
            String type = next().text.toLowerCase();
            if (!CASTS.contains(type)) throw error("cannot cast to " + type);
            expect(")");
            return new Node("cast", type, x);
        }
        Node[] a = items();
        boolean ok = fn.equals("concat") ? a.length >= 1 : fn.equals("round") ? a.length == 1 || a.length == 2
                : (fn.equals("to_char") && a.length == 2) || (fn.equals("sum") && a.length == 1);
        if (!ok) throw error("unknown function or wrong arguments: " + fn + "(" + a.length + " arguments)");
        return new Node("fn", fn, a);
    }

    /** The comma-separated items up to the closing parenthesis, the opening one being read. */
    private Node[] items() {
        List<Node> out = new ArrayList<>();
        if (!accept(")")) {
            do {
                out.add(parseOr());
            } while (accept(","));
            expect(")");
        }
        return out.toArray(new Node[0]);
    }

    // ---------------------------------------------------------------- evaluation

    static final class Node {
        final String kind;
        final Object value;
        final Node[] kids;

        Node(String kind, Object value, Node... kids) {
            this.kind = kind;
            this.value = value;
            this.kids = kids;
        }

        boolean isNull() {
            return kind.equals("lit") && value == null;
        }

        Object eval(Function<String, Object> r) {
            switch (kind) {
                case "lit":
                    return value;
                case "name":
                case "param":
                    return r.apply((String) value);
                case "neg":
                    return arith('-', 0L, kids[0].eval(r));
                case "+":
                case "-":
                case "*":
                case "/":
                    return arith(kind.charAt(0), kids[0].eval(r), kids[1].eval(r));
                case "test": {
                    Object a = kids[0].eval(r);
                    Object b = kids.length == 1 ? null : kids[1].eval(r);
                    return kids.length == 1 ? test(a, (String) value, null) : a != null && b != null && test(a, (String) value, b);
                }
                case "list":
                    return Arrays.stream(kids).map(k -> k.eval(r)).collect(Collectors.toList());
                case "and":
                    return isTrue(kids[0].eval(r)) && isTrue(kids[1].eval(r));
                case "or":
                    return isTrue(kids[0].eval(r)) || isTrue(kids[1].eval(r));
                case "not":
                    return !isTrue(kids[0].eval(r));
                case "case": {
                    Object base = kids[0] == null ? null : kids[0].eval(r);
                    for (int i = 1; i < kids.length - 1; i += 2) {
                        boolean hit = kids[0] == null ? isTrue(kids[i].eval(r)) : base != null && test(base, "=", kids[i].eval(r));
                        if (hit) return kids[i + 1].eval(r);
                    }
                    Node otherwise = kids[kids.length - 1];
                    return otherwise == null ? null : otherwise.eval(r);
                }
                case "cast":
                    return cast((String) value, kids[0].eval(r));
                default:
                    return call((String) value, r);
            }
        }

        private Object call(String fn, Function<String, Object> r) {
            switch (fn) {
                case "concat":
                    StringBuilder sb = new StringBuilder();
                    for (Node k : kids) {
                        Object v = k.eval(r);
                        if (v != null) sb.append(toText(v));
                    }
                    return sb.toString();
                case "round": {
                    Object v = kids[0].eval(r);
                    int scale = kids.length > 1 ? num(kids[1].eval(r)).intValue() : 0;
                    return v == null ? null : toBD(num(v)).setScale(scale, RoundingMode.HALF_UP);
                }
                case "to_char": {
                    Object v = kids[0].eval(r);
                    if (!(v instanceof Date)) return toText(v);
                    return new SimpleDateFormat(toText(kids[1].eval(r))).format((Date) v);
                }
                default:
                    throw new IllegalArgumentException("sum(..) is only allowed in executeSql and groupBy sums");
            }
        }

        /** The type of the value when the values themselves do not tell it. */
        DataType type(Function<String, DataType> fields) {
            switch (kind) {
                case "lit":
                    return DataType.of(value);
                case "name":
                    return fields.apply((String) value);
                case "neg":
                    return kids[0].type(fields);
                case "+":
                case "-":
                case "*": {
                    DataType a = kids[0].type(fields);
                    DataType b = kids[1].type(fields);
                    if (kind.equals("+") && (a == DataType.StringType || b == DataType.StringType)) return DataType.StringType;
                    if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) return DataType.BigDecimalType;
                    return a.isNumber() && b.isNumber() ? DataType.LongType : DataType.UnknownType;
                }
                case "/":
                    return DataType.BigDecimalType;
                case "case":
                    for (int i = 2; i <= kids.length; i += 2) {
                        Node k = kids[Math.min(i, kids.length - 1)];
                        DataType t = k == null ? DataType.UnknownType : k.type(fields);
                        if (t != DataType.UnknownType) return t;
                    }
                    return DataType.UnknownType;
                case "cast":
                    return value.equals("string") ? DataType.StringType : value.equals("long") ? DataType.LongType
                            : value.equals("integer") ? DataType.IntegerType : DataType.BigDecimalType;
                case "fn":
                    return value.equals("round") ? DataType.BigDecimalType : value.equals("sum") ? kids[0].type(fields) : DataType.StringType;
                default:
                    return DataType.BooleanType;
            }
        }
    }

    // ---------------------------------------------------------------- value rules

    /** Condition truth: null is false; a number is true when not zero; text when "true" or "1". */
    public static boolean isTrue(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return toBD(num(v)).signum() != 0;
        if (v instanceof String) return ((String) v).trim().equalsIgnoreCase("true") || ((String) v).trim().equals("1");
        return false;
    }

    /**
     * Compares as QFilter does: = == != <> < <= > >= like "not like" in "not in" (right a collection, an array
     * or one value) "is null" "is not null". A null right side of = or != means is null / is not null; any other
     * comparison with a null operand is false.
     */
    public static boolean test(Object left, String op, Object right) {
        String o = op.trim().toLowerCase().replaceAll("\\s+", " ");
        if (o.equals("is null") || o.equals("is not null")) return (left == null) == o.equals("is null");
        if (o.equals("in") || o.equals("not in")) return left != null && contains(right, left) == o.equals("in");
        boolean eq = o.equals("=") || o.equals("==");
        if (right == null && (eq || o.equals("!=") || o.equals("<>"))) return (left == null) == eq;
        if (left == null || right == null) return false;
        if (o.equals("like") || o.equals("not like")) return like(left, right) == o.equals("like");
        int c = cmp(left, right);
        switch (o) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("Unknown compare operator: " + op);
        }
    }

    /** Ordering for orderBy: nulls first, numbers by value (also against numeric text), dates, then text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return cmp(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            a = boolNumber(a);
            b = boolNumber(b);
        }
        if (a instanceof Date && b instanceof String && parseDate((String) b) != null) b = parseDate((String) b);
        if (b instanceof Date && a instanceof String && parseDate((String) a) != null) a = parseDate((String) a);
        if (a instanceof Number || b instanceof Number) {
            Number x = a instanceof Number ? num(a) : a instanceof String ? parseNumber((String) a) : null;
            Number y = b instanceof Number ? num(b) : b instanceof String ? parseNumber((String) b) : null;
            if (x != null && y != null) return toBD(x).compareTo(toBD(y));
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return toText(a).compareTo(toText(b));
    }

    /** A Boolean, or the text true / false, as 1 or 0. */
    private static Object boolNumber(Object v) {
        String t = v instanceof String ? ((String) v).trim() : String.valueOf(v instanceof Boolean ? v : "");
        return t.equalsIgnoreCase("true") ? (Object) 1L : t.equalsIgnoreCase("false") ? (Object) 0L : v;
    }

    private static boolean contains(Object list, Object v) {
        if (list instanceof Collection) {
            for (Object e : (Collection<?>) list) {
                if (contains(e, v)) return true;
            }
            return false;
        }
        if (list != null && list.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(list); i++) {
                if (contains(Array.get(list, i), v)) return true;
            }
            return false;
        }
        return list != null && cmp(v, list) == 0;
    }

    private static boolean like(Object v, Object pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : toText(pattern).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(toText(v)).matches();
    }

    /** Long + - * Long stays Long; / always gives BigDecimal (DECIMAL128, null when dividing by zero). */
    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String)) return toText(a) + toText(b);
        Number x = num(a);
        Number y = num(b);
        if (op == '/') {
            return toBD(y).signum() == 0 ? null : toBD(x).divide(toBD(y), MathContext.DECIMAL128);
        }
        if (x instanceof Long && y instanceof Long) {
            long p = (Long) x;
            long q = (Long) y;
            try {
                return op == '+' ? Math.addExact(p, q) : op == '-' ? Math.subtractExact(p, q) : Math.multiplyExact(p, q);
            } catch (ArithmeticException overflow) {
                // continues in BigDecimal
            }
        }
        BigDecimal p = toBD(x);
        BigDecimal q = toBD(y);
        return op == '+' ? p.add(q) : op == '-' ? p.subtract(q) : p.multiply(q);
    }

    /** Running sum that skips nulls: stays null while only nulls were seen. */
    static Object sum(Object acc, Object v) {
        if (v == null) return acc;
        return acc == null ? num(v) : arith('+', num(acc), num(v));
    }

    private static Object cast(String type, Object v) {
        if (v == null) return null;
        switch (type) {
            case "string":
                return toText(v);
            case "long":
                return num(v).longValue();
            case "integer":
                return num(v).intValue();
            default:
                return toBD(num(v));
        }
    }

    /** A number as Long or BigDecimal; text is parsed, a Boolean is 1 or 0. */
    static Number num(Object v) {
        if (v instanceof Long || v instanceof BigDecimal) return (Number) v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        Number n = v instanceof String ? parseNumber((String) v) : null;
        if (n == null) throw new IllegalArgumentException("Not a number: '" + v + "'");
        return n;
    }

    private static Number parseNumber(String s) {
        try {
            return s.trim().matches("[+-]?\\d{1,18}") ? (Number) Long.valueOf(s.trim()) : new BigDecimal(s.trim());
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    static BigDecimal toBD(Number n) {
        return n instanceof BigDecimal ? (BigDecimal) n : n instanceof Long ? BigDecimal.valueOf((Long) n) : toBD(num(n));
    }

    /** Text of a value: numbers in plain notation, dates as yyyy-MM-dd (with the time when it is not 00:00). */
    static String toText(Object v) {
        if (v == null || v instanceof String) return (String) v;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        return v.toString();
    }

    static Date parseDate(String s) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition p = new ParsePosition(0);
            Date d = f.parse(s.trim(), p);
            if (d != null && p.getIndex() == s.trim().length()) return d;
        }
        return null;
    }

    /** A value as a grouping key: equal numbers of any type give equal keys. */
    static Object key(Object v) {
        return v instanceof Number ? toBD(num(v)).stripTrailingZeros() : v;
    }

    /** Splits on commas outside parentheses and quotes. */
    static List<String> split(String s) {
        String m = mask(s);
        List<String> out = new ArrayList<>();
        int from = 0;
        for (int i = m.indexOf(','); i >= 0; i = m.indexOf(',', i + 1)) {
            out.add(s.substring(from, i));
            from = i + 1;
        }
        out.add(s.substring(from));
        return out;
    }

    /** The text with everything inside quotes or parentheses blanked, so top-level words can be searched. */
    static String mask(String s) {
        char[] c = s.toCharArray();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < c.length; i++) {
            char ch = c[i];
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
                continue;
            } else if (!quoted && ch == ')') {
                depth--;
                continue;
            }
            if (quoted || depth > 0 || ch == '\'') c[i] = ' ';
        }
        return new String(c);
    }
}
