/* Stand-in for the platform's business data service (kd.bos.servicehelper.BusinessDataServiceHelper):
 * whole records of the in-memory EntityStore (the property list is not applied). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The record whose id is pk, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return pk == null ? null : first(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The first record that matches, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return first(entity, filters);
    }

    /** The matching records by id, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        EntityStore.records(entity, filters).forEach(record -> result.put(record.getPkValue(), record));
        return result;
    }

    private static DynamicObject first(String entity, QFilter[] filters) {
        return EntityStore.records(entity, filters).stream().findFirst().orElse(null);
    }
}
