/*
 * Tests the in-debts analysis report by running its data query on examples/indebts.json and then
 * asking the same plugin instance for its columns, the way the report host does. The nested Run
 * keeps the rows keyed by creditor text and maps each column's caption, or its key when it has
 * none, to the key, so assertions can name variety columns by caption. The tests cover row order
 * and parent ids, balances with repayments up to the date subtracted, totals and percentages, and
 * how the merge flags fold varieties into merged columns and hide the unused ones.
 */
package kd.tmc.mon.report.data;

import static kd.tmc.mon.ReportTestSupport.example;
import static kd.tmc.mon.ReportTestSupport.query;
import static kd.tmc.mon.ReportTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.host.ReportHost;

public class InDebtsAnalysisDataListPluginTest {

    /** One run as the host does it: rows by creditor name, then getColumns on the input's columns. */
    private static class Run {
        /**
         * Keyed by creditortext in query order, which the first test compares; a repeated creditor
         * text would overwrite the earlier row.
         */
        final Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        /**
         * Captions let amt take a variety name such as 银行承兑汇票 instead of its generated key.
         */
        final Map<String, String> keyOf = new LinkedHashMap<>();   // caption or key -> key
        final Map<String, Boolean> hidden = new LinkedHashMap<>(); // key -> hidden

        /**
         * getColumns runs after the query on the same plugin, so the hide flags can follow the
         * queried data: lcamt stays hidden when no letter of credit is left.
         */
        Run(JSONObject input) {
            InDebtsAnalysisDataListPlugin plugin = new InDebtsAnalysisDataListPlugin();
            rows(query(plugin, input)).forEach(r -> rows.put((String) r.get("creditortext"), r));
            // Each column carries only the field key taken from the input's columns array.
            List<AbstractReportColumn> columns = new ArrayList<>();
            for (Object key : input.getJSONArray("columns")) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey((String) key);
                columns.add(column);
            }
            for (AbstractReportColumn c : plugin.getColumns(columns)) {
                String key = ((ReportColumn) c).getFieldKey();
                keyOf.put(c.getCaption() == null ? key : c.getCaption().toString(), key);
                hidden.put(key, c.isHide());
            }
        }

