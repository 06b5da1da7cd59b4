package kd.tmc.mon.report.data;

import static kd.tmc.mon.ReportTestSupport.example;
import static kd.tmc.mon.ReportTestSupport.query;
import static kd.tmc.mon.ReportTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * examples/fundflow.json: HQ 100 with children 101 and 102 (org 200 outside the view), banks 301/302
 * in categories 401/402, USD at 7.1 (7.3 only from June), unit 1000, period 2024-03-01 to 2024-04-01
 * with the rows of 2024-04-01 left out.
 */
public class HugeFundFlowSumDataPluginTest {

    private static List<Map<String, Object>> run(String... filter) throws Exception {
        JSONObject input = example("fundflow.json");
        for (int i = 0; i < filter.length; i += 2) {
            input.getJSONObject("filter").put(filter[i], filter[i + 1]);
        }
        return rows(query(new HugeFundFlowSumDataPlugin(), input));
    }

    private static void assertRow(Map<String, Object> row, String name, Long id, String in, String out, String pure,
                                  String pid, long sumlevel) {
        assertEquals(name, row.get("dyncol"));
        assertEquals(id, row.get("dyncolid"));
        assertAmount(in, row.get("flowinamount"));
        assertAmount(out, row.get("flowoutamount"));
        assertAmount(pure, row.get("pureamount"));
        assertEquals(pid, row.get("pid"));
        assertEquals(sumlevel, row.get("sumlevel"));
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    /** Transaction details per org as an org tree: credit in, debit out, USD x 7.1, / 1000, HQ holds all. */
    @Test
    public void exampleGivesOrgTreeWithRollUpAndTotal() throws Exception {
        List<Map<String, Object>> rows = run();
        assertEquals(4, rows.size());
        assertRow(rows.get(0), "Group HQ", 100L, "137.1", "60", "77.1", "0", 0L);
        assertEquals("1", rows.get(0).get("isgroupnode"));
        assertRow(rows.get(1), "East Co", 101L, "57.1", "20", "37.1", "100", 0L);
        assertRow(rows.get(2), "South Co", 102L, "0", "30", "-30", "100", 0L);
        assertRow(rows.get(3), "合计", null, "137.1", "60", "77.1", "0", 2L);
    }

    /** Any other source reads the bank journal: debit in, credit out, bank of the account, bookdate. */
    @Test
    public void otherSourceReadsBankJournal() throws Exception {
        List<Map<String, Object>> rows = run("filter_datasource", "B", "filter_statdim", "b");
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "ICBC Shanghai", 301L, "40", "40", "0", "0", 0L);
        assertRow(rows.get(1), "CMB Shenzhen", 302L, "21.3", "7.1", "14.2", "0", 0L);
        assertRow(rows.get(2), "合计", null, "61.3", "47.1", "14.2", "0", 2L);
    }

    /** Bank dimension with bank level 1 groups by the banks' categories. */
    @Test
    public void bankLevelOneGroupsByBankCategory() throws Exception {
        List<Map<String, Object>> rows = run("filter_statdim", "b", "filter_banklevel", "1");
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "ICBC", 401L, "50", "50", "0", "0", 0L);
        assertRow(rows.get(1), "CMB", 402L, "87.1", "10", "77.1", "0", 0L);
        assertRow(rows.get(2), "合计", null, "137.1", "60", "77.1", "0", 2L);
    }

    /** Without show type step the org rows stay flat: HQ keeps only its own flows. */
    @Test
    public void orgRowsWithoutStepStayFlat() throws Exception {
        List<Map<String, Object>> rows = run("filter_showttype", "");
        assertEquals(4, rows.size());
        assertRow(rows.get(0), "East Co", 101L, "57.1", "20", "37.1", "0", 0L);
        assertRow(rows.get(1), "South Co", 102L, "0", "30", "-30", "0", 0L);
        assertRow(rows.get(2), "Group HQ", 100L, "80", "10", "70", "0", 0L);
        assertRow(rows.get(3), "合计", null, "137.1", "60", "77.1", "0", 2L);
    }
}
