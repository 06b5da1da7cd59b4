package kd.tmc.mon.report.data;

import static kd.tmc.mon.ReportTestSupport.example;
import static kd.tmc.mon.ReportTestSupport.query;
import static kd.tmc.mon.ReportTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.report.host.ReportHost;

/** Deposit/liability balances on examples/depositliab.json (query date 2024-06-30, unit 1000, USD at 7). */
public class DepositLiabDataPluginTest {

    private static List<Map<String, Object>> run(JSONObject input) {
        return rows(query(new DepositLiabDataPlugin(), input));
    }

    private static Map<String, Object> row(List<Map<String, Object>> rows, String key, Object value) {
        return rows.stream().filter(r -> String.valueOf(value).equals(String.valueOf(r.get(key)))).findFirst()
                .orElseThrow(() -> new AssertionError(key + " " + value + " missing in " + rows));
    }

    /** Exact amounts of one row: dpt_balance, liab_balance. */
    private static void amounts(Map<String, Object> row, String dpt, String liab) {
        assertEquals(row.toString(), 0, new BigDecimal(dpt).compareTo(new BigDecimal(String.valueOf(row.get("dpt_balance")))));
        assertEquals(row.toString(), 0, new BigDecimal(liab).compareTo(new BigDecimal(String.valueOf(row.get("liab_balance")))));
    }

    private static String scale10(Object value) {
        return new BigDecimal(String.valueOf(value)).setScale(10, RoundingMode.HALF_UP).toPlainString();
    }

    /** The job: by org, the view's tree with the root carrying the sums, the total row and the shares. */
    @Test
    public void byOrgTreeTotalAndPercents() throws Exception {
        List<Map<String, Object>> rows = run(example("depositliab.json"));
        assertEquals(4, rows.size());
        // 101: account 200 + deposit 500 against arrival 500 + loan 600 + bond 1000 (in-group loan left out)
        Map<String, Object> sh = row(rows, "org", 101L);
        amounts(sh, "0.7", "2.1");
        assertEquals("100", sh.get("pid"));
        assertEquals("50.0000000000", scale10(sh.get("dpt_percent")));
        assertEquals("46.6666666667", scale10(sh.get("liab_percent")));
        assertEquals("33.3333333333", sh.get("percent"));
        // 102: 100 USD at 7 against draft 400 + loan without creditor 300 + syndicated 1200 + 500
        amounts(row(rows, "org", 102L), "0.7", "2.4");
        Map<String, Object> root = row(rows, "org", 100L);
        amounts(root, "1.4", "4.5");
        assertEquals("0", root.get("pid"));
        assertEquals("1", root.get("isgroupnode"));
        Map<String, Object> total = row(rows, "sumlevel", 2L);
        assertEquals("合计", total.get("orgname"));
        amounts(total, "1.4", "4.5");
        assertEquals("31.1111111111", total.get("percent"));
    }

    /** Deposits less releases by the query date; arrivals less payments; loans less repayments per bank. */
    @Test
    public void releasesAndRepayments() throws Exception {
        JSONObject input = example("depositliab.json");
        JSONObject filter = input.getJSONObject("filter");
        filter.put("filter_statdim", "finorginfo");
        filter.put("filter_dptrange", "fixed");
        filter.put("filter_liabrange", "credit,loan");
        filter.put("filter_currencyunit", "1");
        List<Map<String, Object>> rows = run(input);
        // 201: deposit 1000 - 300 - 200 (the release of 2024-08-01 not yet); arrival 800 - 200 - 100 + share 1200
        amounts(row(rows, "finorginfo", 201L), "500", "1700");
        amounts(row(rows, "finorginfo", 202L), "0", "600");
        // 203: share 800 less its own repayment 300
        amounts(row(rows, "finorginfo", 203L), "0", "500");
        amounts(row(rows, "finorginfo", 999L), "0", "300");

        // without any syndicated repayment the syndicated loan still counts, in full
        input.getJSONObject("entities").getJSONArray("cfm_repaymentbill").remove(1);
        ReportHost.prepare(input);
        rows = run(input);
        amounts(row(rows, "finorginfo", 201L), "500", "1700");
        amounts(row(rows, "finorginfo", 203L), "0", "800");
        amounts(row(rows, "sumlevel", 2L), "500", "3400");
    }

    /** filter_containinner true keeps the in-group loan of 5000 (left out in the job test). */
    @Test
    public void inGroupSwitch() throws Exception {
        JSONObject input = example("depositliab.json");
        input.getJSONObject("filter").put("filter_containinner", true);
        List<Map<String, Object>> rows = run(input);
        amounts(row(rows, "org", 101L), "0.7", "7.1");
        amounts(row(rows, "sumlevel", 2L), "1.4", "9.5");
    }

    /** By institution: banks under their category rows, other types flat, the 999 row, the total. */
    @Test
    public void institutionTree() throws Exception {
        JSONObject input = example("depositliab.json");
        input.getJSONObject("filter").put("filter_statdim", "finorginfo");
        List<Map<String, Object>> rows = run(input);
        assertEquals(8, rows.size());
        String[][] tree = {{"201", "301", "0"}, {"202", "301", "0"}, {"203", "302", "0"},
                {"301", "0", "1"}, {"302", "0", "1"}, {"204", "0", "0"}};
        for (String[] node : tree) {
            Map<String, Object> r = row(rows, "finorginfo", node[0]);
            assertEquals(node[0], r.get("rowid"));
            assertEquals(node[0], node[1], r.get("pid"));
            assertEquals(node[0], node[2], String.valueOf(r.get("isgroupnode")));
        }
        Map<String, Object> icbc = row(rows, "finorginfo", 301L);
        assertEquals("工商银行", icbc.get("finorginfoname"));
        amounts(icbc, "0.7", "2.3");
        assertEquals("51.1111111111", scale10(icbc.get("liab_percent")));
        assertEquals("30.4347826087", icbc.get("percent"));
        amounts(row(rows, "finorginfo", 302L), "0.7", "1.3");
        amounts(row(rows, "finorginfo", 204L), "0", "0.6");
        Map<String, Object> other = row(rows, "finorginfo", 999L);
        assertEquals("其他", other.get("finorginfoname"));
        amounts(other, "0", "0.3");
        Map<String, Object> total = row(rows, "sumlevel", 2L);
        assertEquals("合计", total.get("finorginfoname"));
        amounts(total, "1.4", "4.5");
        assertEquals("100.0000000000", scale10(total.get("dpt_percent")));
    }
}
