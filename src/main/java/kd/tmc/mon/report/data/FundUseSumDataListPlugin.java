/*
 * Builds a tree report that totals business cash and bank journal amounts by fund-use category and
 * fund use, converted into one statistics currency. query turns the report parameters into a map,
 * and getQueryDataSet sums each journal per fund flow item and currency and joins the sums to
 * fund-use data that carries parent names. query then adds the flow amount, category name and
 * sumlevel columns and converts amounts through the inherited rate step, which reads
 * getExChangeRateDs. addSubSumDataSet splits the rows by journal type and adds category subtotals
 * and journal-type totals. When no journal row matches, an empty dataset described by FIELD_NAMES
 * and DATA_TYPES is returned instead.
 */
package kd.tmc.mon.report.data;

import com.alibaba.fastjson.JSON;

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
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.mon.report.helper.ReportCommonHelper;

/**
 * <p/>
 * 业务日记账：按资金用途类别+资金用途汇总</p>
 */
public class FundUseSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Used only to record the built filter list as JSON before the journals are queried.
     */
    private static Log logger = LogFactory.getLog(FundUseSumDataListPlugin.class);

    /**
     * Column layout of the empty result; DATA_TYPES pairs with it position by position, so both
     * arrays must keep the same length and order.
     */
    private static final String[] FIELD_NAMES = {"journaltype", "funduseproperty", "parentfunduse", "funduse", "debitamount_report", "creditamount_report",
                                                 "flowamount_report"};

    /* 日记账数据源字段类型 */
    private static final DataType[] DATA_TYPES = {DataType.StringType,DataType.StringType, DataType.StringType, DataType.StringType,
                                                  DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /**
     * Always returns null; all of this plugin's data work is done in query.
     */
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * The steps run in a fixed order: calculated columns first, then currency conversion, then
     * subtotals. The subtotal step sums the converted _report columns and labels rows with
     * funduseproname, so both must already exist.
     */
    public DataSet query(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);

        // 查询日记账数据
        DataSet dataSet = getQueryDataSet(paramMap);
        // getQueryDataSet returns null only when neither the cash nor the bank journal query found
        // rows.
        if (dataSet != null && !dataSet.isEmpty()) {
            // 资金用途类别名称表达式
            String proNameExpr = String.format("case when funduseproperty = 'A' then '%1$s' when funduseproperty = 'B' then '%2$s' "
                    + "when funduseproperty = 'C' then '%3$s' when funduseproperty = 'D' then '%4$s' when funduseproperty = 'E' then '%5$s' "
                    + "else ' ' end", getProName(0), getProName(1), getProName(2), getProName(3), getProName(4));

            // 流量金额(收入-支出) 汇总层级，资金用途属性名称
            dataSet = dataSet.addFields(new String[] {"debitamount - creditamount", "0", proNameExpr},
                new String[] {"flowamount","sumlevel", "funduseproname"});
            // 币种汇率 + 折算金额 + 折算币种
            DataSet bizDataSet = addExchangeRateAndCurrencyUnit(dataSet,paramMap);
            // 小计 + 合计(报表本位币)
            DataSet subSumBizDs = addSubSumDataSet(bizDataSet);
            // filter_statcurrency must be present here; its id is added as a string constant, so
            // every row, subtotals included, carries the report currency.
            long currencyReportId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
            subSumBizDs = subSumBizDs.addField("'" + currencyReportId + "'","currency_report");
            return subSumBizDs;
        }
        return createEmptyDataSet(FIELD_NAMES, DATA_TYPES);
    }

    // 本币原币字段
    protected List<String> orinalAmountField() {
        // Names the original-currency amount columns: debitamount and creditamount come from the
        // journals, and flowamount is added in query.
        return Arrays.asList("debitamount", "creditamount", "flowamount");
    }


    private DataSet getQueryDataSet(Map<String, Object> paramMap) {
        // 查询条件
        List<QFilter> filterList = initQFilter(paramMap);
        // Cash and bank journals are queried with the same list, so every condition here applies
        // to both.
        logger.info("query condition：{}", JSON.toJSONString(filterList));
        // 现金日记账数据
        DataSet cashJournal = getJournalDsByType(filterList, "cas_cashjournal", "'cash'");
        // 银行日记账数据
        filterList.add(new QFilter("accountbank.isvirtual",QCP.equals,"0"));
        // The virtual-account condition is appended only after the cash query has run, so only
        // bank journals are limited to accounts whose isvirtual is 0.
        DataSet bankJournal = getJournalDsByType(filterList, "cas_bankjournal", "'bank'");
        // Returning null here makes query fall back to the empty dataset.
        if (cashJournal.isEmpty() && bankJournal.isEmpty()) {
            return null;
        }
        // Both inputs come from getJournalDsByType, so their columns match for the union.
        DataSet journalDs = bankJournal.union(cashJournal);
        // 资金用途数据
        DataSet fundUseDs = getFundUseDs();
        // 根据资金用途类别过滤资金用途数据
        fundUseDs = filterDsByProperty(fundUseDs, paramMap);

        // The left join keeps journal rows whose fund flow item is missing from fundUseDs, and
        // those rows get a null funduseproperty. The filter below drops them, which is how the
        // category filter from filterDsByProperty reaches the journals.
        DataSet dataSet = journalDs.leftJoin(fundUseDs)
                .on("entrye_fundflowitem", "id")
                .select(new String[] {"journaltype",
                                      "entrye_fundflowitem funduseid", "entrye_currency currency",
                                      "debitamount", "creditamount"},
                    new String[] {"funduse", "funduseproperty", "funduselevel","parentfunduse"})
                .finish();
        dataSet = dataSet.filter("funduseproperty is not null");
        // The sort puts rows in journal type, then category, then fund-use level order before the
        // subtotal rows are mixed in.
        dataSet = dataSet.orderBy(new String[] {"journaltype", "funduseproperty", "funduselevel"});
        return dataSet;
    }

    /**
     * Sums debit and credit per fund flow item and currency. journalType is a quoted literal such
     * as 'cash', so addField turns it into a constant column.
     */
    private DataSet getJournalDsByType(List<QFilter> filterList, String journalEntity, String journalType) {
        String selectFields = "id,debitamount, creditamount, entry, entry.e_fundflowitem as entrye_fundflowitem, entry.e_amount as entrye_amount, entry.e_currency entrye_currency";
        // 日记账数据
        DataSet journalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                journalEntity, selectFields,filterList.toArray(new QFilter[] {}), null);
        DataSet journalDsGroup = journalDataSet
                .groupBy(new String[] {"entrye_fundflowitem", "entrye_currency"})
                .sum("debitamount").sum("creditamount").finish();
        return journalDsGroup.addField(journalType, "journaltype");
    }


    /**
     * Loads every fund flow item and then, in a second query, the names of their parents.
     */
    private DataSet getFundUseDs() {
        DataSet fundUseDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_fundflowitem",
                "id, name, property, level funduselevel, parent",
                null, null);
        // 父资金用途集合
        Set<Long> parentFundUseIdSet = new HashSet<>(16);
        // Iterates a copy so that fundUseDs is still available for the join below.
        for (Row row : fundUseDs.copy()) {
            Long parentFundUseId = row.getLong("parent");
            parentFundUseIdSet.add(parentFundUseId);
        }
        // 父资金用途数据
        DataSet parentFundUseDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cas_fundflowitem",
                "id, name",
                new QFilter[] {new QFilter("id",QCP.in,parentFundUseIdSet)}, null);

        // The left join keeps items that have no matching parent, and their parentfunduse is left
        // empty.
        DataSet allFundUseDs =
            fundUseDs.leftJoin(parentFundUseDs).on("parent","id")
                     .select(new String[] {"id", "name funduse","property funduseproperty", "funduselevel",},
                    new String[] {"name parentfunduse"})
                        .finish();
        // An item without a parent name shows its own name as parentfunduse.
        return allFundUseDs.updateField("parentfunduse",
                "case when parentfunduse = '' or parentfunduse = null then funduse else parentfunduse end");
    }

    /**
     * Builds one row per currency found in the data, holding the rate from that currency to the
     * statistics currency. The rate comes from the selected rate table on filter_exratedate, and
     * the column named tarcurrency holds the source currency id.
     */
    @Override
    protected DataSet getExChangeRateDs(DataSet dataSet,Map<String, Object> paramMap) {
        // Grouping by currency alone gives each distinct currency id once.
        DataSet currencyDs = dataSet.copy().groupBy(new String[] {"currency"}).finish();
        List<Long> currencyIdList = new ArrayList<>(10);
        currencyDs.iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));

        long tarCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
        long exChangeTableId = ((DynamicObject) paramMap.get("filter_exratetable")).getLong("id");
        Date exrateDate = (Date) paramMap.get("filter_exratedate");
        Map<Long, BigDecimal> exchageRateBatchByTable =
            TmcBusinessBaseHelper.getExchageRateBatchByTable(Collections.singletonList(exChangeTableId), currencyIdList,
                tarCurrencyId, exrateDate);
        // Only currencies that the helper returned a rate for get a row in the built dataset.
        Map<Long, BigDecimal> rateMap = new HashMap<>(currencyIdList.size());
        rateMap.putAll(exchageRateBatchByTable);

        List<Field> field = new ArrayList<>(10);
        field.add(new Field("tarcurrency", DataType.LongType));
        field.add(new Field("rate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("tmc_getExChangeDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, BigDecimal> entry : rateMap.entrySet()) {
            dsBuilder.append(new Object[]{entry.getKey(), entry.getValue()});
        }
        return dsBuilder.build();
    }

    private DataSet addSubSumDataSet(DataSet bizDataSet) {
        // 按日记账类型拆分
        DataSet[] journalDsArr = bizDataSet.splitByFilter(
                new String[] {"journaltype = 'bank'","journaltype = 'cash'"}, false);
        List<String> subAmountFields = Arrays.asList("debitamount_report", "creditamount_report", "flowamount_report");

        // 银行日记账
        String bankJournalName = getProName(5);
        // The 'bank' code is replaced by the localized journal name, wrapped in quotes so the
        // expression is a string constant.
        journalDsArr[0] = journalDsArr[0].updateField("journaltype","\'" + bankJournalName + "\'");  // 动态拼接
        DataSet bankJournal = addSubSumDataSetByType(journalDsArr[0], subAmountFields);

        // 现金日记账
        String cashJournalName = getProName(6);
        journalDsArr[1] = journalDsArr[1].updateField("journaltype","\'" + cashJournalName + "\'");
        DataSet cashJournal = addSubSumDataSetByType(journalDsArr[1], subAmountFields);

        // 按日记账类型汇总
        String subDisplayName = subDisplayName();
        // Only sumlevel 1 rows, the category subtotals, are summed, so detail amounts are not
        // counted twice; the total is labelled with the journal name plus subDisplayName.
        DataSet bankSubDs = super.addSubTotalDataSet(bankJournal.copy().filter("sumlevel = 1"),
                        Collections.singletonList("journaltype"),subAmountFields,"journaltype","" );
        bankSubDs = bankSubDs.updateField("journaltype", "\'" + bankJournalName + subDisplayName + "\'");
        bankJournal = bankJournal.union(bankSubDs);

        DataSet cashSubDs = super.addSubTotalDataSet(cashJournal.copy().filter("sumlevel = 1"),
                Collections.singletonList("journaltype"),subAmountFields,"journaltype","" );
        cashSubDs = cashSubDs.updateField("journaltype", "\'" + cashJournalName + subDisplayName + "\'");
        cashJournal = cashJournal.union(cashSubDs);

       // Bank rows, with their total, come before cash rows.
       return bankJournal.union(cashJournal);
    }

    /**
     * 按资金用途类别分组小计
     */
    private DataSet addSubSumDataSetByType(DataSet journalDs, List<String> subAmountFields) {
        // Category subtotals are grouped by funduseproperty and labelled in funduseproname.
        List<String> groupFields = Collections.singletonList("funduseproperty");
        if(!journalDs.isEmpty()){
            // The filters run in A to E order, so index i matches getProName(i); rows with any
            // other code appear in no part and drop out of the result once a subtotal is built.
            DataSet[] propertyDataSetArr = journalDs.copy().splitByFilter(
                    new String[]{"funduseproperty = 'A'","funduseproperty = 'B'",
                                 "funduseproperty = 'C'","funduseproperty = 'D'","funduseproperty = 'E'"},false);
            DataSet subSumDataSet = null;
            for (int i = 0; i < propertyDataSetArr.length; i++) {
                DataSet dataSet = propertyDataSetArr[i];
                if (!dataSet.isEmpty()){
                    String proName = getProName(i) + subDisplayName();
                    // For category index 1, for example, the subtotal row is labelled
                    // getProName(1) followed by subDisplayName().
                    DataSet subDs = super.addSubTotalDataSet(dataSet.copy(),groupFields,
                            subAmountFields,"funduseproname",proName );
                    if(subSumDataSet == null){
                        // Sorting each category's union by sumlevel places its detail rows ahead
                        // of its subtotal row before the categories are appended one after
                        // another.
                        subSumDataSet = dataSet.union(subDs).orderBy(new String[] {"sumlevel"});
                    }else{
                        dataSet = dataSet.union(subDs).orderBy(new String[] {"sumlevel"});
                        subSumDataSet = subSumDataSet.union(dataSet);
                    }
                }
            }
            // subSumDataSet is still null when every part was empty, for example when all codes
            // fall outside A to E, and then the rows come back unchanged.
            return subSumDataSet == null ? journalDs : subSumDataSet;
        }else{
            return journalDs;
        }
    }

    private DataSet filterDsByProperty(DataSet fundUseDs, Map<String, Object> paramMap) {
        DynamicObjectCollection fundUseColl = (DynamicObjectCollection)paramMap.get("filter_funduse");
        String fundUsePropertyStr = (String)paramMap.get("filter_funduseproperty");
        // 未选择资金用途且资金用途类别有值时，按资金用途类别过滤
        if (EmptyUtil.isEmpty(fundUseColl) && StringUtils.isNotEmpty(fundUsePropertyStr)) {
            // The comma list drops empty pieces, so "A,,C" becomes {A, C}.
            Set<String> fundUsePropertySet = Arrays.stream(fundUsePropertyStr.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            fundUseDs = fundUseDs.filter("funduseproperty in fundUsePropertySet",
                    Collections.singletonMap("fundUsePropertySet",fundUsePropertySet));
        }
        return fundUseDs;
    }


    private List<QFilter> initQFilter(Map<String, Object> paramMap) {

        List<QFilter> filterList = new ArrayList<>(10);
        // 报表查询时权限过滤
        QFilter filterOrg = new QFilter("org", QCP.in,getQueryOrgIds(getQueryParam()));
        filterList.add(filterOrg);

        // 记账日期
        Date startTime;
        Date endTime;
        String timeType = (String) paramMap.get("filter_timetype");
        // timeType 1 takes the begin and end dates of the chosen periods, 2 takes the given dates,
        // and anything else starts from today.
        if ("1".equals(timeType)) { // 会计期间
            startTime = ((DynamicObject) paramMap.get("filter_periodfrom")).getDate("begindate");
            endTime = ((DynamicObject) paramMap.get("filter_periodto")).getDate("enddate");
        } else if ("2".equals(timeType)) { // 具体日期
            startTime = (Date) paramMap.get("filter_startdate");
            endTime = (Date) paramMap.get("filter_enddate");
        } else { // 默认当日
            startTime = DateUtils.getDataFormat(new Date(), true);
            endTime = startTime;
        }
        // The end becomes midnight of the following day, and the bound below is strict, so the
        // whole last day is included; an end of day D keeps bookdate earlier than D+1 00:00.
        endTime = DateUtils.getNextDay(DateUtils.getDataFormat(endTime, true),1);
        QFilter filterDate = new QFilter("bookdate", QCP.large_equals,startTime).and("bookdate", QCP.less_than, endTime);
        filterList.add(filterDate);

        // 资金用途类别 + 资金用途
        QFilter filterFundUse = new QFilter("entry.e_fundflowitem",">", 0);
        // When fund uses are picked, the filter is limited to their ids, narrowed to the picked
        // categories. When none are picked, the category filter is applied later to the fund-use
        // data in filterDsByProperty.
        DynamicObjectCollection fundUseColl = (DynamicObjectCollection)paramMap.get("filter_funduse");
        if(EmptyUtil.isNoEmpty(fundUseColl)){
            String fundUsePropertyStr = (String)paramMap.get("filter_funduseproperty");
            Set<Long> fundUseIdSet;
            if(StringUtils.isNotEmpty(fundUsePropertyStr)){
                Set<String> fundUsePropertySet = Arrays.stream(fundUsePropertyStr.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                // Picked fund uses outside the chosen categories are dropped, so the id set can
                // end up empty.
                fundUseIdSet = fundUseColl.stream().filter(EmptyUtil::isNoEmpty).filter(f -> fundUsePropertySet.contains(f.getString("property")))
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
            }else{
                fundUseIdSet = (fundUseColl).stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toSet());
            }
            filterFundUse.and("entry.e_fundflowitem",QCP.in,fundUseIdSet);
        }
        filterList.add(filterFundUse);

        // 结算方式
        DynamicObjectCollection settlementTypeColl = (DynamicObjectCollection)paramMap.get("filter_settlementtype");
        // Settlement type and currency filters are added only when values are chosen, and empty
        // entries are skipped.
        if(EmptyUtil.isNoEmpty(settlementTypeColl)){
            QFilter qFilterSettlementType = new QFilter("settlementtype",QCP.in,
                    settlementTypeColl.stream().filter(EmptyUtil::isNoEmpty)
                    .map(e -> e.getLong("id")).collect(Collectors.toList()));
            filterList.add(qFilterSettlementType);
        }
        // 币种
        DynamicObjectCollection currencyColl = (DynamicObjectCollection)paramMap.get("filter_currency");
        if (EmptyUtil.isNoEmpty(currencyColl)) {
            QFilter qFilterCurrency = new QFilter("currency",QCP.in,
                    currencyColl.stream().filter(EmptyUtil::isNoEmpty).map(e -> e.getLong("id")).collect(Collectors.toList()));
            filterList.add(qFilterCurrency);
        }
        return filterList;
    }

    /**
     * 资金用途属性Id（getValue）获取名称（getName）
     */
    private String getProName(Integer property) {
        // Indexes 0 to 4 are the category names for codes A to E, 5 and 6 are the bank and cash
        // journal names, and any other index gives an empty string.
        switch (property) {
            case 0:
                return ResManager.loadKDString("经营活动", "FundUseSumDataListPlugin_2", "tmc-mon-report");
            case 1:
                return ResManager.loadKDString("投资活动", "FundUseSumDataListPlugin_3", "tmc-mon-report");
            case 2:
                return ResManager.loadKDString("筹资活动", "FundUseSumDataListPlugin_4", "tmc-mon-report");
            case 3:
                return ResManager.loadKDString("内部往来", "FundUseSumDataListPlugin_5", "tmc-mon-report");
            case 4:
                return ResManager.loadKDString("其他", "FundUseSumDataListPlugin_6", "tmc-mon-report");
            case 5:
                return ResManager.loadKDString("银行日记账", "FundUseSumDataListPlugin_7", "tmc-mon-report");
            case 6:
                return ResManager.loadKDString("现金日记账", "FundUseSumDataListPlugin_8", "tmc-mon-report");
            default:
                break;
        }
        return "";
    }
}
