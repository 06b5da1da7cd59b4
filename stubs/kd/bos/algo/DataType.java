/* Stand-in for the platform's data-set engine (kd.bos.algo): the column types of a data set. */
package kd.bos.algo;

import java.util.Date;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType,
    /** Internal: a column whose values are all null and whose expression does not tell its type. */
    UnknownType;

    static DataType of(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Integer) return IntegerType;
        if (v instanceof Long || v instanceof Short || v instanceof Byte) return LongType;
        if (v instanceof Number) return BigDecimalType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Date) return DateType;
        return UnknownType;
    }

    boolean isNumber() {
        return this == LongType || this == IntegerType || this == BigDecimalType;
    }
}
