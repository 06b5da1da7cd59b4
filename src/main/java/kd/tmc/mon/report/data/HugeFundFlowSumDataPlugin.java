/*
 * Builds the fund-flow summary rows for a tree report, totalling inflow, outflow and net amount
 * per organization, bank, bank category or currency. queryDataSet runs a fixed pipeline: it copies
 * the filter values into fields, builds filters and reads either transaction details or the bank
 * journal. It then converts amounts by exchange rate and currency unit and groups them under one
 * dynamic column pair, dyncol/dyncolid. The fields set at the start are read later by the
 * conversion step and by isNeedOrgTree, so they always hold the latest query's choices.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 资金流向汇总统计插件
 */
public class HugeFundFlowSumDataPlugin  extends AbstractTmcTreeReportDataPlugin {

    /**
     * Transaction-detail columns: credit is taken as inflow and debit as outflow, under the same
     * aliases as the journal select, so both sources feed one pipeline.
     */
    private static final String TRANSDETAIL_SELECT = "company as org,company.name as orgname,bank,bank.name as bankname,currency,currency.name as currencyname," +
            "creditamount as flowinamount,debitamount as flowoutamount";

    /**
     * Bank-journal columns: here debit is inflow and credit is outflow, the reverse of the detail
     * select, and the bank is reached through the account's bank.
     */
    private static final String BANKJOURNAL_SELECT = "org,org.name as orgname,accountbank.bank as bank,accountbank.bank.name as bankname,currency,currency.name as currencyname," +
            "debitamount as flowinamount,creditamount as flowoutamount";

    private static final Long DEFAULTORGVIEWID = 8L;

    /**
     * Stat dimension, show type and bank level are overwritten by initParams on every query, and
     * later steps read them instead of the parameter map.
     */
    private String statDim;

    private String showType;

    private String bankLevel;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {

        // The order matters, because initParams must fill the fields before getDsConverEx and
        // isTreeDataSet read them.
        Map<String, Object> paraMap = transQueryParam(queryParam);
        initParams(paraMap);

        List<Long> orgIds = getQueryOrgIds(queryParam);

        List<QFilter> qFilters = buildQueryFilters(paraMap, orgIds);

        DataSet dataSet = queryPrimaryData(qFilters, paraMap);

        return getDsConverEx(dataSet, paraMap);
    }

    // 初始化查询参数
    private void initParams(Map<String, Object> paraMap){
        statDim = (String) paraMap.get("filter_statdim");
        showType = (String) paraMap.get("filter_showttype");
        bankLevel = (String) paraMap.get("filter_banklevel");
    }

