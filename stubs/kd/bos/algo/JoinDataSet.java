/* Stand-in for the platform's data-set engine (kd.bos.algo): a join being built by DataSet.join, leftJoin or
 * fullJoin. Keys compare as "=" does and a null key matches nothing; left rows keep their order, each followed by
 * its matches; a left join keeps unmatched left rows and a full join then appends the unmatched right rows.
 * select(items) resolves names on the left first, select(left, right) resolves the second array on the right
 * first; a later select reads the columns of the one before. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private DataSet selected;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[]{left.getRowMeta().index(leftField), right.getRowMeta().index(rightField)});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        if (selected != null) {
            List<String> all = new ArrayList<>(Arrays.asList(leftFields));
            all.addAll(Arrays.asList(rightFields));
            selected = selected.select(all.toArray(new String[0]));
            return this;
        }
        List<Expr> exprs = new ArrayList<>();
        for (String f : leftFields) exprs.addAll(Expr.parseList(f));
        int rightFrom = exprs.size();
        for (String f : rightFields) exprs.addAll(Expr.parseList(f));
        exprs.forEach(e -> e.getNames().forEach(name -> locate(name, false)));
        List<Object[]> values = new ArrayList<>();
        for (Object[][] pair : pairs()) {
            Object[] v = new Object[exprs.size()];
            for (int j = 0; j < v.length; j++) v[j] = exprs.get(j).eval(resolver(pair, j >= rightFrom));
            values.add(v);
        }
        Field[] fields = new Field[exprs.size()];
        for (int j = 0; j < fields.length; j++) {
            boolean rightFirst = j >= rightFrom;
            fields[j] = DataSet.field(exprs.get(j).getName(), exprs.get(j), values, j, name -> {
                int[] at = locate(name, rightFirst);
                return (at[0] == 0 ? left : right).getRowMeta().getField(at[1]).getDataType();
            });
        }
        selected = new DataSet(new RowMeta(fields), values);
        return this;
    }

    /** The selected columns, or every column of both sides when nothing was selected. */
    public DataSet finish() {
        if (selected == null) select(left.getRowMeta().getFieldNames(), right.getRowMeta().getFieldNames());
        return selected;
    }

    private List<Object[][]> pairs() {
        List<Object[]> rightRows = right.rows();
        boolean[] used = new boolean[rightRows.size()];
        List<Object[][]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (int j = 0; j < rightRows.size(); j++) {
                if (matches(l, rightRows.get(j))) {
                    out.add(new Object[][]{l, rightRows.get(j)});
                    used[j] = true;
                    matched = true;
                }
            }
            if (!matched && type != JoinType.INNER) out.add(new Object[][]{l, null});
        }
        for (int j = 0; type == JoinType.FULL && j < rightRows.size(); j++) {
            if (!used[j]) out.add(new Object[][]{null, rightRows.get(j)});
        }
        return out;
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] k : keys) {
            if (l[k[0]] == null || r[k[1]] == null || !Expr.test(l[k[0]], "=", r[k[1]])) return false;
        }
        return true;
    }

    /** Where a name is read: {0 for left or 1 for right, column}, looking on the preferred side first. */
    private int[] locate(String name, boolean rightFirst) {
        for (int side : rightFirst ? new int[]{1, 0} : new int[]{0, 1}) {
            int i = (side == 0 ? left : right).getRowMeta().indexOf(name);
            if (i >= 0) return new int[]{side, i};
        }
        throw new IllegalArgumentException("Unknown field '" + name + "' in a join; left fields: " + String.join(", ",
                left.getRowMeta().getFieldNames()) + "; right fields: " + String.join(", ", right.getRowMeta().getFieldNames()));
    }

    /** A name's value; an unmatched side reads as null. */
    private Function<String, Object> resolver(Object[][] pair, boolean rightFirst) {
        return name -> {
            int[] at = locate(name, rightFirst);
            return pair[at[0]] == null ? null : pair[at[0]][at[1]];
        };
    }
}
