/* Stand-in for the platform's data-set engine (kd.bos.algo): turns each row into a new one for DataSet.map. */
package kd.bos.algo;

public interface MapFunction {
    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
