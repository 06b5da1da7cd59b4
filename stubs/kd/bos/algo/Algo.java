/* Stand-in for the platform's data-set engine (kd.bos.algo): the entry point that builds in-memory data sets. */
package kd.bos.algo;

public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
