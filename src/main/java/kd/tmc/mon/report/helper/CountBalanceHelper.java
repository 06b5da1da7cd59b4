/*
 * Builds report data sets of bank and cash balances, and provides lookups for accounting periods
 * and usable account ids. Each journal-based method reads a QueryParam and sums opening rows from
 * cas_journalbalance. When a period is present, it adds movements from cas_bankjournal or
 * cas_cashjournal from the period's begin date onward. Both sets are grouped by organization, and
 * in some methods also by bank, and every group sum goes into one running total. That total,
 * followed by radixStr, becomes a "balance" expression column added to every row of the result.
 * The statement-based methods do the same over bei_bankbalance without opening rows, while the
 * helpers at the end resolve periods through cas_cashmgtinit and supply account id lists such as
 * the cash accounts the cash methods filter on.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;

/**
 * All members are static and share only the logger, so the methods hold no state between calls and
 * can be called in any order.
 */
public class CountBalanceHelper {

    private static final Log LOGGER = LogFactory.getLog(CountBalanceHelper.class);


    /**
     * 计算银行期初余额
     *
     * @param queryParam
     * @return
     */
    public static DataSet getBalanceAmount(QueryParam queryParam) {
        // Every input comes from queryParam; accountIds is matched with "in", so the caller must
        // supply the bank account list, while openOrgIds is optional.
        DynamicObject period = queryParam.getPeriod();
        Long orgId = queryParam.getOrgId();
        Object currencyId = queryParam.getCurrencyId();
        Date endDate = queryParam.getDate();
        List<Long> accountIds = queryParam.getAccountIds();
        String radixStr = queryParam.getRadixStr();
        List<Long> openOrgIds = queryParam.getOpenOrgIds();

        // Running total across all groups: opening sums and, later, journal sums are added into
        // this one value, so the balance column is a grand total, not a per-organization figure.
        BigDecimal bankBalanceAmount = BigDecimal.ZERO;
        //查询已经完结的期初对账单机初金额
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("accountbank", "in", accountIds))
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("type", "=", "2"));

        // The bank restriction applies only when the list is non-empty; null or empty means all
        // banks. The result of and() is not reassigned, so this relies on and() changing qFilter
        // in place.
        if (openOrgIds != null && openOrgIds.size() > 0) {
            qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
        }
        // This query and the grouping below run outside the try block, so a failure here
        // propagates to the caller instead of being logged and turned into null.
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                "cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", new QFilter[]{qFilter}, null);
        // Sums monthstart per organization; copy() leaves periodDataSet itself unread.
        DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        // A data set is consumed by iteration, so a copy is walked and groupPeriodDataSet stays
        // readable for the hasNext check and the join. Example: opening groups of 1000 and 500
        // leave the total at 1500.
        Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
        while (periodIterator.hasNext()) {
            Row periodRow = periodIterator.next();
            BigDecimal periodSum = periodRow.getBigDecimal("factamt");
            bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(periodSum));
        }
        DataSet finalJournalDataSet = null;
        DataSet resultDataSet = null;
        try {
            // Without a period only opening rows count; with one, journal movements from the
            // period's begin date are added on top.
            if (EmptyUtil.isNoEmpty(period)) {
                //查询银行开账后企业交易流水
                Date date = DateUtils.getDataFormat(endDate, true);
                qFilter = new QFilter("org", "=", orgId)
                        .and(new QFilter("accountbank", "in", accountIds))
                        .and(new QFilter("currency", "=", currencyId))
                        .and(new QFilter("bookdate", ">=", period.getDate("begindate")))
                        .and(new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)));
                if (openOrgIds != null && openOrgIds.size() > 0) {
                    qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
                }
                // Each journal row contributes debitamount minus creditamount, so debits raise and
                // credits lower the group sum.
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                        "cas_bankjournal", "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", new QFilter[]{qFilter}, null);
                // Grouped on the same keys as the opening rows so both sets can be matched on
                // orgid below.
                finalJournalDataSet = balanceRawDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
                Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
                // Example: journal groups of +200 and -50 added to the opening 1500 give a total
                // of 1650.
                while (iterator.hasNext()) {
                    Row journalRow = iterator.next();
                    BigDecimal journalSum = journalRow.getBigDecimal("factamt");
                    bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
                }
                //期初平铺
                String[] resultSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
                // The selected columns are the journal aggregate's aliases, so both join
                // directions below produce the same column layout.
                DataSet endDataSet = null;
                // The side that has rows drives the left join: the opening groups when any exist,
                // otherwise the journal groups, so an empty left side cannot drop the other side's
                // rows.
                if (groupPeriodDataSet.copy().hasNext()) {
                    endDataSet =
                            groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                } else {
                    endDataSet =
                            finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                }
                // balance is an expression built from the total's text followed by radixStr
                // verbatim; a total of 1650 gives an expression starting with "1650", and every
                // row receives that same value.
                resultDataSet = endDataSet.copy().addField(bankBalanceAmount + radixStr, "balance");
            } else {
                // No period: only the opening groups are returned, carrying the opening-only
                // total.
                resultDataSet = groupPeriodDataSet.copy().addField(bankBalanceAmount + radixStr, "balance");
            }
        } catch (Exception e) {
            // Any failure in the period branch is logged and null is returned, so callers must
            // check the result before using it.
            LOGGER.error(e);
            return null;
        }
        return resultDataSet;
    }

    /**
     * 按照组织账户进行平铺
     *
     * @param queryParam
     * @return
     */
    public static DataSet bankBalanceAmountOrgAcc(QueryParam queryParam) {
        // Follows getBalanceAmount step for step, but for one account: accountbank is compared
        // with "=" to getAccountId() instead of "in" a list.
        DynamicObject period = queryParam.getPeriod();
        Long orgId = queryParam.getOrgId();
        Object currencyId = queryParam.getCurrencyId();
        Date endDate = queryParam.getDate();
        String radixStr = queryParam.getRadixStr();
        Long accountId = queryParam.getAccountId();
        List<Long> openOrgIds = queryParam.getOpenOrgIds();
        // Holds the opening total for this single account and then the journal movements added to
        // it.
        BigDecimal bankBalanceAmount = BigDecimal.ZERO;
        //查询已经完结的期初对账单机初金额
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("accountbank", "=", accountId))
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("type", "=", "2"));

        if (openOrgIds != null && openOrgIds.size() > 0) {
            qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
        }
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                "cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", new QFilter[]{qFilter}, null);
        // Grouped by organization only; the total still sums every group returned for the account.
        DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
        while (periodIterator.hasNext()) {
            Row periodRow = periodIterator.next();
            BigDecimal periodSum = periodRow.getBigDecimal("factamt");
            bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(periodSum));
        }
        DataSet finalJournalDataSet = null;
        DataSet resultDataSet = null;
        try {
            if (EmptyUtil.isNoEmpty(period)) {
                //查询银行开账后企业交易流水
                Date date = DateUtils.getDataFormat(endDate, true);
                // Same end-day window as getBalanceAmount: from the period's begin date up to, but
                // not including, the day after the normalized end date.
                qFilter = new QFilter("org", "=", orgId)
                        .and(new QFilter("accountbank", "=", accountId))
                        .and(new QFilter("currency", "=", currencyId))
                        .and(new QFilter("bookdate", ">=", period.getDate("begindate")))
                        .and(new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)));

                if (openOrgIds != null && openOrgIds.size() > 0) {
                    qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
                }
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                        "cas_bankjournal", "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", new QFilter[]{qFilter}, null);
                // Journal sums per organization, each row as debitamount minus creditamount, ready
                // to be matched on orgid.
                finalJournalDataSet = balanceRawDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
                Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
                while (iterator.hasNext()) {
                    Row journalRow = iterator.next();
                    BigDecimal journalSum = journalRow.getBigDecimal("factamt");
                    bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
                }
                //期初平铺
                String[] resultSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
                DataSet endDataSet = null;
                // Same choice of driving side as getBalanceAmount, so an empty opening set still
                // yields the journal rows.
                if (groupPeriodDataSet.copy().hasNext()) {
                    endDataSet =
                            groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                } else {
                    endDataSet =
                            finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                }
                // Same balance expression for every row: this account's total followed by
                // radixStr.
                resultDataSet = endDataSet.copy().addField(bankBalanceAmount + radixStr, "balance");
            } else {
                resultDataSet = groupPeriodDataSet.copy().addField(bankBalanceAmount + radixStr, "balance");
            }
        } catch (Exception e) {
            // As in getBalanceAmount, failures in the period branch give the caller null.
            LOGGER.error(e);
            return null;
        }
        return resultDataSet;
    }

    /**
     * 按照组织开户行进行平铺
     *
     * @param queryParam
     * @return
     */
    public static DataSet bankBalanceAmountOpOrg(QueryParam queryParam) {
        // Keeps the bank as a dimension: both queries select accountbank.bank.id as openorgid and
        // group by it, so rows split per bank within each organization.
        DynamicObject period = queryParam.getPeriod();
        Long orgId = queryParam.getOrgId();
        Object currencyId = queryParam.getCurrencyId();
        Date endDate = queryParam.getDate();
        String radixStr = queryParam.getRadixStr();
        BigDecimal bankBalanceAmount = BigDecimal.ZERO;
        List<Long> accountIds = queryParam.getAccountIds();
        List<Long> openOrgIds = queryParam.getOpenOrgIds();
        //查询已经完结的期初对账单机初金额
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("accountbank", "in", accountIds))
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("type", "=", "2"));

        if (openOrgIds != null && openOrgIds.size() > 0) {
            qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
        }
        // The opening query adds openorgid to its columns so opening rows can be grouped and
        // joined per bank.
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                "cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid, accountbank.bank.id as openorgid", new QFilter[]{qFilter}, null);
        // Three grouping keys: one organization with accounts at two banks yields two rows, and
        // the running total still sums both.
        DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[]{"fundorg", "orgid", "openorgid"}).sum("factamt").finish();
        Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
        while (periodIterator.hasNext()) {
            Row periodRow = periodIterator.next();
            BigDecimal periodSum = periodRow.getBigDecimal("factamt");
            bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(periodSum));
        }
        DataSet finalJournalDataSet = null;
        DataSet resultDataSet = null;
        try {
            if (EmptyUtil.isNoEmpty(period)) {
                //查询银行开账后企业交易流水
                Date date = DateUtils.getDataFormat(endDate, true);
                qFilter = new QFilter("org", "=", orgId)
                        .and(new QFilter("accountbank", "in", accountIds))
                        .and(new QFilter("currency", "=", currencyId))
                        .and(new QFilter("bookdate", ">=", period.getDate("begindate")))
                        .and(new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)));
                if (openOrgIds != null && openOrgIds.size() > 0) {
                    qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
                }
                // The journal query selects the same openorgid column so both aggregates share the
                // join key.
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                        "cas_bankjournal", "org as fundorg, org.id as orgid, accountbank.bank.id as openorgid," +
                                "debitamount-creditamount as factamt", new QFilter[]{qFilter}, null);
                finalJournalDataSet = balanceRawDataSet.copy().groupBy(new String[]{"fundorg", "orgid", "openorgid"}).sum("factamt").finish();
                Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
                while (iterator.hasNext()) {
                    Row journalRow = iterator.next();
                    BigDecimal journalSum = journalRow.getBigDecimal("factamt");
                    bankBalanceAmount = bankBalanceAmount.add(dealBigDecimal(journalSum));
                }
                //期初平铺
                String[] resultSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
                DataSet endDataSet = null;
                // The join key is openorgid alone, matching the extra grouping key; orgid takes no
                // part in matching here.
                if (groupPeriodDataSet.copy().hasNext()) {
                    endDataSet =
                            groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("openorgid", "openorgid").select(resultSelector).finish();
                } else {
                    endDataSet =
                            finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("openorgid", "openorgid").select(resultSelector).finish();
                }
                // The balance is still the single grand total across all organization and bank
                // groups.
                resultDataSet = endDataSet.copy().addField(bankBalanceAmount + radixStr, "balance");
            } else {
                resultDataSet = groupPeriodDataSet.copy().addField(bankBalanceAmount + radixStr, "balance");
            }
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
        return resultDataSet;
    }

    /**
     * Cash counterpart of getBalanceAmount: accounts come from getUsableCashAccount over
     * getOrgIds(), and organizations are limited only through those accounts, with no org
     * condition on the queries.
     */
    public static DataSet journalCashBalanceAmount(QueryParam queryParam) {
        DynamicObject period = queryParam.getPeriod();
        List<Long> orgIds = queryParam.getOrgIds();
        Object currencyId = queryParam.getCurrencyId();
        Date endDate = queryParam.getDate();
        String radixStr = queryParam.getRadixStr();
        // An organization with no usable cash account adds no ids and so contributes no rows.
        List<Long> accountCashIds = getUsableCashAccount(orgIds);
        BigDecimal cashBalanceAmount = BigDecimal.ZERO;
        //查询已经完结的期初对账单机初金额
        QFilter[] journalBalanceFilters = {
                new QFilter("accountcash", "in", accountCashIds),
                new QFilter("currency", "=", currencyId),
                new QFilter("type", "=", "1")
        };
        // resultDataSet stays null if the period branch throws before assigning it.
        DataSet resultDataSet = null;
        DataSet cashDataSet = null;
        // Opening rows here match on accountcash with type "1", where the bank methods match on
        // accountbank with type "2".
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                "cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", journalBalanceFilters, null);
        DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
        while (periodIterator.hasNext()) {
            Row periodRow = periodIterator.next();
            BigDecimal periodSum = periodRow.getBigDecimal("factamt");
            cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(periodSum));
        }
        DataSet finalJournalDataSet = null;
        try {
            if (EmptyUtil.isNoEmpty(period)) {
                //查询现金开账后企业交易流水
                QFilter[] journalFilters = {
                        new QFilter("accountcash", "in", accountCashIds),
                        new QFilter("currency", "=", currencyId),
                        new QFilter("bookdate", ">=", period.getDate("begindate")),
                        new QFilter("bookdate", "<=", endDate)
                };
                // Unlike the bank methods, bookdate is bounded by endDate itself, inclusive and
                // not normalized, so any bookdate after endDate's exact instant is left out.
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".cashjournal",
                        "cas_cashjournal", "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", journalFilters, null);
                // groupBy runs on the raw set without copy(), since the raw set is not read again
                // afterwards.
                finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
                Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
                while (iterator.hasNext()) {
                    Row journalRow = iterator.next();
                    BigDecimal journalSum = journalRow.getBigDecimal("factamt");
                    cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
                }
                //期初平铺
                String[] resultSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);

                // The opening groups drive the join when present, otherwise the journal groups do,
                // so neither side's rows are lost to an empty left side.
                if (groupPeriodDataSet.copy().hasNext()) {
                    cashDataSet =
                            groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                } else {
                    cashDataSet =
                            finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                }
                resultDataSet = cashDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
            } else {
                resultDataSet = groupPeriodDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
            }
        } catch (Exception e) {
            // The exception is only logged and execution falls through to the return, which gives
            // null when the failure came before resultDataSet was set.
            LOGGER.error(e);
        }
        return resultDataSet;
    }

    /**
     * Single cash account variant: getCashCountId() is matched with "=" on accountcash, and no
     * usability check from getUsableCashAccount is applied to it.
     */
    public static DataSet cashBalanceAmount(QueryParam queryParam) {
        DynamicObject period = queryParam.getPeriod();
        Long cashCountId = queryParam.getCashCountId();
        Object currencyId = queryParam.getCurrencyId();
        Date endDate = queryParam.getDate();
        BigDecimal cashBalanceAmount = BigDecimal.ZERO;
        String radixStr = queryParam.getRadixStr();
        //查询已经完结的期初对账单机初金额
        QFilter[] journalBalanceFilters = {
                new QFilter("accountcash", "=", cashCountId),
                new QFilter("currency", "=", currencyId),
                new QFilter("type", "=", "1")
        };
        // Remains null if the period branch fails before the result is assigned.
        DataSet resultDataSet = null;
        DataSet cashDataSet = null;
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                "cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", journalBalanceFilters, null);
        DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
        while (periodIterator.hasNext()) {
            Row periodRow = periodIterator.next();
            BigDecimal periodSum = periodRow.getBigDecimal("factamt");
            cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(periodSum));
        }
        DataSet finalJournalDataSet = null;
        try {
            if (EmptyUtil.isNoEmpty(period)) {
                //查询现金开账后企业交易流水
                QFilter[] journalFilters = {
                        new QFilter("accountcash", "=", cashCountId),
                        new QFilter("currency", "=", currencyId),
                        new QFilter("bookdate", ">=", period.getDate("begindate")),
                        new QFilter("bookdate", "<=", endDate)
                };
                // Same inclusive endDate bound as journalCashBalanceAmount.
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".cashjournal",
                        "cas_cashjournal", "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", journalFilters, null);
                // The raw set is grouped directly, since it is read only once.
                finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
                Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
                while (iterator.hasNext()) {
                    Row journalRow = iterator.next();
                    BigDecimal journalSum = journalRow.getBigDecimal("factamt");
                    cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
                }
                //期初平铺
                String[] resultSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
                // Driving side chosen by whether any opening group exists.
                if (groupPeriodDataSet.copy().hasNext()) {
                    cashDataSet =
                            groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                } else {
                    cashDataSet =
                            finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                }
                resultDataSet = cashDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
            } else {
                resultDataSet = groupPeriodDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
            }
        } catch (Exception e) {
            // The exception is only logged; the method then returns whatever resultDataSet holds,
            // possibly null.
            LOGGER.error(e);
        }
        return resultDataSet;
    }

    /**
     * Takes cash accounts from getOrgIds() like journalCashBalanceAmount. It selects no openorgid
     * and groups and joins on orgid only, so its result has that method's shape rather than a
     * per-bank split.
     */
    public static DataSet cashBalanceAmountOpenOrg(QueryParam queryParam) {
        DynamicObject period = queryParam.getPeriod();
        List<Long> orgIds = queryParam.getOrgIds();
        Object currencyId = queryParam.getCurrencyId();
        Date endDate = queryParam.getDate();
        // The account list limits both the opening and the journal query, since neither filters on
        // org directly.
        List<Long> accountCashIds = getUsableCashAccount(orgIds);
        BigDecimal cashBalanceAmount = BigDecimal.ZERO;
        String radixStr = queryParam.getRadixStr();
        //查询已经完结的期初对账单机初金额
        QFilter[] journalBalanceFilters = {
                new QFilter("accountcash", "in", accountCashIds),
                new QFilter("currency", "=", currencyId),
                new QFilter("type", "=", "1")
        };
        DataSet resultDataSet = null;
        DataSet cashDataSet = null;
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankjournal",
                "cas_journalbalance", "id, monthstart as factamt,org as fundorg, org.id as orgid", journalBalanceFilters, null);
        DataSet groupPeriodDataSet = periodDataSet.copy().groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        Iterator<Row> periodIterator = groupPeriodDataSet.copy().iterator();
        while (periodIterator.hasNext()) {
            Row periodRow = periodIterator.next();
            BigDecimal periodSum = periodRow.getBigDecimal("factamt");
            cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(periodSum));
        }
        DataSet finalJournalDataSet = null;
        try {
            if (EmptyUtil.isNoEmpty(period)) {
                //查询现金开账后企业交易流水
                QFilter[] journalFilters = {
                        new QFilter("accountcash", "in", accountCashIds),
                        new QFilter("currency", "=", currencyId),
                        new QFilter("bookdate", ">=", period.getDate("begindate")),
                        new QFilter("bookdate", "<=", endDate)
                };
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".cashjournal",
                        "cas_cashjournal", "org as fundorg, org.id as orgid,debitamount-creditamount as factamt", journalFilters, null);
                // Groups by fundorg and orgid only, so there is no per-bank key here.
                finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
                Iterator<Row> iterator = finalJournalDataSet.copy().iterator();
                while (iterator.hasNext()) {
                    Row journalRow = iterator.next();
                    BigDecimal journalSum = journalRow.getBigDecimal("factamt");
                    cashBalanceAmount = cashBalanceAmount.add(dealBigDecimal(journalSum));
                }
                //期初平铺
                String[] resultSelector = Arrays.stream(finalJournalDataSet.copy().getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
                // The opening groups drive the join when present, otherwise the journal groups do.
                if (groupPeriodDataSet.copy().hasNext()) {
                    cashDataSet =
                            groupPeriodDataSet.copy().join(finalJournalDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                } else {
                    cashDataSet =
                            finalJournalDataSet.copy().join(groupPeriodDataSet.copy(), JoinType.LEFT).on("orgid", "orgid").select(resultSelector).finish();
                }
                resultDataSet = cashDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
            } else {
                resultDataSet = groupPeriodDataSet.copy().addField(cashBalanceAmount + radixStr, "balance");
            }
        } catch (Exception e) {
            // The exception is only logged, so the caller can receive null.
            LOGGER.error(e);
        }
        return resultDataSet;
    }

    /**
     * 点对点计算对账单余额
     *
     * @param queryParam
     * @return
     */
    public static DataSet countBalanceData(QueryParam queryParam) {
        // Reads statement balances from bei_bankbalance rather than journals: there are no opening
        // rows, no period and no try block, so query failures propagate to the caller.
        List<Long> accountBankIds = queryParam.getAccountIds();
        List<Long> openOrgIds = queryParam.getOpenOrgIds();
        Object currencyId = queryParam.getCurrencyId();
        Date date = queryParam.getDate();
        BigDecimal balanceAmount = BigDecimal.ZERO;
        String radixStr = queryParam.getRadixStr();
        // bizdate runs inclusively from getDataFormat(date, true) to getDataFormat(date, false).
        // No org condition is applied; the company comes from each row.
        QFilter qFilter = new QFilter("accountbank", "in", accountBankIds)
                .and(new QFilter("bizdate", ">=", DateUtils.getDataFormat(date, true)))
                .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)))
                .and(new QFilter("currency", "=", currencyId));
        if (openOrgIds != null && openOrgIds.size() > 0) {
            qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
        }
        // amount is taken as stored, not as a debit minus credit difference.
        DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankbalance",
                "bei_bankbalance", "company as fundorg, company.id as orgid,amount as factamt", new QFilter[]{qFilter}, null);
        // Grouped by company; example: groups of 300 and 700 make a total of 1000 that every row
        // carries.
        DataSet dataSet =
                balanceRawDataSet.groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row balanceRow = iterator.next();
            BigDecimal amount = balanceRow.getBigDecimal("factamt");
            balanceAmount = balanceAmount.add(dealBigDecimal(amount));
        }
        // There is no join step: the grouped rows themselves receive the balance column.
        return dataSet.copy().addField(balanceAmount + radixStr, "balance");
    }

    /**
     * 按照开户行进行平铺
     *
     * @param queryParam
     * @return
     */
    public static DataSet countBalanceOpenOrg(QueryParam queryParam) {
        // Same as countBalanceData, but accountbank.bank.id is kept as openorgid in both select
        // and grouping, giving one row per company and bank.
        List<Long> accountBankIds = queryParam.getAccountIds();
        List<Long> openOrgIds = queryParam.getOpenOrgIds();
        Object currencyId = queryParam.getCurrencyId();
        Date date = queryParam.getDate();
        String radixStr = queryParam.getRadixStr();
        BigDecimal balanceAmount = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("accountbank", "in", accountBankIds)
                .and(new QFilter("bizdate", ">=", DateUtils.getDataFormat(date, true)))
                .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)))
                .and(new QFilter("currency", "=", currencyId));
        if (openOrgIds != null && openOrgIds.size() > 0) {
            qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
        }
        DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankbalance",
                "bei_bankbalance", "company as fundorg, company.id as orgid,accountbank.bank.id as openorgid,amount as factamt", new QFilter[]{qFilter}, null);
        // The total still covers every company and bank group together.
        DataSet dataSet =
                balanceRawDataSet.groupBy(new String[]{"fundorg", "orgid", "openorgid"}).sum("factamt").finish();
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row balanceRow = iterator.next();
            BigDecimal amount = balanceRow.getBigDecimal("factamt");
            balanceAmount = balanceAmount.add(dealBigDecimal(amount));
        }
        return dataSet.copy().addField(balanceAmount + radixStr, "balance");
    }

    /**
     * 按照组织进行平铺
     *
     * @param queryParam
     * @return
     */
    public static DataSet countBankBalanceData(QueryParam queryParam) {
        // Single-account form of countBalanceData: accountbank is compared with "=" to
        // getAccountId(), with the same bizdate window and optional bank restriction.
        Long accountBankId = queryParam.getAccountId();
        List<Long> openOrgIds = queryParam.getOpenOrgIds();
        Object currencyId = queryParam.getCurrencyId();
        Date date = queryParam.getDate();
        BigDecimal balanceAmount = BigDecimal.ZERO;
        String radixStr = queryParam.getRadixStr();
        QFilter qFilter = new QFilter("accountbank", "=", accountBankId)
                .and(new QFilter("bizdate", ">=", DateUtils.getDataFormat(date, true)))
                .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)))
                .and(new QFilter("currency", "=", currencyId));
        if (openOrgIds != null && openOrgIds.size() > 0) {
            qFilter.and(new QFilter("accountbank.bank.id", "in", openOrgIds));
        }
        DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(CountBalanceHelper.class.getName() + ".bankbalance",
                "bei_bankbalance", "company as fundorg, company.id as orgid,amount as factamt", new QFilter[]{qFilter}, null);
        DataSet dataSet =
                balanceRawDataSet.groupBy(new String[]{"fundorg", "orgid"}).sum("factamt").finish();
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row balanceRow = iterator.next();
            BigDecimal amount = balanceRow.getBigDecimal("factamt");
            balanceAmount = balanceAmount.add(dealBigDecimal(amount));
        }
        // Every grouped row receives the same grand total followed by radixStr.
        return dataSet.copy().addField(balanceAmount + radixStr, "balance");
    }


    /**
     * Normalizes a group sum before it is added. Null becomes zero, so add() never receives null.
     * Any numeric zero such as 0.00 becomes BigDecimal.ZERO, so zero groups do not raise the
     * total's scale: ZERO.add(0.00) would read 0.00, but with the replacement it stays 0. Other
     * values are returned unchanged.
     */
    private static BigDecimal dealBigDecimal(BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return amount;
    }


    /**
     * Keeps cPeriod when endDate falls after its enddate; otherwise it looks up the period
     * containing endDate. Example: for a cPeriod ending on day 31, an endDate two days later keeps
     * cPeriod, while an endDate inside it triggers the lookup. A null cPeriod gives null, a null
     * endDate throws, and a null orgId throws on unboxing in the lookup.
     */
    public static DynamicObject getBeginPeriod(Long orgId, DynamicObject cPeriod, Date endDate) {
        if (cPeriod == null) {
            return null;
        } else {
            Date cPeriodEndDate = cPeriod.getDate("enddate");
            return endDate.after(cPeriodEndDate) ? cPeriod : getPeriodByDate(orgId, endDate);
        }
    }

    /**
     * Finds the bd_period whose begindate to enddate range includes date, within the
     * organization's period type. When no type resolves, the filter compares periodtype with 0.
     */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        long periodTypeId = getPeriodTypeId(orgId);
        QFilter[] filters = new QFilter[]{
                new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date),
                new QFilter("periodtype", "=", periodTypeId)
        };
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * Yields 0 instead of null when no period type can be resolved, so callers always get a
     * number.
     */
    public static long getPeriodTypeId(long orgId) {
        DynamicObject periodType = getPeriodType(orgId);
        return periodType == null ? 0L : periodType.getLong("id");
    }

    /**
     * Null when the organization has no cas_cashmgtinit record, or when that record has no period
     * type set.
     */
    public static DynamicObject getPeriodType(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        return systemStatusCtrol == null ? null : systemStatusCtrol.getDynamicObject("periodtype");
    }

    /**
     * Loads the organization's cas_cashmgtinit record through the cache; getPeriodType treats a
     * null result as "not found".
     */
    public static DynamicObject getSystemStatusCtrol(long orgId) {

        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId)
        };
        return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
    }


    /**
     * 获取可用的银行账户ID
     *
     * @param orgIds        组织信息
     * @param openOrgIds    开户行信息
     * @return
     */
    public static List<Long> getUsableAccountPks(Collection<Long> orgIds, List<Long> openOrgIds) {
        // Combines the organization base-data filter with the normal-status condition, then
        // narrows to the given banks when any are supplied.
        QFilter filters = getUsableAccountQFilter(orgIds);
        if (openOrgIds != null && openOrgIds.size() > 0) {
            filters.and(new QFilter("bank.id", "in", openOrgIds));
        }
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id", new QFilter[]{filters});
        // The ids are the cache map's keys cast to Long, so the list holds no repeats.
        return accounts.keySet().stream().map(a -> (Long) a).collect(Collectors.toList());
    }

    /**
     * 获取可用的银行账户和接口账户ID
     *
     * @param orgIds
     * @return
     */
    public static Map<String, List<Long>> getUsableAccounts(Collection<Long> orgIds) {
        // Splits usable accounts by issetbankinterface into "bankInterface" and "account" lists.
        // Both keys are always present, possibly with empty lists. Unlike
        // getInterNormalAccountPks, there is no bank filter, and the two conditions are passed as
        // an array.
        Map<String, List<Long>> result = new HashMap<>(16);
        QFilter[] filters = getUsableAccountFilter(orgIds);
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id, issetbankinterface", filters);

        List<Long> account = new ArrayList<>(accounts.size());
        List<Long> bankInterface = new ArrayList<>(accounts.size());
        for (DynamicObject accountObject : accounts.values()) {
            // The flag decides the target list; both lists are sized to the full account count, so
            // neither grows while filling.
            Boolean isBankInterface = accountObject.getBoolean("issetbankinterface");
            if (isBankInterface) {
                bankInterface.add((Long) accountObject.getPkValue());
            } else {
                account.add((Long) accountObject.getPkValue());
            }
        }
        result.put("account", account);
        result.put("bankInterface", bankInterface);
        return result;
    }

    /**
     * 获取可用的接口账户和普通账户ID
     *
     * @param orgIds
     * @return
     */
    public static Map<String, List<Long>> getInterNormalAccountPks(Collection<Long> orgIds, List<Long> openOrgIds) {
        // The same split as getUsableAccounts, but under the keys "interface" and "normal" and
        // with the optional bank filter, so callers must use the key names of the method they
        // call.
        Map<String, List<Long>> accountIds = new HashMap<>(2);
        QFilter filters = getUsableAccountQFilter(orgIds);
        if (openOrgIds != null && openOrgIds.size() > 0) {
            filters.and(new QFilter("bank.id", "in", openOrgIds));
        }
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                "id, issetbankinterface", new QFilter[]{filters});
        List<Long> bankInterfaceAccountPks = new ArrayList<>(accounts.size());
        List<Long> normalAccountPks = new ArrayList<>(accounts.size());
        for (DynamicObject account : accounts.values()) {
            Boolean isSetBankInterface = account.getBoolean("issetbankinterface");
            if (isSetBankInterface) {
                bankInterfaceAccountPks.add((Long) account.getPkValue());
            } else {
                normalAccountPks.add((Long) account.getPkValue());
            }
        }
        accountIds.put("interface", bankInterfaceAccountPks);
        accountIds.put("normal", normalAccountPks);
        return accountIds;
    }

    /**
     * The organization and status conditions stay separate elements, for loaders that take a
     * QFilter array.
     */
    public static QFilter[] getUsableAccountFilter(Collection<Long> orgIds) {
        return new QFilter[]{getAccountBankFilterByOrg(orgIds), getUsableFilter()};
    }

    /**
     * One combined filter, so callers can keep chaining conditions onto the returned object, as
     * getUsableAccountPks does.
     */
    public static QFilter getUsableAccountQFilter(Collection<Long> orgIds) {
        return getAccountBankFilterByOrg(orgIds).and(getUsableFilter());
    }

    /**
     * Builds the platform base-data filter for bd_accountbanks over a copy of the ids; a null
     * collection fails in the ArrayList constructor.
     */
    public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIDs) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList<>(orgIDs), true);
    }

    /**
     * Only accounts whose acctstatus equals "normal" count as usable.
     */
    public static QFilter getUsableFilter() {
        return new QFilter("acctstatus", "=", "normal");
    }


    /**
     * Cash accounts of the given organizations that match the closestatus, enable and status
     * conditions, returned as the map's keys cast to Long. journalCashBalanceAmount and
     * cashBalanceAmountOpenOrg build their account filters from this list.
     */
    public static List<Long> getUsableCashAccount(Collection<Long> orgIds) {
        QFilter companyQf = new QFilter("org", "in", orgIds);
        companyQf.and(new QFilter("closestatus", "=", "0"));
        companyQf.and(new QFilter("enable", "=", "1"));
        companyQf.and(new QFilter("status", "=", "C"));
        Map<Object, DynamicObject> accts = BusinessDataServiceHelper.loadFromCache("cas_accountcash", "id", new QFilter[]{companyQf});
        return accts.keySet().stream().map(a -> (Long) a).collect(Collectors.toList());
    }


    /**
     * Same conditions as getUsableCashAccount, but returns the loaded objects with id and name;
     * keep the two condition sets matching when either changes.
     */
    public static List<DynamicObject> getCashAccount(Collection<Long> orgIds) {
        QFilter companyQf = new QFilter("org", "in", orgIds);
        companyQf.and(new QFilter("closestatus", "=", "0"));
        companyQf.and(new QFilter("enable", "=", "1"));
        companyQf.and(new QFilter("status", "=", "C"));
        Map<Object, DynamicObject> accts = BusinessDataServiceHelper.loadFromCache("cas_accountcash", "id, name", new QFilter[]{companyQf});
        return new ArrayList<>(accts.values());
    }

}
