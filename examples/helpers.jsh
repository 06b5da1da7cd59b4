// Calls every public method of MonReportHelper and CountBalanceHelper on the store in examples/helpers.json.
// Run from the project root: see README ("Call the helpers").
import java.math.BigDecimal;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import com.alibaba.fastjson.*;
import kd.bos.algo.*;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.host.ReportHost;
import kd.bos.servicehelper.*;
import kd.tmc.mon.report.helper.*;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;

JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/helpers.json")), "UTF-8"));
JSONObject entities = input.getJSONObject("entities");
EntityStore.load(entities);
RequestContext.get().setOrgId(input.getJSONObject("context").getLongValue("orgId"));
RequestContext.get().setCurrUserId(input.getJSONObject("context").getLongValue("userId"));
Date day(String s) throws Exception { return new SimpleDateFormat("yyyy-MM-dd").parse(s); }
void show(String label, Object value) { System.out.println("== " + label + "\n" + (value instanceof DataSet ? ReportHost.table((DataSet) value) : ReportHost.format(value))); }
// The loan ids a filter matches, found by querying the store with it.
Object loans(QFilter f) { return f == null ? "null filter" : BusinessDataServiceHelper.loadFromCache("cfm_loanbill", "id", new QFilter[]{f}).keySet().toString(); }
QFilter audited() { return new QFilter("billstatus", "=", "C"); }
QFilter ourOrgs() { return new QFilter("org", "in", Arrays.asList(100L, 101L, 102L)); }

System.out.println("######## MonReportHelper: loan filters, units, cut-off dates");
show("creditortype ordinary", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), null, "loan")));
show("creditortype ordinary bank,,other", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), "bank,,other", "loan")));
show("creditortype sl", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), "bank,,other", "sl")));
show("creditortype sl other", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), "other", "sl")));
show("creditortype bond", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), null, "bond")));
show("creditortype bond other", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), "other", "bond")));
show("creditortype bond finorg", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), "finorg", "bond")));
show("creditortype finlease / bank", loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), null, "finlease")) + " / " + loans(MonReportHelper.getCreditortypeFilter(ourOrgs(), "bank", "finlease")));
Map<String, Object> cred = new HashMap<>();
cred.put("filter_creditortype", "other"); cred.put("filter_creditor", "华能");
show("creditor other by name", loans(MonReportHelper.getCreditorFilter(cred, "loan")));
cred.put("filter_creditortype", "bank"); cred.put("filter_creditor", "工商银行;中信"); cred.put("filter_creditorid", "12;34");
show("creditor bank by ids 12;34", loans(MonReportHelper.getCreditorFilter(cred, "loan")));
cred.put("filter_creditorid", "56");
show("creditor sl bank 56", loans(MonReportHelper.getCreditorFilter(cred, "sl")));
cred.put("filter_creditorid", "78");
show("creditor bond bank 78", loans(MonReportHelper.getCreditorFilter(cred, "bond")));
cred.put("filter_creditortype", "");
show("creditor no type", loans(MonReportHelper.getCreditorFilter(cred, "loan")));
show("getUnit TenThousand / Billion / x", MonReportHelper.getUnit("TenThousand") + " " + MonReportHelper.getUnit("Billion") + " " + MonReportHelper.getUnit("x"));
DataSet amounts = QueryServiceHelper.queryDataSet("ex", "cfm_loanbill", "billno, amount, amount as raw", new QFilter[]{new QFilter("id", "<", 5003)}, null);
show("changeUnit TenThousand", MonReportHelper.changeUnit(amounts, "TenThousand", Arrays.asList("amount")));
for (String range : new String[]{"", "thisday", "lastday", "lastweek", "lastmonth", "lastyear", "custom"}) {
    Map<String, Object> m = new HashMap<>(); m.put("filter_querycutoffdate", range); m.put("filter_cutoffdate", day("2024-03-31"));
    show("getCutOffDate " + range, MonReportHelper.getCutOffDate(m));
}
show("createEmptyDs", MonReportHelper.createEmptyDs());
show("isEmpty null / empty / amounts", MonReportHelper.isEmpty(null) + " " + MonReportHelper.isEmpty(MonReportHelper.createEmptyDs()) + " " + MonReportHelper.isEmpty(amounts));

