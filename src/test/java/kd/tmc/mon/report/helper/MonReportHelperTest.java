/*
 * Checks MonReportHelper's loan filters, unit conversion, cut-off dates, exchange rates, repayment
 * queries and report org scope against the helpers.json example store. Filters are judged by the
 * loan ids they match in the cached cfm_loanbill store. Data sets are judged through table, which
 * turns each row into one space-separated string; CountBalanceHelperTest shares table and day. Org
 * scope is judged through scope, which runs dealCompanyView on a fresh ReportQueryParam and
 * reports the filter items it added, its boolean result and the view's tips.
 */
package kd.tmc.mon.report.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.report.host.ReportHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.ReportTestSupport;

/** Loan filters, rates, repayments and org scope (jobs J8-J11) on the store of examples/helpers.json. */
public class MonReportHelperTest {

    /**
     * The parsed example as returned by ReportTestSupport.example; reportOrgScope edits it and
     * loads its entities back into the EntityStore to take away a rate table.
     */
    private JSONObject input;

    @Before
    public void load() throws Exception {
        input = ReportTestSupport.example("helpers.json");
    }

    /**
     * Midnight of the given day in the default time zone; a fresh SimpleDateFormat per call keeps
     * callers from sharing one formatter's mutable parse state.
     */
    static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** The rows, one text each: values separated by spaces, numbers without trailing zeros. */
    static List<String> table(DataSet ds) {
        // A BigDecimal is printed without trailing zeros and never in exponent form, so 1650.00
        // reads 1650 and 0.165 stays 0.165; other values go through ReportHost.format.
        return ReportTestSupport.rows(ds).stream().map(row -> row.values().stream()
                .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : ReportHost.format(v))
                .collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    /** The loan ids the filter matches in the store. */
    private static String loans(QFilter filter) {
        // Ids of the cached cfm_loanbill objects matched by one filter, as a printed key set.
        return BusinessDataServiceHelper.loadFromCache("cfm_loanbill", "id", new QFilter[]{filter}).keySet().toString();
    }

    private static String creditortype(String creditType, String loanType) {
        // The base filter limits loans to orgs 100 to 102; creditType is a comma list of creditor
        // kinds, and null leaves the kind open.
        return loans(MonReportHelper.getCreditortypeFilter(new QFilter("org", "in", Arrays.asList(100L, 101L, 102L)), creditType, loanType));
    }

    private static String creditor(String type, String name, String ids, String loanType) {
        // The keys are the report filter names getCreditorFilter reads; names and ids each take
        // several values separated by semicolons.
        Map<String, Object> param = new HashMap<>();
        param.put("filter_creditortype", type);
        param.put("filter_creditor", name);
        param.put("filter_creditorid", ids);
        return loans(MonReportHelper.getCreditorFilter(param, loanType));
    }

    @Test
    public void loanFiltersAndUnits() {
        // ordinary loans need a creditor text other than " " (5007 has " ")
        assertEquals("[5001, 5002, 5003]", creditortype(null, "loan"));
        // Naming bank and other drops 5003, which the query with no kind above kept.
        assertEquals("[5001, 5002]", creditortype("bank,,other", "loan"));
        assertEquals("[5004]", creditortype("bank,,other", "sl"));
        assertEquals("[]", creditortype("other", "sl"));
        assertEquals("[5005]", creditortype("other", "bond"));
        assertEquals("[]", creditortype("finorg", "bond"));
        assertEquals("[5006]", creditortype(null, "finlease"));
        assertEquals("[5002]", creditor("other", "华能", null, "loan"));
        // The creditor filter does return 5007, whose blank creditor text keeps it out of every
        // creditortype result.
        assertEquals("[5001, 5007]", creditor("bank", "工商银行;中信", "12;34", "loan"));
        assertEquals("[5004]", creditor("bank", "建设银行", "56", "sl"));
        // With none of the three creditor keys set there is no filter at all: null, not a
        // match-all filter.
        assertNull(MonReportHelper.getCreditorFilter(new HashMap<>(), "loan"));

        assertEquals("10000", MonReportHelper.getUnit("TenThousand"));
        assertEquals("1", MonReportHelper.getUnit("Yuan"));
        DataSet loans = QueryServiceHelper.queryDataSet("t", "cfm_loanbill", "id, amount, amount raw",
                new QFilter[]{new QFilter("id", "<", 5003L)}, null);
        // Only the listed column is divided: amount 1000000 / 10000 = 100 and 300000 / 10000 = 30,
        // while the copy aliased raw keeps the stored value.
        assertEquals(Arrays.asList("5001 100 1000000", "5002 30 300000"),
                table(MonReportHelper.changeUnit(loans, "TenThousand", Arrays.asList("amount"))));
        DataSet empty = MonReportHelper.createEmptyDs();
        assertEquals("[orgname]", Arrays.toString(empty.getRowMeta().getFieldNames()));
        // isEmpty holds both for a data set with no rows and for null, and is false once rows
        // exist.
        assertTrue(MonReportHelper.isEmpty(empty) && MonReportHelper.isEmpty(null) && !MonReportHelper.isEmpty(loans));
    }

    @Test
    public void cutOffDateOfEveryRange() throws Exception {
        LocalDate today = LocalDate.now();
        // Each pair is a range key and the expected day. Lastweek is the Sunday before this week's
        // Monday, lastmonth the last day of the previous month, and lastyear 31 December of the
        // year before. Custom takes filter_cutoffdate, and a null key acts as thisday.
        String[][] cases = {{null, today.toString()}, {"thisday", today.toString()}, {"lastday", today.minusDays(1).toString()},
                {"lastweek", today.with(DayOfWeek.MONDAY).minusDays(1).toString()},
                {"lastmonth", today.withDayOfMonth(1).minusDays(1).toString()},
                {"lastyear", today.getYear() - 1 + "-12-31"}, {"custom", "2024-03-31"}};
        for (String[] c : cases) {
            Map<String, Object> param = new HashMap<>();
            param.put("filter_querycutoffdate", c[0]);
            param.put("filter_cutoffdate", day("2024-03-31"));
            Date expected = Date.from(LocalDate.parse(c[1]).atStartOfDay(ZoneId.systemDefault()).toInstant());
            // The expected value is midnight in the default zone, so getCutOffDate must drop the
            // time of day; the key is the assertion message, naming the case that fails.
            assertEquals(c[0], expected, MonReportHelper.getCutOffDate(param));
        }
    }

    @Test
    public void exchangeRates() throws Exception {
        assertEquals(new BigDecimal("7.20"), MonReportHelper.getExchangeRate(2L, 1L, 100L, day("2024-03-15")));
        // Org 100's table gives 7.20 in March and 7.10 in February, so the rate taken depends on
        // the date.
        assertEquals(new BigDecimal("7.10"), MonReportHelper.getExchangeRate(2L, 1L, 100L, day("2024-02-15")));
        // org 101 has no rate table: same currency still 1, else null
        assertEquals(BigDecimal.ONE, MonReportHelper.getExchangeRate(1L, 1L, 101L, day("2024-03-15")));
        assertNull(MonReportHelper.getExchangeRate(2L, 1L, 101L, day("2024-03-15")));
        // Org 102 has its own rate table 2, while org 101 has none, so its id is null.
        assertEquals(Long.valueOf(2L), MonReportHelper.getExchageTableId(102L));
        assertNull(MonReportHelper.getExchageTableId(101L));

        DataSet balances = QueryServiceHelper.queryDataSet("t", "cas_journalbalance", "currency, monthstart",
                new QFilter[]{new QFilter("type", "=", "2")}, null);
        // One row per currency of the type 2 balances, ending in its rate into currency 1 on org
        // 100's table at that date: 1 for currency 1 itself, 7.2 for currency 2.
        assertEquals(Arrays.asList("1 1 1", "2 1 7.2"),
                table(MonReportHelper.buildExchRateFromCashInit(balances, 100L, 1L, day("2024-03-15"))));
        try {
            MonReportHelper.buildExchRateFromCashInit(balances, 100L, 4L, day("2024-03-15"));
            fail("no CNY to EUR rate");
        } catch (KDBizException e) {
            // The exact message text is part of what is checked here, not just the exception type.
            assertEquals("集团总部找不到人民币兑欧元的汇率", e.getMessage());
        }
    }

    @Test
    public void repaymentData() throws Exception {
        // Audited bills (status C) dated up to the cut-off; each call below gets its own copy, so
        // no two queries share one QFilter object.
        QFilter audited = new QFilter("billstatus", "=", "C").and(new QFilter("bizdate", "<=", day("2024-03-31")));
        // Ordinary loans come first, then bonds, then sl, although the sl set is the first
        // argument; one bill can give several rows, as 6001 does for loans 5001 and 5003.
        assertEquals(Arrays.asList("6001 2024-03-10 loan 5001 100000 12", "6001 2024-03-10 loan 5003 50000 12",
                        "6005 2024-03-28 bond 5005 40000 78", "6005 2024-03-28 bond 5005 5000 512",
                        "6003 2024-03-20 sl 5004 30000 12", "6003 2024-03-20 sl 5004 20000 56", "6004 2024-03-25 sl 5004 10000 12"),
                table(MonReportHelper.getRepayBillDs(new HashSet<>(Arrays.asList(5004L)), new HashSet<>(Arrays.asList(5001L, 5003L)),
                        new HashSet<>(Arrays.asList(5005L)), audited.copy())));
        assertEquals(Arrays.asList("5001 100000", "5003 50000"),
                table(MonReportHelper.queryCommonPayInfo(audited.copy(), new HashSet<>(Arrays.asList(5001L, 5003L)))));
        // Rows are summed per loan and last column: 5004 with 12 totals 30000 + 10000 = 40000 over
        // bills 6003 and 6004, while 56 keeps 20000.
        assertEquals(Arrays.asList("5004 12 40000", "5004 56 20000"),
                table(MonReportHelper.querySLRepayInfo(audited.copy(), new HashSet<>(Arrays.asList(5004L)))));
        // Bond repayments group the same way, giving one row for each of the two last-column
        // values of 5005.
        assertEquals(Arrays.asList("5005 78 40000", "5005 512 5000"),
                table(MonReportHelper.queryBondRepayInfo(audited.copy(), new HashSet<>(Arrays.asList(5005L)))));
    }

    /** dealCompanyView (request org 101): the filter items from filter_orgview on, the result and the tips. */
    private static String scope(String queryWay, Object orgs, String viewJson) {
        // Items are added in the order queryway, org, orgview, so skipping two below prints
        // filter_orgview and whatever dealCompanyView appended after it.
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("filter_queryway", queryWay);
        param.getFilter().addFilterItem("filter_org", orgs);
        param.getFilter().addFilterItem("filter_orgview", viewJson == null ? null : EntityStore.toValue(JSONObject.parseObject(viewJson)));
        ReportHost.View view = new ReportHost.View("tmc", new ReportHost.Model("mon_finstructure", new HashMap<>()));
        boolean ok = MonReportHelper.dealCompanyView(param, view);
        // The result reads items as name=value, then the boolean from dealCompanyView, then the
        // tips list. For instance, a view with no orgs gives filter_orgview=10 false and its tip.
        return param.getFilter().getFilterItems().stream().skip(2).map(i -> i.getPropName() + "=" + ReportHost.format(i.getValue()))
                .collect(Collectors.joining(" ")) + " " + ok + " " + view.getTips();
    }

    @Test
    public void reportOrgScope() {
        // org 101 has no rate table: the table of the root 100 of view 08
        assertEquals("filter_orgview= org=101,102 EXCHANGETABELID=1 orgRootId=101 true []", scope("org", Arrays.asList(101L, 102L), null));
        // no org chosen: the authorized (fund) orgs
        assertEquals("filter_orgview= org=100,101,102 EXCHANGETABELID=1 orgRootId=101 true []", scope("org", null, null));
        // every org of view 09, whose root 102 has table 2; the view's id replaces the view
        assertEquals("filter_orgview=9 org=102,103 EXCHANGETABELID=2 orgRootId=102 true []",
                scope("orgview", null, "{\"id\": 9, \"number\": \"09\"}"));
        // The root comes back as text: org 102 for view number 09.
        assertEquals("102", MonReportHelper.getOrgRootId("09"));
        // view 10 has no orgs
        assertEquals("filter_orgview=10 false [资金组织视图对应的组织为空。]", scope("orgview", null, "{\"id\": 10, \"number\": \"10\"}"));

        // Removing the first cash-management init entry's exratetable and loading the entities
        // again takes away the rate table the org 101 case above relied on.
        input.getJSONObject("entities").getJSONArray("cas_cashmgtinit").getJSONObject(0).remove("exratetable");
        EntityStore.load(input.getJSONObject("entities"));
        // Without a rate table dealCompanyView returns false and sets a tip; org=101 is still
        // written, but no EXCHANGETABELID or orgRootId item follows.
        assertEquals("filter_orgview= org=101 false [请配置汇率表]", scope("org", Arrays.asList(101L), null));
    }
}
