/* Stand-in for the platform's data-set engine (kd.bos.algo): collects rows for a new data set. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        if (values.length != meta.getFieldCount()) {
            throw new IllegalArgumentException("Row of " + values.length + " values for " + meta.getFieldCount() + " fields " + meta);
        }
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
