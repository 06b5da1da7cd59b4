/*
 * Builds the query pieces for loan and repayment reports. It writes organisation scope and an
 * exchange-rate table into a report's filter, assembles QFilter conditions by loan type and
 * creditor, scales amounts, picks a cut-off date and queries repayment bills into Algo DataSets.
 * The loan type strings "sl", "bond" and "finlease" (with any other value as the general case)
 * decide which entry fields of the loan and repayment entities the filters and queries read. All
 * methods are static and share no state, but several add conditions to the QFilter they are given,
 * so a caller that reuses a filter sees those additions.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.common.enums.ReportUnitEnum;

import org.apache.commons.lang3.StringUtils;

public class MonReportHelper {

    /**
     * Separator for the multi-select creditor type string split in getCreditortypeFilter.
     */
    public static final String COMMA_SEPARATOR = ",";

    public static final String UNDERLINE_SEPARATOR = "_";

    public static final String FBASEDATAID = "fbasedataid";

    /**
     * 获取查询条件中的组织（按组织视图或所选组织），并获取汇率表等信息写入查询条件
     */
    @Deprecated
    public static boolean dealCompanyView(ReportQueryParam param, IReportView view) {
        // Only the org-view branch reads orgView, and there it must be non-null or getString
        // throws.
        DynamicObject orgView = (DynamicObject)param.getFilter().getFilterItem("filter_orgview").getValue();
        String queryWay = (String)param.getFilter().getFilterItem("filter_queryway").getValue();
        //当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        String entityName = view.getModel().getDataEntity().getDynamicObjectType().getName();
        String orgRootId;
        // In the org-view branch the scope is every org in the chosen view, and that view's root
        // org drives both the permission check and the exchange table; a null root is checked as
        // org 0.
        if(QueryTypeEnum.isOrgview(queryWay)){
            String orgViewNum = orgView.getString("number");
            orgRootId = MonReportHelper.getOrgRootId(orgViewNum);
            TmcOrgDataHelper.checkFunctionPermission(appId, currUserId, Long.parseLong(orgRootId == null ? "0" : orgRootId), entityName, "47150e89000000ac");
            //组织的范围
            List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(orgViewNum);
            if(EmptyUtil.isEmpty(allOrgIds)){
                view.showTipNotification(ResManager.loadKDString("资金组织视图对应的组织为空。", "GuaranteeStructFormListPlugin_0", "tmc-mon-report", new Object[0]));
                return false;
            }
            param.getFilter().addFilterItem("org", allOrgIds);
            // Replaces the org view object with its primary key, so later readers of
            // filter_orgview get a plain id.
            param.getFilter().addFilterItem("filter_orgview", orgView.getPkValue());
        }else{
            // Otherwise the user's selected orgs are used, or, when nothing is selected, the orgs
            // the current user is authorised for; the root becomes the current request org.
            List<Long> orgIds = (List<Long>) param.getFilter().getFilterItem("filter_org").getValue();
            if(orgIds != null){
                param.getFilter().addFilterItem("org",orgIds);
            }else{
                List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
                param.getFilter().addFilterItem("org", authorizedBankOrgId);
            }
            orgRootId = String.valueOf(RequestContext.get().getOrgId());
        }

        //根据orgRootId获取汇率表
        Long exchageTableId = getExchageTableId(Long.parseLong(orgRootId == null ? "0" : orgRootId));
        if(EmptyUtil.isEmpty(exchageTableId)){
            //取不到时，按组织视图"08"的根组织获取汇率表
            exchageTableId = getExchageTableId(Long.parseLong(Objects.requireNonNull(MonReportHelper.getOrgRootId("08"))));
        }
        if(EmptyUtil.isEmpty(exchageTableId)){
            view.showTipNotification(ResManager.loadKDString("请配置汇率表", "MonReportHelper_01", "tmc-mon-report", new Object[0]));
            return Boolean.FALSE;
        }

        // On success the filter carries org, EXCHANGETABELID and orgRootId; a false return means a
        // tip has already been shown and the caller should stop the query.
        param.getFilter().addFilterItem("EXCHANGETABELID", exchageTableId);
        param.getFilter().addFilterItem("orgRootId", orgRootId);
        return Boolean.TRUE;
    }


    /**
     * Adds loan-type and creditor-type conditions to the given filter and returns that same
     * object, except in the one case that returns a filter matching nothing.
     */
    public static QFilter getCreditortypeFilter(QFilter filter, String creditType, String loantype) {

        // Each loan type also requires its creditor data to exist: a syndicate entry for "sl", an
        // investor entry for "bond", and a creditor text other than a single space for the rest.
        if("sl".equals(loantype)){
            //银团贷款
            filter.and(new QFilter("loantype", QCP.equals, "sl"))
                    .and(new QFilter("banksyndicate_entry.id", QCP.not_equals, 0));
        }else if("bond".equals(loantype)){
            filter.and(new QFilter("loantype", QCP.equals, "bond"))
                    .and(new QFilter("investor_entry.id", QCP.not_equals, 0));
        }else if("finlease".equals(loantype)){
            //融资租赁
            filter.and(new QFilter("loantype", "in", new String[]{"fl","finlease"}))
                    .and(new QFilter("textcreditor", QCP.not_equals, " "));
        }else{
            //3种一般的贷款
            filter.and(new QFilter("loantype", QCP.in, new String[]{"loan", "entrust", "ec"}))
                    .and(new QFilter("textcreditor", QCP.not_equals, " "));
        }

        if(EmptyUtil.isNoEmpty(creditType)){
            // For example "bank,,other" gives {bank, other}: blank pieces are dropped and
            // duplicates collapse in the set.
            Set<String> types = Arrays.stream(creditType.split(COMMA_SEPARATOR))
                    .filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toSet());
            if("sl".equals(loantype)){
                //银团贷款，只有银行才能过滤成功，其它一律显示为空
                if(types.size() == 0 || types.contains("bank")){

                }else{
                    return QFilter.of("1 = 2");
                }
            }else if("bond".equals(loantype)){
                //债券
                filter.and(new QFilter("investor_entry.e_investortype", QCP.in, types));
            }else{
                filter.and(new QFilter("creditortype", QCP.in, types));
            }
        }

        return filter;

    }

    /**
     * Returns null when no creditor type is chosen, so callers must check for null before
     * combining it; a creditor condition is added only when both type and creditor are present.
     */
    public static QFilter getCreditorFilter(Map<String, Object> paramMap, String loanType) {
        QFilter typeFilter = null;
        QFilter credFilter;
        String creditorType = (String)paramMap.get("filter_creditortype");
        if(EmptyUtil.isNoEmpty(creditorType)){
            if("bond".equals(loanType)){
                typeFilter = new QFilter("investor_entry.e_investortype", QCP.equals, creditorType);
            }else{
                typeFilter = new QFilter("creditortype", QCP.equals, creditorType);
            }
        }
        if(typeFilter != null) {
            String creditor = (String)paramMap.get("filter_creditor");
            if(EmptyUtil.isNoEmpty(creditor)){
                // The OTHER creditor type is matched by name text; every other type is matched by
                // the ids in filter_creditorid.
                if(CreditorTypeEnum.OTHER.getValue().equals(creditorType)){
                    credFilter = getLikeCreditorNameFilter(loanType, creditor);
                }else{
                    String creditorId = (String)paramMap.get("filter_creditorid");
                    credFilter = getInCreditorIdFilter(loanType, creditorId);
                }

                typeFilter.and(credFilter);
            }
        }

        return typeFilter;
    }


    /**
     * 按债权人名称模糊查询贷款信息
     */
    private static QFilter getLikeCreditorNameFilter(String loanType, String creditor) {
        QFilter credFilter;
        // Wraps the text in % on both sides, so "Bank" becomes "%Bank%" and matches any name
        // containing it.
        String creditorName = "%" + creditor + "%";
        if("sl".equals(loanType)){
            credFilter = new QFilter("banksyndicate_entry.e_bank.name", QCP.like, creditorName);
        }else if("bond".equals(loanType)){
            credFilter = new QFilter("investor_entry.e_investorname", QCP.like, creditorName);
        }else{
            credFilter = new QFilter("textcreditor", QCP.like, creditorName);
        }
        return credFilter;
    }

    /**
     * 按债权人ID（分号分隔）查询贷款信息
     */
    private static QFilter getInCreditorIdFilter(String loanType, String creditorId) {
        QFilter credFilter;
        // Splits the semicolon list, so "12;34" becomes ids 12 and 34; a piece that is not a
        // number makes Long.valueOf throw NumberFormatException.
        String[] ids = StringUtils.split(creditorId, ";");
        List<Long> idList = Arrays.stream(ids).map(r -> Long.valueOf(r)).collect(Collectors.toList());
        if("sl".equals(loanType)){
            // The id field depends on loan type: the syndicate bank, the bond investor id, or the
            // loan's creditor.
            credFilter = new QFilter("banksyndicate_entry.e_bank.id", QCP.in, idList);
        }else if("bond".equals(loanType)){
            credFilter = new QFilter("investor_entry.e_investorid", QCP.in, idList);
        }else{
            credFilter = new QFilter("creditor", QCP.in, idList);
        }
        return credFilter;
    }

    @Deprecated
    public static Long getExchageTableId(Long orgId) {
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }

    /**
     * Looks up the org tree of the given view number and returns its root node id as a string.
     */
    public static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode.getId();
    }

    /**
     * Maps a unit key to a divisor string, e.g. "TenThousand" gives "10000"; unknown keys give
     * "1", and a null key makes the switch throw NullPointerException.
     */
    public static String getUnit(String currencyUnit) {
        String divisor = "1";
        switch (currencyUnit) {
            case "Mustlion":
                divisor = "10000000";
                break;
            case "Thousand":
                divisor = "1000";
                break;
            case "TenThousand":
                divisor = "10000";
                break;
            case "Million":
                divisor = "1000000";
                break;
            case "Billion":
                divisor = "100000000";
                break;
            default:
                divisor  = "1";
        }
        return divisor;
    }

    /**
     * One string column orgname and no rows, so a report can return a typed but empty result.
     */
    public static DataSet createEmptyDs(){
        RowMeta rowMeta = new RowMeta(new String[]{"orgname"}, new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    /**
     * Same currency ids give 1 without any lookup; a null source id skips that shortcut.
     */
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date){
        if(sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)){
            //同种币别时，直接返回汇率为1
            return BigDecimal.ONE;
        }
        // The rate comes from the org's standard exchange table; with no table the method returns
        // null, and callers must handle that.
        DynamicObject standardExRateTable = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
        if (Objects.nonNull(standardExRateTable)) {
            return BaseDataServiceHelper.getExchangeRate((Long) standardExRateTable.getPkValue(), sourceCurrencyId, targetCurrencyId, date);
        }

        return null;
    }

    /**
     * 取期初余额中的各币别，获取各币别兑目标币的汇率
     * @param finbalDS 期初余额
     * @param orgId 组织
     * @param toCurrency 目标币
     * @param ratedate 目标日期
     * @return dataset（fromcurrency,tocurrency,exchrate）
     */
    @Deprecated
    public static DataSet buildExchRateFromCashInit(DataSet finbalDS, Long orgId, Long toCurrency, Date ratedate){
        // Rates are looked up once per distinct currency of the balance data, not once per row.
        DataSet currencyDS = finbalDS.copy().select("currency").distinct();
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("fromcurrency", DataType.LongType));
        fields.add(new Field("tocurrency", DataType.LongType));
        fields.add(new Field("exchrate", DataType.BigDecimalType));

        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);

        for (Row row : currencyDS) {
            Long fromCurrency = row.getLong("currency");
            BigDecimal rate;
            if(fromCurrency.equals(toCurrency)){
                rate = BigDecimal.ONE;
            } else{
                rate = MonReportHelper.getExchangeRate(fromCurrency,toCurrency, orgId, ratedate);
                // A missing rate stops the report with an error naming the org and both
                // currencies, loaded from cache only on this path.
                if(rate == null) {
                    DynamicObject fromCurrencyDO = BusinessDataServiceHelper.loadSingleFromCache(fromCurrency, "bd_currency", "name");
                    DynamicObject toCurrencyDO = BusinessDataServiceHelper.loadSingleFromCache(toCurrency, "bd_currency", "name");
                    DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s找不到%2$s兑%3$s的汇率", "FinProdutSumDataListPlugin_01",
                            "tmc-mon-report", new Object[0]), orgDO.getString("name"), fromCurrencyDO.getString("name"), toCurrencyDO.getString("name")));
                }
            }
            // Values follow the row meta order: fromcurrency, tocurrency, exchrate.
            dsBuilder.append(new Object[]{fromCurrency, toCurrency, rate});
        }
        return dsBuilder.build();
    }

    public static boolean isEmpty(DataSet dataSet){
        // Treats a null DataSet the same as one with no rows.
        return null == dataSet || dataSet.isEmpty();
    }

    public static DataSet changeUnit(DataSet origDS, String unit, List<String> changeFields) {
        // Works on a copy, so origDS stays usable by the caller.
        DataSet ds = origDS.copy();
        String divisor = ReportUnitEnum.getValueByUnitKey(unit);
        DataSet tempData;
        for(String changeField : changeFields){
            tempData = ds.copy();
            // Builds an expression such as "amount/d" for field amount and divisor d; each step
            // copies, updates, then closes the temporary copy so only the latest result stays
            // open.
            ds = tempData.updateField(changeField, String.format("%s/%s", changeField, divisor));
            tempData.close();
        }
        return ds;
    }

    /**
     * 获取查询截止日期
     */
    public static Date getCutOffDate(Map<String, Object> paramMap) {

        // An empty range key returns today; a key not in the switch also leaves today.
        String cutOffDateRange = (String)paramMap.get("filter_querycutoffdate");
        Date currentDate = DateUtils.getCurrentDate();
        Date cutOffDate = currentDate;
        if(EmptyUtil.isEmpty(cutOffDateRange)){
            return cutOffDate;
        }
        switch (cutOffDateRange){
            case "thisday" :
                cutOffDate = currentDate;
                break;
            case "lastday" :
                cutOffDate = DateUtils.getLastDay(currentDate, 1);
                break;
            case "lastweek" :
                // The last-week and last-year dates are both found by applying getLastDay with 1
                // to the first day of the current week or year.
                cutOffDate = DateUtils.getLastDay(DateUtils.getFirstDayOfWeek(currentDate),1);
                break;
            case "lastmonth" :
                cutOffDate = DateUtils.getLastDateOfAnyMonth(currentDate,-1);
                break;
            case "lastyear" :
                cutOffDate = DateUtils.getLastDay(DateUtils.getFirstDayOfCurYear(), 1);
                break;
            case "custom" :
                // The custom range takes filter_cutoffdate as given, which may be null.
                cutOffDate = (Date)paramMap.get("filter_cutoffdate");
                break;
        }

        return cutOffDate;

    }

    /**
     * 还款单数据（非银团非债券、债券、银团）
     */
    public static DataSet getRepayBillDs(Set<Long> slloanBillIds, Set<Long> notSlAndBondLoanBillIds, Set<Long> bondLoanBillIds, QFilter filter) {

        // Stays null when every id set is empty, so callers get null rather than an empty DataSet.
        DataSet repaymentDs = null;
        if(EmptyUtil.isNoEmpty(notSlAndBondLoanBillIds)) {
            // Copies the filter so the repayment-entry condition does not leak into the bond query
            // below.
            QFilter notSlFilter = filter.copy()
                    .and("loans.e_loanbill", QCP.in, notSlAndBondLoanBillIds);
            //先查出非银团还款数据
            repaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_notsl",
                    "cfm_repaymentbill",
                    "id,bizdate as repaydate,loantype,loans.e_loanbill loanid,loans.e_repayamount repayamt, creditor as creditorid",
                    new QFilter[]{notSlFilter}, null);
        }

        if(EmptyUtil.isNoEmpty(bondLoanBillIds)){
                QFilter bondInvestFilter = filter.copy()
                        .and("buyback_entry.e_bondbillno", QCP.in, bondLoanBillIds)
                        .and("buyback_entry.id", QCP.not_equals, 0);
                //债券
                DataSet bondRepaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond_repay",
                        "cfm_repaymentbill",
                        "id,bizdate as repaydate,loantype,buyback_entry.e_bondbillno loanid,buyback_entry.e_buybackamt repayamt,case when buyback_entry.e_investorid >0 then buyback_entry.e_investorid else buyback_entry.e_investentryid end as creditorid",
                        bondInvestFilter.toArray(), null);

                // The union needs every query to give the same columns in the same order: id,
                // repaydate, loantype, loanid, repayamt, creditorid.
                repaymentDs = repaymentDs != null? repaymentDs.union(bondRepaymentDs) : bondRepaymentDs;
        }

        if(EmptyUtil.isNoEmpty(slloanBillIds)) {
            QFilter slFilter  = filter.and("slentryentity.s_loanbillno", QCP.in, slloanBillIds);
            //银团

            DataSet slRepaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_sl",
                    "cfm_repaymentbill",
                    "id,bizdate repaydate,loantype,slentryentity.s_loanbillno loanid,slentryentity.s_repayamount repayamt,slentryentity.s_bank creditorid",
                    new QFilter[]{slFilter}, null);

            repaymentDs = repaymentDs != null? repaymentDs.union(slRepaymentDs): slRepaymentDs;

        }

        return repaymentDs;
    }

    public static DataSet queryCommonPayInfo(QFilter customParamFilter, Set<Object> loanBillIds) {

        // Adds the loan bill condition to the caller's filter object itself.
        customParamFilter.and(new QFilter("loans.e_loanbill", QCP.in, loanBillIds));

        DataSet repaymentDs = QueryServiceHelper.queryDataSet("querysPayBalance",
                "cfm_repaymentbill",
                "loans.e_loanbill as loanbillid,case when loans.e_repayamount is null then 0 else loans.e_repayamount end as repayamount",
                customParamFilter.toArray(),
                null
        );
        // Yields one row per loanbillid with its total repayment.
        return repaymentDs.groupBy(new String[]{"loanbillid"}).sum("repayamount").finish();
    }

    public static DataSet querySLRepayInfo(QFilter customParamFilter, Set<Object> loanBillIds) {

        // As with queryCommonPayInfo, the caller's filter object gains this condition.
        customParamFilter.and(new QFilter("slentryentity.s_loanbillno", QCP.in, loanBillIds));
        DataSet repaymentDs = QueryServiceHelper.queryDataSet("querysPayBalance_slrepayment",
                "cfm_repaymentbill",
                "slentryentity.s_loanbillno as loanbillid , slentryentity.s_repayamount as repayamount,slentryentity.s_bank creditorid",
                customParamFilter.toArray(),
                null
        );
        // Sums per loan and bank, so each syndicate member keeps its own repaid total.
        return repaymentDs.groupBy(new String[]{"loanbillid","creditorid"}).sum("repayamount").finish();
    }

    public static DataSet queryBondRepayInfo(QFilter customParamFilter, Set<Object> loanBillIds) {
        // This condition is passed as a separate array element, which leaves customParamFilter
        // itself unchanged.
        QFilter bondFilter = new QFilter("buyback_entry.e_bondbillno", QCP.in, loanBillIds);
        DataSet bondRepaymentDs = QueryServiceHelper.queryDataSet("getRepaymentDs_bond_repay",
                "cfm_repaymentbill",
                "buyback_entry.e_bondbillno loanbillid, case when buyback_entry.e_investorid >0 then buyback_entry.e_investorid else buyback_entry.e_investentryid end as creditorid,buyback_entry.e_buybackamt repayamount",
                new QFilter[]{customParamFilter,bondFilter}, null);
        // Sums buyback amounts per bond bill and creditor, the creditor being the investor id when
        // positive, else the investment entry id.
        return bondRepaymentDs.groupBy(new String[]{"loanbillid","creditorid"}).sum("repayamount").finish();
    }
}
