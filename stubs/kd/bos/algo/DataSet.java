/* Stand-in for the platform's data-set engine (kd.bos.algo): an in-memory data set. Its rows never change, so
 * it may be read any number of times; copy() gives an independent one with the same rows; iterator() always
 * starts at the first row, while hasNext()/next() walk a cursor of their own. Column names match
 * case-insensitively and a repeated name reads its first column. Expressions follow Expr; an unknown column name
 * fails with an error that names it. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row> {
    private static final Map<String, Object> NO_PARAMS = Collections.emptyMap();
    private static final Pattern GROUP_BY = Pattern.compile("(?i)\\bgroup\\s+by\\b");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) throw new NoSuchElementException("No more rows");
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(r -> new Row(meta, r)).iterator();
    }

    public void close() {
        // nothing to release in memory
    }

    // ---------------------------------------------------------------- expressions over rows

    /** Fails naming the first name that is neither a column nor a parameter (params: a case-insensitive map). */
    void check(Expr e, Map<String, Object> params) {
        for (Collection<String> names : Arrays.asList(e.getNames(), e.params)) {
            for (String name : names) {
                if (meta.indexOf(name) < 0 && !params.containsKey(name)) throw meta.unknown(name, e);
            }
        }
    }

    Function<String, Object> resolver(Object[] row, Map<String, Object> params) {
        return name -> params.containsKey(name) ? params.get(name) : row[meta.index(name)];
    }

    /** The values of the expressions for every row. */
    private List<Object[]> evaluate(List<Expr> exprs) {
        exprs.forEach(e -> check(e, NO_PARAMS));
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Function<String, Object> r = resolver(row, NO_PARAMS);
            out.add(exprs.stream().map(e -> e.eval(r)).toArray());
        }
        return out;
    }

    /** The column of an expression's values: a plain name keeps its type, others take the type of their values. */
    static Field field(String name, Expr e, List<Object[]> values, int col, Function<String, DataType> types) {
        if ("name".equals(e.root.kind)) return new Field(name, types.apply((String) e.root.value));
        DataType type = null;
        for (Object[] v : values) {
            DataType t = v[col] == null ? type : DataType.of(v[col]);
            type = type == null || t == type ? t : t.isNumber() && type.isNumber() ? DataType.BigDecimalType : type;
        }
        return new Field(name, type != null ? type : e.root.type(types));
    }

    private static List<Expr> parseAll(String[] items) {
        List<Expr> out = new ArrayList<>();
        for (String item : items) out.addAll(Expr.parseList(item));
        return out;
    }

    // ---------------------------------------------------------------- row and column operations

    /** A comma list of items, each an expression with an optional alias. */
    public DataSet select(String items) {
        return select(new String[]{items});
    }

    public DataSet select(String[] items) {
        List<Expr> exprs = parseAll(items);
        List<Object[]> values = evaluate(exprs);
        Field[] fields = new Field[exprs.size()];
        for (int j = 0; j < fields.length; j++) {
            fields[j] = field(exprs.get(j).getName(), exprs.get(j), values, j, meta::typeOf);
        }
        return new DataSet(new RowMeta(fields), values);
    }

    public DataSet filter(String expr) {
        return filter(expr, NO_PARAMS);
    }

    /** Params are read by name, as in "x in setName". */
    public DataSet filter(String expr, Map<String, Object> params) {
        Map<String, Object> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        p.putAll(params == null ? NO_PARAMS : params);
        Expr e = Expr.parse(expr);
        check(e, p);
        return new DataSet(meta, rows.stream().filter(r -> Expr.isTrue(e.eval(resolver(r, p)))).collect(Collectors.toList()));
    }

    /** One data set per condition, in order; with withRest one more of the rows that match none. */
    public DataSet[] splitByFilter(String[] conditions, boolean withRest) {
        DataSet[] out = new DataSet[conditions.length + (withRest ? 1 : 0)];
        Set<Object[]> matched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int c = 0; c < conditions.length; c++) {
            out[c] = filter(conditions[c]);
            matched.addAll(out[c].rows);
        }
        if (withRest) {
            out[conditions.length] = new DataSet(meta, rows.stream().filter(r -> !matched.contains(r)).collect(Collectors.toList()));
        }
        return out;
    }

    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    /** Appends columns; a trailing alias in an expression is ignored, and a name that exists already is shadowed. */
    public DataSet addFields(String[] exprs, String[] names) {
        List<Expr> parsed = Arrays.stream(exprs).map(Expr::parse).collect(Collectors.toList());
        List<Object[]> values = evaluate(parsed);
        int n = meta.getFieldCount();
        Field[] fields = Arrays.copyOf(meta.getFields(), n + names.length);
        for (int j = 0; j < names.length; j++) {
            fields[n + j] = field(names[j].trim(), parsed.get(j), values, j, meta::typeOf);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = Arrays.copyOf(rows.get(i), n + names.length);
            System.arraycopy(values.get(i), 0, row, n, names.length);
            out.add(row);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet addNullField(String name) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name.trim(), DataType.UnknownType);
        return new DataSet(new RowMeta(fields), rows.stream().map(r -> Arrays.copyOf(r, fields.length)).collect(Collectors.toList()));
    }

    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    /** Replaces the values of the named columns; every expression reads the row as it was before. */
    public DataSet updateFields(String[] fieldNames, String[] exprs) {
        int[] index = Arrays.stream(fieldNames).mapToInt(meta::index).toArray();
        List<Expr> parsed = Arrays.stream(exprs).map(Expr::parse).collect(Collectors.toList());
        List<Object[]> values = evaluate(parsed);
        Field[] fields = meta.getFields();
        for (int j = 0; j < index.length; j++) {
            fields[index[j]] = field(fields[index[j]].getName(), parsed.get(j), values, j, meta::typeOf);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i).clone();
            for (int j = 0; j < index.length; j++) row[index[j]] = values.get(i)[j];
            out.add(row);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Removes every column of each name. */
    public DataSet removeFields(String[] fieldNames) {
        Arrays.stream(fieldNames).forEach(meta::index);
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            String name = meta.getField(i).getName();
            if (Arrays.stream(fieldNames).noneMatch(f -> f.trim().equalsIgnoreCase(name))) keep.add(i);
        }
        Field[] fields = keep.stream().map(meta::getField).toArray(Field[]::new);
        List<Object[]> out = rows.stream().map(r -> keep.stream().map(i -> r[i]).toArray()).collect(Collectors.toList());
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : rows) {
            seen.putIfAbsent(Arrays.stream(row).map(Expr::key).collect(Collectors.toList()), row);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    /** Each item "f" or "f desc" (or "f asc"); stable, and nulls come first in either direction. */
    public DataSet orderBy(String[] fields) {
        List<Expr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String f : fields) {
            String s = f.trim();
            String lower = s.toLowerCase();
            boolean d = lower.matches("(?s).*\\s+desc");
            if (d || lower.matches("(?s).*\\s+asc")) s = s.substring(0, s.lastIndexOf(' ')).trim();
            keys.add(Expr.parse(s));
            desc.add(d);
        }
        List<Object[]> values = evaluate(keys);
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (x, y) -> {
            for (int k = 0; k < keys.size(); k++) {
                Object a = values.get(x)[k];
                Object b = values.get(y)[k];
                int c = a == null || b == null ? Expr.compare(a, b) : desc.get(k) ? -Expr.compare(a, b) : Expr.compare(a, b);
                if (c != 0) return c;
            }
            return 0;
        });
        return new DataSet(meta, Arrays.stream(order).map(rows::get).collect(Collectors.toList()));
    }

    /** By position; the column counts must be equal and the result keeps this set's names. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union needs equal column counts: " + Arrays.toString(meta.getFieldNames())
                    + " and " + Arrays.toString(other.meta.getFieldNames()));
        }
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getDataType() == DataType.UnknownType) {
                fields[i] = new Field(fields[i].getName(), other.meta.getField(i).getDataType());
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet map(MapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = rows.stream().map(r -> function.map(new Row(meta, r)).clone()).collect(Collectors.toList());
        return new DataSet(resultMeta, out);
    }

    // ---------------------------------------------------------------- grouping and joins

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /**
     * One row per group of the keys (order of first appearance; a null value is a group of its own; no keys: one
     * group of all rows). An item that is sum(x) sums x over the group, skipping nulls; any other item is read from
     * the group's first row.
     */
    DataSet aggregate(List<Expr> keys, List<Expr> items) {
        keys.forEach(e -> check(e, NO_PARAMS));
        items.forEach(e -> check(e, NO_PARAMS));
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        if (keys.isEmpty()) groups.put(Collections.emptyList(), rows);
        for (Object[] row : keys.isEmpty() ? Collections.<Object[]>emptyList() : rows) {
            Function<String, Object> r = resolver(row, NO_PARAMS);
            List<Object> key = keys.stream().map(k -> Expr.key(k.eval(r))).collect(Collectors.toList());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Function<String, Object> first = group.isEmpty() ? name -> null : resolver(group.get(0), NO_PARAMS);
            Object[] v = new Object[items.size()];
            for (int j = 0; j < v.length; j++) {
                Expr.Node summed = items.get(j).sumArg();
                if (summed == null) {
                    v[j] = items.get(j).eval(first);
                } else {
                    for (Object[] row : group) v[j] = Expr.sum(v[j], summed.eval(resolver(row, NO_PARAMS)));
                }
            }
            out.add(v);
        }
        Field[] fields = new Field[items.size()];
        for (int j = 0; j < fields.length; j++) {
            fields[j] = field(items.get(j).getName(), items.get(j), out, j, meta::typeOf);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** "select items [group by fields]" over this data set; items are group fields or "sum(expr) [as] alias". */
    public DataSet executeSql(String sql) {
        String s = sql.trim();
        if (!s.regionMatches(true, 0, "select", 0, 6) || s.length() < 7 || !Character.isWhitespace(s.charAt(6))) {
            throw new IllegalArgumentException("executeSql needs 'select <items> [group by <fields>]': " + sql);
        }
        s = s.substring(7);
        Matcher m = GROUP_BY.matcher(Expr.mask(s));
        boolean grouped = m.find();
        String items = grouped ? s.substring(0, m.start()) : s;
        List<Expr> keys = grouped ? Expr.parseList(s.substring(m.end())) : Collections.emptyList();
        List<Expr> parsed = Expr.parseList(items);
        if (keys.isEmpty() && parsed.stream().allMatch(e -> e.sumArg() == null)) return select(items);
        return aggregate(keys, parsed);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.FULL);
    }
}
