/* Stand-in for the platform's object mapper (kd.bos.orm.ORM): data set rows as plain objects. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One object per row, keyed by column name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
