/* Stand-in for the platform's data-set engine (kd.bos.algo): a grouping being built by DataSet.groupBy. One
 * row per group, in order of first appearance; a null value is a group of its own. A sum skips nulls, is null
 * when it saw only nulls, stays Long over Long values and is BigDecimal once any value is. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final List<Expr> keys = new ArrayList<>();
    private final List<Expr> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        Arrays.stream(fields).forEach(f -> keys.addAll(Expr.parseList(f)));
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /** Sums the expression under the alias. */
    public GroupbyDataSet sum(String expr, String alias) {
        sums.add(Expr.parse("sum(" + expr + ") " + alias.trim()));
        return this;
    }

    /** The group fields, then the sums; with no sums, the distinct groups. */
    public DataSet finish() {
        List<Expr> items = new ArrayList<>(keys);
        items.addAll(sums);
        return source.aggregate(keys, items);
    }
}
