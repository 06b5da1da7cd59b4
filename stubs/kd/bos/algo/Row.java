/* Stand-in for the platform's data-set engine (kd.bos.algo): one row of a data set, with lenient
 * conversions (a number from text, text from a number). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.index(name)];
    }

    public String getString(String name) {
        return Expr.toText(get(name));
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v instanceof Date) return ((Date) v).getTime();
        Number n = number(v);
        return n == null ? null : n.longValue();
    }

    public Integer getInteger(String name) {
        Number n = number(get(name));
        return n == null ? null : n.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Number n = number(get(name));
        return n == null ? null : Expr.toBD(n);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Expr.isTrue(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) return (Date) v;
        return Expr.parseDate(Expr.toText(v));
    }

    private static Number number(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty() ? null : Expr.num(v);
    }
}
