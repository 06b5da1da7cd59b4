/* Stand-in for the platform's query service (kd.bos.servicehelper.QueryServiceHelper): queries over the
 * in-memory EntityStore. fields is a comma list of expressions with optional aliases (column name = alias,
 * else the text as written); null filters are skipped; orderBy is a comma list of "path [desc]". */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Expr> items = Expr.parseList(fields);
        List<Object[]> rows = EntityStore.select(entity, items, filters, orderBy);
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
            // Column types here come from the returned values rather than from the entity's field
            // metadata as on the platform, so a column with no rows or only nulls is typed String,
            // and a number column holding any BigDecimal has its other numbers rewritten in place
            // as BigDecimal.
            types[i] = columnType(rows, i);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(names, types));
        rows.forEach(builder::append);
        return builder.build();
    }

    /** The rows as plain objects keyed by column name. */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Expr> items = Expr.parseList(fields);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : EntityStore.select(entity, items, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.set(items.get(i).getName(), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(null, entity, fields, filters, null);
    }

    /** The type of the first value; a column of numbers holding any decimal becomes all BigDecimal. */
    private static DataType columnType(List<Object[]> rows, int column) {
        DataType type = null;
        boolean decimal = false;
        boolean numbers = true;
        for (Object[] row : rows) {
            Object value = row[column];
            if (value != null) {
                type = type == null ? typeOf(value) : type;
                decimal |= value instanceof BigDecimal;
                numbers &= value instanceof Number;
            }
        }
        if (decimal && numbers) {
            for (Object[] row : rows) {
                Object value = row[column];
                row[column] = value == null || value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            }
            return DataType.BigDecimalType;
        }
        return type == null ? DataType.StringType : type;
    }

    private static DataType typeOf(Object value) {
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof Integer) {
            return DataType.IntegerType;
        }
        if (value instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        return value instanceof Date ? DataType.DateType : DataType.StringType;
    }
}
