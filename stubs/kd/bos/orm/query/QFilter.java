/* Stand-in for the platform's query filter (kd.bos.orm.query.QFilter): a comparison of an entity path with
 * a value, or an expression, combined with other filters by and/or in the order they were added. A
 * DynamicObject value, alone or inside a collection or array, stands for its id. Serialized by fastjson
 * as its readable text. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements JSONAware {

    private static final Set<String> OPERATORS = new LinkedHashSet<>(Arrays.asList(
            "=", "==", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null"));

    private final String property;
    private final String cp;
    private final Object value;
    private final String exprText;
    private final Object[] params;
    private final Expr expr;
    /** Each entry is {"and" or "or", QFilter}, applied left to right to all that came before. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp == null ? "" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("Unknown compare operator: " + cp);
        }
        this.property = property;
        this.cp = op;
        this.value = value;
        this.exprText = null;
        this.params = null;
        this.expr = null;
    }

    private QFilter(String exprText, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.exprText = exprText;
        this.params = params == null ? new Object[0] : params;
        this.expr = Expr.parse(exprText, Arrays.stream(this.params).map(QFilter::idOf).toArray());
    }

    /** A filter written in the expression language; each ? takes the next parameter. */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, params);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Changes this filter into (all so far) and filter, and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Changes this filter into (all so far) or filter, and returns it. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter copy() {
        QFilter copy = property != null ? new QFilter(property, cp, value) : new QFilter(exprText, params);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row holds, the resolver giving the value of each path (stand-in only). */
    public boolean test(Function<String, Object> resolver) {
        boolean result = expr != null ? Expr.isTrue(expr.eval(resolver)) : compare(resolver.apply(property));
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && filter.test(resolver) : result || filter.test(resolver);
        }
        return result;
    }

    /** Every path the filter reads (stand-in only). */
    public Set<String> names() {
        Set<String> names = new LinkedHashSet<>();
        if (expr != null) {
            names.addAll(expr.getNames());
        } else {
            names.add(property);
        }
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).names());
        }
        return names;
    }

    private boolean compare(Object left) {
        if (!"in".equals(cp) && !"not in".equals(cp)) {
            return Expr.test(left, cp, idOf(value));
        }
        List<Object> values = values(value);
        return !("in".equals(cp) && values.isEmpty()) && Expr.test(left, cp, values);
    }

    private static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values.stream().map(QFilter::idOf).collect(Collectors.toList());
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expr != null) {
            String[] parts = (exprText + " ").split("\\?");
            for (int i = 0; i < parts.length; i++) {
                sb.append(parts[i]).append(i < parts.length - 1 && i < params.length ? text(params[i]) : "");
            }
            sb.setLength(sb.length() - 1);
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is ")) {
                sb.append(' ').append(text(value));
            }
        }
        String lastOp = null;
        for (Object[] nest : nests) {
            if (lastOp != null && !lastOp.equals(nest[0])) {
                sb.insert(0, '(').append(')');
            }
            QFilter filter = (QFilter) nest[1];
            sb.append(' ').append(nest[0]).append(' ').append(filter.nests.isEmpty() ? filter : "(" + filter + ")");
            lastOp = (String) nest[0];
        }
        return sb.toString();
    }

    private static String text(Object value) {
        Object v = idOf(value);
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            return values(v).stream().map(QFilter::text).collect(Collectors.joining(", ", "(", ")"));
        }
        return String.valueOf(v);
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(toString());
    }
}
