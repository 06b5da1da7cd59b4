package kd.tmc.mon.report.data;

import static kd.tmc.mon.ReportTestSupport.example;
import static kd.tmc.mon.ReportTestSupport.query;
import static kd.tmc.mon.ReportTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.mon.report.helper.MonReportHelper;

/** The expiring-business warning report on examples/expirewarn.json (cut-off 2026-06-30, statistics in CNY, USD at 7.1). */
public class ExpireBizWarnDataListPluginTest {

    /** The rows of the report (only its bills when details), each as the given columns joined by "|". */
    private static List<String> run(JSONObject input, boolean details, String... columns) {
        return rows(query(new ExpireBizWarnDataListPlugin(), input)).stream()
                .filter(row -> !details || Long.valueOf(0).equals(row.get("sumlevel")))
                .map(row -> Arrays.stream(columns).map(c -> text(row.get(c))).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value == null ? "" : value.toString();
    }

    /** Bills due by the cut-off that pass their type's rules, amounts in CNY, a subtotal after each type, a total. */
    @Test
    public void expiringBillsUpToTheCutOff() throws Exception {
        assertEquals(Arrays.asList(
                "CL-001||0|5000000|5000000|1", "CL-002||0|2000000|2000000|1", "|小计|1||7000000|",
                "LN-001|Working capital loan|0|1000000|1000000|1", "|小计|1||1000000|",
                "LN-003|Entrusted loan|0|300000|300000|1", "|小计|1||300000|",
                "LN-004|Medium-term note|0|710000|710000|1", "|小计|1||710000|",
                "GC-001||0|3000000|755000|1", "GC-002||0|800000|0|1", "|小计|1||755000|",
                "LCA-001|Sight L/C|0|355000|355000|1", "LCA-002|DA到单|0|120000|120000|1",
                "LCA-003|DP到单|0|80000|80000|1", "|小计|1||555000|",
                "FS-001||0|600000|600000|1", "FS-002||0|142000|0|1", "|小计|1||600000|",
                "|合计|2||10920000|1"),
                run(example("expirewarn.json"), false, "billno", "biztype", "sumlevel", "amountex", "expireamountex", "tarcurrency"));
    }

    /** A loan with an extension date is due by that date, not by its expiry date, and shows it. */
    @Test
    public void extensionDateDecidesALoansDueDate() throws Exception {
        JSONObject input = example("expirewarn.json");
        JSONObject filter = input.getJSONObject("filter");
        filter.put("filter_billtype", "cfm_loanbill_b_l,cfm_loanbill_e_l,cfm_loanbill_bond");
        // LN-002 expires 2026-06-10 but is extended to 2026-12-10; LN-003 expires 2026-03-31, extended to 2026-06-20
        filter.put("filter_cutoffdate", "2026-06-19");
        assertEquals(Arrays.asList("LN-001|2026-05-20", "LN-004|2026-06-01"), run(input, true, "billno", "expiredate"));
        filter.put("filter_cutoffdate", "2026-12-10");
        assertEquals(Arrays.asList("LN-001|2026-05-20", "LN-002|2026-12-10", "LN-003|2026-06-20", "LN-004|2026-06-01"),
                run(input, true, "billno", "expiredate"));
    }

    /**
     * Per type: loans split by loantype (e_l sort 3, bond sort 4); the credit limit's missing bank name
     * from bos_org; the guarantee contract's expireamount from its audited, not credit-limit, uses
     * (400000 * 1 + 50000 * 7.1); DA/DP labels for letters of credit; subscriptions keep their
     * amount only when redeemed by amount.
     */
    @Test
    public void perTypeUpdates() throws Exception {
        assertEquals(Arrays.asList(
                "cfm_creditlimit|1|CL-001||Bank of China|5000000",
                "cfm_creditlimit|1|CL-002||Group Finance Co.|2000000",
                "cfm_loanbill_b_l|2|LN-001|Working capital loan|ICBC|1000000",
                "cfm_loanbill_e_l|3|LN-003|Entrusted loan|Group Finance Co.|300000",
                "cfm_loanbill_bond|4|LN-004|Medium-term note|Bond investors|100000",
                "gm_guaranteecontract|12|GC-001|||755000",
                "gm_guaranteecontract|12|GC-002|||0",
                "lc_arrival|8|LCA-001|Sight L/C|HSBC|50000",
                "lc_arrival|8|LCA-002|DA到单|Bank of China|120000",
                "lc_arrival|8|LCA-003|DP到单|Bank of China|80000",
                "cim_finsubscribe|14|FS-001||China Merchants Bank|600000",
                "cim_finsubscribe|14|FS-002||HSBC|0"),
                run(example("expirewarn.json"), true, "billtype", "sort", "billno", "biztype", "bankname", "expireamount"));
    }

    /** The cut-off ranges, computed from today. */
    @Test
    public void cutOffDateRanges() throws Exception {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals(today.getTime(), cutOff("thisday", null));
        assertEquals(today.getTime(), cutOff(null, null));
        assertEquals(daysBefore(today, 1), cutOff("lastday", null));
        // the Sunday before this week's Monday
        assertEquals(daysBefore(today, (today.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), cutOff("lastweek", null));
        Calendar monthStart = (Calendar) today.clone();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(daysBefore(monthStart, 1), cutOff("lastmonth", null));
        Calendar yearStart = (Calendar) today.clone();
        yearStart.set(Calendar.DAY_OF_YEAR, 1);
        assertEquals(daysBefore(yearStart, 1), cutOff("lastyear", null));
        Date custom = new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-30");
        assertEquals(custom, cutOff("custom", custom));
        assertNull(cutOff("custom", null));
    }

    private static Date daysBefore(Calendar day, int days) {
        Calendar cal = (Calendar) day.clone();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    private static Date cutOff(String range, Date custom) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("filter_querycutoffdate", range);
        paramMap.put("filter_cutoffdate", custom);
        return MonReportHelper.getCutOffDate(paramMap);
    }
}
