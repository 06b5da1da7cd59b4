/*
 * Builds a point-in-time report of outstanding financing balances per creditor as of a selected
 * date, with one amount column for each financing variety. query drives the steps in order: it
 * gathers balances from payable bills, letter-of-credit arrivals, loans and bonds, converts them
 * to the report currency, pivots varieties into columns, applies the per-type merge flags, and
 * joins credit limits. It then computes totals and percentage shares, arranges creditors under
 * their bank categories, and appends a grand-total row. The column lists and merge flags that
 * query fills are instance state that getColumns and setColIsHide read later, so query must run
 * first on the same instance.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.DebtsBizTypeEnum;
import kd.tmc.mon.report.helper.MonReportHelper;

/**
 * @description:  融资余额分析（时点）
 */

public class InDebtsAnalysisDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(InDebtsAnalysisDataListPlugin.class);

    /**
     * Dynamic amount columns shown one per variety because their type is not merged; getColumns
     * turns each into a report column.
     */
    private List<String> dynamicColList = new ArrayList<>(10);
    /**
     * Every amount column that ends up in the result, merged or not, in type order; it drives the
     * total expression, the parent sums and the selected column list.
     */
    private List<String> bizAmtColList = new ArrayList<>(10);

    /**
     * Maps "p_" plus a variety name to its generated column key; filled by nameTransSeri.
     */
    private Map<String, String> billtypeNameToKeyMap =  new HashMap<>(16);
    /**
     * Reverse of billtypeNameToKeyMap, used by getColumns to recover a caption from a column key.
     */
    private Map<String,String> billtypeKeyToNameMap = new HashMap<>(16);

    /**
     * Pivoted column keys grouped by their business-type suffix, filled in dealIsMergeData and
     * checked by setColIsHide.
     */
    private List<String> cdmDynCols = new ArrayList<>(10);
    private List<String> lcDynCols = new ArrayList<>(10);
    private List<String> cfmRepayDynCols = new ArrayList<>(10);
    private List<String> bondRepayDynCols = new ArrayList<>(10);

    /**
     * Merge flags copied from the query parameters in dealIsMergeData; when true, a type's
     * varieties collapse into one total column.
     */
    private Boolean isCdmMerge = Boolean.FALSE;
    private Boolean isLcMerge = Boolean.FALSE;
    private Boolean isCfmRepayMerge = Boolean.FALSE;
    private Boolean isBondRepayMerge = Boolean.FALSE;

    /**
     * 融资按行转列分组条件
     */
    private final List<String> dynRow2ColGroupFields = Arrays.asList("creditor", "creditortext");


    // 贷款还款和债券还款数据使用
    private static final String SELECT_FIELDS =   "creditor,creditortext,countbilltype,currency,amount";
    // 贷款还款数据
    private static final String LOAN_FIELDS = "id, creditor, textcreditor as creditortext, finproduct.name as countbilltype,currency,drawamount amount";
    // 联合银团
    private static final String SL_FIELDS = "id" +
            ",case when banksyndicate_entry.e_bank >0  then banksyndicate_entry.e_bank else banksyndicate_entry.id end as creditor" +
            ",banksyndicate_entry.e_bank.name creditortext" +
            ", finproduct.name as countbilltype, currency,banksyndicate_entry.e_shareamount amount";

    // 债券发行
    private static final String BOND_FIELDS = "id, investor_entry.e_investorid as creditor"
            + ",investor_entry.id as investorentryid"
            + ",investor_entry.e_investorname as creditortext, finproduct.name as countbilltype"
            + ",currency, investor_entry.e_investamount amount";


    /**
     * query is the method this report uses to produce its rows.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * The empty check must come before the pivot: buildSqlStr needs at least one variety, and the
     * grand-total row reads a first row.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        //转换查询参数
        Map<String, Object> paramMap = transQueryParam(queryParam);
        //查询结果
        DataSet data = getDataSet(queryParam, paramMap);
        if(null == data || data.isEmpty()){
            RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
            // When nothing matches, the result is an empty set with a single string column, so no
            // pivot or totals are attempted.
            return Algo.create("creditor").createDataSetBuilder(rowMeta).build();
        }
        // After conversion, each row carries amount_report in the report currency; the group-by
        // below sums that value into the amount column the pivot reads.
        data = addExchangeRateAndCurrencyUnit(data, paramMap);
        //按银行和类别分组
        List<String> groupFields = new ArrayList<>(dynRow2ColGroupFields);
        groupFields.add("countbilltype");
        // Collapses rows to one per creditor and variety, so the pivot sums a single value per
        // cell.
        data = data.groupBy(groupFields.toArray(new String[0])).sum("amount_report","amount").finish();
        // 行转列
        data = dealRow2Col(data);
        //处理是否合并
        data = dealIsMergeData(data, paramMap);
        // 授信额度
        data = joinCreditLimitDataSet(data, paramMap);
        //查询币别口径
        Long tarCurrencyId = (Long) ((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue();
        //合计字段
        String totalJoinExp = String.join("+", bizAmtColList);
        data = data.addField(tarCurrencyId.toString(), "tarcurrency")
                .addField(totalJoinExp, "total")
                .addField("0", sumField);

        List<String> sumAmtFields = new ArrayList<>(bizAmtColList);
        sumAmtFields.add("total");
        sumAmtFields.add("limitamt");
        DataSet totalDataSet = addAllTotalDataSet(data, sumAmtFields, Collections.singletonList("tarcurrency"), "creditortext");
        // Iterates a copy so totalDataSet is still available for the union below; the totals are
        // grouped by a single tarcurrency value, so the first row holds the grand totals.
        Row row = totalDataSet.copy().iterator().next();
        BigDecimal total = row.getBigDecimal("total");
        BigDecimal limitTotalAmt = row.getBigDecimal("limitamt");
        // The grand totals are inlined as literals. For example, a grand total of 500 and a row
        // total of 125 give debtspercent 25, and a zero grand total gives 0 instead of dividing by
        // zero.
        data = data.addField(String.format("case when %s =0 then 0 else  total*100/%s end", total, total), "debtspercent")
                .addField(String.format("case when %s =0 then 0 else  limitamt*100/%s end", limitTotalAmt, limitTotalAmt), "limitpercent");
        // The grand-total row gets zero percentages rather than 100.
        totalDataSet = totalDataSet.addField("0", "debtspercent").addField("0", "limitpercent");
        // 组装融资机构树
        data = addFinTreeStructure(data).orderBy(new String[]{"sumlevel desc"});
        // 查询结果添加合计行
        List<String> totalColList = getResultColList(String.format("'%s' as rowid", DB.genGlobalLongId()), "'0' as pid",
                "'0' isgroupnode", "creditortext", "''  as pname", "2  sumlevel");
        data = data.union(totalDataSet.select(totalColList.toArray(new String[0])))
                .addField(tarCurrencyId.toString(), "tarcurrency");
        return data.removeFields(new String[]{"pname"});
    }


    /**
     * Relies on lists filled during query. Each individual dynamic column is inserted at index 1,
     * so the last one added appears first. Its caption drops the two-character "p_" prefix,
     * turning "p_X" into "X".
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns){
        for (AbstractReportColumn column : columns) {
            setColIsHide((ReportColumn)column);
        }
        for (String colStr : dynamicColList) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(colStr);
            column.setFieldType("amount");
            column.setZeroShow(false);
            column.setCurrencyField("tarcurrency");
            column.setHyperlink(false);
            column.setCaption(new LocaleString(billtypeKeyToNameMap.get(colStr).substring(2)));
            columns.add(1, column);
        }
        return columns;
    }


    /**
     * No organisation tree is built; the tree is built from financing institutions in
     * addFinTreeStructure instead.
     */
    @Override
    protected boolean isNeedOrgTree() {
        return false;
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    /**
     * 添加融资机构树层级数据，设置层级关系
     */
    private DataSet addFinTreeStructure(DataSet dataSet) {
        Set<Object> finOrgIds = new HashSet<>();
        for (Row row : dataSet.copy()) {
            finOrgIds.add(row.get("creditor"));
        }
        QFilter bankFilter = new QFilter("id", "in", finOrgIds).and("finorgtype.type", "=", "0");
        DataSet bankDataSets = QueryServiceHelper.queryDataSet("bd_finorginfo_tree", "bd_finorginfo",
                "id,name,bank_cate,bank_cate.name pcatename,3 as sumlevel",  bankFilter.toArray(), "bank_cate");
        if(!bankDataSets.isEmpty()){
            List<String> resultColList = getResultColList("concat(creditor,'_', creditortext, '_', sumlevel) as rowid",
                    "concat(bank_cate,'') as pid", "'0' as isgroupnode", "creditortext", "pcatename  as pname", "sumlevel");
            // A left join keeps creditors without a bank record. Their category columns stay
            // empty, and the final update moves them to root.
            dataSet = dataSet.leftJoin(bankDataSets).on("creditor", "id")
                    .select(resultColList.toArray(new String[0])).finish();
            // 获取父节点的合计数据
            DataSet parentSumDs = getParentSumDs(dataSet);
            if(EmptyUtil.isNoEmpty(parentSumDs)){
                dataSet = dataSet.union(parentSumDs);
            }
        }else{
            List<String> resultColList = getResultColList("concat(creditor,'_', creditortext, '_', sumlevel) as rowid",
                    "'0' as pid", "'0' isgroupnode", "creditortext", "''  as pname", "0 sumlevel");
            dataSet = dataSet.select(resultColList.toArray(new String[0]));
        }
        // 未找到上级分类的数据默认挂到根节点，以免报表展示数据不全
        return dataSet.updateFields(new String[]{"isgroupnode","pid"}, new String[]{"case when isgroupnode = null then '0' else isgroupnode end as isgroupnode", "case when pname is null then '0' else pid end as pid"});
    }


    /**
     * Sums every amount and percentage column per category. Summing percentages holds because each
     * one is a share of the same grand total, so banks at 20 and 30 give a category at 50.
     * Category rows are marked as group nodes under root, with the category id as rowid, which
     * matches the pid of their children.
     */
    private DataSet getParentSumDs(DataSet bankDs) {
        GroupbyDataSet groupbyDataSet = bankDs.copy().filter("pid > 0").groupBy(new String[]{"pid", "pname"});
        for (String bizAmtCol : bizAmtColList) {
            groupbyDataSet.sum(bizAmtCol);
        }
        DataSet pidGroupDataSet = groupbyDataSet.sum("total").sum("debtspercent").sum("limitamt").sum("limitpercent").finish();
        List<String> selectFields =  getResultColList("concat(pid,'') as rowid", "'0' as pid", "'1' as isgroupnode", "pname as creditortext", "'' pname", "3 as sumlevel");
        return pidGroupDataSet.select(selectFields.toArray(new String[0]));
    }


    /**
     * All unions in this class go through this list, because DataSet.union needs the same columns
     * in the same order. The order is name, rowid, pid, isgroupnode, pname, level, the amount
     * columns, total, debtspercent, limitamt and limitpercent.
     */
    private List<String> getResultColList(String rowid, String pid, String isgroupnode, String creditortext, String pname, String sumlevel){
        List<String> selectFields = new ArrayList<>(12);
        selectFields.add(creditortext);
        selectFields.add(rowid);
        selectFields.add(pid);
        selectFields.add(isgroupnode);
        selectFields.add(pname);
        selectFields.add(sumlevel);
        selectFields.addAll(bizAmtColList);
        selectFields.add("total");
        selectFields.add("debtspercent");
        selectFields.add("limitamt");
        selectFields.add("limitpercent");
        return selectFields;
    }

    /**
     * 添加授信额度
     * @param resultDataSet 查询结果
     * @param paramMap 查询参数
     * @return 查询结果
     */
    private DataSet joinCreditLimitDataSet(DataSet resultDataSet, Map<String, Object> paramMap) {
        Set<Object> creditorIds = new HashSet<>();
        // The creditor ids are read from a copy so resultDataSet can still be joined afterwards.
        for (Row row : resultDataSet.copy()) {
            creditorIds.add(row.get("creditor"));
        }
        Date selectDate = (Date) paramMap.get("filter_selectdate");
        QFilter limitFilter = new QFilter("bank", "in", creditorIds).and("bank", ">", 0)
                .and("status", "=", BillStatusEnum.AUDIT.getValue()).and("startdate", "<=",selectDate );
        DataSet limitDS = QueryServiceHelper.queryDataSet("creditlimit",
                "cfm_creditlimit", "id,bank,currency,totalamt as amount", limitFilter.toArray(), null);
        if(EmptyUtil.isNoEmpty(limitDS) && !limitDS.isEmpty()){
            DataSet limitDataSet = addExchangeRateAndCurrencyUnit(limitDS, paramMap);
            limitDataSet = limitDataSet.groupBy(new String[]{"bank"}).sum("amount_report", "limitamt").finish();
            String[] resultFields = resultDataSet.getRowMeta().getFieldNames();
            // The left join keeps every creditor row and adds only limitamt alongside the existing
            // fields.
            return resultDataSet.leftJoin(limitDataSet).on("creditor", "bank").select(resultFields, new String[]{"limitamt"}).finish();
        }else{
            return resultDataSet.addField("0", "limitamt");
        }
    }

    /**
     * 查询公共过滤条件
     * @param param 查询参数
     * @param debtsBean 查询bean
     * @return 过滤条件
     */
    private QFilter getParamCommonFilter(ReportQueryParam param, InDebtsAnalysisDataBuider debtsBean){
        // 单据状态为审核
        QFilter commFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 申请组织
        List<Long> applyOrg = getQueryOrgIds(param, "filter_org", "filter_orgview");
       commFilter.and(debtsBean.getOrg(), "in", applyOrg);
       // 币别不为空
        commFilter.and(debtsBean.getCurrency(), ">", 0);
        commFilter.and(debtsBean.getCount(), ">", 0);
       return commFilter;
    }


    /**
     * 查询票据发行数据
     * @param param 查询参数
     * @param paramMap 查询参数
     * @return 票据发行数据
     */
    private DataSet queryCDMDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.CDM.getCode());
        QFilter cdmFilter = getParamCommonFilter(param, debtsBean);
        DynamicObjectCollection banks = (DynamicObjectCollection)paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> creditorIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            cdmFilter.and(debtsBean.getBank(), "in", creditorIds);
        }else{
            cdmFilter.and(debtsBean.getBank(), ">", 0);
        }
        cdmFilter.and(new QFilter("draftbillstatus","!=","splited"));
        cdmFilter.and(new QFilter("rptype","=","paybill"));
        // 出票日期 <= 查询日期
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        cdmFilter.and(new QFilter("issuedate", "<=", queryDate));
        // 融资到期日范围
        getDueDateRange(cdmFilter, "draftbillexpiredate",paramMap);
        logger.info(String.format("draftBalance query param:%s", cdmFilter));
        return QueryServiceHelper.queryDataSet("queryDraftBalance", "cdm_payablebill",
                "draweraccount.bank as creditor ,draweraccount.bank.name as creditortext, draftbilltype.name as countbilltype,currency,amount",
                cdmFilter.toArray(), null);
    }

    /**
     * 查询信用证到单数据
     *
     * @param param 查询参数
     * @param paramMap 查询参数
     * @return 信用证到单数据
     */
    private DataSet queryLCDataSet(ReportQueryParam param, Map<String, Object> paramMap){
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.LC.getCode());
        QFilter lcFilter = getParamCommonFilter(param, debtsBean);
        DynamicObjectCollection banks = (DynamicObjectCollection)paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> creditorIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            lcFilter.and(debtsBean.getBank(), "in", creditorIds);
        }else{
            lcFilter.and(debtsBean.getBank(), ">", 0);
        }
        // 到单日期 <= 查询日期
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        lcFilter.and(new QFilter("arrivaldate", "<=", queryDate));
        // 融资到期日范围
        getDueDateRange(lcFilter, "endpaydate",paramMap);
        logger.info(String.format("creditBalance query param:%s", lcFilter.toString()));
        DataSet dataResult = QueryServiceHelper.queryDataSet("queryCreditBalance", "lc_arrival",
                "id,lettercredit.bank as creditor,lettercredit.bank.name as creditortext,credittype.name as countbilltype,arrivalcurrency as currency,arrivalamount as amount",lcFilter.toArray(),null);
        if(EmptyUtil.isEmpty(dataResult)){
            return dataResult;
        }
        List<Object> ids = new ArrayList<>(16);
        for (Row row : dataResult.copy()) {
            ids.add(row.get("id"));
        }
        // The payment query needs only the arrival ids already selected, so it does not repeat the
        // bank or status conditions.
        QFilter payFilter = new QFilter("entrys.realpaydate", "<=", queryDate);
        payFilter.and("id", "in", ids);
        DataSet payInfo = QueryServiceHelper.queryDataSet("queryCreditPayBalance", "lc_arrival",
                "id,entrys.arrpayamount as arrpayamount",payFilter.toArray(),null);
        if(!payInfo.isEmpty()){
            String[] fieldNames = dataResult.getRowMeta().getFieldNames();
            payInfo = payInfo.groupBy(new String[]{"id"}).sum("arrpayamount").finish();
            dataResult = dataResult.leftJoin(payInfo).on("id", "id").select(fieldNames,
                    new String[]{"arrpayamount"}).finish();
            // A null payment becomes 0 so arrivals without payments keep their full amount instead
            // of becoming null.
            dataResult = dataResult.updateField("arrpayamount", "case when arrpayamount is null then 0 else arrpayamount end");
            // 减去已还款金额
            dataResult = dataResult.updateField("amount", "amount - arrpayamount");
        }
        // The id is dropped, so the columns line up with the other sources for the union in
        // getDataSet.
        return dataResult.select(new String[]{"creditor", "creditortext", "countbilltype", "currency", "amount"}).filter("amount != 0");
    }

    /**
     * 合并两个数据集，任一为空时返回另一个
     * @param left 左数据集
     * @param right 右数据集
     * @return 合并后的数据集
     */
    private static DataSet unionDataSet(DataSet left, DataSet right) {
        return right.isEmpty() ? left : (left.isEmpty() ? right : left.union(right));
    }


    /**
     * 查询贷款还款数据
     * @param param 查询参数
     * @param paramMap 查询参数
     * @return 还款数据
     */
    private DataSet queryCFMDataSet(ReportQueryParam param, Map<String, Object> paramMap){
        // 贷款发放等数据
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.CFMREPAY.getCode());
        QFilter cfmRepayFilter = getParamCommonFilter(param, debtsBean);
        // 业务日期 <= 查询日期
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        getDueDateRange(cfmRepayFilter, "expiredate",paramMap);
        cfmRepayFilter.and(new QFilter("bizdate", "<=", queryDate))
                .and("confirmstatus", "=", "yetconfirm")
                .and(QFilter.of("cleardate is null").or(QFilter.of("cleardate is not null").and("cleardate", ">", queryDate)));

        // 贷款方式为放款、委托 单独处理
        QFilter loanTypeFilter = new QFilter("loantype","in",new String[]{"loan", "entrust", "ec"}).
                and(new QFilter("textcreditor","!="," ").and(new QFilter("textcreditor", "!=","")));
        DynamicObjectCollection banks = (DynamicObjectCollection)paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> creditorIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            loanTypeFilter.and(debtsBean.getBank(), "in", creditorIds);
        }
        DataSet loanRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay_loan", "cfm_loanbill",
               LOAN_FIELDS, new QFilter[]{cfmRepayFilter, loanTypeFilter}, null);
        // 单据的融资机构可能为空
        String otherName = ResManager.loadKDString("其他", "InDebtsAnalysisDataListPlugin_1", "tmc-mon-report", new Object[0]);
        // A bill without a positive creditor is grouped under the fixed id 999 and the localized
        // name "Other", so such bills form one row instead of being lost.
        loanRepayScrDataSet = loanRepayScrDataSet.select(
                new String[]{ "id", "case when creditor >0 then creditor else 999 end as creditor",
                        "case when creditor >0 then creditortext else '" + otherName +"' end  as creditortext",
                        "countbilltype", "currency", "amount"});
        Set<Object> loanCommonBillIds = new HashSet<>();
        for (Row row : loanRepayScrDataSet.copy()) {
            loanCommonBillIds.add(row.get("id"));
        }
        QFilter commonFilter = getCommonFilter(paramMap);
        // 查询非联合银团的还款金额
        DataSet payCommDataSet = MonReportHelper.queryCommonPayInfo(commonFilter.copy(), loanCommonBillIds);
        if(!payCommDataSet.isEmpty()){
            // Repayments are matched on the bill id alone, because each ordinary loan has a single
            // creditor.
            loanRepayScrDataSet = loanRepayScrDataSet.leftJoin(payCommDataSet).on("id", "loanbillid")
                    .select(loanRepayScrDataSet.getRowMeta().getFieldNames(), new String[]{"repayamount"}).finish();
            loanRepayScrDataSet = loanRepayScrDataSet.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");
            // 还没实际还款
            loanRepayScrDataSet = loanRepayScrDataSet.updateField("amount", "amount-repayamount");
            // repayamount is removed, so these rows keep the same columns as the syndicate rows
            // they are unioned with.
            loanRepayScrDataSet = loanRepayScrDataSet.removeFields(new String[]{"repayamount"});
        }
        // Only syndicate entries with a non-blank bank name are taken. Entries without a bank id
        // fall back to the entry id as creditor, which keeps them separate.
        QFilter slTypeFilter = new QFilter("loantype","=","sl").and("banksyndicate_entry.id", ">", 0)
        .and(new QFilter("banksyndicate_entry.e_bank.name","!="," ")
                        .and(new QFilter("banksyndicate_entry.e_bank.name","!=", "")));
        if (banks != null && !banks.isEmpty()) {
            List<Object> creditorIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            slTypeFilter.and("banksyndicate_entry.e_bank", "in", creditorIds);
        }
        DataSet slRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay_ls", "cfm_loanbill",
                SL_FIELDS, new QFilter[]{cfmRepayFilter, slTypeFilter}, null).filter("creditor > 0");
        Set<Object> slloanBillIds = new HashSet<>();
        for (Row row : slRepayScrDataSet.copy()) {
            slloanBillIds.add(row.get("id"));
        }
        // 查询联合银团的还款数据
        DataSet payDataSet = MonReportHelper.querySLRepayInfo(commonFilter.copy(), slloanBillIds);
        if(!payDataSet.isEmpty()){
            // Matching on both bill id and creditor subtracts each member's own repayment from its
            // own share.
            slRepayScrDataSet = slRepayScrDataSet.leftJoin(payDataSet).on("id", "loanbillid").on("creditor", "creditorid")
                    .select(slRepayScrDataSet.getRowMeta().getFieldNames(), new String[]{"repayamount"}).finish();
            slRepayScrDataSet = slRepayScrDataSet.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");
            // 还没实际还款
            slRepayScrDataSet = slRepayScrDataSet.updateField("amount", "amount-repayamount");
            slRepayScrDataSet = slRepayScrDataSet.removeFields(new String[]{"repayamount"});
        }
       return unionDataSet(loanRepayScrDataSet, slRepayScrDataSet);
    }

    /**
     * 公共单据过滤条件
     * @param paramMap 查询参数
     * @return 过滤条件
     */
    private QFilter getCommonFilter(Map<String, Object> paramMap){
        // Repayment records count only when audited and dated on or before the selected date.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        filter.and(new QFilter("bizdate", "<=", queryDate));
        return filter;
    }


    /**
     * 查询债券发行的贷款还款数据
     * @param param 查询参数
     * @param paramMap 查询参数
     * @return 债券发行还款数据
     */
    private DataSet queryBondDataSet(ReportQueryParam param, Map<String, Object> paramMap){
        InDebtsAnalysisDataBuider debtsBean = InDebtsAnalysisDataBuider.getObjByDebtsType(DebtsBizTypeEnum.CFMREPAY.getCode());
        QFilter cfmRepayFilter = getParamCommonFilter(param, debtsBean);
        // 业务日期 <= 查询日期
        Date queryDate = (Date) paramMap.get("filter_selectdate");
        cfmRepayFilter.and(new QFilter("bizdate", "<=", queryDate));
        // 融资到期日范围
        getDueDateRange(cfmRepayFilter, "expiredate",paramMap);

        // 债券信息
        QFilter bondTypeFilter = new QFilter("loantype","=","bond").and("investor_entry.id", ">", 0)
                .and(QFilter.of("cleardate is null").or(QFilter.of("cleardate is not null").and("cleardate", ">", queryDate)))
                .and(new QFilter("investor_entry.e_investorname","!="," ").and(new QFilter("investor_entry.e_investorname", "!=","")));
        DynamicObjectCollection banks = (DynamicObjectCollection)paramMap.get("filter_bank");
        if (banks != null && !banks.isEmpty()) {
            List<Object> creditorIds = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            bondTypeFilter.and("investor_entry.e_investorid", "in", creditorIds);
        }
        DataSet bondRepayScrDataSet = QueryServiceHelper.queryDataSet("cfm_loanbill_repay_bond", "cfm_loanbill_bond",
                BOND_FIELDS, new QFilter[]{cfmRepayFilter, bondTypeFilter}, null);
        // 单据的融资机构可能为空
        String otherName = ResManager.loadKDString("其他", "InDebtsAnalysisDataListPlugin_1", "tmc-mon-report", new Object[0]);
        bondRepayScrDataSet = bondRepayScrDataSet.select(new String[]{ "id","case when creditor >0 then creditor else investorentryid end as creditor",
                "case when creditor >0 then creditortext else '" + otherName +"' end  as creditortext", "countbilltype", "currency", "amount"});
        Set<Object> loanBillIds = new HashSet<>();
        for (Row row : bondRepayScrDataSet.copy()) {
            loanBillIds.add(row.get("id"));
        }
        // 查询债券发行还款数据
        DataSet payDataSet = MonReportHelper.queryBondRepayInfo(getCommonFilter(paramMap), loanBillIds);
        if(payDataSet.isEmpty()){
            return bondRepayScrDataSet;
        }
        String[] fieldNames = bondRepayScrDataSet.getRowMeta().getFieldNames();
        bondRepayScrDataSet = bondRepayScrDataSet.leftJoin(payDataSet).on("id", "loanbillid").on("creditor", "creditorid")
                .select(fieldNames, new String[]{"repayamount"}).finish();
        bondRepayScrDataSet = bondRepayScrDataSet.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");
        // 还没实际还款
        return bondRepayScrDataSet.updateField("amount", "amount-repayamount");
    }




    /**
     * 查询数据集
     * @param param  查询参数
     * @param paramMap 查询参数Map
     * @return 查询结果
     */
    private DataSet getDataSet(ReportQueryParam param, Map<String, Object> paramMap) {
        String bizType = (String) paramMap.get("filter_biztype");
        // 刷选条件需要union的数据集
        List<DataSet> needUnionDataSets = new ArrayList<>();
        // 查询条件包含票据发行
        if(bizType.contains(DebtsBizTypeEnum.CDM.getCode())){
            DataSet cdmSrcDataSet = queryCDMDataSet(param, paramMap);
            if(!cdmSrcDataSet.isEmpty()) {
                needUnionDataSets.add(nameTransSeri(cdmSrcDataSet, DebtsBizTypeEnum.CDM.getCode()));
            }
        }
        // 查询条件包含信用证
        if(bizType.contains(DebtsBizTypeEnum.LC.getCode())){
            DataSet lcSrcDataSet = queryLCDataSet(param, paramMap);
            if(!lcSrcDataSet.isEmpty()){
                DataSet dataSet = nameTransSeri(lcSrcDataSet, DebtsBizTypeEnum.LC.getCode());
                ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
                needUnionDataSets.add(dataSet);
            }
        }
        // 贷款还款数据
        if(bizType.contains(DebtsBizTypeEnum.CFM.getCode())){
            DataSet cfmRepayScrDataSet = queryCFMDataSet(param, paramMap);
            if(cfmRepayScrDataSet != null && !cfmRepayScrDataSet.isEmpty()){
                // Selecting the shared field list drops the id column, so all sources have
                // identical columns before the union.
                cfmRepayScrDataSet = cfmRepayScrDataSet.select(SELECT_FIELDS);
                DataSet repayDataSet = nameTransSeri(cfmRepayScrDataSet, DebtsBizTypeEnum.CFMREPAY.getCode());
                ORM.create().toPlainDynamicObjectCollection(repayDataSet.copy());
                needUnionDataSets.add(repayDataSet);
            }
        }
        // 债券还款数据
        if(bizType.contains(DebtsBizTypeEnum.BOND.getCode())){
            // Selecting SELECT_FIELDS drops id and repayamount, so bond rows line up with the
            // other sources.
            DataSet bondRepayScrDataSet = queryBondDataSet(param, paramMap).select(SELECT_FIELDS);
            if(!bondRepayScrDataSet.isEmpty()){
                DataSet repayDataSet = nameTransSeri(bondRepayScrDataSet, DebtsBizTypeEnum.BONDREPAY.getCode());
                ORM.create().toPlainDynamicObjectCollection(repayDataSet.copy());
                needUnionDataSets.add(repayDataSet);
            }
        }
        DataSet unionDataSet = null;
        if(!needUnionDataSets.isEmpty()){
            unionDataSet = needUnionDataSets.get(0);
            for (int i = 1; i < needUnionDataSets.size(); i++) {
                unionDataSet =  unionDataSet.union(needUnionDataSets.get(i));
            }
        }
        return unionDataSet;
    }


    /**
     * 数据行转列
     * @param resultDataSet 数据集
     * @return 数据集
     */
    private DataSet dealRow2Col(DataSet resultDataSet) {
        DataSet groupNameDs = resultDataSet.copy().groupBy(new String[]{"countbilltype"}).finish().select("countbilltype");
        List<String> dynColList = new ArrayList<>(100);
        for (Row groupNameRow : groupNameDs) {
            dynColList.add(groupNameRow.getString("countbilltype"));
        }
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("select ").append(String.join(",", dynRow2ColGroupFields))
                .append(" , ").append(buildSqlStr(dynColList))
                .append(" group by ").append(String.join(",", dynRow2ColGroupFields));
        return resultDataSet.executeSql(sqlSb.toString());

    }

    /**
     * Emits one conditional sum per variety, joined by commas; the trailing comma is cut off. For
     * example, [k1] gives "sum(case when countbilltype='k1' then amount else 0 end) as k1".
     */
    private String buildSqlStr(List<String> dynColList) {
        StringBuilder sb = new StringBuilder();
        for (String dynCol : dynColList) {
            sb.append("sum(case when ").append("countbilltype").append("='").append(dynCol).append("' then ").append("amount").append(" else 0 end) as ").append(dynCol).append(',');
        }
        return  sb.substring(0, sb.length() - 1);
    }

    /**
     * @param transDataSet 行转列后的数据集合
     * @param paramMap     查询参数
     * @return 是否需要合并后的数据集
     */
    private DataSet dealIsMergeData(DataSet transDataSet, Map<String, Object> paramMap) {
        isCdmMerge = (Boolean) paramMap.get("filter_iscdmmerge");
        isLcMerge = (Boolean) paramMap.get("filter_islcmerge");
        isCfmRepayMerge = (Boolean) paramMap.get("filter_iscfmrepaymerge");
        isBondRepayMerge = (Boolean) paramMap.get("filter_isbondrepaymerge");
        String[] fieldNames = transDataSet.getRowMeta().getFieldNames();

        for (String colName : fieldNames) {
            if (colName.endsWith("_cdm")) {
                cdmDynCols.add(colName);
            }
            else if (colName.endsWith("_lc")) {
                lcDynCols.add(colName);
            }
            else if (colName.endsWith("_cfmrepay")) {
                cfmRepayDynCols.add(colName);
            }
            else if (colName.endsWith("_bondrepay")) {
                bondRepayDynCols.add(colName);
            }
        }

        DataSet cdmDataSet = addDynCol2Display(transDataSet, isCdmMerge, cdmDynCols,"cdmamt");
        DataSet lcDataSet = addDynCol2Display(cdmDataSet, isLcMerge, lcDynCols,"lcamt");
        DataSet cfmrepayDataSet = addDynCol2Display(lcDataSet, isCfmRepayMerge, cfmRepayDynCols,"cfmrepayamt");
        return addDynCol2Display(cfmrepayDataSet, isBondRepayMerge, bondRepayDynCols,"bondrepayamt");

    }

    /**
     * For a merged type, adds one column that sums its varieties, for example k1_cdm+k3_cdm as
     * cdmamt. Otherwise the varieties are kept as separate amount columns and listed for
     * getColumns. Types without varieties are skipped.
     */
    private DataSet addDynCol2Display(DataSet transDataSet, boolean isNeedMerge, List<String> dynCols, String showField){
        if(EmptyUtil.isNoEmpty(dynCols)){
            if(isNeedMerge){
                bizAmtColList.add(showField);
                return transDataSet.addField(String.join("+", dynCols), showField);
            }else{
                bizAmtColList.addAll(dynCols);
                dynamicColList.addAll(dynCols);
            }
        }
        return transDataSet;
    }


    /**
     * 名称转成哈希值，防止名称中特殊字符导致sql执行问题
     * @param srcDataSet 需要被转换的数据
     * @param suffix 区分参数后缀
     * @return 转换后的数据
     */
    private DataSet nameTransSeri(DataSet srcDataSet, String suffix) {
        if (srcDataSet.isEmpty()) {
            return srcDataSet;
        }
        for (Row row : srcDataSet.copy()) {
            String billtype = "p_" + row.getString("countbilltype");
            String billtypeHash = getSha256(billtype).substring(0, 16)+"_"+suffix;
            billtypeNameToKeyMap.put(billtype, billtypeHash);
            billtypeKeyToNameMap.put(billtypeHash, billtype);
        }
        RowMeta rowMetas = srcDataSet.getRowMeta();
        // The row layout is kept unchanged; only the countbilltype value is swapped for its key.
        srcDataSet = srcDataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("countbilltype".equals(fieldName)) {
                        rowInfo.add(billtypeNameToKeyMap.get("p_" + row.get("countbilltype")));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });
        return srcDataSet;
    }

    /**
     * Returns the SHA-256 digest as 64 upper-case hex characters. A null value is hashed as no
     * bytes, and any failure returns an empty string.
     */
    private static String getSha256(String value) {
        try {
            byte[] valueBytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(valueBytes);
            byte[] digestBytes = messageDigest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digestBytes) {
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 设置是否隐藏字段
     * @param column 报表列
     */
    private void setColIsHide(ReportColumn column) {
        String fieldKey = column.getFieldKey();
        switch (fieldKey) {
            case "cdmamt":
                if (Boolean.TRUE.equals(!isCdmMerge) || EmptyUtil.isEmpty(cdmDynCols)) {
                    column.setHide(true);
                }
                break;
            case "lcamt":
                if (Boolean.TRUE.equals(!isLcMerge) || EmptyUtil.isEmpty(lcDynCols)) {
                    column.setHide(true);
                }
                break;

            case "cfmrepayamt":
                if (Boolean.TRUE.equals(!isCfmRepayMerge) || EmptyUtil.isEmpty(cfmRepayDynCols)) {
                    column.setHide(true);
                }
                break;
            case "bondrepayamt":
                if (Boolean.TRUE.equals(!isBondRepayMerge) || EmptyUtil.isEmpty(bondRepayDynCols)) {
                    column.setHide(true);
                }
                break;

            default:
                break;
        }
    }


    /**
     * Adds the optional due-date bounds to the given date field, both inclusive. Each bound is
     * applied only when set, so either one alone gives an open-ended range.
     */
    private void getDueDateRange(QFilter baseFilter, String field, Map<String, Object> paramMap){
        // 融资到期日范围
        Date startDueDate = (Date) paramMap.get("filter_startduedate");
        Date endDueDate = (Date) paramMap.get("filter_endduedate");
        if(EmptyUtil.isNoEmpty(startDueDate)){
            baseFilter.and(new QFilter(field, ">=", startDueDate));
        }
        if(EmptyUtil.isNoEmpty(endDueDate)){
            baseFilter.and(new QFilter(field, "<=", endDueDate));
        }
    }




}