System.out.println("######## MonReportHelper: exchange rates");
show("getExchangeRate USD->CNY 2024-03-15 org 100", MonReportHelper.getExchangeRate(2L, 1L, 100L, day("2024-03-15")));
show("getExchangeRate USD->CNY 2024-02-15 org 100", MonReportHelper.getExchangeRate(2L, 1L, 100L, day("2024-02-15")));
show("getExchangeRate CNY->CNY org 103", MonReportHelper.getExchangeRate(1L, 1L, 103L, day("2024-03-15")));
show("getExchangeRate USD->CNY org 101 (no table)", MonReportHelper.getExchangeRate(2L, 1L, 101L, day("2024-03-15")));
show("getExchageTableId 100 / 101 / 102", MonReportHelper.getExchageTableId(100L) + " " + MonReportHelper.getExchageTableId(101L) + " " + MonReportHelper.getExchageTableId(102L));
DataSet finbal = QueryServiceHelper.queryDataSet("ex", "cas_journalbalance", "currency, monthstart", new QFilter[]{new QFilter("type", "=", "2")}, null);
show("buildExchRateFromCashInit", MonReportHelper.buildExchRateFromCashInit(finbal, 100L, 1L, day("2024-03-15")));
try {
    MonReportHelper.buildExchRateFromCashInit(finbal, 100L, 4L, day("2024-03-15"));
} catch (kd.bos.exception.KDBizException e) { show("buildExchRateFromCashInit to EUR", e.getMessage()); }

System.out.println("######## MonReportHelper: repayment data (audited, bizdate <= 2024-03-31)");
QFilter repay() throws Exception { return audited().and(new QFilter("bizdate", "<=", day("2024-03-31"))); }
show("getRepayBillDs", MonReportHelper.getRepayBillDs(new HashSet<>(Arrays.asList(5004L)), new HashSet<>(Arrays.asList(5001L, 5003L)), new HashSet<>(Arrays.asList(5005L)), repay()));
show("queryCommonPayInfo", MonReportHelper.queryCommonPayInfo(repay(), new HashSet<>(Arrays.asList(5001L, 5003L))));
show("querySLRepayInfo", MonReportHelper.querySLRepayInfo(repay(), new HashSet<>(Arrays.asList(5004L))));
show("queryBondRepayInfo", MonReportHelper.queryBondRepayInfo(repay(), new HashSet<>(Arrays.asList(5005L))));

System.out.println("######## MonReportHelper: report org scope (request org 101)");
boolean scope(String queryWay, Object orgs, String viewJson) {
    ReportQueryParam p = new ReportQueryParam();
    p.getFilter().addFilterItem("filter_queryway", queryWay);
    p.getFilter().addFilterItem("filter_org", orgs);
    p.getFilter().addFilterItem("filter_orgview", viewJson == null ? null : EntityStore.toValue(JSON.parseObject(viewJson)));
    ReportHost.View view = new ReportHost.View("tmc", new ReportHost.Model("mon_finstructure", new HashMap<>()));
    try {
        boolean ok = MonReportHelper.dealCompanyView(p, view);
        p.getFilter().getFilterItems().forEach(i -> System.out.println("  " + i.getPropName() + " = " + ReportHost.format(i.getValue())));
        view.getTips().forEach(t -> System.out.println("  tip: " + t));
        return ok;
    } catch (RuntimeException e) { System.out.println("  " + e); return false; }
}
show("dealCompanyView org [101, 102]", scope("org", Arrays.asList(101L, 102L), null));
show("dealCompanyView org none", scope("org", null, null));
show("dealCompanyView orgview 09", scope("orgview", null, "{\"id\": 9, \"number\": \"09\"}"));
show("dealCompanyView orgview 10 (empty)", scope("orgview", null, "{\"id\": 10, \"number\": \"10\"}"));
show("getOrgRootId 08 / 09", MonReportHelper.getOrgRootId("08") + " " + MonReportHelper.getOrgRootId("09"));

System.out.println("######## CountBalanceHelper: periods");
DynamicObject init = CountBalanceHelper.getSystemStatusCtrol(101L);
DynamicObject march = init.getDynamicObject("currentperiod");
show("getSystemStatusCtrol 101 / 103", init.getPkValue() + " " + CountBalanceHelper.getSystemStatusCtrol(103L));
show("getPeriodType 101 / 103", CountBalanceHelper.getPeriodType(101L) + " " + CountBalanceHelper.getPeriodType(103L));
show("getPeriodTypeId 101 / 103", CountBalanceHelper.getPeriodTypeId(101L) + " " + CountBalanceHelper.getPeriodTypeId(103L));
show("getPeriodByDate 101 2024-02-15", CountBalanceHelper.getPeriodByDate(101L, day("2024-02-15")).getPkValue());
show("getBeginPeriod 2024-04-10 / 2024-03-15 / 2024-02-15", CountBalanceHelper.getBeginPeriod(101L, march, day("2024-04-10")).getPkValue() + " "
        + CountBalanceHelper.getBeginPeriod(101L, march, day("2024-03-15")).getPkValue() + " " + CountBalanceHelper.getBeginPeriod(101L, march, day("2024-02-15")).getPkValue());