    @Override
    protected boolean isNeedOrgTree() {
        // Tree rows are needed only when grouping by organization ("o") with show type "step".
        if (isTreeDataSet()) {
            return true;
        }
        return false;
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        // Names the id and name columns of the grouped output as the organization properties.
        return Pair.of("dyncolid", "dyncol");
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    @Override
    protected DataSet addSubRowDataSet(DataSet dataSet, Map<String, Object> map) {
        // No subtotal rows are added; the grouped data set is returned unchanged.
        return dataSet;
    }

    @Override
    public List<String> groupFields() {
        ArrayList<String> list = new ArrayList<>();
        list.add("dyncol");
        list.add("dyncolid");
        return list;
    }

    @Override
    public String sumNameField() {
        return "dyncol";
    }

    @Override
    public List<String> sumAmountFields() {
        // These match the three sums produced by the groupBy in getDsConverEx.
        return Arrays.asList("flowinamount", "flowoutamount","pureamount");
    }

    // 构建查询过滤条件
    private List<QFilter> buildQueryFilters(Map<String, Object> paraMap, List<Long> orgIds){

        List<QFilter> qFilters = new ArrayList<>(8);

        Date startDate = (Date) paraMap.get("filter_startdate");
        Date endDate = (Date) paraMap.get("filter_enddate");
        String dataSource = (String)paraMap.get("filter_datasource");
        // 判断是从交易明细还是从银行日记账中获取
        if ("A".equals(dataSource)) {
            List<Object> bankIds = (List<Object>) paraMap.get("filter_openbank");
            // The bank filter is added only when banks are chosen; with none chosen, all banks are
            // included.
            if (EmptyUtil.isNoEmpty(bankIds)) {
                qFilters.add(new QFilter("bank", "in", bankIds));
            }
            qFilters.add(new QFilter("company", "in", orgIds));
            qFilters.add(new QFilter("biztime", ">=", startDate));
            // Start is inclusive and end exclusive, so a row stamped exactly at endDate is left
            // out.
            qFilters.add(new QFilter("biztime", "<", endDate));
        } else {
            List<Object> bankAcctIds = (List<Object>) paraMap.get("filter_bankacct");
            if (EmptyUtil.isNoEmpty(bankAcctIds)) {
                qFilters.add(new QFilter("accountbank", "in", bankAcctIds));
            }
            qFilters.add(new QFilter("org", "in", orgIds));
            qFilters.add(new QFilter("bookdate", ">=", startDate));
            qFilters.add(new QFilter("bookdate", "<", endDate));
        }
        return qFilters;
    }

    // 查询原始数据
    private DataSet queryPrimaryData(List<QFilter> qFilters, Map<String, Object> paraMap){

        DataSet dataSet;

        if ("A".equals(paraMap.get("filter_datasource"))) {
            // The same "A" test as buildQueryFilters picks the entity, so the filters always match
            // the queried fields.
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail", TRANSDETAIL_SELECT, qFilters.toArray(new QFilter[0]), "");
        } else {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_bankjournal", BANKJOURNAL_SELECT, qFilters.toArray(new QFilter[0]), "");
        }

        return dataSet;
    }

    // 根据选择的统计币种转化后续操作的dataset
    private DataSet getDsConverEx(DataSet dataSet, Map<String, Object> paraMap){

        DataSet exChangeDataSet = getExChangeRateDs(dataSet, paraMap);
        // Only the rate and its currency key are kept, renamed so the join can match each row's
        // currency.
        exChangeDataSet = exChangeDataSet.select("rate as exchrate, tarcurrency");

        String unit = (String) paraMap.get("filter_currencyunit");
        // The left join keeps every flow row, and each amount becomes amount*rate/unit; with unit
        // "10000" and rate 1, an inflow of 50000 becomes 5.
        DataSet exchangedDs = dataSet.leftJoin(exChangeDataSet).on("currency", "tarcurrency")
                .select(new String[]{"org","orgname","bank","bankname","currency","currencyname"},
                new String[]{String.format("flowinamount*exchrate/%s"  , unit) + " flowinamount",
                             String.format("flowoutamount*exchrate/%s"  , unit) + " flowoutamount"}).finish();

        DataSet resDs;
        // Bank categories replace banks only when grouping by bank with bank level "1"; every
        // other case uses getDynColumn.
        if (StringUtils.equals("b", statDim) && StringUtils.equals("1", bankLevel)) {
            resDs = dealDataSetByBankLevel(exchangedDs).select("bankcgname as dyncol,bankcgid as dyncolid,org,flowinamount,flowoutamount");

        } else {
            resDs = exchangedDs.select(getDynColumn(statDim) + ",org,flowinamount,flowoutamount");
        }

        // 按动态列汇总流入、流出金额及净额
        return resDs.groupBy(new String[] { "dyncol","dyncolid" })
                .sum("flowinamount")
                .sum("flowoutamount")
                .sum("flowinamount-flowoutamount","pureamount")
                .finish();
    }

    // 获取动态列
    private String getDynColumn(String statDim) {
        // The result is an empty string when statDim is none of "o", "b" or "c".
        String dynCol = "";
        if (StringUtils.equals("o", statDim)) {
            dynCol = "orgname as dyncol,org as dyncolid";
        } else if (StringUtils.equals("b", statDim)) {
            dynCol = "bankname as dyncol,bank as dyncolid";
        } else if (StringUtils.equals("c", statDim)) {
            dynCol = "currencyname as dyncol,currency as dyncolid";
        }
        return dynCol;
    }


    // 关联银行类别
    private DataSet dealDataSetByBankLevel(DataSet dataSet) {

        // A copy is read here, so enumerating the bank ids leaves the original data set free for
        // the join below.
        DataSet bankDs = dataSet.copy().select("bank").distinct();

        // Duplicates are already removed by distinct, and the HashSet keeps the id list unique as
        // well.
        Set<Long> bankSet = new HashSet<>();
        bankDs.forEach(r -> bankSet.add(r.getLong("bank")));

        QFilter bankQF = new QFilter("id", "in", bankSet);
        // The bank master is read for the category name and id of each bank in the result.
        DataSet bdBankDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_bank", CreditorTypeEnum.BANK.getFormId(),
                "id bankid, bank_cate.name bankcgname,bank_cate.id bankcgid", bankQF.toArray(), null);

        // All original columns are kept, and the two category columns are appended for the select
        // in getDsConverEx.
        return dataSet.join(bdBankDs)
                .on("bank", "bankid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { "bankcgname", "bankcgid" })
                .finish();
    }

    // 判断是否是树形列表展示
    private boolean isTreeDataSet(){
        if(StringUtils.equals("o", statDim) && StringUtils.equals("step",showType)){
            return true;
        }
        return false;
    }
}
