/* Stand-in for the platform's data-set engine (kd.bos.algo): the columns of a data set. Names match
 * case-insensitively, and a repeated name reads its first column. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("RowMeta: " + names.length + " names but " + types.length + " types");
        }
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The first column of that name, ignoring case, or -1. */
    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) return i;
        }
        return -1;
    }

    int index(String name) {
        int i = indexOf(name);
        if (i < 0) throw unknown(name, null);
        return i;
    }

    DataType typeOf(String name) {
        int i = indexOf(name);
        return i < 0 ? DataType.UnknownType : fields[i].getDataType();
    }

    IllegalArgumentException unknown(String name, Expr in) {
        return new IllegalArgumentException("Unknown field '" + name + "'" + (in == null ? "" : " in '" + in.getText() + "'")
                + "; fields: " + String.join(", ", getFieldNames()));
    }
}