        /**
         * An unknown name falls back to itself as the key, so both captions and keys like total or
         * limitamt resolve; an unknown creditor fails with a NullPointerException.
         */
        BigDecimal amt(String creditor, String column) {
            return (BigDecimal) rows.get(creditor).get(keyOf.getOrDefault(column, column));
        }
    }

    /**
     * Rounds half up to four places before comparing, so 4500 * 100 / 19120 = 23.53556... is
     * checked as 23.5356.
     */
    private static void eq(String expected, BigDecimal actual) {
        assertEquals(expected, actual.setScale(4, BigDecimal.ROUND_HALF_UP).toPlainString());
    }

    @Test
    public void balancesPerCreditorUnderBankCategoriesWithTotals() throws Exception {
        Run run = new Run(example("indebts.json"));
        // Creditor rows come before 其他 and 华泰证券, and the grand total 合计 comes last.
        assertEquals(Arrays.asList("工商银行", "建设银行", "工商银行北京分行", "建设银行北京分行", "工商银行上海分行",
                "其他", "华泰证券", "合计"), new ArrayList<>(run.rows.keySet()));
        assertEquals("501", run.rows.get("工商银行上海分行").get("pid"));
        assertEquals("0", run.rows.get("华泰证券").get("pid"));
        // drafts 1000 + 500 and the syndicated share 4000 - 1000 repaid
        eq("4500.0000", run.amt("工商银行北京分行", "total"));
        eq("1000.0000", run.amt("工商银行北京分行", "银行承兑汇票"));
        // USD 200 * 7 draft, loan 3000 - 1000, syndicated share 6000; USD 3000 * 7 credit limit
        eq("1400.0000", run.amt("建设银行北京分行", "银行承兑汇票"));
        eq("9400.0000", run.amt("建设银行北京分行", "total"));
        eq("21000.0000", run.amt("建设银行北京分行", "limitamt"));
        eq("100.0000", run.amt("建设银行北京分行", "limitpercent"));
        eq("800.0000", run.amt("其他", "流动资金贷款"));
        // The category row rolls up its branches: Beijing 4500 plus Shanghai 2420, which is the
        // letter of credit 420 and the bond 2000.
        eq("6920.0000", run.amt("工商银行", "total"));
        // Each creditor is counted once, not its category row as well: 6920 + 9400 + 800 + 2000 =
        // 19120.
        eq("19120.0000", run.amt("合计", "total"));
        eq("21000.0000", run.amt("合计", "limitamt"));
        eq("23.5356", run.amt("工商银行北京分行", "debtspercent")); // 4500 * 100 / 19120
        eq("36.1925", run.amt("工商银行", "debtspercent"));        // (4500 + 2420) * 100 / 19120
    }

    @Test
    public void mergeFlagsSumVarietiesAndHideUnusedColumns() throws Exception {
        // Without merge flags, the merged columns are still listed but hidden, and the varieties
        // get columns of their own.
        Run plain = new Run(example("indebts.json"));
        assertEquals(Arrays.asList("creditortext", "公司债", "银团贷款", "流动资金贷款", "即期信用证", "商业承兑汇票",
                "银行承兑汇票", "cdmamt", "lcamt", "cfmrepayamt", "bondrepayamt", "total", "debtspercent", "limitamt",
                "limitpercent"), new ArrayList<>(plain.keyOf.keySet()));
        for (String merged : new String[]{"cdmamt", "lcamt", "cfmrepayamt", "bondrepayamt"}) {
            assertEquals(merged, true, plain.hidden.get(merged));
        }
        assertEquals(false, plain.hidden.get(plain.keyOf.get("银行承兑汇票")));

        // Merges drafts and letters of credit and keeps only the cdm, cfm and bond business types.
        JSONObject input = example("indebts.json");
        input.getJSONObject("filter").fluentPut("filter_iscdmmerge", true).fluentPut("filter_islcmerge", true)
                .put("filter_biztype", "cdm,cfm,bond");
        Run merged = new Run(input);
        // The two drafts 1000 + 500 now land in one column.
        eq("1500.0000", merged.amt("工商银行北京分行", "cdmamt"));
        eq("1400.0000", merged.amt("建设银行北京分行", "cdmamt"));
        // 1500 + 1400 from the two branches.
        eq("2900.0000", merged.amt("合计", "cdmamt"));
        eq("18700.0000", merged.amt("合计", "total")); // 19120 less the letter of credit 420
        // The draft and letter-of-credit variety columns drop out once they are merged.
        assertEquals(Arrays.asList("creditortext", "公司债", "银团贷款", "流动资金贷款", "cdmamt", "lcamt",
                "cfmrepayamt", "bondrepayamt", "total", "debtspercent", "limitamt", "limitpercent"),
                new ArrayList<>(merged.keyOf.keySet()));
        assertEquals(false, merged.hidden.get("cdmamt"));
        assertEquals(true, merged.hidden.get("lcamt")); // merged but no letter of credit
        assertEquals(true, merged.hidden.get("cfmrepayamt"));
    }

    @Test
    public void repaymentsUpToTheDateAreSubtractedPerCreditor() throws Exception {
        JSONObject input = example("indebts.json");
        Run run = new Run(input);
        eq("2000.0000", run.amt("建设银行北京分行", "流动资金贷款")); // 3000 - 1000; July's 500 is later
        eq("3000.0000", run.amt("工商银行北京分行", "银团贷款"));   // 4000 - its own 1000
        eq("6000.0000", run.amt("建设银行北京分行", "银团贷款"));   // another member's repayment
        eq("420.0000", run.amt("工商银行上海分行", "即期信用证"));  // (100 - 40) * 7; July's 60 is later
        eq("2000.0000", run.amt("工商银行上海分行", "公司债"));     // 3000 - 1000 bought back
        eq("2000.0000", run.amt("华泰证券", "公司债"));

        // the syndicated loan without any repayment keeps its full shares
        input.getJSONObject("entities").getJSONArray("cfm_repaymentbill")
                .removeIf(r -> ((JSONObject) r).getLongValue("id") == 1103L);
        // The edited input is prepared again before the next run.
        ReportHost.prepare(input);
        run = new Run(input);
        eq("4000.0000", run.amt("工商银行北京分行", "银团贷款"));
        eq("6000.0000", run.amt("建设银行北京分行", "银团贷款"));
        // 19120 plus the 1000 that repayment 1103 had taken off ICBC Beijing's share.
        eq("20120.0000", run.amt("合计", "total"));
    }
}
