/* Stand-in only (the platform reads its database): the in-memory entity store behind the query services,
 * entity name -> records, loaded from JSON. In a record a JSON object is a referenced record, an array of
 * objects an entry collection, a whole number a Long, another number a BigDecimal, a "yyyy-MM-dd" or
 * "yyyy-MM-dd HH:mm:ss" text a Date. The entity cfm_loanbill_bond reads the records of cfm_loanbill. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();
    private static final Map<String, String> ALIASES = Collections.singletonMap("cfm_loanbill_bond", "cfm_loanbill");

    private EntityStore() {
    }

    /** Replaces the store with the given {"entity": [records...]}. */
    public static void load(JSONObject entities) {
        STORE.clear();
        if (entities == null) {
            return;
        }
        for (String entity : entities.keySet()) {
            List<DynamicObject> records = new ArrayList<>();
            for (Object record : entities.getJSONArray(entity)) {
                records.add((DynamicObject) toValue(entity, record));
            }
            STORE.put(entity, records);
        }
    }

    /** The records of an entity (empty when it has none). */
    public static List<DynamicObject> records(String entity) {
        List<DynamicObject> records = STORE.get(ALIASES.getOrDefault(entity, entity));
        return records == null ? Collections.emptyList() : records;
    }

    /** The JSON -> value conversion of the store, also used for filter and custom parameters. */
    public static Object toValue(Object json) {
        return toValue(null, json);
    }

    private static Object toValue(String name, Object json) {
        if (json instanceof JSONObject) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(name));
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
            }
            return obj;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (array.isEmpty() || array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                array.forEach(row -> rows.add((DynamicObject) toValue(name, row)));
                return rows;
            }
            return array.stream().map(EntityStore::toValue).collect(Collectors.toList());
        }
        if (json instanceof Integer || json instanceof Long || json instanceof Short || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number && !(json instanceof BigDecimal)) {
            return new BigDecimal(json.toString());
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) json;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Bad date: " + text, e);
            }
        }
        return json;
    }

    /**
     * The rows of a query (stand-in only): one per record and combination of the rows of the entries
     * that the items, filters or order name (an empty entry giving one row of nulls), kept when every
     * filter holds, ordered by orderBy ("path [desc]" list), each the values of the items.
     */
    static List<Object[]> select(String entity, List<Expr> items, QFilter[] filters, String orderBy) {
        List<Object[]> rows = new ArrayList<>();
        for (Path path : match(entity, items, filters, orderBy)) {
            rows.add(items.stream().map(item -> item.eval(path)).toArray());
        }
        return rows;
    }

    /** The distinct records with at least one matching row, in order (stand-in only). */
    static List<DynamicObject> records(String entity, QFilter[] filters) {
        Set<DynamicObject> records = new LinkedHashSet<>();
        match(entity, Collections.emptyList(), filters, null).forEach(path -> records.add(path.record));
        return new ArrayList<>(records);
    }

    private static List<Path> match(String entity, List<Expr> items, QFilter[] filters, String orderBy) {
        List<QFilter> conditions = filters == null ? Collections.emptyList()
                : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String key : orderBy.split(",")) {
                if (!key.trim().isEmpty()) {
                    order.add(key.trim().split("\\s+"));
                }
            }
        }
        Set<String> names = new LinkedHashSet<>();
        items.forEach(item -> names.addAll(item.getNames()));
        conditions.forEach(filter -> names.addAll(filter.names()));
        order.forEach(key -> names.add(key[0]));

        List<DynamicObject> records = records(entity);
        Set<String> entries = new LinkedHashSet<>();
        for (String name : names) {
            String first = name.split("\\.")[0];
            if (records.stream().anyMatch(r -> r.get(first) instanceof DynamicObjectCollection)) {
                entries.add(first);
            }
        }
        List<Path> paths = new ArrayList<>();
        for (DynamicObject record : records) {
            List<Path> combos = Collections.singletonList(new Path(record, new HashMap<>()));
            for (String entry : entries) {
                List<Path> next = new ArrayList<>();
                for (Path combo : combos) {
                    Object rows = record.get(entry);
                    List<DynamicObject> entryRows = rows instanceof DynamicObjectCollection && !((List<?>) rows).isEmpty()
                            ? (DynamicObjectCollection) rows : Collections.singletonList(null);
                    for (DynamicObject row : entryRows) {
                        Map<String, DynamicObject> current = new HashMap<>(combo.rows);
                        current.put(entry, row);
                        next.add(new Path(record, current));
                    }
                }
                combos = next;
            }
            combos.stream().filter(p -> conditions.stream().allMatch(f -> f.test(p))).forEach(paths::add);
        }
        Comparator<Path> comparator = (a, b) -> 0;
        for (String[] key : order) {
            Comparator<Path> byKey = (a, b) -> Expr.compare(a.apply(key[0]), b.apply(key[0]));
            comparator = comparator.thenComparing(key.length > 1 && "desc".equalsIgnoreCase(key[1]) ? byKey.reversed() : byKey);
        }
        paths.sort(comparator);
        return paths;
    }

    /** A record with the current row of each entry; resolves paths (a reference gives its id). */
    private static final class Path implements Function<String, Object> {

        private final DynamicObject record;
        private final Map<String, DynamicObject> rows;

        Path(DynamicObject record, Map<String, DynamicObject> rows) {
            this.record = record;
            this.rows = rows;
        }

        @Override
        public Object apply(String name) {
            String[] parts = name.split("\\.");
            Object value = rows.containsKey(parts[0]) ? rows.get(parts[0]) : record.get(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                value = value instanceof DynamicObject ? ((DynamicObject) value).get(parts[i]) : null;
            }
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            }
            return value instanceof DynamicObjectCollection ? null : value;
        }
    }
}
