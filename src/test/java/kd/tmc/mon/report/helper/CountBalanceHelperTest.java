/*
 * Checks CountBalanceHelper's balance, period and account queries against the example store loaded
 * from helpers.json before each test. Each balance test builds a QueryParam through param, calls
 * one helper, and flattens the returned data set with table into one space-separated string per
 * row: org columns first, then amounts. The field march holds the current period of org 101.
 * Passing it instead of null brings the March journal into the totals, as the cases that run both
 * ways show.
 */
package kd.tmc.mon.report.helper;

import static kd.tmc.mon.report.helper.MonReportHelperTest.day;
import static kd.tmc.mon.report.helper.MonReportHelperTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mon.ReportTestSupport;
import kd.tmc.mon.report.form.funddaily.dao.QueryParam;

/** Balances, periods and usable accounts (jobs J12-J15) on the store of examples/helpers.json, currency 1. */
public class CountBalanceHelperTest {

    /**
     * The current period from org 101's status control; load fills it again before every test, so
     * any test may pass it as the period argument.
     */
    private DynamicObject march;

    @Before
    public void load() throws Exception {
        // The store must hold the example before getSystemStatusCtrol is asked, since march is
        // read from it on the next line.
        ReportTestSupport.example("helpers.json");
        march = CountBalanceHelper.getSystemStatusCtrol(101L).getDynamicObject("currentperiod");
    }

    /** Org 101 (orgs 101 and 102 for cash), its usable bank accounts, up to 2024-03-31. */
    private static QueryParam param(Long orgId, DynamicObject period, String radix) throws Exception {
        // The org ids are always 101 and 102 whatever orgId is, while the account ids are the
        // usable bank accounts of orgId alone, for org 101 the list 501 and 502 (see
        // usableAccounts); radix is a divisor string such as /1 or /10000.
        QueryParam param = new QueryParam();
        param.setOrgId(orgId);
        param.setOrgIds(Arrays.asList(101L, 102L));
        param.setAccountIds(CountBalanceHelper.getUsableAccountPks(Collections.singletonList(orgId), null));
        param.setCurrencyId(1L);
        param.setDate(day("2024-03-31"));
        param.setPeriod(period);
        param.setRadixStr(radix);
        return param;
    }

    @Test
    public void bankAndCashBalances() throws Exception {
        // opening 1000 (bank 91) + 500 (bank 92); March journal +200 (bank 91), -50 (bank 92, on 03-31 16:30)
        assertEquals(Arrays.asList("101 101 1500 1500"), table(CountBalanceHelper.getBalanceAmount(param(101L, null, "/1"))));
        // With /10000 only the last column is scaled: the first keeps 1500, and the last is 1000 +
        // 500 + 200 - 50 = 1650 divided by 10000, which is 0.165. With the null period above, no
        // journal is added and both columns read 1500.
        assertEquals(Arrays.asList("101 101 1500 0.165"), table(CountBalanceHelper.getBalanceAmount(param(101L, march, "/10000"))));
        QueryParam bank91 = param(101L, march, "/1");
        // Limiting the opening orgs to bank 91 leaves opening 1000 and the +200 journal, so 1200.
        bank91.setOpenOrgIds(Arrays.asList(91L));
        assertEquals(Arrays.asList("101 101 1000 1200"), table(CountBalanceHelper.getBalanceAmount(bank91)));
        // org 102 has no opening rows: its journal +70 drives the rows
        assertEquals(Arrays.asList("102 102 70 70"), table(CountBalanceHelper.getBalanceAmount(param(102L, march, "/1"))));
        QueryParam account502 = param(101L, march, "/1");
        account502.setAccountId(502L);
        // Account 502 alone: opening 500 less the 50 booked at 16:30 on the cut-off day, which
        // still counts, giving 450.
        assertEquals(Arrays.asList("101 101 500 450"), table(CountBalanceHelper.bankBalanceAmountOrgAcc(account502)));
        // One row per bank: each carries its own opening (1000, 500) and the same grand total 1650
        // in the last column.
        assertEquals(Arrays.asList("101 101 91 1000 1650", "101 101 92 500 1650"),
                table(CountBalanceHelper.bankBalanceAmountOpOrg(param(101L, march, "/1"))));
        // usable cash accounts 701 (opening 300, +100) and 702 (opening 50, -30); closed 703 left out
        assertEquals(Arrays.asList("101 101 300 350", "102 102 50 350"),
                table(CountBalanceHelper.journalCashBalanceAmount(param(101L, null, "/1"))));
        // With march the cash journals join: 300 + 100 + 50 - 30 = 420, against 350 from openings
        // only with a null period.
        assertEquals(Arrays.asList("101 101 300 420", "102 102 50 420"),
                table(CountBalanceHelper.journalCashBalanceAmount(param(101L, march, "/1"))));
        assertEquals(Arrays.asList("101 101 300 420", "102 102 50 420"),
                table(CountBalanceHelper.cashBalanceAmountOpenOrg(param(101L, march, "/1"))));
        QueryParam cash701 = param(101L, march, "/1");
        cash701.setCashCountId(701L);
        // Cash account 701 alone: 300 + 100 = 400.
        assertEquals(Arrays.asList("101 101 300 400"), table(CountBalanceHelper.cashBalanceAmount(cash701)));
    }

