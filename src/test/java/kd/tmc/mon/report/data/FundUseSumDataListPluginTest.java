package kd.tmc.mon.report.data;

import static kd.tmc.mon.ReportTestSupport.example;
import static kd.tmc.mon.ReportTestSupport.query;
import static kd.tmc.mon.ReportTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.report.host.ReportHost;

/** Fund-use summary (examples/fundusesum.json): statistics currency 1, USD (2) at 7.1 in table 501. */
public class FundUseSumDataListPluginTest {

    /** One line per row: journal/category/fund use (detail), journal/subtotal name, or the journal total; then d c flow. */
    private static List<String> lines(DataSet ds) {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> r : rows(ds)) {
            String jt = (String) r.get("journaltype");
            String label = jt.endsWith("小计") ? jt : jt + "/" + r.get("funduseproname")
                    + ("0".equals(String.valueOf(r.get("sumlevel"))) ? "/" + r.get("funduse") : "");
            assertEquals("1", r.get("currency_report"));
            lines.add(label + " " + plain(r.get("debitamount_report")) + " " + plain(r.get("creditamount_report"))
                    + " " + plain(r.get("flowamount_report")));
        }
        return lines;
    }

    private static String plain(Object amount) {
        return ((BigDecimal) amount).stripTrailingZeros().toPlainString();
    }

    private static List<String> run(JSONObject input, String... filter) {
        for (int i = 0; i < filter.length; i += 2) {
            input.getJSONObject("filter").put(filter[i], filter[i + 1]);
        }
        return lines(query(new FundUseSumDataListPlugin(), input));
    }

    /** June 2024, categories A and B: bank before cash, category subtotals, journal totals; virtual account,
     * org 200, July, May and category C left out. */
    @Test
    public void sumsJournalsPerCategoryAndFundUse() throws Exception {
        assertEquals(Arrays.asList(
                "银行日记账/经营活动/Sales receipts 5000 0 5000",
                "银行日记账/经营活动/Sales receipts 7100 0 7100",
                "银行日记账/经营活动/Salaries 0 2000 -2000",
                "银行日记账/经营活动小计 12100 2000 10100",
                "银行日记账/投资活动/Equipment 0 8000 -8000",
                "银行日记账/投资活动小计 0 8000 -8000",
                "银行日记账小计 12100 10000 2100",
                "现金日记账/经营活动/Sales receipts 300 0 300",
                "现金日记账/经营活动/Salaries 0 120 -120",
                "现金日记账/经营活动小计 300 120 180",
                "现金日记账/投资活动/Equipment 0 355 -355",
                "现金日记账/投资活动小计 0 355 -355",
                "现金日记账小计 300 475 -175"), run(example("fundusesum.json")));
    }

    /** Type 1: from the first period's begin date to the last period's end date; type 2: the given dates,
     * the end day included; no journal in the dates: the empty data set of FIELD_NAMES. */
    @Test
    public void timeTypesChooseTheBookDates() throws Exception {
        List<String> totals = run(example("fundusesum.json"), "filter_timetype", "1").stream()
                .filter(l -> l.startsWith("银行日记账小计") || l.startsWith("现金日记账小计")).collect(Collectors.toList());
        // + cash 77 of 2024-05-02 (Salaries); bank 4444 of 2024-07-01 still out
        assertEquals(Arrays.asList("银行日记账小计 12100 10000 2100", "现金日记账小计 300 552 -252"), totals);

        assertEquals(Arrays.asList("银行日记账/经营活动/Salaries 0 2000 -2000", "银行日记账/经营活动小计 0 2000 -2000",
                "银行日记账小计 0 2000 -2000"),
                run(example("fundusesum.json"), "filter_startdate", "2024-06-30", "filter_enddate", "2024-06-30"));

        JSONObject input = example("fundusesum.json");
        input.getJSONObject("filter").put("filter_startdate", "2023-06-01");
        input.getJSONObject("filter").put("filter_enddate", "2023-06-30");
        DataSet empty = query(new FundUseSumDataListPlugin(), input);
        assertEquals(Arrays.asList("journaltype", "funduseproperty", "parentfunduse", "funduse", "debitamount_report",
                "creditamount_report", "flowamount_report"), Arrays.asList(empty.getRowMeta().getFieldNames()));
        assertEquals(0, rows(empty).size());
    }

    /** Default type (neither 1 nor 2): today's journals only, not yesterday's or tomorrow's. */
    @Test
    public void defaultTimeTypeKeepsTodayOnly() throws Exception {
        JSONObject input = example("fundusesum.json");
        JSONArray bank = new JSONArray();
        int[] amounts = {100, 20, 3};
        for (int day = -1; day <= 1; day++) {
            JSONObject journal = JSONObject.parseObject(input.getJSONObject("entities").getJSONArray("cas_bankjournal")
                    .getJSONObject(0).toJSONString());
            journal.put("id", day + 2);
            journal.put("bookdate", LocalDate.now().plusDays(day).toString());
            journal.put("debitamount", amounts[day + 1]);
            bank.add(journal);
        }
        input.getJSONObject("entities").put("cas_bankjournal", bank);
        ReportHost.prepare(input);
        assertEquals(Arrays.asList("银行日记账/经营活动/Sales receipts 20 0 20", "银行日记账/经营活动小计 20 0 20",
                "银行日记账小计 20 0 20"), run(input, "filter_timetype", "3"));
    }

    /** No fund use picked: the categories keep only their fund uses' journal rows. */
    @Test
    public void categoryFilterWithoutPickedFundUses() throws Exception {
        assertEquals(Arrays.asList("银行日记账/筹资活动/Borrowing 3000 0 3000", "银行日记账/筹资活动小计 3000 0 3000",
                "银行日记账小计 3000 0 3000"), run(example("fundusesum.json"), "filter_funduseproperty", ",C,"));
    }
}
