/*
 * Builds a report that sets deposit-side balances against liability balances, grouped either by
 * organization or by financial institution. queryDataSet first lets init store the query options
 * in plugin fields, then gathers asset rows (account balances and deposit bills net of releases)
 * and liability rows (payable drafts, letter-of-credit arrivals, loans, bonds), each reduced by
 * the repayments or payments made up to the query date. Both sides are converted to the statistics
 * currency and unit, then unioned and summed per statistics-dimension key. reDealResultDataSet
 * later takes the processed result, rebuilds it as a financial-institution tree when that
 * dimension is chosen, and appends percentage columns computed against the total row.
 */
package kd.tmc.mon.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.report.helper.BalanceQueryServiceHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description :存款余额与负债余额数据处理
 */
public class DepositLiabDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private final static Log logger = LogFactory.getLog(DepositLiabDataPlugin.class);

    /**
     * Set by init: true only when the statistics dimension is "org"; returned by isNeedOrgTree for
     * the base class.
     */
    private boolean isNeedOrgTree = false;
    /**
     * Set by init to the statistics dimension plus "name", such as "orgname"; groupFields strips
     * "name" again to recover the dimension key.
     */
    private String sumNameField = "";
    /**
     * Set by init from filter_containinner; when false, deposit, loan and bond queries drop
     * in-group counterparties.
     */
    private boolean containInner = false;

    /**
     * Column aliases map each source bill onto the shared shape of org, orgname, liab_balance,
     * finorginfo, finorginfoname and currency, so the per-source datasets can be unioned.
     */
    private final static String LOAN_FIELDS = "id,billno,org,org.name as orgname,drawamount as liab_balance,creditor as finorginfo, textcreditor as finorginfoname,currency";
    /**
     * Selects one row per syndicate entry, using the entry's share amount; when the entry has no
     * bank, the entry id stands in as finorginfo so the row keeps its own key.
     */
    private final static String SL_FIELDS = "id,billno,org,org.name as orgname,banksyndicate_entry.e_shareamount as liab_balance,case when banksyndicate_entry.e_bank >0  then banksyndicate_entry.e_bank else banksyndicate_entry.id end as finorginfo,banksyndicate_entry.e_bank.name as finorginfoname, currency";
    /**
     * Selects one row per investor entry of a bond bill; investorentryid is carried so
     * queryBondsBalance can use it as the key when no investor id is set.
     */
    private final static String BOND_FIELDS = "id,billno,org,org.name as orgname,investor_entry.e_investamount as liab_balance,investor_entry.e_investorid as finorginfo, investor_entry.id as investorentryid, investor_entry.e_investorname as  finorginfoname,currency";

    /**
     * Final column order of the institution tree; every branch that is unioned in
     * addFinTreeStructure selects this list, so the columns line up by position.
     */
    private final static String[] LIAB_FIELDS = {"finorginfo", "finorginfoname", "liab_balance", "dpt_balance", "statcurrency", "isgroupnode", "sumlevel", "rowid", "pid"};

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Converts the report parameters into a map that init fills further and every later query
        // reads.
        Map<String, Object> customParam = transQueryParam(queryParam);

        // 初始化查询参数及插件状态
        init(customParam, queryParam);

        logger.info(String.format("all query param%s", customParam));

        // Both sides are queried independently; each is already converted to the statistics
        // currency and unit before the merge.
        DataSet assetsBalanceDS = queryAssetsBalance(customParam);
        DataSet liabBalanceDS = queryLiabBalance(customParam);

        String statDim = (String) customParam.get("filter_statdim");

        // The result has one row per key of the statistics dimension, holding both summed
        // balances.
        DataSet resultDS = mergeBalanceResult(assetsBalanceDS, liabBalanceDS, statDim);
        if (isEmpty(resultDS)) {
            return MonReportHelper.createEmptyDs();
        }
        DynamicObject statCurrency = (DynamicObject) customParam.get("filter_statcurrency");
        // With no statistics currency chosen, 0 is used, so the currency column becomes the
        // constant 0.
        Long statCurrencyId = null == statCurrency ? 0L : statCurrency.getLong("id");
        // Every row gets the same currency column: the statistics currency id that all amounts
        // were converted into.
        resultDS = resultDS.addField(String.valueOf(statCurrencyId), "currency");

        return resultDS;
    }


    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Runs on the dataset already handled by the tree base class; tree building comes first
        // because addPercentCols looks for the sumlevel 2 total row in the final shape.
        Map<String, Object> customParam = transQueryParam(queryParam);

        // 增加树形结构
        dataSet = addTreeStructure(dataSet, customParam);

        // 增加占比列
        dataSet = addPercentCols(dataSet);
        return dataSet;
    }

    /**
     * Collects deposit-side rows for each range in filter_dptrange and returns them in the
     * statistics currency; with no usable range it returns an empty six-column set.
     */
    private DataSet queryAssetsBalance(Map<String, Object> customParam) {

        // 获取所有存款类型数据
        DataSet assetsBalance = null;

        // 统计范围区间
        String dptRanges = (String) customParam.get("filter_dptrange");

        // filter_dptrange is a comma-separated list; "acctbalance" means account balances, and any
        // other value is passed on as a deposit investment type.
        for (String dptRange : dptRanges.split(",")) {
            if (EmptyUtil.isEmpty(dptRange)) {
                continue;
            }
            if (StringUtils.equals(dptRange,"acctbalance")){
                //账户余额
                assetsBalance = unionDataSet(assetsBalance, BalanceQueryServiceHelper.queryAcctBalance(customParam));
            }else {
                assetsBalance = unionDataSet(assetsBalance, queryDepositBalance(customParam, dptRange));
            }
        }

        // assetsBalance is still null when every range was blank or returned no rows, because
        // unionDataSet keeps the null left side.
        if (assetsBalance != null) {
            // Zero balances and rows without a currency are dropped before conversion, so they
            // never reach the exchange-rate join.
            assetsBalance = assetsBalance.filter("dpt_balance != 0 and currency != 0");
            return doExchangeRate(assetsBalance, customParam, "dpt_balance");

        } else {
            return createEmptyDs(new String[]{"org", "orgname", "dpt_balance", "finorginfo", "finorginfoname", "currency"});
        }
    }

    /**
     * Starts from a typed empty set, so a caller always receives the six shared columns even when
     * filter_liabrange names nothing.
     */
    private DataSet queryLiabBalance(Map<String, Object> customParam) {

        DataSet liabBalance = createEmptyDs(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});

        String liabRanges = (String) customParam.get("filter_liabrange");
        // Each recognised range adds its own rows; unknown values are ignored.
        for (String liabRange : liabRanges.split(",")) {
            if (EmptyUtil.isEmpty(liabRange)) {
                continue;
            }
            if (StringUtils.equals(liabRange, "draft")) {    // 查询应付票据

                liabBalance = unionDataSet(liabBalance, queryDraftBalance(customParam));

            } else if (StringUtils.equals(liabRange, "credit")) {   // 查询信用证余额

                liabBalance = unionDataSet(liabBalance, queryCreditBalance(customParam));

            } else if (StringUtils.equals(liabRange, "loan")) {     // 查询贷款余额

                liabBalance = unionDataSet(liabBalance, queryLoanBalance(customParam));
            } else if (StringUtils.equals(liabRange, "bonds")) {   // 查询债券余额

                liabBalance = unionDataSet(liabBalance, queryBondsBalance(customParam));

            }
        }

        // All liability sources are converted together after the union, since they share the same
        // column layout.
        liabBalance = doExchangeRate(liabBalance, customParam, "liab_balance");

        return liabBalance;
    }

    //查询存款余额（扣除截至查询日已释放的金额）
    private DataSet queryDepositBalance(Map<String, Object> customParam, String billType) {

        // Only audited deposit bills of the given investment type count; their amount is reduced
        // by releases redeemed on or before the query date.
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        // 根据金融机构过滤
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("finorginfo", "in", finOrgInfoIds));
        }
        //不包含集团内，则过滤掉类型为1的金融机构
        if (!this.containInner) {
            qfilter.and(new QFilter("finorginfo.finorgtype.type", "!=", "1"));
        }
        // 根据组织过滤
        Object orgIds = customParam.get("filter_org");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            qfilter.and(new QFilter("org", "in", orgIds));
        } else {
            // An empty organization list adds an always-false condition, so no rows come back
            // rather than every organization.
            qfilter.and(QFilter.of("1!=1"));
        }
        //存款类型
        qfilter.and(new QFilter("investvarieties.investtype", "=", billType));
        // 截至查询日的释放金额
        Date queryDate = (Date) customParam.get("filter_querydate");
        // The release query gets a copy taken before the interest-date and resubmit conditions are
        // added, so those two conditions limit only the deposit bills and not the releases.
        DataSet releaseBalance = queryReleaseBalance(qfilter.copy(), queryDate);



        qfilter.and(new QFilter("intdate", "<=", queryDate));


        qfilter.and(new QFilter("isresubmit","=","0"));
        logger.info(String.format("depositBalance query param:%s", qfilter.toString()));
        DataSet depositBalance = QueryServiceHelper.queryDataSet("queryDepositBalance", "cim_deposit",
                "id,org,org.name as orgname,amount as dpt_balance,finorginfo,finorginfo.name as finorginfoname,currency",
                qfilter.toArray(), null);

        if (!isEmpty(releaseBalance)) {
            String[] fieldNames = depositBalance.getRowMeta().getFieldNames();
            // Releases are keyed by finbillno, the deposit id; the left join keeps deposits that
            // have no release.
            depositBalance = depositBalance.leftJoin(releaseBalance).on("id", "finbillno").select(fieldNames, new String[]{"amount"}).finish();

            // Deposits without releases get 0, so the subtraction below leaves their amount
            // unchanged.
            depositBalance = depositBalance.updateField("amount", "case when amount is null then 0 else amount end");
            // Example: a deposit of 1000 with releases of 300 and 200 summed by
            // queryReleaseBalance ends with dpt_balance 500.
            depositBalance = depositBalance.updateField("dpt_balance", String.format("%s-%s", "dpt_balance", "amount")).select(fieldNames);
        }

        return depositBalance.select(new String[]{"org", "orgname", "dpt_balance", "finorginfo", "finorginfoname", "currency"});

    }


    /**
     * Open payable drafts: audited, not split, issued on or before the query date and expiring
     * after it; the institution is the bank of the drawer account.
     */
    private DataSet queryDraftBalance(Map<String, Object> customParam) {

        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 汇票状态
        qfilter.and(new QFilter("draftbillstatus", "!=", "splited"));
        qfilter.and(new QFilter("rptype", "=", "paybill"));

        Date queryDate = (Date) customParam.get("filter_querydate");
        qfilter.and(new QFilter("issuedate", "<=", queryDate));

        Object orgIds = customParam.get("filter_org");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            qfilter.and(new QFilter("company", "in", orgIds));
        } else {
            // As in the deposit query, an empty organization list matches nothing.
            qfilter.and(QFilter.of("1!=1"));
        }

        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("draweraccount.bank", "in", finOrgInfoIds));
        }

        qfilter.and(new QFilter("draftbillexpiredate", ">", queryDate));

        logger.info(String.format("draftBalance query param:%s", qfilter.toString()));
        return QueryServiceHelper.queryDataSet("queryDraftBalance", "cdm_payablebill",
                "company as org,company.name as orgname, amount as liab_balance,"
                        + "draweraccount.bank as finorginfo,draweraccount.bank.name as finorginfoname, currency",
                qfilter.toArray(), null);
    }


    /**
     * Letter-of-credit arrivals up to the query date, excluding arrival types da and dp, reduced
     * by entry payments actually paid by that date.
     */
    private DataSet queryCreditBalance(Map<String, Object> customParam) {

        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        // 到单类型（DA、DP除外）
        qfilter.and(new QFilter("arrivaltype", "not in", new String[]{"da", "dp"}));

        Date queryDate = (Date) customParam.get("filter_querydate");
        qfilter.and(new QFilter("arrivaldate", "<=", queryDate));


        Object orgIds = customParam.get("filter_org");
        qfilter.and(new QFilter("org", "in", orgIds));

        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("lettercredit.bank", "in", finOrgInfoIds));
        }

        logger.info(String.format("creditBalance query param:%s", qfilter.toString()));
        DataSet dataResult = QueryServiceHelper.queryDataSet("queryCreditBalance", "lc_arrival",
                "id,billno,org,org.name as orgname, arrivalamount as liab_balance,"
                        + "lettercredit.bank as finorginfo,lettercredit.bank.name as finorginfoname,arrivalcurrency as currency",
                qfilter.toArray(), null);

        // With no arrivals, the payment query is skipped and the empty set is returned in its
        // original column layout.
        if (isEmpty(dataResult)) {
            return dataResult;
        }
        List<Object> ids = new ArrayList<>(16);
        // Ids are read from a copy, so dataResult can still be joined and selected afterwards.
        for (Row row : dataResult.copy()) {
            ids.add(row.get("id"));
        }
        // Only payment entries with a real pay date on or before the query date count, and only
        // for the arrivals found above.
        QFilter payFilter = QFilter.isNotNull("entrys.realpaydate").and(new QFilter("entrys.realpaydate", "<=", queryDate));
        payFilter.and("id","in",ids);
        DataSet payInfo = QueryServiceHelper.queryDataSet("queryCreditPayBalance", "lc_arrival",
                "id,entrys.arrpayamount as arrpayamount, entrys.arrpaycurrency as currency",payFilter.toArray(), null);
        if (!isEmpty(payInfo)) {

            String[] fieldNames = dataResult.getRowMeta().getFieldNames();
            payInfo = payInfo.groupBy(new String[]{"id"}).sum("arrpayamount").finish();
            // The join is on arrival id, and a null amount then becomes 0 for unpaid arrivals.
            // Example: an arrival of 800 with 300 paid ends with liab_balance 500.
            dataResult = dataResult.leftJoin(payInfo).on("id", "id").select(fieldNames, new String[]{"arrpayamount"}).finish();

            dataResult = dataResult.updateField("arrpayamount", "case when arrpayamount is null then 0 else arrpayamount end");
            dataResult = dataResult.updateField("liab_balance", "liab_balance - arrpayamount");
        }

        // Fully paid arrivals, whose balance reaches 0, are removed.
        return dataResult.select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"})
                .filter("liab_balance != 0");
    }

    /**
     * Loan liabilities come in two parts: ordinary, entrusted and ec loans keyed by creditor, and
     * syndicated loans keyed by each participating bank.
     */
    private DataSet queryLoanBalance(Map<String, Object> customParam) {

        // Shared audited, business-date condition for the repayment queries; each use gets its own
        // copy.
        QFilter commonFilter = getCommonFilter(customParam);
        QFilter qfilter = getLoanBillFilter(customParam, new String[]{"loan", "entrust", "ec"});
        // 金融机构
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("creditor", "in", finOrgInfoIds));
        }

        DataSet commonloanDS = QueryServiceHelper.queryDataSet("queryLoanBalance", "cfm_loanbill", LOAN_FIELDS, qfilter.toArray(), null);

        String otherName = ResManager.loadKDString("其他", "InDebtsAnalysisDataListPlugin_1", "tmc-mon-report");
        // Loans without a creditor get the fixed key 999 and the localised "其他" name;
        // addFinTreeStructure later moves the 999 rows out as a separate group.
        commonloanDS = commonloanDS.select(new String[]{"id", "billno", "org", "orgname", "liab_balance", "case when finorginfo >0 then finorginfo else 999 end as finorginfo",
                "case when finorginfo >0 then finorginfoname else '" + otherName + "' end  as finorginfoname", "currency"});
        Set<Object> loanBillIds = new HashSet<>();
        for (Row row : commonloanDS.copy()) {
            loanBillIds.add(row.get("id"));
        }

        // Repayments are fetched only for the loan ids found above and joined by loanbillid, with
        // null amounts treated as 0.
        DataSet commRepayInfoDs = MonReportHelper.queryCommonPayInfo(commonFilter.copy(), loanBillIds);
        if (!commRepayInfoDs.isEmpty()) {
            commonloanDS = commonloanDS.leftJoin(commRepayInfoDs)
                    .on("id", "loanbillid")
                    .select(commonloanDS.getRowMeta().getFieldNames(), new String[]{"repayamount"}).finish();

            commonloanDS = commonloanDS.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");

            // Example: a drawn amount of 1000 with 400 repaid by the query date gives liab_balance
            // 600.
            commonloanDS = commonloanDS.updateField("liab_balance", "liab_balance-repayamount")
                    .select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});
        } else {
            commonloanDS = commonloanDS.select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});
        }


        // Syndicated loans are filtered by the entry banks, since the creditor field is not used
        // for them.
        qfilter = getLoanBillFilter(customParam, new String[]{"sl"});
        // 金融机构
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qfilter.and(new QFilter("banksyndicate_entry.e_bank", "in", finOrgInfoIds));
        }

        DataSet slDS = QueryServiceHelper.queryDataSet("queryLoanBalance", "cfm_loanbill", SL_FIELDS, qfilter.toArray(), null);

        Set<Object> slloanBillIds = new HashSet<>();
        for (Row row : slDS.copy()) {
            slloanBillIds.add(row.get("id"));
        }

        DataSet repaySlDataSet = MonReportHelper.querySLRepayInfo(commonFilter.copy(), slloanBillIds);

        if (!repaySlDataSet.isEmpty()) {
            // Repayments are matched on both bill id and creditor, so each bank's share is reduced
            // only by its own repayments.
            slDS = slDS.leftJoin(repaySlDataSet)
                    .on("id", "loanbillid").on("finorginfo", "creditorid")
                    .select(slDS.getRowMeta().getFieldNames(), new String[]{"repayamount"}).finish();

            slDS = slDS.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");

            slDS = slDS.updateField("liab_balance", "liab_balance-repayamount").
                    select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});

        }
        // Both loan parts are cut to the same six columns, so the union lines up.
        return commonloanDS.union(slDS.select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"}));

    }

    /**
     * Audited bond bills with at least one investor entry, keyed per investor.
     */
    private DataSet queryBondsBalance(Map<String, Object> customParam) {

        // 应付债券
        QFilter qFilter = getLoanBillFilter(customParam, new String[]{"bond"}).and("investor_entry.id", "!=", 0);

        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            qFilter.and(new QFilter("investor_entry.e_investorid", "in", finOrgInfoIds));
            qFilter.and(new QFilter("investor_entry.e_investorname", "!=", " ").and(new QFilter("investor_entry.e_investorname", "!=", "")));
        }
        DataSet bondsBalance = QueryServiceHelper.queryDataSet("queryBondsBalance", "cfm_loanbill_bond", BOND_FIELDS, qFilter.toArray(), null);

        // An investor entry without an investor id uses its entry id as the key, so entries
        // without ids are not merged into one row.
        bondsBalance = bondsBalance.select(new String[]{"id", "billno", "org", "orgname", "liab_balance", "case when finorginfo >0 then finorginfo else investorentryid end as finorginfo",
                "finorginfoname", "currency"});
        return dealBondPayInfo(bondsBalance, customParam);

    }

    /**
     * statDim is "org" or "finorginfo"; the key column and its name column, such as org and
     * orgname, are taken from whichever side supplied them.
     */
    private DataSet mergeBalanceResult(DataSet assetDataSet, DataSet liabDataSet, String statDim) {
        String[] groupFields = {statDim, String.format("%sname", statDim)};
        String[] columns = {statDim, String.format("%sname", statDim), "liab_balance", "dpt_balance"};

        // Each side is given the other side's balance column from the constant "0", so the union
        // has matching columns and the sums are not double-counted.
        assetDataSet = assetDataSet.addField("0", "liab_balance").select(columns);
        liabDataSet = liabDataSet.addField("0", "dpt_balance").select(columns);

        // Example: organization 5 with deposits of 100 and a loan of 40 becomes one row with
        // dpt_balance 100 and liab_balance 40.
        return assetDataSet.union(liabDataSet).groupBy(groupFields).sum("liab_balance").sum("dpt_balance").finish();
    }

    /**
     * Only the financial-institution dimension is restructured here; the organization tree is left
     * to the base class.
     */
    private DataSet addTreeStructure(DataSet resultSet, Map<String, Object> customParam) {
        String statDim = (String) customParam.get("filter_statdim");
        if (StringUtils.equals(statDim, "finorginfo")) {

            // 金融机构树形结构
            resultSet = addFinTreeStructure(resultSet);
        }
        return resultSet;
    }

    private DataSet addFinTreeStructure(DataSet dataSet) {
        if (dataSet == null || dataSet.isEmpty()) {
            return MonReportHelper.createEmptyDs();
        }

        // The statistics currency is read from the first row and is later written back onto the
        // rebuilt rows.
        String statCurrencyId = dataSet.copy().next().getString("statcurrency");
        // Three groups are separated first: the sumlevel 2 total rows, the 999 "other" rows, and
        // all remaining detail rows that have an institution.
        DataSet sumDS = dataSet.copy().filter("sumlevel = 2");
        DataSet otherDS = dataSet.copy().filter("finorginfo = 999");
        dataSet = dataSet.filter("sumlevel != 2 and finorginfo != 999");
        dataSet = dataSet.filter("finorginfo is not null");

        Set<String> types = getFinOrgTypes();
        // When no enabled institution types exist, only the plain detail rows are returned,
        // without total or other rows.
        if (EmptyUtil.isEmpty(types)) {
            return dataSet;
        }

        Set<Object> finOrgIds = new HashSet<>();

        for (Row row : dataSet.copy()) {
            finOrgIds.add(row.get("finorginfo"));
        }

        DataSet finOrgTypeDS = QueryServiceHelper.queryDataSet("addFinTreeStructure", "bd_finorginfo", "id, finorgtype.type as finorgtype",
                new QFilter[] { new QFilter("id", "in", finOrgIds) }, null);

        String[] fieldNames = dataSet.getRowMeta().getFieldNames();

        // Each institution's type code is attached; institutions absent from bd_finorginfo get no
        // type.
        dataSet = dataSet.leftJoin(finOrgTypeDS).on("finorginfo", "id").select(fieldNames, new String[]{"finorgtype"}).finish();


        // Untyped rows are narrowed to the columns of the 999 rows so the two groups can be
        // unioned below.
        DataSet otherTypeDS = dataSet.copy().filter("finorgtype is null").select(otherDS.getRowMeta().getFieldNames());
        dataSet = dataSet.filter("finorgtype is not null");

        Map<String, DataSet> dataMap = new HashMap<>(types.size());

        for (String type : types) {
            dataMap.put(type, dataSet.filter(String.format("finorgtype = '%s'", type)));
        }
        // Type "0" takes the bank path, which builds bank-category parent rows; every other type
        // becomes flat rows with parent "0".
        DataSet result = dealBankTypeData(dataMap.remove("0"));

        if (EmptyUtil.isNoEmpty(dataMap)) {
            for (Map.Entry<String, DataSet> entry : dataMap.entrySet()) {
                // Non-bank rows become leaf rows of the root: rowid is the institution id as text
                // and pid is '0'.
                DataSet data = entry.getValue().select("finorginfo, finorginfoname, finorgtype, liab_balance, dpt_balance, 0 as isgroupnode,concat(finorginfo,'') as rowid, '0' as pid, '' as pname");
                result = result == null ? data : result.union(data);
            }
        }

        if (isEmpty(result)) {
            return MonReportHelper.createEmptyDs();
        }
        // orderfield ranks rows by type, so institutions of the same type sit together; sumlevel
        // is set to 0 for all detail rows.
        result = result.addFields(new String[]{getOrderFieldSql(), "0"}, new String[]{"orderfield", "sumlevel"}).orderBy(new String[]{"orderfield"})
                .addField("0", "sumlevel")
                .addField(statCurrencyId, "statcurrency")
                .select(LIAB_FIELDS);
        // The other and untyped rows become group nodes keyed by their own id, and the totals are
        // appended; the final filter removes any row whose parent id equals its own id.
        return result.union(otherDS.union(otherTypeDS).copy().updateField("rowid", "concat(finorginfo,'') as rowid").updateField("isgroupnode", "1")
                .union(sumDS).addField("0", "isgroupnode").select(LIAB_FIELDS)).filter("concat(pid,'') != rowid");

    }

    /**
     * Reads the codes of the enabled institution types; when none are enabled the result is an
     * empty set, never null.
     */
    private Set<String> getFinOrgTypes() {
        final DynamicObjectCollection finOrgTypes = QueryServiceHelper.query("bd_finorgtype", "type", new QFilter[]{new QFilter("enable","=", Boolean.TRUE)});
        if (EmptyUtil.isEmpty(finOrgTypes)) {
            return new HashSet<>();
        }
        return finOrgTypes.stream().map(v -> v.getString("type")).collect(Collectors.toSet());
    }
    /**
     * Builds a case expression that gives each type a consecutive rank, offset from 101 plus one
     * random base value, so only the relative order matters. Example: with base b and types "0"
     * and "2" in the set's order, they rank b+101 and b+102.
     */
    private String getOrderFieldSql() {
        int randomBase = RandomUtils.nextInt();
        StringBuilder sb = new StringBuilder();
        sb.append("case ");
        int cardinal = 101;
        for (String finOrgType : getFinOrgTypes()) {
            sb.append(String.format("when finorgtype = '%s' then %s ", finOrgType, randomBase + cardinal));
            cardinal++;
        }
        sb.append("end as orderfield");
        return sb.toString();
    }
    //  银行类型数据：关联银行类别，生成机构明细行及按银行类别汇总的父节点行
    private DataSet dealBankTypeData(DataSet bankDS) {
        // Returns null for no bank rows; addFinTreeStructure then starts its result from the next
        // non-empty type.
        if (isEmpty(bankDS)) {
            return null;
        }
        Set<Object> bankInfoIds = new HashSet<>();

        for (Row row : bankDS.copy()) {
            bankInfoIds.add(row.getLong("finorginfo"));
        }

        // Looks up the bank category and its name for each bank row, ordered by creation time.
        DataSet bankInfoDataSet = QueryServiceHelper.queryDataSet("bd_finorginfo_tree",
                "bd_finorginfo", "id,bank_cate,bank_cate.name pcatename ,finorgtype,finorgtype.name ptypename",
                new QFilter("id", "in", bankInfoIds).toArray(), "createtime");

        // 处理银行类型相关数据
        if (EmptyUtil.isNoEmpty(bankInfoIds)) {
            bankDS = addBankTypeCol(bankInfoDataSet, bankDS, bankInfoIds);
        }
        return bankDS;

    }

    /**
     * Turns bank rows into children of their bank category and adds one summed parent row for each
     * category.
     */
    private DataSet addBankTypeCol(DataSet bankInfoDataSet, DataSet dataSet, Set<Object> ids) {

        DataSet bankCateDataSet = bankInfoDataSet.copy().filter(String.format("id in (%s)", getIdStr(ids)));

        // After the join, each bank row is a leaf whose rowid is its id and whose pid is its bank
        // category id as text.
        dataSet = dataSet.join(bankCateDataSet.copy(), JoinType.LEFT)
                .on("finorginfo", "id")
                .select(new String[]{"finorginfo", "finorginfoname", "finorgtype", "liab_balance", "dpt_balance", "0 as isgroupnode"},
                        new String[]{"concat(id,'') as rowid", "cast(bank_cate as String) as pid", "pcatename as pname"}).finish();

        // Banks without a category, where pid is 0, get no parent sum; the others are summed per
        // category.
        DataSet pidGroupDataSet = dataSet.copy().filter("cast(pid as Long) > 0")
                .groupBy(new String[]{"pid", "pname"})
                .sum("dpt_balance")
                .sum("liab_balance").finish();

        // Example: two banks in category 7 holding deposits of 100 and 50 give a parent row with
        // finorginfo 7, dpt_balance 150, isgroupnode 1 and pid '0'.
        DataSet parentSumDs = pidGroupDataSet.select("cast(pid as Long) as finorginfo, pname as finorginfoname, '0' as finorgtype," +
                "liab_balance,dpt_balance, 1 as isgroupnode,concat(pid,'') as rowid, '0' as pid, pname");

        return dataSet.union(parentSumDs);

    }

    /**
     * Joins the ids into a comma-separated list for an in-expression: {3, 8} gives "3,8".
     */
    private String getIdStr(Set<Object> banks) {
        StringJoiner stringJoiner = new StringJoiner(",");
        banks.stream().map(String::valueOf).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }
    /**
     * Adds dpt_percent and liab_percent as each row's share of the total row, and percent as the
     * ratio of deposits to liabilities.
     */
    private DataSet addPercentCols(DataSet resultSet) {

        if (isEmpty(resultSet)) {
            return resultSet;
        }
        DataSet summaryRow = resultSet.copy().filter("sumlevel = 2");
        // Without a sumlevel 2 total row there is nothing to divide by, so the rows are returned
        // unchanged.
        if (isEmpty(summaryRow)) {
            return resultSet;
        }

        Row row = summaryRow.iterator().next();
        BigDecimal dptBalance = row.getBigDecimal("dpt_balance");
        if (EmptyUtil.isNoEmpty(dptBalance)) {
            // The total is inserted as a literal divisor. Example: a row with dpt_balance 30
            // against a total of 120 gets dpt_percent 25.
            resultSet = resultSet.addField(String.format("100*%s/%s", "dpt_balance", dptBalance), "dpt_percent");
        } else {
            // When the total deposit is zero or empty, the raw balance is copied in place of a
            // percentage.
            resultSet = resultSet.addField("dpt_balance", "dpt_percent");
        }

        BigDecimal liabBalance = row.getBigDecimal("liab_balance");
        if (EmptyUtil.isNoEmpty(liabBalance)) {
            resultSet = resultSet.addField(String.format("100*%s/%s", "liab_balance", liabBalance), "liab_percent");
        } else {
            resultSet = resultSet.addField("liab_balance", "liab_percent");
        }

        // percent is text: '0' when there is no liability, otherwise 100 times deposits over
        // liabilities rounded to 10 places; 50 against 200 gives 25.
        resultSet = resultSet.addField("case when liab_balance == 0 then '0' when dpt_balance == 0 then cast(round(100*0/liab_balance,10) as string) else cast(round(100*dpt_balance/liab_balance,10) as string) end", "percent");

        summaryRow.close();
        return resultSet;
    }

    /**
     * Converts exchangeField into the statistics currency and divides it by the chosen currency
     * unit.
     */
    private DataSet doExchangeRate(DataSet resultSet, Map<String, Object> customParam, String exchangeField) {
        Long exRateOrgId = (Long) customParam.get("exRateOrgId");

        DynamicObject statCurrency = (DynamicObject) customParam.get("filter_statcurrency");
        Long statCurrencyId = null == statCurrency ? 0L : statCurrency.getLong("id");

        List<Long> currencyIdList = new ArrayList<>(10);
        // Collects the currency of every row, including duplicates, as the source currencies for
        // the rate lookup.
        resultSet.copy().iterator().forEachRemaining((v) -> {
            currencyIdList.add(v.getLong("currency"));
        });

        String queryWay = (String) customParam.get("filter_queryway");
        // Rates are taken for the current date, not the query date; the last argument depends on
        // whether the query way is the organization view.
        DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyId, exRateOrgId, new Date(), !QueryTypeEnum.isOrgview(queryWay));

        String unit = (String) customParam.get("filter_currencyunit");

        //结果汇率换算
        String[] fieldNames = resultSet.getRowMeta().getFieldNames();
        // Rates are matched by the row currency against tarcurrency, and the rate is carried as
        // exchrate.
        resultSet = resultSet.leftJoin(exchangeRateDS).on("currency", "tarcurrency").select(fieldNames, new String[]{"rate exchrate"}).finish()
                .addField(String.valueOf(statCurrencyId), "fromcurrency");

        // Example: an amount of 1000 at rate 7 with unit 10000 becomes 0.7; the helper columns are
        // dropped again by the select.
        resultSet = resultSet.updateField(exchangeField, String.format("%s*exchrate/%s", exchangeField, unit))
                .select(fieldNames);
        return resultSet;
    }

    /**
     * Adds the redeem-date condition to the passed filter itself, so the caller passes a copy.
     */
    private DataSet queryReleaseBalance(QFilter qFilter, Date queryDate) {

        qFilter.and(new QFilter("redeemdate", "<=", queryDate));

        logger.info(String.format("releaseBalance query param:%s", qFilter.toString()));
        DataSet releaseBalance = QueryServiceHelper.queryDataSet("queryReleaseBalance", "cim_release", "finbillno,amount", qFilter.toArray(), null);
        if (!isEmpty(releaseBalance)) {
            // Several releases of one deposit are summed, so the join in queryDepositBalance
            // matches at most one row per deposit.
            releaseBalance = releaseBalance.groupBy(new String[]{"finbillno"}).sum("amount").finish();

        }
        return releaseBalance;
    }

    /**
     * Base filter for loan-type bills: audited, of the given loan types, not cleared by the query
     * date (no clear date, or one after it), with a business date on or before it.
     */
    private QFilter getLoanBillFilter(Map<String, Object> customParam, String[] loanType) {
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qfilter.and(new QFilter("loantype", "in", loanType));
        Date queryDate = (Date) customParam.get("filter_querydate");
        qfilter.and(QFilter.of("cleardate is null").or(QFilter.of("cleardate is not null").and("cleardate", ">", queryDate)));

        qfilter.and(new QFilter("bizdate", "<=", queryDate));

        Object orgIds = customParam.get("filter_org");
        // Unlike the deposit and draft queries, no always-false condition is added here when the
        // organization list is empty.
        qfilter.and(new QFilter("org", "in", orgIds));

        //不包含集团内，则要过滤掉集团内的所有单据
        if (!this.containInner) {
            qfilter.and(new QFilter("lendernature", "!=", "ingroup"));
        }
        return qfilter;
    }

    /**
     * Subtracts bond repayments from each investor's amount and cuts the result to the shared six
     * columns.
     */
    private DataSet dealBondPayInfo(DataSet balanceDS, Map<String, Object> customParam) {

        if (isEmpty(balanceDS)) {
            return balanceDS;
        }

        Set<Object> loanBillIds = new HashSet<>();

        for (Row row : balanceDS.copy()) {
            loanBillIds.add(row.get("id"));
        }

        QFilter commonFilter = getCommonFilter(customParam);
        // Repayments are queried only for the bond bills found, under the audited, business-date
        // filter.
        DataSet repayDataSet = MonReportHelper.queryBondRepayInfo(commonFilter, loanBillIds);

        if (isEmpty(repayDataSet)) {
            return balanceDS.select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});
        }

        String[] fieldNames = balanceDS.getRowMeta().getFieldNames();

        // Matching on bill id and creditor means each investor's share is reduced only by
        // repayments to that investor.
        balanceDS = balanceDS.leftJoin(repayDataSet)
                .on("id", "loanbillid").on("finorginfo", "creditorid")
                .select(fieldNames, new String[]{"repayamount"}).finish();

        balanceDS = balanceDS.updateField("repayamount", "case when repayamount is null then 0 else repayamount end");

        return balanceDS.updateField("liab_balance", "liab_balance-repayamount").
                select(new String[]{"org", "orgname", "liab_balance", "finorginfo", "finorginfoname", "currency"});
    }

    /**
     * Shared repayment filter: audited records with a business date on or before the query date.
     */
    private QFilter getCommonFilter(Map<String, Object> customParam) {

        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        Date queryDate = (Date) customParam.get("filter_querydate");
        filter.and(new QFilter("bizdate", "<=", queryDate));

        logger.info(String.format("payInfo query param:%s", filter));
        return filter;
    }

    /**
     * Must run before any query method, since it fills filter_org and filter_finorginfo and sets
     * the three plugin fields those methods read.
     */
    private void init(Map<String, Object> customParam, ReportQueryParam queryParam) {
        customParam.put("filter_org", getQueryOrgIds(queryParam));
        customParam.put("filter_finorginfo", queryParam.getCustomParam().get("filter_finorginfo"));

        String statDim = (String) customParam.get("filter_statdim");
        // Only the "org" dimension needs the organization tree from the base class.
        this.isNeedOrgTree = StringUtils.equals(statDim, "org");
        this.sumNameField = String.format("%sname", statDim);


        // The value is unboxed straight from the map into the boolean field.
        this.containInner = (Boolean) customParam.get("filter_containinner");
    }


    /************ 功能方法****************/

    @Override
    public List<String> groupFields() {
        // Adds the statistics dimension key, such as "org" from "orgname", to the base class's
        // grouping fields.
        List<String> groupFields = super.groupFields();
        groupFields.add(sumNameField.replace("name", ""));
        return groupFields;
    }

    @Override
    protected boolean isNeedOrgTree() {
        return isNeedOrgTree;
    }

    /**
     * 数字列
     */
    @Override
    public List<String> sumAmountFields() {
        // Both balance columns are summed into tree and total rows by the base class.
        return Arrays.asList(new String[]{"dpt_balance", "liab_balance"});
    }

    @Override
    public String sumNameField() {
        return this.sumNameField;
    }

    @Override
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        return true;
    }


    /**
     * Treats a null dataset like an empty one, so callers need no separate null check.
     */
    private boolean isEmpty(DataSet dataSet) {
        return null == dataSet || dataSet.isEmpty();
    }


    /**
     * Unions only when both sides have rows; if right is empty, left is returned as is, even when
     * it is null.
     */
    private DataSet unionDataSet(DataSet left, DataSet right) {
        if (isEmpty(right)) {
            return left;
        } else {
            return isEmpty(left) ? right : left.union(right);
        }
    }

    private DataSet createEmptyDs(String[] fields) {
        // Types are assigned by position (Long, String, BigDecimal, Long, String, Long), so
        // callers must pass exactly six fields in the order org, name, balance, institution,
        // institution name, currency.
        RowMeta rowMeta = new RowMeta(fields, new DataType[]{DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.LongType, DataType.StringType, DataType.LongType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

}
