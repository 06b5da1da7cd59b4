/*
 * Builds the rows of a financing-structure report from audited, confirmed loan bills of three
 * kinds (ordinary, syndicated "sl" and bond). It takes balances at a base date and at a cutoff
 * date after repayments, converts them into a target currency and spreads them by region into base
 * and end columns. `query` is the entry point. `getBillDataSet` produces one row per key of the
 * chosen dimension (org, creditor or currency), and a matching deal method turns those rows into
 * tree or flat rows with subtotals, totals and percentage shares. `convertTotalRate` then turns
 * the rate columns into two-decimal strings. The parameter map built in `query` is shared by every
 * step and must hold org ids, dates and the target currency before any data is fetched.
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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.ReportShowTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.report.helper.FinReportHelper;
import kd.tmc.mon.report.helper.MonReportHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 融资结构统计表数据源
 */
public class FinStructureDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Yields no data set. All report rows for this class are produced by query.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // Copies the dimension into the plugin's own query param, because isNeedOrgTree reads it
        // from getQueryParam() and not from the local map.
        getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
        // Custom parameters are merged last, so they replace any same-named key that
        // transQueryParam produced.
        paramMap.putAll(queryParam.getCustomParam());
        // Must run before getBillDataSet: getFilter restricts bills to these org ids, and the flat
        // org layout filters org rows by them.
        paramMap.put(ORGIDS, getQueryOrgIds(queryParam));
        // The target currency id is used for rate lookup in getDsConverEx and is stamped onto
        // every output row.
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        DataSet billDataSet = getBillDataSet(paramMap);
        // When no bills match, the report gets the helper's empty data set and none of the shaping
        // below runs.
        if (billDataSet == null || billDataSet.isEmpty()) {
            return MonReportHelper.createEmptyDs();
        }
        DataSet resultDs;
        // Any value other than "org" or "creditor", including no value at all, falls through to
        // the currency layout.
        String statDim = (String) queryParam.getCustomParam().get("filter_statdim");
        if ("org".equals(statDim)) {
            resultDs = dealBillDataSetByOrg(billDataSet, paramMap, tarCurrencyId, queryParam);
        } else if ("creditor".equals(statDim)) {
            resultDs = dealBillDataSetByCreditor(billDataSet, tarCurrencyId, paramMap);
        } else {
            resultDs = dealBillDataSetByCurrency(billDataSet, tarCurrencyId, paramMap);
        }
        // Every row gets a tarcurrency column that holds the target currency id.
        resultDs = resultDs.addField(tarCurrencyId + "", "tarcurrency");
        return convertTotalRate(resultDs);
    }

    /**
     * Runs three loan bill queries that share one date, product, org and region filter. Each query
     * gets its own copy of the base filter, because getCreditortypeFilter appends conditions to
     * the filter it receives. Reusing one instance would stack the ordinary, "sl" and "bond" loan
     * type conditions on top of each other. Syndicated bills give one row per syndicate entry and
     * bond bills give one row per investor entry.
     */
    private DataSet getLoandBillDs(Map<String, Object> paramMap, boolean isBase) {
        QFilter baseFilter = getFilter(paramMap, isBase);
        QFilter filter = getCreditortypeFilter(baseFilter.copy(), paramMap, "");
        DataSet loanBillDs = QueryServiceHelper.queryDataSet("FinStructureDataListPlugin-getBillDataSet", "cfm_loanbill", LOAN_FIELDS, new QFilter[]{filter}, null);

        // slFilter is null when the creditor type filter selects neither bank nor finorg. In that
        // case syndicated bills are not queried at all.
        QFilter slFilter = getCreditortypeFilter(baseFilter.copy(), paramMap, "sl");
        DataSet slLoanBillDs = null;
        if (slFilter != null) {
            slLoanBillDs = QueryServiceHelper.queryDataSet("FinStructureDataListPlugin-getBillDataSet", "cfm_loanbill", SLLOAN_FIELDS, new QFilter[]{slFilter}, null);
            String creditType = (String) paramMap.get("filter_creditortype");
            // SLLOAN_FIELDS labels every syndicate row as 'bank', so the real bank or finorg class
            // is worked out here and the creditor type filter is applied to it.
            slLoanBillDs = updateSlBankDs(slLoanBillDs, creditType);
        }

        QFilter bondFilter = getCreditortypeFilter(baseFilter.copy(), paramMap, "bond");
        DataSet bondLoanBillDs = QueryServiceHelper.queryDataSet("FinStructureDataListPlugin-getBillDataSet", "cfm_loanbill_bond", BOND_FIELDS, new QFilter[]{bondFilter}, null);

        // The union works because all three field lists give the same columns in the same order:
        // id, org, loantype, amount, region, creditortype, creditor, textcreditor, currency.
        if (slLoanBillDs == null) {
            return loanBillDs.union(bondLoanBillDs);
        }
        return loanBillDs.union(slLoanBillDs).union(bondLoanBillDs);
    }

    /**
     * Looks up each syndicate creditor in bd_finorginfo and reads its org type. Type '0' makes the
     * row 'bank'; any other value, and a creditor with no match, makes it 'finorg'. The user's
     * creditor type list is then applied again, because getCreditortypeFilter let syndicated rows
     * through when either class was selected. For example, selecting only "finorg" drops the
     * syndicate rows reclassified as bank.
     */
    private DataSet updateSlBankDs(DataSet slLoanBillDs, String creditType) {
        if (slLoanBillDs == null || slLoanBillDs.isEmpty()) {
            return slLoanBillDs;
        }
        Set<Long> creditorIds = getDataSetFieldIds(slLoanBillDs, "creditor");
        DataSet slBankDs = QueryServiceHelper.queryDataSet("getSlBankDs", "bd_finorginfo", "id,finorgtype.type type", new QFilter[]{new QFilter("id", "in", creditorIds)}, null);
        // The left join keeps every syndicate row even when its creditor has no finorg record, and
        // it adds only the type column.
        slLoanBillDs = slLoanBillDs.leftJoin(slBankDs).on("creditor", "id").select(slLoanBillDs.getRowMeta().getFieldNames(), new String[]{"type"}).finish();
        slLoanBillDs = slLoanBillDs.updateField("creditortype", "case when type='0' then 'bank' else 'finorg' end").removeFields(new String[]{"type"});
        if (EmptyUtil.isNoEmpty(creditType)) {
            Set<String> types = Arrays.stream(creditType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            if (!types.contains("bank")) {
                slLoanBillDs = slLoanBillDs.filter("creditortype!='bank'");
            }
            if (!types.contains("finorg")) {
                slLoanBillDs = slLoanBillDs.filter("creditortype!='finorg'");
            }
        }
        return slLoanBillDs;
    }

    /**
     * Builds the display expression for a rate column. Zero or null shows as '0.00'; any other
     * value is rounded to two places and cast to text. For example, 33.333 becomes "33.33".
     */
    private String getExp(String field) {
        return "case when " + field + "=0 or " + field + " is null then '0.00' else cast(round(" + field + ", 2) as String) end";
    }

    /**
     * Input rows hold currency plus the base and end region amounts from getDsByStatDimCurrency.
     * Joining the currency base data supplies the name shown as orgname, along with rowid, pid,
     * isgroupnode and level. The currency column is then replaced by the target currency id, so
     * every row shares one value for the totals below.
     */
    private DataSet dealBillDataSetByCurrency(DataSet billDataSet, Long tarCurrencyId, Map<String, Object> paramMap) {
        // 币别id转名称
        Set<Long> currencyIds = getDataSetFieldIds(billDataSet, "currency");
        DataSet currencyDs = FinReportHelper.getBaseDataDs(currencyIds, "bd_currency");
        DataSet billDataDs = billDataSet.leftJoin(currencyDs).on("currency", "id")
                .select(new String[]{
                        "name orgname", "basechinamt", "basegatamt", "baseabroadamt", "baseamt",
                        "endchinamt", "endgatamt", "endabroadamt", "endamt", "endamt-baseamt as changeamount",
                        "rowid", "pid", "isgroupnode", "level", "0 sumlevel", "'" + tarCurrencyId + "'currency"
                }).finish();
        // All rows now share a single currency value, so grouping by currency yields one grand
        // total row. That row is 100% of every column, and its change rate is change over base
        // times 100.
        DataSet totalDs = addAllTotalDataSet(billDataDs, sumFields(),  Collections.singletonList("currency"), "orgname")
                .select(new String[]{
                        "orgname", "basechinamt", "basegatamt", "baseabroadamt", "baseamt",
                        "endchinamt", "endgatamt", "endabroadamt", "endamt", " 100.00 as basechinrate",
                        " 100.00 as basegatrate", " 100.00 as baseabroadrate", " 100.00 as baserate", " " +
                        "100.00 as endchinrate", " 100.00 as endgatrate", " 100.00 as endabroadrate", " 100.00 as endrate",
                        "changeamount", " (case when baseamt=0 then 0.00 else changeamount*100/baseamt end) changerate",
                        DBServiceHelper.genGlobalLongId() + " rowid", "0 pid", "isgroupnode", "level", "sumlevel", "currency"
                });
        // Total columns get a t prefix so converfield can divide by them, and a pid of 0 is added
        // as the join key. Only detail rows whose pid is 0 pick up the totals. Other rows keep
        // null rates, which formatDsRate turns into 0.00.
        DataSet totalAmtds = totalDs.select(("currency,basechinamt tbasechinamt, basegatamt tbasegatamt, baseabroadamt tbaseabroadamt,baseamt tbaseamt," +
                "endchinamt tendchinamt, endgatamt tendgatamt, endabroadamt tendabroadamt, endamt tendamt").split(",")).addField("0","pid");
        DataSet sumRateDs = billDataDs.leftJoin(totalAmtds).on("pid", "pid")
                .select(new String[]{"orgname", "basechinamt", "basegatamt", "baseabroadamt", "baseamt",
                        "endchinamt", "endgatamt", "endabroadamt", "endamt",
                        converfield("basechinamt", "basechinrate"),
                        converfield("basegatamt", "basegatrate"),
                        converfield("baseabroadamt", "baseabroadrate"),
                        converfield("baseamt", "baserate"),
                        converfield("endchinamt", "endchinrate"),
                        converfield("endgatamt", "endgatrate"),
                        converfield("endabroadamt", "endabroadrate"),
                        converfield("endamt", "endrate"),
                        "changeamount", " ( case when baseamt=0 then 0 else (endamt-baseamt)*100/baseamt end ) as changerate",
                        "rowid", "pid", "0 isgroupnode", "level", "sumlevel", "currency"}).finish();
        // 是否显示合计
        Boolean isShowTotal = (Boolean) paramMap.get("filter_isshowtotal");
        // The grand total row is appended only when the show-total option is on.
        if (isShowTotal) {
            sumRateDs = sumRateDs.union(totalDs);
        }
        // 处理下精度
        return formatDsRate(sumRateDs);
    }

    /**
     * Org layout. The rows get the target currency as statcurrency, sumlevel 0 and a change
     * amount. With the step display type, the inherited org view tree builds the hierarchy.
     * Otherwise each org becomes a level-1 row under pid '0' with its name from the org data set.
     * After the subtotal and sum rows are added, the rows at sumlevel 2 are split off as the
     * denominator for percentage shares and are returned with 100% rates.
     */
    private DataSet dealBillDataSetByOrg(DataSet billDataSet, Map<String, Object> paramMap, Long tarCurrencyId, ReportQueryParam queryParam) {
        billDataSet = billDataSet.addFields(new String[]{tarCurrencyId + "L", "0", "endamt-baseamt"}, new String[]{"statcurrency", "sumlevel", "changeamount"});
        boolean showStep = ReportShowTypeEnum.STEP.getValue().equals(paramMap.get("filter_showttype"));
        if (showStep) {
            billDataSet = addOrgViewTree(billDataSet, paramMap, queryParam);
        } else {
            String queryWay = (String) paramMap.get("filter_queryway");
            List<Long> orgIds = (List<Long>) paramMap.get(ORGIDS);
            DataSet orgDataSet;
            if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
                // The org data set is filtered down to the org ids chosen for the report, so orgs
                // outside the selection get no name row.
                orgDataSet = TmcOrgDataHelper.getOrgDateSet(8L).filter("orgid in (" + StringUtils.join(orgIds, ",") + ")");
            } else {
                DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
                orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgView.getLong("id")).filter("orgid in (" + StringUtils.join(orgIds, ",") + ")");
            }
            billDataSet = billDataSet
                    .leftJoin(orgDataSet).on("org", ROWID)
                    .select(new String[]{"orgname", "basechinamt", "basegatamt", "baseabroadamt", "baseamt",
                            "endchinamt", "endgatamt", "endabroadamt", "endamt", "changeamount", "rowid", "'0' pid", "'0' isgroupnode", "1 level", "sumlevel", "statcurrency"}).finish();
            // Both key columns become strings, which matches the '0' string literal used for pid
            // in the select above.
            billDataSet = billDataSet.updateFields(new String[]{ROWID, "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"});
        }

        billDataSet = addSubRowDataSet(billDataSet, paramMap);
        billDataSet = addSumRowDataSet(billDataSet, paramMap);

        // Set again after the subtotal and sum steps, so that every row, including the added ones,
        // carries the same value. statcurrency is the join key in calculationOrgAddRate.
        billDataSet = billDataSet.updateField("statcurrency", tarCurrencyId + "L");
        // For example, a base amount of 200 with a change of 50 gives a change rate of 25.00. A
        // zero base gives 0.00 and avoids dividing by zero.
        billDataSet = billDataSet.addField("case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end ", "changerate");


        // splitByFilter returns the sets in filter order: index 0 holds the sumlevel 2 rows and
        // index 1 holds all others.
        DataSet[] dataSets = billDataSet.splitByFilter(new String[]{"sumlevel = 2", "sumlevel != 2"}, false);
        // The total rows are copied here because the same rows are read again for the total line
        // below.
        billDataSet = calculationOrgAddRate(dataSets[1], dataSets[0].copy());
        // 计算合计
        DataSet totalDs = addTotalFields(dataSets[0]).select(billDataSet.getRowMeta().getFieldNames());
        return billDataSet.union(totalDs);
    }

    /**
     * Creditor layout. The target currency is appended as the last column, and the rows are split
     * by creditor type. Bank and finorg creditors become category trees, settlement centers and
     * inner units become named flat lists, and custom and other each become a single line. Each
     * group carries its own subtotal row. The group subtotals are summed into a grand total, and
     * every row's share is taken against that total.
     */
    private DataSet dealBillDataSetByCreditor(DataSet billDataSet, Long tarCurrencyId, Map<String, Object> paramMap) {
        String[] fieldNames = billDataSet.getRowMeta().getFieldNames();
        billDataSet = billDataSet.addField(tarCurrencyId + "", "currency").select(StringUtils.join(fieldNames, ",") + ",currency");
        // Bank rows whose creditor is 0 are left out, because they cannot be placed in the bank
        // category tree.
        DataSet bankDs = billDataSet.filter("creditortype='bank' and creditor!=0");
        DataSet finorgDs = billDataSet.filter("creditortype='finorg'");
        DataSet settleCenterDs = billDataSet.filter("creditortype='settlecenter'");
        DataSet innerUnitDs = billDataSet.filter("creditortype='innerunit'");
        DataSet customDs = billDataSet.filter("creditortype='custom'");
        DataSet otherDs = billDataSet.filter("creditortype='other'");

        DataSet bankTreeDs = createBankTree(bankDs, tarCurrencyId);
        DataSet finOrgTreeDs = createFinOrgTree(finorgDs, tarCurrencyId);
        settleCenterDs = createNotTreeDs(settleCenterDs, true, "settlecenter");
        innerUnitDs = createNotTreeDs(innerUnitDs, false, "innerunit");
        customDs = getCustomAndOther(customDs, "custom");
        otherDs = getCustomAndOther(otherDs, "other");
        // The bank tree is reselected with the finorg tree's column order, so the union lines up
        // column by column with the other groups.
        DataSet allDataSets = bankTreeDs.select(finOrgTreeDs.getRowMeta().getFieldNames()).union(finOrgTreeDs)
                .union(settleCenterDs).union(innerUnitDs).union(customDs).union(otherDs);

        // Only the rows marked 1 in the inherited sumField column are used, so the grand total
        // adds up group subtotals rather than detail rows and nothing is counted twice.
        DataSet subTotalDs = allDataSets.copy().filter(sumField + " = 1").updateField(sumField, "pid");
        // Every row has the same currency, so this gives one grand total row. It gets a fresh
        // rowid and pid 0, which places it at the root.
        DataSet allTotalDs = addAllTotalDataSet(subTotalDs, sumFields(), Collections.singletonList("currency"), "orgname")
                .updateField("changerate", "case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0");
        // Each row's shares are computed against the grand total before the total row itself is
        // appended.
        allDataSets = calculationAddRate(allDataSets, allTotalDs);

        Boolean isShowTotal = (Boolean) paramMap.get("filter_isshowtotal");
        if (isShowTotal) {
            allDataSets = allDataSets.union(addTotalFields(allTotalDs));
        }
        return allDataSets;
    }

    /**
     * Marks a total row as 100% of itself in all eight share columns. The change rate is left as
     * already computed.
     */
    private DataSet addTotalFields(DataSet allTotalDs) {
        return allTotalDs
                .addField("100.00", "basechinrate")
                .addField("100.00", "basegatrate")
                .addField("100.00", "baseabroadrate")
                .addField("100.00", "baserate")
                .addField("100.00", "endchinrate")
                .addField("100.00", "endgatrate")
                .addField("100.00", "endabroadrate")
                .addField("100.00", "endrate");
    }

    /**
     * Custom and other rows arrive already collapsed to creditor 0, one per type and region. They
     * get one shared generated rowid, sit at the root with level 0, and take the type's caption as
     * their name, followed by that type's subtotal row.
     */
    private DataSet getCustomAndOther(DataSet ds, String type) {
        long globalId = DBServiceHelper.genGlobalLongId();
        String totalCaption = FinReportHelper.getTotalCaption(type);
        DataSet newDs = ds.select(new String[]{
                globalId + " rowid", "0 pid", "'0' isgroupnode", "0 level", "0 sumlevel",
                "basechinamt", "baseabroadamt", "basegatamt", "baseamt", "endchinamt", "endabroadamt",
                "endgatamt", "endamt", "endamt-baseamt changeamount", "'" + totalCaption + "' orgname", "currency"
        }).addField("case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end", "changerate");
        return newDs.union(getNoTreeTotalDs(newDs, totalCaption));
    }

    /**
     * Flat creditor list. Settlement center creditors take their name from the finorg info lookup,
     * and inner units take theirs from bos_org. The creditor id becomes the rowid, every row sits
     * at the root, and a subtotal row for the type follows the list.
     */
    private DataSet createNotTreeDs(DataSet ds, boolean isSettleCenter, String type) {
        // A copy is iterated for the ids, because ds itself is still needed for the join below.
        Set<Long> creditorIds = getDataSetFieldIds(ds.copy(), "creditor");
        DataSet creditorInfoDs = null;
        if (isSettleCenter) {
            creditorInfoDs = FinReportHelper.getBdFinorgInfo(creditorIds, "bank_cate");
        } else {
            creditorInfoDs = FinReportHelper.getBaseDataDs(creditorIds, "bos_org");
        }
        String totalCaption = FinReportHelper.getTotalCaption(type);
        DataSet newDs = ds.leftJoin(creditorInfoDs).on("creditor", "id")
                .select(new String[]{
                        "creditor rowid", "0 pid", "'0' isgroupnode", "0 level", "0 sumlevel",
                        "basechinamt", "baseabroadamt", "basegatamt", "baseamt", "endchinamt", "endabroadamt",
                        "endgatamt", "endamt", "endamt-baseamt changeamount", "name as orgname", "currency"
                }).finish()
                .addField("case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end", "changerate");
        return newDs.union(getNoTreeTotalDs(newDs, totalCaption));
    }

    /**
     * Groups by currency to form a single subtotal row. Its name is prefixed with the type
     * caption, its change rate is recomputed from the summed amounts, and it gets a fresh rowid at
     * the root.
     */
    private DataSet getNoTreeTotalDs(DataSet newDs, String totalCaption) {
        return addSubTotalDataSet(newDs, Collections.singletonList("currency"), sumFields(), "orgname")
                .updateField("orgname", "concat ( '" + totalCaption + "'+ orgname)")
                .updateField("changerate", " case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end ")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0");
    }

    /**
     * Places finorg creditors under their financial org type nodes. The type nodes come from
     * bd_finorgtype with zero amounts, so getSumDataSet can roll leaf amounts up into them. A
     * subtotal row for "finorg" is then added. The final select fixes the column order, which the
     * union with the bank tree depends on.
     */
    private DataSet createFinOrgTree(DataSet finorgDs, Long tarCurrencyId) {
        Set<Long> finOrgIds = getDataSetFieldIds(finorgDs, "creditor");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(finOrgIds, "finorgtype");
        String[] fieldNames = finorgDs.getRowMeta().getFieldNames();
        Set<Long> finTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        DataSet finorgTypeds = FinReportHelper.getBaseDataDs(finTypeIds, "bd_finorgtype")
                .addField(tarCurrencyId+"", "currency")
                .select("'finorg' as creditortype, " +
                        "0 creditor," +
                        "0 basechinamt," +
                        "0 basegatamt," +
                        "0 baseabroadamt," +
                        "0 baseamt," +
                        "0 endchinamt," +
                        "0 endgatamt," +
                        "0 endabroadamt," +
                        "0 endamt," +
                        "currency," +
                        "0 changeamount," +
                        "id,rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        // Each creditor row takes its tree position (rowid, pid, level, group flag) and its
        // display name from its finorg info record.
        DataSet creditorDs = finorgDs.leftJoin(bdFinorgInfoDs).on("creditor", "id")
                .select(fieldNames, new String[]{
                        "endamt-baseamt as changeamount", "id", "rowid", "name orgname", "pid", "isgroupnode", "level",
                        "0 sumlevel"
                }).finish();
        DataSet finOrgTreeDs = creditorDs.union(finorgTypeds);
        DataSet sumDataSet = getSumDataSet(finOrgTreeDs);
        DataSet totalDs = getTotalDs(finOrgTreeDs,"finorg").select(sumDataSet.getRowMeta().getFieldNames());
        return sumDataSet.union(totalDs)
                .select(new String[]{"rowid", "pid", "isgroupnode", "level", "sumlevel",
                        "basechinamt", "baseabroadamt", "basegatamt", "baseamt", "endchinamt", "endabroadamt", "endgatamt",
                        "endamt", "changeamount", "orgname", "currency", "changerate"
                });
    }

    /**
     * Same tree build as createFinOrgTree, but bank creditors are grouped under bank category
     * settings. Only creditors with a non-zero parent category are kept. Creditors without one
     * would have no node to roll up into.
     */
    private DataSet createBankTree(DataSet bankDs, Long tarCurrencyId) {
        Set<Long> bankIds = getDataSetFieldIds(bankDs, "creditor");
        DataSet bdFinorgInfoDs = FinReportHelper.getBdFinorgInfo(bankIds, "bank_cate");
        String[] fieldNames = bankDs.getRowMeta().getFieldNames();
        Set<Long> bankTypeIds = getDataSetFieldIds(bdFinorgInfoDs, "pid");
        DataSet bankcgSettingDs = FinReportHelper.getBaseDataDs(bankTypeIds, "bd_bankcgsetting")
                .addField(tarCurrencyId+"", "currency")
                .select("'bank' as creditortype, " +
                        "0 creditor," +
                        "0 basechinamt," +
                        "0 basegatamt," +
                        "0 baseabroadamt," +
                        "0 baseamt," +
                        "0 endchinamt," +
                        "0 endgatamt," +
                        "0 endabroadamt," +
                        "0 endamt," +
                        "currency," +
                        "0 changeamount," +
                        "id,rowid,name orgname,pid,isgroupnode,level,0 sumlevel");
        DataSet creditorDs = bankDs.leftJoin(bdFinorgInfoDs).on("creditor", "id")
                .select(fieldNames, new String[]{
                        "endamt-baseamt as changeamount", "id", "rowid", "name orgname", "pid", "isgroupnode", "level",
                        "0 sumlevel"
                }).finish().filter("pid!=0");
        DataSet bankTreeDs = creditorDs.union(bankcgSettingDs);
        DataSet sumDataSet = getSumDataSet(bankTreeDs);
        DataSet totalDs = getTotalDs(bankTreeDs, "bank").select(sumDataSet.getRowMeta().getFieldNames());
        return sumDataSet.union(totalDs);
    }

    /**
     * Builds a subtotal row grouped by currency. It clears the group-node flag, gives the row a
     * fresh id at the root, and names it with the type caption. When no type is given, the
     * localized total caption is used in place of a prefixed name.
     */
    private DataSet getTotalDs(DataSet ds, String type) {
        String totalCaption = FinReportHelper.getTotalCaption(type);
        String orgName = "concat ( '" + totalCaption + "'+ orgname)";
        if(EmptyUtil.isEmpty(type)) {
            orgName = ResManager.loadKDString("'合计'", "FinStructureDataListPlugin_0", "tmc-fbp-report");
        }
        // Works on a copy, because the caller also passes the same tree to getSumDataSet.
        return addSubTotalDataSet(ds.copy(), Collections.singletonList("currency"), sumFields(), "orgname")
                .removeFields(new String[]{"isgroupnode"}).addNullField("isgroupnode")
                .updateField("rowid", String.valueOf(DBServiceHelper.genGlobalLongId()))
                .updateField("pid", "0")
                .updateField("orgname", orgName)
                .addField("case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end", "changerate");
    }

    /**
     * Every row joins the single grand total row on currency, and each amount is divided by its
     * total. For example, a row with endamt 30 against a total endamt of 120 gets an endrate of
     * 25.
     */
    private DataSet calculationAddRate(DataSet sumDataSet, DataSet totalDs) {
        DataSet totalAmtds = totalDs.select(("currency,basechinamt tbasechinamt, basegatamt tbasegatamt, baseabroadamt tbaseabroadamt,baseamt tbaseamt," +
                "endchinamt tendchinamt, endgatamt tendgatamt, endabroadamt tendabroadamt, endamt tendamt").split(","));
        return sumDataSet.leftJoin(totalAmtds).on("currency", "currency")
                .select(new String[]{
                        "rowid", "pid", "isgroupnode", "level", "sumlevel",
                        "basechinamt", "baseabroadamt", "basegatamt", "baseamt", "endchinamt", "endabroadamt", "endgatamt",
                        "endamt", "changeamount", "orgname", "currency", "changerate",
                        converfield("basechinamt", "basechinrate"),
                        converfield("basegatamt", "basegatrate"),
                        converfield("baseabroadamt", "baseabroadrate"),
                        converfield("baseamt", "baserate"),
                        converfield("endchinamt", "endchinrate"),
                        converfield("endgatamt", "endgatrate"),
                        converfield("endabroadamt", "endabroadrate"),
                        converfield("endamt", "endrate")
                })
                .finish();
    }

    /**
     * Same share calculation as calculationAddRate, but keyed on statcurrency. The total column
     * list is rewritten so that only the exact "currency" entry becomes "statcurrency". The
     * renamed amount entries do not equal "currency" and stay unchanged.
     */
    private DataSet calculationOrgAddRate(DataSet sumDataSet, DataSet totalDs) {
        List<String> totalFields = Arrays.stream(("currency,basechinamt tbasechinamt, basegatamt tbasegatamt, baseabroadamt tbaseabroadamt,baseamt tbaseamt," +
                "endchinamt tendchinamt, endgatamt tendgatamt, endabroadamt tendabroadamt, endamt tendamt").split(",")).map(field -> "currency".equals(field) ? "stat" + field : field)
                .collect(Collectors.toList());
        DataSet totalAmtds = totalDs.select(totalFields.toArray(new String[0]));
        return sumDataSet.leftJoin(totalAmtds).on("statcurrency", "statcurrency")
                .select(new String[]{
                        "rowid", "pid", "isgroupnode", "level", "sumlevel",
                        "basechinamt", "baseabroadamt", "basegatamt", "baseamt", "endchinamt", "endabroadamt", "endgatamt",
                        "endamt", "changeamount", "orgname", "statcurrency", "changerate",
                        converfield("basechinamt", "basechinrate"),
                        converfield("basegatamt", "basegatrate"),
                        converfield("baseabroadamt", "baseabroadrate"),
                        converfield("baseamt", "baserate"),
                        converfield("endchinamt", "endchinrate"),
                        converfield("endgatamt", "endgatrate"),
                        converfield("endabroadamt", "endabroadrate"),
                        converfield("endamt", "endrate")
                })
                .finish();
    }

    /**
     * Repayments use the same date windows as the bills. For the base balance, bizdate is on or
     * before the base date. For the end movement, bizdate is after the base date and on or before
     * the cutoff date.
     */
    private DataSet getRepaymentDs(DataSet loanBillDs, Map<String, Object> paramMap, boolean isBase) {
        QFilter filter = getBaseFilter();
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        if (isBase) {
            filter.and(new QFilter("bizdate", "<=", baseDate));
        } else {
            filter.and(new QFilter("bizdate", ">", baseDate)).and(new QFilter("bizdate", "<=", endDate));
        }
        return getRepaymentDs(loanBillDs, filter);
    }

    /**
     * Splits the bill ids by loan type, because the repayment helper fetches syndicated, bond and
     * ordinary repayments separately. The creditor id is exposed as bankid for the per-participant
     * join in getLoanBillWithRepay.
     */
    private DataSet getRepaymentDs(DataSet loanBillDs, QFilter filter) {
        Set<Long> slloanBillIds = getDataSetFieldIds(loanBillDs.copy().filter("loantype='sl'"), "id");
        Set<Long> notSlAndBondLoanBillIds = getDataSetFieldIds(loanBillDs.filter("loantype!='sl' and loantype!='bond'"), "id");
        Set<Long> bondLoanBillIds = getDataSetFieldIds(loanBillDs.filter("loantype='bond'"), "id");
        return MonReportHelper.getRepayBillDs(slloanBillIds, notSlAndBondLoanBillIds, bondLoanBillIds, filter)
                .select("id,repaydate,loantype,loanid,repayamt, creditorid as bankid");
    }

    /**
     * Two balances are built. Base is bills up to the base date minus repayments up to the base
     * date. End starts from the base balances after repayment, adds bills drawn after the base
     * date, and subtracts repayments in that later window. For example, a 100 loan repaid 30
     * before the base date and 20 after it, plus a new 40 loan, gives base 70 and end 90.
     */
    private DataSet getBillDataSet(Map<String, Object> paramMap) {
        DataSet baseLoanBillDs = getLoandBillDs(paramMap, true);
        DataSet baseLoandRepayDs = getLoanBillWithRepay(baseLoanBillDs, paramMap, true);

        DataSet baseToEndLoanBillDs = getLoandBillDs(paramMap, false);
        // The base balances are copied because they are also passed to the dimension grouping
        // below.
        DataSet endLoanBillDs = baseLoandRepayDs.copy();
        // New bills are added only when the window actually has some.
        if (!baseToEndLoanBillDs.isEmpty()) {
            endLoanBillDs = endLoanBillDs.union(baseToEndLoanBillDs);
        }
        DataSet endLoandRepayDs = getLoanBillWithRepay(endLoanBillDs, paramMap, false);

        String statDim = (String) paramMap.get("filter_statdim");
        DataSet dsFromGroup = null;
        if ("org".equals(statDim)) {
            dsFromGroup = getDsByStatDimOrg(baseLoandRepayDs, endLoandRepayDs, paramMap);
        } else if ("creditor".equals(statDim)) {
            dsFromGroup = getDsByStatDimCreditor(baseLoandRepayDs, endLoandRepayDs, paramMap);
        } else {
            dsFromGroup = getDsByStatDimCurrency(baseLoandRepayDs, endLoandRepayDs, paramMap);
        }
        return dsFromGroup;
    }

    /**
     * Subtracts repayments from bill amounts. Syndicated and bond repayments are summed per loan
     * and creditor, because each row is one participant's share. Ordinary repayments are summed
     * per loan. With no bills or no repayment data, the bills come back unchanged.
     */
    private DataSet getLoanBillWithRepay(DataSet loanBillDs, Map<String, Object> paramMap, boolean isBase) {
        if (loanBillDs.isEmpty()) {
            return loanBillDs;
        }
        DataSet repaymentDs = getRepaymentDs(loanBillDs.copy(), paramMap, isBase);
        if (repaymentDs == null) {
            return loanBillDs;
        }
        DataSet resultDs = null;
        // Works on a copy, because the repayment set is filtered again for ordinary loans below.
        DataSet slOrBondRepayDs = repaymentDs.copy().filter("loantype='sl' or loantype='bond'")
                .groupBy(new String[]{"loanid", "bankid"}).sum("repayamt").finish();
        if (!repaymentDs.isEmpty()) {
            resultDs = loanBillDs.copy().filter("loantype='sl' or loantype='bond'").leftJoin(slOrBondRepayDs)
                    .on("id", "loanid").on("creditor", "bankid")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"})
                    .finish().updateField("amount", "amount-(case when repayamt!=null then repayamt else 0 end)")
                    .removeFields(new String[]{"repayamt"});
        }
        DataSet notSlOrBondRepayDs = repaymentDs.copy().filter("loantype!='sl' and loantype!='bond'")
                .groupBy(new String[]{"loanid"}).sum("repayamt").finish();
        if (!repaymentDs.isEmpty()) {
            loanBillDs = loanBillDs.filter("loantype!='sl' and loantype!='bond'")
                    .leftJoin(notSlOrBondRepayDs).on("id", "loanid")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"})
                    .finish().updateField("amount", "amount-(case when repayamt!=null then repayamt else 0 end)")
                    .removeFields(new String[]{"repayamt"});
            resultDs = resultDs != null ? resultDs.union(loanBillDs) : loanBillDs;
        }
        // A negative balance is floored at zero. For example, a 100 draw with 120 repaid shows as
        // 0.
        return resultDs != null ? resultDs.updateField("amount", "case when " +
                "amount>0 then amount else 0 end") : loanBillDs;
    }

    private DataSet getloanBillBalanceDs(DataSet loanBillDs, DataSet repaymentDs, Date endDate) {
        if (repaymentDs == null) {
            return loanBillDs;
        }
        DataSet beforeEndRepayDs = repaymentDs.copy().filter("to_char(repaydate, 'yyyyMMdd')<=" + DateUtils.formatString(endDate, "yyyyMMdd"));
        if (beforeEndRepayDs.isEmpty()) {
            return loanBillDs;
        }

        DataSet resultDs = null;
        DataSet repayGroupDs = beforeEndRepayDs.copy().filter("loantype='sl' or loantype='bond'")
                .groupBy(new String[]{"loanid", "creditorid"}).sum("repayamt").finish();
        if (!repayGroupDs.isEmpty()) {
            resultDs = loanBillDs.copy().filter("loantype='sl' or loantype='bond'")
                    .leftJoin(repayGroupDs).on("id", "loanid").on("creditor", "creditorid")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"}).finish()
                    .updateField("notrepayamount", "case when repayamt!=null then notrepayamount-repayamt else notrepayamount end")
                    .removeFields(new String[]{"repayamt"});
        }
        DataSet repayamtGroupDs = beforeEndRepayDs.filter("loantype!='sl' and loantype!='bond'")
                .groupBy(new String[]{"loanid"}).sum("repayamt").finish();
        if (!repayamtGroupDs.isEmpty()) {
            loanBillDs = loanBillDs.filter("loantype!='sl' and loantype!='bond'")
                    .leftJoin(repayamtGroupDs).on("id", "loanid")
                    .select(loanBillDs.getRowMeta().getFieldNames(), new String[]{"repayamt"})
                    .finish().updateField("notrepayamount", "case when repayamt!=null then notrepayamount-repayamt else notrepayamount end")
                    .removeFields(new String[]{"repayamt"});
            resultDs = resultDs != null ? resultDs.union(loanBillDs) : loanBillDs;
        }
        return resultDs != null ? resultDs.updateField("notrepayamount", "case when " +
                "notrepayamount>0 then notrepayamount else 0 end") : loanBillDs;
    }

    /**
     * 币种维度过滤
     *
     * @param baseLoandRepayDs 基准日
     * @param endLoandRepayDs  截止日
     */
    private DataSet getDsByStatDimCurrency(DataSet baseLoandRepayDs, DataSet endLoandRepayDs, Map<String, Object> paramMap) {
        // Sums balances per currency and region, then converts them to the target currency. The
        // base side uses the base date rate and the end side uses the cutoff date rate. The full
        // join keeps keys that exist on only one side, and the case expressions take whichever
        // side's key is present. Keys whose base and end totals are both zero are dropped.
        DataSet baseLoandRepayGroupDs = baseLoandRepayDs.groupBy(new String[]{"currency", "region"}).sum("amount").finish();
        DataSet baseSumDs = getDsConverEx(baseLoandRepayGroupDs, paramMap, true, new String[]{"region", "currency"});

        DataSet endLoandRepayGroupDs = endLoandRepayDs.groupBy(new String[]{"currency", "region"}).sum("amount").finish();
        // The end side's columns are renamed so they do not clash with the base side's names in
        // the join.
        DataSet endSumDs = getDsConverEx(endLoandRepayGroupDs, paramMap, false, new String[]{"region", "currency"})
                .select(new String[]{"currency currency1", "region region1", "amount amount1"});


        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("currency", "currency1").on("region", "region1")
                .select(new String[]{"( case when currency=null then currency1 else currency end ) currency ",
                        "( case when region=null then region1 else region end ) region", "amount", "amount1"})
                .finish();
        return getDsFromGroupCurrency(baseAndEndDs)
                .select(new String[]{"currency", "basechinamt", "basegatamt", "baseabroadamt",
                        "basechinamt+basegatamt+baseabroadamt baseamt", "endchinamt", "endgatamt", "endabroadamt",
                        "endchinamt+endgatamt+endabroadamt endamt"
                }).filter("baseamt!=0 or endamt!=0");
    }

    /**
     * Moves regions into columns: R1 goes to the chin columns, R2 to gat and R3 to abroad. Rows
     * with any other region value are left out. Nulls from the full joins become 0 so the totals
     * add up. For example, a currency with only an R1 base of 100 and an R3 end of 50 gets
     * basechinamt 100, endabroadamt 50 and 0 everywhere else.
     */
    private DataSet getDsFromGroupCurrency(DataSet baseAndEndDs) {

        DataSet regionR1Group = baseAndEndDs.filter("region='R1'")
                .select(new String[]{"currency currency1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = baseAndEndDs.filter("region='R2'")
                .select(new String[]{"currency currency2", "amount basegatamt", "amount1 endgatamt"});

        DataSet regionR3Group = baseAndEndDs.filter("region='R3'")
                .select(new String[]{"currency currency3", "amount baseabroadamt", "amount1 endabroadamt"});
        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("currency1", "currency2")
                .select(new String[]{"(case when currency1=null then currency2 else currency1 end ) currency12",
                        "basechinamt", "basegatamt", "endchinamt", "endgatamt"
                }).finish()
                .updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end ")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ");
        return groupR12Ds.fullJoin(regionR3Group).on("currency12", "currency3")
                .select(new String[]{"( case when currency12=null then currency3 else currency12 end ) currency",
                        "basechinamt", "basegatamt", "baseabroadamt", "endchinamt", "endgatamt", "endabroadamt"
                }).finish()
                .updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end")
                .updateField("baseabroadamt", "case when baseabroadamt=null then 0 else baseabroadamt end")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ")
                .updateField("endabroadamt", "case when endabroadamt=null then 0 else endabroadamt end ");
    }

    /**
     * 按照债权人维度过滤
     *
     * @param baseLoandRepayDs 基准日
     * @param endLoandRepayDs  截止日
     * @param paramMap         参数map
     */
    private DataSet getDsByStatDimCreditor(DataSet baseLoandRepayDs, DataSet endLoandRepayDs, Map<String, Object> paramMap) {
        // Grouping includes currency so each currency can be converted at its own rate. The
        // converted amounts are then summed per creditor type, creditor and region, across all
        // currencies.
        DataSet baseLoandRepayGroupDs = baseLoandRepayDs.groupBy(new String[]{"creditortype", "creditor", "currency", "region"})
                .sum("amount").finish();
        DataSet baseSumDs = getDsConverEx(baseLoandRepayGroupDs, paramMap, true, new String[]{"creditortype", "creditor", "region"});

        DataSet endLoandRepayGroupDs = endLoandRepayDs.groupBy(new String[]{"creditortype", "creditor", "currency", "region"})
                .sum("amount").finish();
        DataSet endSumDs = getDsConverEx(endLoandRepayGroupDs, paramMap, false, new String[]{"creditortype", "creditor", "region"})
                .select(new String[]{"creditortype creditortype1", "creditor creditor1", "region region1", "amount amount1"});

        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("creditortype", "creditortype1").on("creditor", "creditor1").on("region", "region1")
                .select(new String[]{"( case when creditortype=null then creditortype1 else creditortype end ) creditortype ",
                        "( case when creditor=null then creditor1 else creditor end ) creditor ",
                        "( case when region=null then region1 else region end ) region", "amount", "amount1"})
                .finish();
        return getDsFromGroupCreditor(baseAndEndDs)
                .select(new String[]{"creditortype", "creditor", "basechinamt", "basegatamt", "baseabroadamt",
                        "basechinamt+basegatamt+baseabroadamt baseamt", "endchinamt", "endgatamt", "endabroadamt",
                        "endchinamt+endgatamt+endabroadamt endamt"
                }).filter("baseamt!=0 or endamt!=0");
    }

    /**
     * 按照组织维度过滤
     *
     * @param baseLoandRepayDs 基准日
     * @param endLoandRepayDs  截止日
     * @param paramMap         参数map
     */
    private DataSet getDsByStatDimOrg(DataSet baseLoandRepayDs, DataSet endLoandRepayDs, Map<String, Object> paramMap) {
        // Org version of the same base and end merge. Unlike the other dimensions, it applies no
        // zero-row filter here.
        DataSet baseLoandRepayGroupDs = baseLoandRepayDs.copy().groupBy(new String[]{"org", "currency", "region"})
                .sum("amount").finish();
        DataSet baseSumDs = getDsConverEx(baseLoandRepayGroupDs, paramMap, true, new String[]{"org", "region"});

        DataSet endLoandRepayGroupDs = endLoandRepayDs.copy().groupBy(new String[]{"org", "currency", "region"})
                .sum("amount").finish();
        DataSet endSumDs = getDsConverEx(endLoandRepayGroupDs, paramMap, false, new String[]{"org", "region"})
                .select(new String[]{"org org1", "region region1", "amount amount1"});

        DataSet baseAndEndDs = baseSumDs.fullJoin(endSumDs).on("org", "org1").on("region", "region1")
                .select(new String[]{"( case when org=null then org1 else org end ) org",
                        "( case when region=null then region1 else region end ) region", "amount", "amount1"})
                .finish();
        return getDsFromGroupOrg(baseAndEndDs)
                .select(new String[]{"org", "basechinamt", "basegatamt", "baseabroadamt", "basechinamt+basegatamt+baseabroadamt baseamt",
                        "endchinamt", "endgatamt", "endabroadamt", "endchinamt+endgatamt+endabroadamt endamt"});
    }

    /**
     * Converts each grouped amount into the target currency. The distinct currencies are
     * collected, and their rates for the chosen date are looked up. Each amount is computed as
     * amount * rate / unit, using the unit from the currency unit filter. For example, 20000 at
     * rate 0.5 with unit 1000 gives 10. The rows are then summed by the caller's group fields.
     */
    private DataSet getDsConverEx(DataSet loandRepayGroupDs, Map<String, Object> paramMap, boolean isBase, String[] groupFields) {
        Long tarCurrencyId = (Long) paramMap.get("filter_statcurrency");
        DataSet currencyDataSet = loandRepayGroupDs.copy().groupBy(new String[]{"currency"}).finish();
        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");
        // The "org" parameter must be present and numeric, because parseLong runs on its string
        // form.
        Long orgId = Long.parseLong(String.valueOf(paramMap.get("org")));
        List<Long> currencyIdList = new ArrayList<>(10);
        // The distinct currencies are read from a copy, so the grouped set itself is left unread
        // here.
        currencyDataSet.copy().iterator().forEachRemaining(row -> {
            currencyIdList.add(row.getLong("currency"));
        });
        String queryWay = (String) paramMap.get("filter_queryway");
        DataSet exChangeDataSet = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, tarCurrencyId, orgId, isBase ? baseDate : endDate, !QueryTypeEnum.isOrgview(queryWay));
        String unit = String.valueOf(paramMap.get("filter_currencyunit"));
        // The rate row is matched on its tarcurrency column against the source currency of each
        // grouped row.
        return loandRepayGroupDs.leftJoin(exChangeDataSet).on("currency", "tarcurrency")
                .select(groupFields, new String[]{"tarcurrency", String.format("amount*rate/%s", unit) + " amount"})
                .finish().groupBy(groupFields).sum("amount").finish();
    }

    /**
     * 债权人维度分组展示
     */
    private DataSet getDsFromGroupCreditor(DataSet baseAndEndDs) {
        DataSet customAndOtherDs = baseAndEndDs.filter("creditortype='custom' or creditortype='other' ")
                .groupBy(new String[]{"creditortype", "region"}).sum("amount").sum("amount1")
                .finish().select(new String[]{"creditortype", "0 creditor", "region", "amount", "amount1"});
        baseAndEndDs = baseAndEndDs.filter("creditortype!='custom' and creditortype!='other' ").union(customAndOtherDs);
        DataSet regionR1Group = baseAndEndDs.filter("region='R1'")
                .select(new String[]{"creditortype creditortype1", "creditor creditor1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = baseAndEndDs.filter("region='R2'")
                .select(new String[]{"creditortype creditortype2", "creditor creditor2", "amount basegatamt", "amount1 endgatamt"});
        DataSet regionR3Group = baseAndEndDs.filter("region='R3'")
                .select(new String[]{"creditortype creditortype3", "creditor creditor3", "amount baseabroadamt", "amount1 endabroadamt"});
        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("creditortype1", "creditortype2").on("creditor1", "creditor2")
                .select(new String[]{"(case when creditortype1=null then creditortype2 else creditortype1 end ) creditortype12",
                        "(case when creditor1=null then creditor2 else creditor1 end ) creditor12",
                        "basechinamt", "basegatamt", "endchinamt", "endgatamt"
                })
                .finish();
        groupR12Ds = updateFieldDs(groupR12Ds);
        DataSet ds = groupR12Ds.fullJoin(regionR3Group).on("creditortype12", "creditortype3").on("creditor12", "creditor3")
                .select(new String[]{"( case when creditortype12=null then creditortype3 else creditortype12 end ) creditortype",
                        "( case when creditor12=null then creditor3 else creditor12 end ) creditor", "basechinamt",
                        "basegatamt", "baseabroadamt", "endchinamt", "endgatamt", "endabroadamt"
                })
                .finish();
        return updateRegionField(ds);
    }

    /**
     * 替换字段
     */
    private DataSet updateFieldDs(DataSet groupR12Ds) {
        return groupR12Ds.updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end ")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ");
    }

    /**
     * Sets nulls to 0 in all six region columns after the last join, so the base and end totals
     * computed by callers never meet a null.
     */
    private DataSet updateRegionField(DataSet ds) {
        return ds.updateField("basechinamt", "case when basechinamt=null then 0 else basechinamt end ")
                .updateField("basegatamt", "case when basegatamt=null then 0 else basegatamt end")
                .updateField("baseabroadamt", "case when baseabroadamt=null then 0 else baseabroadamt end")
                .updateField("endchinamt", "case when endchinamt=null then 0 else endchinamt end ")
                .updateField("endgatamt", "case when endgatamt=null then 0 else endgatamt end ")
                .updateField("endabroadamt", "case when endabroadamt=null then 0 else endabroadamt end ");
    }

    /**
     * 组织维度分组获取结果集
     */
    private DataSet getDsFromGroupOrg(DataSet baseAndEndDs) {

        DataSet regionR1Group = baseAndEndDs.filter("region='R1'")
                .select(new String[]{"org org1", "amount basechinamt", "amount1 endchinamt"});
        DataSet regionR2Group = baseAndEndDs.filter("region='R2'")
                .select(new String[]{"org org2", "amount basegatamt", "amount1 endgatamt"});
        DataSet regionR3Group = baseAndEndDs.filter("region='R3'")
                .select(new String[]{"org org3", "amount baseabroadamt", "amount1 endabroadamt"});
        DataSet groupR12Ds = regionR1Group.fullJoin(regionR2Group).on("org1", "org2")
                .select(new String[]{"(case when org1=null then org2 else org1 end ) org12",
                        "basechinamt", "basegatamt", "endchinamt", "endgatamt"
                })
                .finish();
        groupR12Ds = updateFieldDs(groupR12Ds);
        DataSet ds = groupR12Ds.fullJoin(regionR3Group).on("org12", "org3")
                .select(new String[]{"( case when org12=null then org3 else org12 end ) org", "basechinamt",
                        "basegatamt", "baseabroadamt", "endchinamt", "endgatamt", "endabroadamt"
                })
                .finish();
        return updateRegionField(ds);
    }

    /**
     * Rounds each rate column to two decimals and turns zero or null into 0.00. The columns stay
     * numeric; they become text only later, in convertTotalRate.
     */
    private DataSet formatDsRate(DataSet unionDs) {
        return unionDs.updateField("basechinrate", " case when basechinrate=0 or basechinrate=null then 0.00 else round(basechinrate,2) end ")
                .updateField("basegatrate", " case when basegatrate=0 or basegatrate=null then 0.00 else round(basegatrate,2) end ")
                .updateField("baseabroadrate", " case when baseabroadrate=0 or baseabroadrate=null then 0.00 else round(baseabroadrate,2) end ")
                .updateField("baserate", " case when baserate=0 or baserate=null then 0.00 else round(baserate,2) end ")
                .updateField("endchinrate", " case when endchinrate=0 or endchinrate=null then 0.00 else round(endchinrate,2) end ")
                .updateField("endgatrate", " case when endgatrate=0 or endgatrate=null then 0.00 else round(endgatrate,2) end ")
                .updateField("endabroadrate", " case when endabroadrate=0 or endabroadrate=null then 0.00 else round(endabroadrate,2) " +
                        "end")
                .updateField("endrate", " case when endrate=0 or endrate=null then 0.00 else round(endrate,2) end")
                .updateField("changerate", " case when changerate=0 or changerate=null then 0.00 else round(changerate,2) end ");
    }

    /**
     * Bill filter: only audited bills with a confirmed status, inside the base or after-base date
     * window, limited to the chosen products, orgs and regions. A region string such as "R1,,R2"
     * becomes {R1, R2}. A missing or empty region string means no region limit.
     */
    private QFilter getFilter(Map<String, Object> paramMap, boolean isBase) {
        QFilter filter = getBaseFilter();

        Date baseDate = (Date) paramMap.get("filter_basedate");
        Date endDate = (Date) paramMap.get("filter_cutoffdate");

        if (isBase) {
            filter.and(new QFilter("bizdate", "<=", baseDate));
        } else {
            filter.and(new QFilter("bizdate", ">", baseDate)).and(new QFilter("bizdate", "<=", endDate));
        }
        DynamicObjectCollection finProducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (finProducts != null && !finProducts.isEmpty()) {
            // Only the primary keys of the chosen products are passed to the in condition.
            Set<Object> productIds = finProducts.stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            filter.and(new QFilter("finproduct", "in", productIds));
        }

        List<Long> orgIds = (List<Long>) paramMap.get(ORGIDS);
        filter.and(new QFilter("org", "in", orgIds));

        String regionsStr = (String) paramMap.get("filter_region");
        if (EmptyUtil.isNoEmpty(regionsStr)) {
            Set<String> regions = Arrays.stream(regionsStr.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            filter.and(new QFilter("region", "in", regions));
        }
        return filter;
    }

    /**
     * Appends the helper's loan type condition: an empty string for ordinary bills, "sl" or
     * "bond". For syndicated bills, the filter is kept when bank or finorg is chosen, or when the
     * list parses to nothing, and null is returned otherwise. Bond bills match on each investor
     * entry's type, and ordinary bills match on the bill's own creditor type. With no creditor
     * type chosen, only the loan type condition is added.
     */
    private QFilter getCreditortypeFilter(QFilter filter, Map<String, Object> paramMap, String loantype) {

        String creditType = (String) paramMap.get("filter_creditortype");

        filter.and(FinReportHelper.getLoandTypeFilter(loantype));
        if (EmptyUtil.isNoEmpty(creditType)) {
            Set<String> types = Arrays.stream(creditType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            if("sl".equals(loantype)) {
                if(types.isEmpty() || types.contains("bank") || types.contains("finorg")) {
                    return filter;
                }
                return null;
            }
            if("bond".equals(loantype)) {
                filter.and(new QFilter("investor_entry.e_investortype", "in", types));
            } else {
                filter.and(new QFilter("creditortype", "in", types));
            }
        }
        return filter;
    }

    /**
     * Builds a share column expression. For example, basechinamt becomes "case when tbasechinamt=0
     * then 0.00 else basechinamt*100/tbasechinamt end basechinrate", so 30 out of 120 gives 25.
     */
    private String converfield(String field, String fieldRate) {
        return "case when t" + field + "=0 then 0.00 else " + field + "*100/t" + field + " end " + fieldRate;
    }

    /**
     * Iterates a copy, so the caller's data set can still be read. Duplicate ids collapse into one
     * entry.
     */
    private Set<Long> getDataSetFieldIds(DataSet dataSet, String field) {
        Set<Long> ids = new HashSet<>();
        dataSet.copy().forEach(row -> {
            ids.add(row.getLong(field));
        });
        return ids;
    }

    /**
     * Returns a new filter on every call, so each caller can append conditions without affecting
     * the others.
     */
    private QFilter getBaseFilter() {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("confirmstatus", "=", "yetconfirm"));
    }

    @Override
    protected boolean isNeedOrgTree() {
        // Reads the dimension stored in query, so the org tree is built only for the org layout.
        String statdim = (String) getQueryParam().getCustomParam().get("filter_statdim");
        return "org".equals(statdim);
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    /**
     * No original-currency amount columns are reported. Every amount is already converted to the
     * target currency.
     */
    @Override
    protected List<String> orinalAmountField() {
        return Collections.emptyList();
    }

    /**
     * The inherited roll-up adds child amounts into their parent nodes level by level. The change
     * rate is then computed from the rolled-up amounts, so parent rates reflect their totals.
     */
    private DataSet getSumDataSet(DataSet treeData) {
        treeData = getSumDataSetByLevel(treeData.copy(), sumFields(), "orgname,currency");
        return treeData.addField("case when baseamt=0 then 0.00 else round(changeamount*100/baseamt, 2) end ", "changerate");
    }

    @Override
    public List<String> sumAmountFields() {
        return sumFields();
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        // Bills carry their org in "org", and the report shows it through "orgname".
        return Pair.of("org", "orgname");
    }

    /**
     * Returns a new list on every call, so callers may change it freely. Only these nine amount
     * columns are summed in totals; rates are always recomputed.
     */
    private List<String> sumFields() {
        List<String> fields = new ArrayList<String>();
        fields.add("basechinamt");
        fields.add("baseabroadamt");
        fields.add("basegatamt");
        fields.add("baseamt");
        fields.add("endchinamt");
        fields.add("endabroadamt");
        fields.add("endgatamt");
        fields.add("endamt");
        fields.add("changeamount");
        return fields;
    }

    /**
     * Last step: converts the share columns into two-decimal text. For example, 12.3456 becomes
     * "12.35". The change rate becomes null when the base amount is 0, so that cell stays blank
     * rather than showing a rate.
     */
    private DataSet convertTotalRate(DataSet rowDs) {
        if (rowDs == null || rowDs.isEmpty()) {
            return MonReportHelper.createEmptyDs();
        }
        return rowDs.updateField("basechinrate", getExp("basechinrate"))
                .updateField("basegatrate", getExp("basegatrate"))
                .updateField("baseabroadrate", getExp("baseabroadrate"))
                .updateField("baserate", getExp("baserate"))
                .updateField("endchinrate", getExp("endchinrate"))
                .updateField("endgatrate", getExp("endgatrate"))
                .updateField("endabroadrate", getExp("endabroadrate"))
                .updateField("endrate", getExp("endrate"))
                .updateField("changerate", "case when baseamt=0 or changerate is null then null else cast(round(changerate, 2) as String) end");
    }

    /**
     * For ordinary bills the drawn amount is aliased as amount, which gives the shared column
     * layout used by the union in getLoandBillDs.
     */
    private static final String LOAN_FIELDS = "id,org,loantype,drawamount amount,region,creditortype,creditor,textcreditor,currency";
    /**
     * For syndicated bills, one row per syndicate entry carries that bank's share as the amount.
     * 'bank' is a placeholder that updateSlBankDs replaces.
     */
    private static final String SLLOAN_FIELDS = "id,org,loantype,banksyndicate_entry.e_shareamount amount,region, 'bank' creditortype," +
            "banksyndicate_entry.e_bank creditor,banksyndicate_entry.e_bank.name textcreditor,currency";
    /**
     * For bond bills, one row per investor entry carries that investor's amount. When the investor
     * id is not positive, the entry id is used, so each investor still has its own creditor key.
     */
    private static final String BOND_FIELDS = "id,org,loantype,investor_entry.e_investamount amount,region," +
            "investor_entry.e_investortype creditortype,case when investor_entry.e_investorid >0 then " +
            "investor_entry.e_investorid else investor_entry.id end as creditor," +
            "investor_entry.e_investorname textcreditor,currency";

    private static final String TOTAL_FIELDS = "currency," +
            "basechinamt tbasechinamt, basegatamt tbasegatamt, baseabroadamt tbaseabroadamt,baseamt tbaseamt," +
            "endchinamt tendchinamt, endgatamt tendgatamt, endabroadamt tendabroadamt, endamt tendamt";

    private static final String REGION = "region";
    private static final String FINORGTYPE = "finorgtype";
    private static final String ROWID = "rowid";
    /**
     * The map key under which query stores the selected org ids. getFilter and the org layout read
     * them back from here.
     */
    private static final String ORGIDS = "orgids";
    private static final String ORGNAME = "orgname";
}
