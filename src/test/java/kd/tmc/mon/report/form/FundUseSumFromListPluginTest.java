/*
 * Drives the fund-use summary filter form plugin against a ReportHost model and view built from
 * examples/fundusesum-form.json. open copies the host's order for a new form, afterCreateNewData
 * before afterBindData. change sets a value and then raises propertyChanged. verify copies every
 * model value into a ReportQueryParam filter and returns the tips joined with the verifyQuery
 * result. The tests check the defaults, the must-input fields that follow the query way and the
 * time type, the first-gap tips, and that an org without a finished init gets no defaults.
 */
package kd.tmc.mon.report.form;

import static kd.tmc.mon.ReportTestSupport.example;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.host.ReportHost;

/** Fund-use summary filter form (examples/fundusesum-form.json): org 100 finished its init, org 101 not. */
public class FundUseSumFromListPluginTest {

    private final FundUseSumFromListPlugin plugin = new FundUseSumFromListPlugin();
    /**
     * Set by open; change and verify need it, so each test must call open or runForm first.
     */
    private ReportHost.View view;

    /** The new form as the host opens it, with the input's filter as initial values. */
    private ReportHost.Model open(JSONObject input) {
        ReportHost.Model model = new ReportHost.Model("mon_fundusesum", ReportHost.values(input, "filter"));
        view = new ReportHost.View("mon", model);
        plugin.setView(view);
        // Defaults are filled in the create step, and the must-input flags are set once the data
        // is bound.
        plugin.afterCreateNewData(new EventObject(plugin));
        plugin.afterBindData(new EventObject(plugin));
        return model;
    }

    private void change(String key, Object value) {
        view.getModel().setValue(key, value);
        // setValue on the model does not reach the plugin, so the change event is raised
        // explicitly.
        plugin.propertyChanged(new PropertyChangedArgs(key));
    }

    /** verifyQuery on the model's values: the tips shown, then the result. */
    private String verify() {
        // Cleared so the result holds only this call's tips.
        view.getTips().clear();
        ReportQueryParam param = new ReportQueryParam();
        ((ReportHost.Model) view.getModel()).getValues().forEach(param.getFilter()::addFilterItem);
        boolean ok = plugin.verifyQuery(param);
        // For example 统计币种不能为空。false for a missing currency, or just true when no tip is shown.
        return String.join(",", view.getTips()) + ok;
    }

    private void assertMustInput(String... keys) {
        // Compared as sets, so the order in which the plugin marks the fields does not matter.
        assertEquals(new LinkedHashSet<>(Arrays.asList(keys)), new LinkedHashSet<>(view.getMustInputs()));
    }

    /** The host's run: defaults, then query way orgview and time type 2 with dates, and the query passes. */
    @Test
    public void formRunsFromTheHost() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportHost.runForm(plugin, example("fundusesum-form.json"), new PrintStream(out, true, "UTF-8"));
        // The table lists the field values after the defaults, then the must-input fields and the
        // verifyQuery result.
        assertEquals("field\tvalue\nfilter_queryway\torgview\nfilter_org\t100\nfilter_timetype\t2\n"
                + "filter_funduseproperty\t\nfilter_statcurrency\t1\nfilter_currencyunit\t1\nfilter_periodfrom\t202406\n"
                + "filter_periodto\t202406\nfilter_exratetable\t501\nfilter_orgview\t8\nfilter_startdate\t2024-06-01\n"
                + "filter_enddate\t2024-06-30\n\nmustinput\tfilter_orgview,filter_startdate,filter_enddate\n"
                + "verifyQuery\ttrue\n", new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", ""));
    }

    @Test
    public void mustInputFollowsQueryWayAndTimeType() throws Exception {
        open(example("fundusesum-form.json"));
        // The example's default query way gives the org and period fields.
        assertMustInput("filter_org", "filter_periodfrom", "filter_periodto");
        change("filter_queryway", "orgview");
        assertMustInput("filter_orgview", "filter_periodfrom", "filter_periodto");
        change("filter_timetype", "2");
        assertMustInput("filter_orgview", "filter_startdate", "filter_enddate");
        change("filter_queryway", "org");
        // Time type 0 needs neither periods nor dates, so only the org is left.
        change("filter_timetype", "0");
        assertMustInput("filter_org");
    }

    /** Currency first, then org or view, then periods or dates: one tip for the first gap. */
    @Test
    public void verifyQueryTipsTheFirstGap() throws Exception {
        JSONObject input = example("fundusesum-form.json");
        input.getJSONObject("filter").remove("filter_org");
        input.getJSONObject("filter").remove("filter_statcurrency");
        ReportHost.Model model = open(input);
        model.getValues().remove("filter_periodfrom");
        // Currency is checked before the org, even though the org is missing too.
        assertEquals("统计币种不能为空。false", verify());
        // Taken from a fresh copy of the example, because this input lost its currency.
        model.setValue("filter_statcurrency", ReportHost.values(example("fundusesum-form.json"), "filter").get("filter_statcurrency"));
        assertEquals("资金组织不能为空。false", verify());
        model.setValue("filter_queryway", "orgview");
        assertEquals("资金组织视图不能为空。false", verify());
        model.setValue("filter_orgview", 8L);
        assertEquals("开始期间不能为空。false", verify());
        // The start period gets the end period's value, and then the end period is removed to
        // reach the next check.
        model.setValue("filter_periodfrom", model.getValue("filter_periodto"));
        model.getValues().remove("filter_periodto");
        assertEquals("结束期间不能为空。false", verify());
        // Time type 2 moves the checks from periods to dates.
        model.setValue("filter_timetype", "2");
        model.setValue("filter_enddate", model.getValue("filter_periodfrom"));
        assertEquals("开始日期不能为空。false", verify());
        model.setValue("filter_startdate", new java.util.Date());
        model.getValues().remove("filter_enddate");
        assertEquals("结束日期不能为空。false", verify());
        model.setValue("filter_enddate", new java.util.Date());
        // Once every required value is present, no tip is shown.
        assertEquals("true", verify());
    }

    @Test
    public void orgWithoutFinishedInitGetsNoDefaults() throws Exception {
        JSONObject input = example("fundusesum-form.json");
        // Org 101 has not finished its init; the changed context is prepared again before the form
        // opens.
        input.getJSONObject("context").put("orgId", 101);
        ReportHost.prepare(input);
        ReportHost.Model model = open(input);
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(model.getValue("filter_periodfrom"),
                model.getValue("filter_periodto"), model.getValue("filter_exratetable")));
    }
}
