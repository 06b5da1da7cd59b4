/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): the base class of the tree
 * reports. query(param) runs a fixed pipeline: the report's rows (queryDataSet), conversion by
 * exchange rate and currency unit, the tree columns (an org-view tree or flat rows), subtotal and
 * total rows, then the report's own last step (reDealResultDataSet). The column sumField tells
 * detail rows (0) from subtotal (1) and total rows (2); rowid/pid link a row to its parent ("0" at
 * the top).
 */
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    private static final long DEFAULT_ORG_VIEW_ID = 8L;

    /** Row kind column: 0 detail, 1 subtotal, 2 total. */
    protected String sumField = "sumlevel";

    private ReportQueryParam queryParam;

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        this.queryParam = param;
        return query(param);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The default pipeline; an empty or null result of queryDataSet is returned as it is. */
    public DataSet query(ReportQueryParam param) {
        Map<String, Object> map = transQueryParam(param);
        DataSet ds = queryDataSet(param);
        if (ds == null || ds.isEmpty()) {
            return ds;
        }
        for (String field : orinalAmountField()) {
            if (has(ds, field)) {
                ds = addExchangeRateAndCurrencyUnit(ds, map);
                break;
            }
        }
        Table table = new Table(ds);
        Long statCurrency = idOf(map.get("filter_statcurrency"));
        table.addMissing("statcurrency", DataType.LongType, () -> statCurrency);
        table.addMissing(sumField, DataType.LongType, () -> 0L);
        boolean orgTree = isNeedOrgTree();
        if (!orgTree) {
            table.addMissing("rowid", DataType.StringType, () -> String.valueOf(DBServiceHelper.genGlobalLongId()));
            table.addMissing("pid", DataType.StringType, () -> "0");
            table.addMissing("isgroupnode", DataType.StringType, () -> "0");
            table.addMissing("level", DataType.IntegerType, () -> 1);
        }
        ds = table.build(table.rows);
        if (orgTree) {
            ds = addOrgViewTree(ds, map, param);
        }
        ds = addSubRowDataSet(ds, map);
        ds = addSumRowDataSet(ds, map);
        return reDealResultDataSet(ds, param);
    }

    public abstract DataSet queryDataSet(ReportQueryParam param);

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam param) {
        return dataSet;
    }

    /** Filter items name → value, plus exRateOrgId and org (Long) when absent. */
    public Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            map.put(item.getPropName(), item.getValue());
        }
        if (map.get("exRateOrgId") == null || map.get("org") == null) {
            Long org = RequestContext.get().getOrgId();
            if (isOrgView(map.get("filter_queryway"))) {
                org = null;
                for (Row row : TmcOrgDataHelper.getOrgDateSet(viewId(map.get("filter_orgview")))) {
                    org = row.getLong("orgid");
                    break;
                }
            }
            map.putIfAbsent("exRateOrgId", org);
            map.putIfAbsent("org", org);
        }
        return map;
    }

    public List<Long> getQueryOrgIds(ReportQueryParam param) {
        return getQueryOrgIds(param, "filter_org", "filter_orgview");
    }

    /** The orgs of the view when queried by view, else the chosen orgs, else the authorized ones. */
    public List<Long> getQueryOrgIds(ReportQueryParam param, String orgKey, String orgViewKey) {
        List<Long> orgIds = new ArrayList<>();
        if (isOrgView(filterValue(param, "filter_queryway"))) {
            for (Row row : TmcOrgDataHelper.getOrgDateSet(viewId(filterValue(param, orgViewKey)))) {
                orgIds.add(row.getLong("orgid"));
            }
            return orgIds;
        }
        Object orgs = filterValue(param, orgKey);
        for (Object org : orgs instanceof Collection ? (Collection<?>) orgs : Collections.singletonList(orgs)) {
            if (idOf(org) != 0L) {
                orgIds.add(idOf(org));
            }
        }
        return orgIds.isEmpty()
                ? TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), null, null, null) : orgIds;
    }

    protected List<String> orinalAmountField() {
        return Collections.singletonList("amount");
    }

    protected String getReportField(String field) {
        return field + "_report";
    }

    public List<String> groupFields() {
        return new ArrayList<>();
    }

    public List<String> sumAmountFields() {
        return orinalAmountField().stream().map(this::getReportField).collect(Collectors.toList());
    }

    public String sumNameField() {
        return getBizAndReportOrgProp().getRight();
    }

    public String subNameField() {
        return null;
    }

    /** The org id column (left) and org name column (right) of the rows. */
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    protected boolean isNeedDimCurrency() {
        return false;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    public String subDisplayName() {
        return "小计";
    }

    public DataSet createEmptyDataSet(String[] fieldNames, DataType[] dataTypes) {
        return Algo.create("tmc_emptyDataSet").createDataSetBuilder(new RowMeta(fieldNames, dataTypes)).build();
    }

    /** Rates (tarcurrency, rate) of ds's currencies into filter_statcurrency on filter_exratedate. */
    protected DataSet getExChangeRateDs(DataSet dataSet, Map<String, Object> map) {
        List<Long> currencyIds = new ArrayList<>();
        for (Row row : dataSet) {
            currencyIds.add(row.getLong("currency"));
        }
        Object date = map.get("filter_exratedate");
        return TmcBusinessBaseHelper.getExChangeDataSet(currencyIds, idOf(map.get("filter_statcurrency")),
                idOf(map.get("exRateOrgId")), date instanceof Date ? (Date) date : DateUtils.getCurrentDate(),
                !isOrgView(map.get("filter_queryway")));
    }

    /** ds's columns plus getReportField(f) = f * rate / unit for each orinalAmountField f in ds. */
    public DataSet addExchangeRateAndCurrencyUnit(DataSet dataSet, Map<String, Object> map) {
        List<String> exprs = new ArrayList<>();
        for (String field : orinalAmountField()) {
            if (has(dataSet, field)) {
                exprs.add(field + " * rate / unitdivisor " + getReportField(field));
            }
        }
        if (exprs.isEmpty()) {
            return dataSet;
        }
        Object unit = map.get("filter_currencyunit");
        BigDecimal divisor = isNeedCurrencyUnit() && EmptyUtil.isNoEmpty(unit) ? new BigDecimal(unit.toString().trim()) : BigDecimal.ONE;
        DataSetBuilder rates = Algo.create("tmc_exchangeRate").createDataSetBuilder(new RowMeta(
                new String[]{"tarcurrency", "rate", "unitdivisor"},
                new DataType[]{DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType}));
        for (Row row : getExChangeRateDs(dataSet, map)) {
            rates.append(new Object[]{row.getLong("tarcurrency"), row.getBigDecimal("rate"), divisor});
        }
        return dataSet.leftJoin(rates.build()).on("currency", "tarcurrency")
                .select(dataSet.getRowMeta().getFieldNames(), exprs.toArray(new String[0])).finish();
    }

    /**
     * The org-view tree over the rows' orgs: one row per node with data in its subtree, amounts
     * rolled up; the root stays when isOrgNeedAddRootNode() or when it has rows of its own.
     */
    public DataSet addOrgViewTree(DataSet dataSet, Map<String, Object> map, ReportQueryParam param) {
        Table t = new Table(dataSet);
        int id = t.column(getBizAndReportOrgProp().getLeft(), DataType.LongType);
        int name = t.column(getBizAndReportOrgProp().getRight(), DataType.StringType);
        int sum = t.column(sumField, DataType.LongType);
        int rowid = t.column("rowid", DataType.StringType);
        int pid = t.column("pid", DataType.StringType);
        int group = t.column("isgroupnode", DataType.StringType);
        int level = t.column("level", DataType.IntegerType);
        int stat = t.index("statcurrency");
        List<Integer> amounts = t.indexes(sumAmountFields());
        Map<Long, Object[]> own = new HashMap<>();
        for (Object[] row : t.rows) {
            Object[] node = own.putIfAbsent(idOf(row[id]), row.clone());
            for (int a : node == null ? Collections.<Integer>emptyList() : amounts) {
                node[a] = plus(node[a], row[a]);
            }
        }
        Object viewValue = isOrgView(map.get("filter_queryway")) ? map.get("filter_orgview") : null;
        List<Object[]> nodes = new ArrayList<>();
        Map<String, Object[]> byRowid = new HashMap<>();
        Set<Object[]> withData = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Row node : TmcOrgDataHelper.getOrgDateSet(viewId(viewValue))) {
            Object[] row = own.get(node.getLong("orgid"));
            if (row == null) {
                row = t.newRow();
            } else {
                withData.add(row);
            }
            row[id] = node.getLong("orgid");
            row[name] = node.getString("orgname");
            row[sum] = 0L;
            row[rowid] = node.getString("rowid");
            row[pid] = node.getString("pid");
            row[group] = "0";
            row[level] = node.get("level");
            if (stat >= 0 && row[stat] == null && !t.rows.isEmpty()) {
                row[stat] = t.rows.get(0)[stat];
            }
            nodes.add(row);
            byRowid.put(node.getString("rowid"), row);
        }
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Object[] parent = byRowid.get((String) nodes.get(i)[pid]);
            if (parent != null && withData.contains(nodes.get(i))) {
                withData.add(parent);
                parent[group] = "1";
                for (int a : amounts) {
                    parent[a] = plus(parent[a], nodes.get(i)[a]);
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<Object> droppedRoots = new HashSet<>();
        for (Object[] row : nodes) {
            if (!withData.contains(row)) {
                continue;
            }
            if ("0".equals(row[pid]) && !isOrgNeedAddRootNode() && !own.containsKey(idOf(row[id]))) {
                droppedRoots.add(row[rowid]);
                continue;
            }
            if (droppedRoots.contains(row[pid])) {
                row[pid] = "0";
            }
            out.add(row);
        }
        return t.build(out);
    }

    /**
     * After each group of groupFields() (and currency when isNeedDimCurrency()) a subtotal row:
     * group values, summed sumAmountFields(), subNameField() = subDisplayName(), sumField 1.
     */
    protected DataSet addSubRowDataSet(DataSet dataSet, Map<String, Object> map) {
        List<String> keys = new ArrayList<>(groupFields());
        if (EmptyUtil.isEmpty(subNameField()) || keys.isEmpty()) {
            return dataSet;
        }
        if (isNeedDimCurrency()) {
            keys.add("currency");
        }
        Table t = new Table(dataSet);
        List<Integer> keyColumns = t.indexes(keys);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : t.groups(keys, t.rows).values()) {
            out.addAll(rows);
            Object[] sub = t.newRow();
            for (int k : keyColumns) {
                sub[k] = rows.get(0)[k];
            }
            out.add(t.atTop(t.summary(sub, rows, sumAmountFields(), subNameField(), subDisplayName(), 1L)));
        }
        return t.build(out);
    }

    /** Appends the total row (one per currency when isNeedDimCurrency()) of the top detail rows. */
    public DataSet addSumRowDataSet(DataSet dataSet, Map<String, Object> map) {
        Table t = new Table(dataSet);
        List<String> keys = isNeedDimCurrency() ? Collections.singletonList("currency") : Collections.emptyList();
        Map<List<Object>, List<Object[]>> groups = t.groups(keys, t.rows.stream().filter(t::isTopDetail).collect(Collectors.toList()));
        if (groups.isEmpty()) {
            groups.put(Collections.emptyList(), Collections.emptyList());
        }
        List<Object[]> out = new ArrayList<>(t.rows);
        List<Integer> keep = new ArrayList<>(t.indexes(keys));
        keep.addAll(t.indexes(Collections.singletonList("statcurrency")));
        for (List<Object[]> rows : groups.values()) {
            Object[] total = t.newRow();
            Object[] first = rows.isEmpty() ? (t.rows.isEmpty() ? t.newRow() : t.rows.get(0)) : rows.get(0);
            for (int k : keep) {
                total[k] = first[k];
            }
            out.add(t.atTop(t.summary(total, rows, sumAmountFields(), sumNameField(), "合计", 2L)));
        }
        return t.build(out);
    }

    public DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields, String nameField) {
        return addSubTotalDataSet(dataSet, groupFields, sumFields, nameField, subDisplayName());
    }

    /** Only the subtotal rows, one per group: the group's first row with the sums, name and sumField 1. */
    public DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields,
                                      String nameField, String name) {
        return groupTotals(dataSet, groupFields, sumFields, nameField, name, 1L);
    }

    /** Only the total rows, one per group: the group's first row with the sums, "合计" and sumField 2. */
    public DataSet addAllTotalDataSet(DataSet dataSet, List<String> sumFields, List<String> groupFields, String nameField) {
        return groupTotals(dataSet, groupFields, sumFields, nameField, "合计", 2L);
    }

    /** The same rows, each row's sumFields being its own value plus those of all rows below it. */
    public DataSet getSumDataSetByLevel(DataSet dataSet, List<String> sumFields, String otherFields) {
        Table t = new Table(dataSet);
        int rowid = t.index("rowid");
        int pid = t.index("pid");
        if (rowid < 0 || pid < 0) {
            return dataSet;
        }
        List<Integer> columns = t.indexes(sumFields);
        Map<String, List<Object[]>> children = new HashMap<>();
        for (Object[] row : t.rows) {
            children.computeIfAbsent(String.valueOf(row[pid]), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : t.rows) {
            out.add(rollUp(row, columns, rowid, children, Collections.newSetFromMap(new IdentityHashMap<>())));
        }
        return t.build(out);
    }

    /** The row with its columns' values plus those of every row below it (rows on the path skipped). */
    private Object[] rollUp(Object[] row, List<Integer> columns, int rowid, Map<String, List<Object[]>> children,
                            Set<Object[]> path) {
        Object[] result = row.clone();
        path.add(row);
        for (Object[] child : children.getOrDefault(String.valueOf(row[rowid]), Collections.emptyList())) {
            if (row[rowid] != null && !path.contains(child)) {
                Object[] below = rollUp(child, columns, rowid, children, path);
                columns.forEach(c -> result[c] = plus(result[c], below[c]));
            }
        }
        path.remove(row);
        return result;
    }

    private DataSet groupTotals(DataSet dataSet, List<String> groupFields, List<String> sumFields,
                                String nameField, String name, long level) {
        Table t = new Table(dataSet);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : t.groups(groupFields, t.rows).values()) {
            out.add(t.summary(rows.get(0).clone(), rows, sumFields, nameField, name, level));
        }
        return t.build(out);
    }

    private Object filterValue(ReportQueryParam param, String key) {
        FilterItemInfo item = param.getFilter().getFilterItem(key);
        return item == null ? null : item.getValue();
    }

    private static boolean isOrgView(Object queryWay) {
        return ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay);
    }

    private static long viewId(Object view) {
        long id = idOf(view);
        return id == 0L ? DEFAULT_ORG_VIEW_ID : id;
    }

    /** The id of a record, a number or a text of digits; 0 for anything else. */
    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) value).trim());
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static boolean has(DataSet dataSet, String field) {
        return Arrays.stream(dataSet.getRowMeta().getFieldNames()).anyMatch(field::equalsIgnoreCase);
    }

    /** Sum of two values: null counts as nothing, whole numbers stay Long, else BigDecimal. */
    private static Object plus(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        if (isWhole(a) && isWhole(b)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return decimal(a).add(decimal(b));
    }

    private static boolean isWhole(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /** The rows of a data set as arrays, with its column names and types. */
    private final class Table {
        final List<String> names = new ArrayList<>();
        final List<DataType> types = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();

        Table(DataSet dataSet) {
            for (Field field : dataSet.getRowMeta().getFields()) {
                names.add(field.getName());
                types.add(field.getDataType());
            }
            for (Row row : dataSet) {
                Object[] values = new Object[names.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }

        int index(String name) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }

        /** Indexes of the named columns that exist. */
        List<Integer> indexes(List<String> fields) {
            return fields.stream().map(this::index).filter(i -> i >= 0).collect(Collectors.toList());
        }

        /** The column's index, added (null on every row) when missing. */
        int column(String name, DataType type) {
            if (index(name) < 0) {
                names.add(name);
                types.add(type);
                rows.replaceAll(row -> Arrays.copyOf(row, names.size()));
            }
            return index(name);
        }

        void addMissing(String name, DataType type, Supplier<Object> value) {
            if (index(name) < 0) {
                int column = column(name, type);
                rows.forEach(row -> row[column] = value.get());
            }
        }

        Object[] newRow() {
            return new Object[names.size()];
        }

        /** A detail row (sumField 0) at the top (pid "0"). */
        boolean isTopDetail(Object[] row) {
            int level = index(sumField);
            int pid = index("pid");
            return (level < 0 || row[level] == null || "0".equals(row[level].toString()))
                    && (pid < 0 || "0".equals(String.valueOf(row[pid])));
        }

        /** The rows grouped by the named columns, in order of first appearance. */
        Map<List<Object>, List<Object[]>> groups(List<String> fields, List<Object[]> source) {
            List<Integer> columns = indexes(fields);
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : source) {
                List<Object> key = columns.stream().map(c -> row[c] instanceof Number
                        ? new BigDecimal(row[c].toString()).stripTrailingZeros() : row[c]).collect(Collectors.toList());
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            return groups;
        }

        /** Fills a subtotal or total row: the sums of the rows, the name and sumField = level. */
        Object[] summary(Object[] target, List<Object[]> source, List<String> sumFields, String nameField,
                         String name, long level) {
            for (int c : indexes(sumFields)) {
                target[c] = null;
                for (Object[] row : source) {
                    target[c] = plus(target[c], row[c]);
                }
            }
            set(target, nameField, name);
            set(target, sumField, level);
            return target;
        }

        /** Gives an added row a new rowid and pid "0". */
        Object[] atTop(Object[] row) {
            set(row, "rowid", String.valueOf(DBServiceHelper.genGlobalLongId()));
            set(row, "pid", "0");
            return row;
        }

        void set(Object[] row, String name, Object value) {
            int i = name == null ? -1 : index(name);
            if (i >= 0) {
                row[i] = value;
            }
        }

        DataSet build(List<Object[]> out) {
            DataSetBuilder builder = Algo.create("tmc_treeReport").createDataSetBuilder(
                    new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
            out.forEach(builder::append);
            return builder.build();
        }
    }
}