    @Test
    public void statementBalances() throws Exception {
        // 2024-03-31: 501 (bank 91) 1180, 502 (bank 92) 460 of org 101; 504 (bank 91) 70 of org 102
        QueryParam param = param(101L, null, "/1");
        param.setAccountIds(Arrays.asList(501L, 502L, 504L));
        // The account list set on the line above replaces the usable-account list from param and
        // brings in 504 of org 102; org 101 sums 1180 + 460 = 1640, and the last column is 1640 +
        // 70 = 1710.
        assertEquals(Arrays.asList("101 101 1640 1710", "102 102 70 1710"), table(CountBalanceHelper.countBalanceData(param)));
        param.setOpenOrgIds(Arrays.asList(91L));
        // Bank 91 keeps 501 (1180) and 504 (70), so the total becomes 1250.
        assertEquals(Arrays.asList("101 101 91 1180 1250", "102 102 91 70 1250"), table(CountBalanceHelper.countBalanceOpenOrg(param)));
        param.setAccountId(502L);
        // Clearing the bank filter leaves account 502 alone, so its statement balance 460 fills
        // both columns.
        param.setOpenOrgIds(null);
        assertEquals(Arrays.asList("101 101 460 460"), table(CountBalanceHelper.countBankBalanceData(param)));
    }

    @Test
    public void periodLookups() throws Exception {
        assertEquals(2L, CountBalanceHelper.getSystemStatusCtrol(101L).getPkValue());
        assertEquals(11L, CountBalanceHelper.getPeriodType(101L).getPkValue());
        assertEquals(11L, CountBalanceHelper.getPeriodTypeId(101L));
        // Org 103 has no period type: the object is null and the id comes back as 0.
        assertNull(CountBalanceHelper.getPeriodType(103L));
        assertEquals(0L, CountBalanceHelper.getPeriodTypeId(103L));
        // period type 11 only (9403 is of type 12)
        assertEquals(2403L, CountBalanceHelper.getPeriodByDate(101L, day("2024-03-15")).getPkValue());
        // A date after the current period gives the current period 2403, while a February date
        // gives 2402.
        assertEquals(2403L, CountBalanceHelper.getBeginPeriod(101L, march, day("2024-04-10")).getPkValue());
        assertEquals(2402L, CountBalanceHelper.getBeginPeriod(101L, march, day("2024-02-15")).getPkValue());
    }

    private static String accounts(QFilter... filters) {
        // Keys of the cached bd_accountbanks objects matching the filters, printed as a list of
        // ids.
        return BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id", filters).keySet().toString();
    }

    @Test
    public void usableAccounts() {
        List<Long> org101 = Collections.singletonList(101L);
        assertEquals("[501, 502]", CountBalanceHelper.getUsableAccountPks(org101, null).toString());
        assertEquals("[501]", CountBalanceHelper.getUsableAccountPks(org101, Arrays.asList(91L)).toString());
        assertEquals("{bankInterface=[501], account=[502, 504]}", CountBalanceHelper.getUsableAccounts(Arrays.asList(101L, 102L)).toString());
        assertEquals("{interface=[], normal=[502]}", CountBalanceHelper.getInterNormalAccountPks(org101, Arrays.asList(92L)).toString());
        assertEquals("[501, 502]", accounts(CountBalanceHelper.getUsableAccountFilter(org101)));
        assertEquals("[501, 502]", accounts(CountBalanceHelper.getUsableAccountQFilter(org101)));
        // The org filter alone also matches 503, which every usable-account filter above leaves
        // out.
        assertEquals("[501, 502, 503]", accounts(CountBalanceHelper.getAccountBankFilterByOrg(org101)));
        // With no org limit the usable filter spans both orgs, so 504 of org 102 appears.
        assertEquals("[501, 502, 504]", accounts(CountBalanceHelper.getUsableFilter()));
        assertEquals("[701, 702]", CountBalanceHelper.getUsableCashAccount(Arrays.asList(101L, 102L)).toString());
        assertEquals("[华东现金]", CountBalanceHelper.getCashAccount(org101).stream().map(a -> a.getString("name")).collect(Collectors.toList()).toString());
    }
}
