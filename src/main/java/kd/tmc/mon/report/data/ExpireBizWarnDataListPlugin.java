/*
 * Builds the data for a report of business documents whose expiry date falls on or before a
 * cut-off date. queryDataSet reads the bill types chosen in the filter and calls getBillDs for
 * each one. getBillDs builds a date, organisation and per-type status filter, queries that entity,
 * then lets updateCustomData adjust type-specific columns. Each result is trimmed to FIELD_RESULT
 * and unioned. The overrides name the amount, grouping and label columns that the tree-report base
 * class uses for conversion, subtotals and totals.
 */
package kd.tmc.mon.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.ExpireBizWarnHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.tuple.Pair;

public class ExpireBizWarnDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Shared column list applied to every per-type dataset before the union, so each bill type's
     * query and custom update must yield all of these columns.
     */
    private static final String FIELD_RESULT = "billtype,biztype,contractbillno,contractno,billno,expiredate,orgname,bankname,currency,amount,expireamount,sort";

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // paramMap holds the report filter values by key. filter_billtype is a comma-separated
        // list of bill types, and getFilter splits it again.
        Map<String, Object> paramMap = transQueryParam(queryParam);

        String billTypes = (String) paramMap.get("filter_billtype");
        Set<String> billTypeSet = ExpireBizWarnHelper.getBillTypes(billTypes);

        List<Long> orgIds = getQueryOrgIds(queryParam);
        DataSet ds = null;
        // Empty entries are skipped. The first dataset seeds ds and each later one is unioned onto
        // it, so the row order follows the iteration order of billTypeSet.
        for (String billType : billTypeSet) {
            if (EmptyUtil.isEmpty(billType)) {
                continue;
            }
            DataSet billDs = getBillDs(paramMap, billType, orgIds).select(FIELD_RESULT);
            if (ds == null) {
                ds = billDs;
            } else {
                ds = ds.union(billDs);
            }
        }

        // Reached when no non-empty bill type was selected. An empty dataset is returned instead
        // of null.
        if (ds == null) {
            return MonReportHelper.createEmptyDs();
        }

        return ds;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if (dataSet != null && !dataSet.isEmpty()) {
            // Adds a column named tarcurrency holding the statcurrency value. Empty or null
            // datasets are passed through unchanged.
            return dataSet.addField("statcurrency", "tarcurrency");
        }
        return dataSet;
    }

    private DataSet getBillDs(Map<String, Object> paramMap, String billType, List<Long> orgIds) {

        Date filterDate = MonReportHelper.getCutOffDate(paramMap);

        // For each bill type the pair holds the organisation column on the left and the
        // expiry-date column on the right.
        Map<String, Pair<String, String>> filterColums = ExpireBizWarnHelper.getFilterColums();
        Pair<String, String> columPair = filterColums.get(billType);
        QFilter dateFilter = new QFilter(columPair.getRight(), "<=", filterDate);
        // 获取扩展校验的日期字段
        Map<String, String> extendDateMap = ExpireBizWarnHelper.getExtendDateFilter();
        // For types with an extension date, the filter becomes: the extension field is empty and
        // the main date is on or before the cut-off, or the extension field is set and is itself
        // on or before the cut-off.
        if (extendDateMap.get(billType) != null) {
            String extendField = extendDateMap.get(billType);
            dateFilter = dateFilter.and(new QFilter(extendField, "is null", null));
            QFilter extendDateFilter = new QFilter(extendField, "is not null", null)
                    .and(new QFilter(extendField, "<=", filterDate));
            dateFilter = dateFilter.or(extendDateFilter);
        }
        QFilter filter = dateFilter;
        // Only rows whose organisation column is among the organisations allowed for this query
        // are kept.
        filter.and(new QFilter(columPair.getLeft(), "in", orgIds));
        filter = getFilter(filter, billType, paramMap);

        Map<String, String> columsConfig = ExpireBizWarnHelper.getColumsConfig();
        String fields = columsConfig.get(billType);
        // 链接到 同样的单据类型
        String entityName = "cfm_loanbill_b_l".equals(billType) ? "cfm_loanbill" : billType;
        DataSet billDs = QueryServiceHelper.queryDataSet("ExpireBizWarnDataListPlugin",
                entityName, fields, new QFilter[]{filter}, null).addField("0", sumField);

        // A copy is passed, and for types with no custom handling updateCustomData returns null,
        // so the unmodified billDs is returned.
        DataSet updateBillDs = updateCustomData(billDs.copy(), billType);
        if (updateBillDs != null) return updateBillDs;
        return billDs;
    }

    @Override
    public List<String> orinalAmountField() {
        return Arrays.asList("amount", "expireamount");
    }

    @Override
    protected String getReportField(String field) {
        return field + "ex";
    }

    @Override
    public List<String> groupFields() {
        List<String> groupFields = new ArrayList<>(3);
        groupFields.add("billtype");
        groupFields.add("sort");
        return groupFields;
    }

    @Override
    public List<String> sumAmountFields() {
        return Collections.singletonList("expireamountex");
    }

    @Override
    public String subNameField() {
        return "biztype";
    }

    @Override
    public String sumNameField() {
        return "biztype";
    }

    /**
     * Returns null for any bill type not listed, and the caller treats null as no change.
     */
    private DataSet updateCustomData(DataSet billDs, String billType) {
        switch (billType) {
            case "cfm_creditlimit":
                return updateCreditLimitData(billDs);
            case "cfm_loanbill_b_l":
                return updateLoandData(billDs);
            case "gm_guaranteecontract":
                return updateGuarantCont(billDs);
            case "lc_arrival":
            case "lc_present":
                return updateLcBill(billDs);
            case "cim_finsubscribe":
                return updateCimAmt(billDs);

        }
        return null;
    }

    /**
     * 负债保证金根据赎回方式取出不同的金额；
     */
    private DataSet updateCimAmt(DataSet billDs) {
        // Keeps the expiry amount only for subscriptions redeemed by amount. For example, a row
        // with redeemway share_redeem and expireamount 500 becomes 0.
        return billDs.updateField("expireamount", "case when redeemway='amount_redeem' then expireamount else 0 end");
    }

    private DataSet updateLcBill(DataSet billDs) {
        // The order matters. A non-credit arrivaltype first replaces biztype, and then the values
        // da and dp, whether from either source, are swapped for the localized DA and DP labels.
        return billDs.updateField("biztype", "case when arrivaltype!='credit' then arrivaltype else biztype end ")
                // 显示 DA到单
                .updateField("biztype", "case when biztype='da' then '" + this.getDarec() + "' else biztype end")
                .updateField("biztype", "case when biztype='dp' then '" + this.getDprec() + "' else biztype end");
    }

    private DataSet updateGuarantCont(DataSet billDs) {
        // The ids are collected from a copy so that billDs can still be read by the join below.
        Set<Long> gContId = new HashSet<>();
        billDs.copy().forEach(d -> gContId.add(d.getLong("id")));
        // Sums, per guarantee contract, the audited guarantee uses not sourced from credit limits,
        // each converted as debt balance times exchange rate. For example, uses of 100 at rate 1
        // and 50 at rate 2 give useamt 200.
        DataSet gcontUseDs = QueryServiceHelper.queryDataSet("updateGuarantCont", "gm_guaranteeuse",
                "gcontract,gdebtbalance*gexchrate useamt",
                new QFilter[]{new QFilter("gcontract", "in", gContId)
                        .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and(new QFilter("gsrcbilltype", "!=", "cfm_creditlimit")))}, null);
        DataSet useAmtDs = gcontUseDs.groupBy(new String[]{"gcontract"})
                .sum("useamt").finish();
        // Contracts with no matching use get an expireamount of 0. If no contract has any use, the
        // whole column is 0.
        if (!useAmtDs.isEmpty()) {
            billDs = billDs.leftJoin(useAmtDs).on("id", "gcontract")
                    .select(billDs.getRowMeta().getFieldNames(), new String[]{"useamt"})
                    .finish().addField("case when useamt is null then 0 else useamt end", "expireamount");
        } else {
            billDs = billDs.addField("0", "expireamount");
        }

        return billDs;
    }

    private DataSet updateLoandData(DataSet billDs) {
        // Entrusted and ec loans become cfm_loanbill_e_l with sort 3, and bond loans become
        // cfm_loanbill_bond with sort 4. Other loans keep the billtype and sort from the query.
        return billDs.updateField("billtype", "case when loantype in ('entrust','ec') then 'cfm_loanbill_e_l' when loantype='bond' then 'cfm_loanbill_bond' else billtype end billtype")
                .updateField("sort", "case when loantype in ('entrust','ec') then 3 when loantype='bond' then 4 else sort end sort");
    }

    private DataSet updateCreditLimitData(DataSet billDs) {
        // The bank and banktype columns are always dropped from the output. bankname is kept, or
        // filled from bos_org when it is null.
        Set<Long> bankIds = ExpireBizWarnHelper.getPropVals(billDs, "bank");
        Set<String> fields = Arrays.stream(billDs.getRowMeta().getFieldNames())
                .filter(o -> !"bank".equals(o) && !"banktype".equals(o) && !"bankname".equals(o))
                .collect(Collectors.toSet());
        // When no bank ids are found, bankname passes through as queried and no organisation
        // lookup is made.
        if (bankIds.size() == 0) {
            fields.add("bankname");
            return billDs.select(fields.toArray(new String[0]));
        }
        DataSet orgDs = QueryServiceHelper.queryDataSet("updateBankName", "bos_org",
                "id, name", new QFilter[]{new QFilter("id", "in", bankIds)}, null);
        // A row with no stored bankname takes the name of the bos_org record whose id equals its
        // bank value.
        fields.add("case when bankname is null then name else bankname end bankname");
        return billDs.leftJoin(orgDs).on("bank", "id")
                .select(billDs.getRowMeta().getFieldNames(), new String[]{"name"})
                .select(fields.toArray(new String[0]))
                .finish();
    }

    private QFilter getFilter(QFilter filter, String billType, Map<String, Object> paramMap) {
        String billTypes = (String) paramMap.get("filter_billtype");
        // The selected bill types minus fl_receiptbill. Any of the three loan types filters by
        // this whole set, so one loan query covers every chosen loan category.
        Set<String> billTypeSet = Arrays.stream(billTypes.split(","))
                .filter(EmptyUtil::isNoEmpty).filter(o -> !"fl_receiptbill".equals(o)).collect(Collectors.toSet());
        switch (billType) {
            case "cfm_creditlimit":
                filter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()))
                        // 取数过滤条件增加“中止”字段=否
                        .and(new QFilter("isclose", "=", "0"));
                break;
            case "cfm_loanbill_b_l":
            case "cfm_loanbill_e_l":
            case "cfm_loanbill_bond":
                filter.and(ExpireBizWarnHelper.getLoanFilterByType(billTypeSet));
                break;
            case "fl_receiptbill":
                // 按照表头的贷款类型对单据类型进行过滤
                filter.and(ExpireBizWarnHelper.getLoanFilterByType(Collections.singleton(billType)));
                break;
            case "cdm_payablebill":
                filter.and(new QFilter("rptype", "=", "paybill"))
                        .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("draftbillstatus", "=", "registered"));
                break;
            case "cdm_receivablebill":
                filter.and(new QFilter("rptype", "=", "receivebill"))
                        .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("draftbillstatus", "in", Arrays.asList("registered", "pledged", "collocated")));
                break;
            case "lc_arrival":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("arrivalstatus", "!=", "arrival_pay"));
                break;
            case "gm_receiveletter":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("bizstatus", "not in", Arrays.asList("cancelled", "claimed")));

                break;
            case "lc_present":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("arrivalstatus", "!=", "present_reciect"));

                break;
            case "gm_letterofguarantee":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("bizstatus", "not in", Arrays.asList("cancelled", "claimed")));
                break;
            case "gm_guaranteecontract":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("bizstatus", "!=", "closed"));
                break;
            case "cim_invest_loanbill":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                .and(new QFilter("confirmstatus", "=", "yetconfirm"))
                                .and(new QFilter("datasource", "=", "invest"))
                                .and(new QFilter("drawtype", "!=", "closeout"))
                        )
                        // 取未还款金额大于0的单据
                        .and(new QFilter("notrepayamount", ">", 0));
                break;
            case "cim_finsubscribe":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("finservicestatus", "in",
                                Arrays.asList("subscribe_done", "subscribe_part", "pledge_ing")));
                break;
            case "cim_deposit":
                filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("bizstatus", "in", Arrays.asList("subscribe_done", "subscribe_part")));
                // Deposits from non-online channels are always kept. Online ones are kept only
                // when bebankstatus is TS.
                filter.and(new QFilter("tradechannel", "!=", "online")
                        .or(new QFilter("tradechannel", "=", "online").and("bebankstatus", "=", "TS")));
                break;
        }
        return filter;
    }

    private String getDarec() {
        return ResManager.loadKDString("DA到单", "ExpireBizWarnDataListPlugin_0", "tmc-mon-report");
    }

    private String getDprec() {
        return ResManager.loadKDString("DP到单", "ExpireBizWarnDataListPlugin_1", "tmc-mon-report");
    }

}
