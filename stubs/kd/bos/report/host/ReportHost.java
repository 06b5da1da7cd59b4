/* Stand-in only (the platform runs reports in its web client): the report host, started by
 * `mvn -q compile exec:java -Dexec.args=FILE`. FILE is JSON: report (plug-in class name), context (orgId,
 * userId, appId), entities (the EntityStore), filter (filter items), custom (custom parameters), optional
 * columns (column keys) and, for a form plug-in, changes (field -> new value, in order). Values convert as
 * EntityStore.toValue does. A data plug-in prints its rows and columns, a form plug-in its model values,
 * must-input fields, tips and verifyQuery result. */
package kd.bos.report.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.EntityStore;

public final class ReportHost {

    private ReportHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: ReportHost FILE");
        }
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        prepare(input);
        Object plugin = Class.forName(input.getString("report")).getDeclaredConstructor().newInstance();
        if (plugin instanceof AbstractReportListDataPlugin) {
            runData((AbstractReportListDataPlugin) plugin, input, System.out);
        } else if (plugin instanceof AbstractReportFormPlugin) {
            runForm((AbstractReportFormPlugin) plugin, input, System.out);
        } else {
            throw new IllegalArgumentException("Not a report plug-in: " + input.getString("report"));
        }
    }

    /** Sets the request context (context.orgId, context.userId) and loads the store from entities. */
    public static void prepare(JSONObject input) {
        JSONObject context = input.containsKey("context") ? input.getJSONObject("context") : new JSONObject();
        RequestContext.get().setOrgId(context.getLongValue("orgId"));
        RequestContext.get().setCurrUserId(context.getLongValue("userId"));
        EntityStore.load(input.getJSONObject("entities"));
    }

    /** The query parameters: filter items from filter, custom parameters from custom. */
    public static ReportQueryParam buildParam(JSONObject input) {
        ReportQueryParam param = new ReportQueryParam();
        values(input, "filter").forEach(param.getFilter()::addFilterItem);
        param.getCustomParam().putAll(values(input, "custom"));
        return param;
    }

    /** The converted values of one object of the input, in order (empty when absent). */
    public static Map<String, Object> values(JSONObject input, String key) {
        Map<String, Object> values = new LinkedHashMap<>();
        JSONObject json = input.getJSONObject(key);
        if (json != null) {
            json.forEach((name, value) -> values.put(name, EntityStore.toValue(value)));
        }
        return values;
    }

    /** query(param, null), the table, then, when columns is given, getColumns as key, caption, hidden. */
    public static void runData(AbstractReportListDataPlugin plugin, JSONObject input, PrintStream out) {
        out.print(table(plugin.query(buildParam(input), null)));
        JSONArray keys = input.getJSONArray("columns");
        if (keys != null) {
            List<AbstractReportColumn> columns = new ArrayList<>();
            for (Object key : keys) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(String.valueOf(key));
                columns.add(column);
            }
            out.println();
            out.println("key\tcaption\thidden");
            for (AbstractReportColumn column : plugin.getColumns(columns)) {
                out.println(((ReportColumn) column).getFieldKey() + "\t" + format(column.getCaption()) + "\t" + column.isHide());
            }
        }
    }

    /** The form events in platform order, then the model values, must-input fields, tips and verifyQuery. */
    public static void runForm(AbstractReportFormPlugin plugin, JSONObject input, PrintStream out) {
        JSONObject context = input.containsKey("context") ? input.getJSONObject("context") : new JSONObject();
        Model model = new Model(plugin.getClass().getSimpleName(), values(input, "filter"));
        View view = new View(context.getString("appId"), model);
        plugin.setView(view);
        plugin.afterCreateNewData(new EventObject(plugin));
        plugin.afterBindData(new EventObject(plugin));
        values(input, "changes").forEach((key, value) -> {
            model.setValue(key, value);
            plugin.propertyChanged(new PropertyChangedArgs(key));
        });
        ReportQueryParam param = new ReportQueryParam();
        model.getValues().forEach(param.getFilter()::addFilterItem);
        param.getCustomParam().putAll(values(input, "custom"));
        boolean verified = plugin.verifyQuery(param);
        out.println("field\tvalue");
        model.getValues().forEach((key, value) -> out.println(key + "\t" + format(value)));
        out.println();
        out.println("mustinput\t" + String.join(",", view.getMustInputs()));
        view.getTips().forEach(tip -> out.println("tip\t" + tip));
        out.println("verifyQuery\t" + verified);
    }

    /** A header line of column names, then one line per row, values separated by tabs. */
    public static String table(DataSet ds) {
        if (ds == null) {
            return "(no data set)\n";
        }
        String[] names = ds.getRowMeta().getFieldNames();
        StringBuilder sb = new StringBuilder(String.join("\t", names)).append('\n');
        for (Row row : ds) {
            for (int i = 0; i < names.length; i++) {
                sb.append(i == 0 ? "" : "\t").append(format(row.get(i)));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Numbers in plain notation, dates as yyyy-MM-dd, a record as its id, null as empty. */
    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString()).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return format(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ReportHost::format).collect(Collectors.joining(","));
        }
        return value.toString();
    }

    /** The report view: records the tips shown and the fields that must be filled. */
    public static class View implements IReportView {

        private final FormShowParameter formShowParameter = new FormShowParameter();
        private final IDataModel model;
        private final List<String> tips = new ArrayList<>();
        private final Set<String> mustInputs = new LinkedHashSet<>();

        public View(String appId, IDataModel model) {
            formShowParameter.setAppId(appId);
            this.model = model;
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return formShowParameter;
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public void showTipNotification(String tip) {
            tips.add(tip);
        }

        @Override
        public void showTipNotification(String tip, int duration) {
            tips.add(tip);
        }

        @Override
        public void setMustInput(String key, boolean mustInput) {
            if (mustInput) {
                mustInputs.add(key);
            } else {
                mustInputs.remove(key);
            }
        }

        public List<String> getTips() {
            return tips;
        }

        public Set<String> getMustInputs() {
            return mustInputs;
        }
    }

    /** The form model: named values, in the order first set, mirrored in a data entity. */
    public static class Model implements IDataModel {

        private final Map<String, Object> values = new LinkedHashMap<>();
        private final DynamicObject dataEntity;

        public Model(String entityName, Map<String, Object> initialValues) {
            dataEntity = new DynamicObject(new DynamicObjectType(entityName));
            initialValues.forEach(this::setValue);
        }

        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            values.put(key, value);
            dataEntity.set(key, value);
        }

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