System.out.println("######## CountBalanceHelper: usable accounts");
List<Long> org101 = Arrays.asList(101L);
show("getUsableAccountPks 101 / bank 91", CountBalanceHelper.getUsableAccountPks(org101, null) + " " + CountBalanceHelper.getUsableAccountPks(org101, Arrays.asList(91L)));
show("getUsableAccounts 101,102", CountBalanceHelper.getUsableAccounts(Arrays.asList(101L, 102L)));
show("getInterNormalAccountPks 101 bank 92", CountBalanceHelper.getInterNormalAccountPks(org101, Arrays.asList(92L)));
Object banks(QFilter... f) { return BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id", f).keySet(); }
show("getUsableAccountFilter / getUsableAccountQFilter / getAccountBankFilterByOrg / getUsableFilter", banks(CountBalanceHelper.getUsableAccountFilter(org101)) + " "
        + banks(CountBalanceHelper.getUsableAccountQFilter(org101)) + " " + banks(CountBalanceHelper.getAccountBankFilterByOrg(org101)) + " " + banks(CountBalanceHelper.getUsableFilter()));
show("getUsableCashAccount 101,102", CountBalanceHelper.getUsableCashAccount(Arrays.asList(101L, 102L)));
show("getCashAccount 101", CountBalanceHelper.getCashAccount(org101).stream().map(a -> a.getPkValue() + " " + a.getString("name")).collect(java.util.stream.Collectors.toList()));

System.out.println("######## CountBalanceHelper: bank and cash balances, currency 1, to 2024-03-31");
QueryParam qp(Long org, DynamicObject period, String radix) throws Exception {
    QueryParam q = new QueryParam();
    q.setOrgId(org); q.setOrgIds(Arrays.asList(101L, 102L)); q.setCurrencyId(1L); q.setDate(day("2024-03-31")); q.setPeriod(period); q.setRadixStr(radix);
    q.setAccountIds(CountBalanceHelper.getUsableAccountPks(Arrays.asList(org), null));
    return q;
}
show("getBalanceAmount 101 opening only", CountBalanceHelper.getBalanceAmount(qp(101L, null, "/1")));
show("getBalanceAmount 101 March /10000", CountBalanceHelper.getBalanceAmount(qp(101L, march, "/10000")));
QueryParam q91 = qp(101L, march, "/1"); q91.setOpenOrgIds(Arrays.asList(91L));
show("getBalanceAmount 101 March bank 91", CountBalanceHelper.getBalanceAmount(q91));
show("getBalanceAmount 102 March (no opening rows)", CountBalanceHelper.getBalanceAmount(qp(102L, march, "/1")));
QueryParam q502 = qp(101L, march, "/1"); q502.setAccountId(502L);
show("bankBalanceAmountOrgAcc 101 account 502", CountBalanceHelper.bankBalanceAmountOrgAcc(q502));
show("bankBalanceAmountOpOrg 101 March", CountBalanceHelper.bankBalanceAmountOpOrg(qp(101L, march, "/1")));
show("journalCashBalanceAmount 101,102 March", CountBalanceHelper.journalCashBalanceAmount(qp(101L, march, "/1")));
show("journalCashBalanceAmount 101,102 opening only", CountBalanceHelper.journalCashBalanceAmount(qp(101L, null, "/1")));
QueryParam q701 = qp(101L, march, "/1"); q701.setCashCountId(701L);
show("cashBalanceAmount account 701 March", CountBalanceHelper.cashBalanceAmount(q701));
show("cashBalanceAmountOpenOrg 101,102 March", CountBalanceHelper.cashBalanceAmountOpenOrg(qp(101L, march, "/1")));

System.out.println("######## CountBalanceHelper: statement balances on 2024-03-31");
QueryParam st = qp(101L, null, "/1"); st.setAccountIds(Arrays.asList(501L, 502L, 504L));
show("countBalanceData", CountBalanceHelper.countBalanceData(st));
show("countBalanceOpenOrg", CountBalanceHelper.countBalanceOpenOrg(st));
st.setOpenOrgIds(Arrays.asList(91L));
show("countBalanceOpenOrg bank 91", CountBalanceHelper.countBalanceOpenOrg(st));
st.setOpenOrgIds(null); st.setAccountId(502L);
show("countBankBalanceData account 502", CountBalanceHelper.countBankBalanceData(st));

System.out.println("######## MonReportHelper: no rate table for org 101 nor for the root 100 of view 08");
entities.getJSONArray("cas_cashmgtinit").getJSONObject(0).remove("exratetable");
EntityStore.load(entities);
show("dealCompanyView org [101]", scope("org", Arrays.asList(101L), null));
/exit
