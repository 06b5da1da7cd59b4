package kd.tmc.mon.report.data;

import static kd.tmc.mon.ReportTestSupport.example;
import static kd.tmc.mon.ReportTestSupport.query;
import static kd.tmc.mon.ReportTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * examples/finstructure.json in units of 10000 CNY: base date 2024-06-30, cut-off 2024-12-31, USD at 7.0 (7.2
 * from 2024-12-01). ICBC 100 repaid 30 before and 20 after the base date plus 40 drawn after it; a syndicate
 * (CCB 40, CMB 20 repaid 10 after); a bond (trust 30 repaid 10 before, other 20); trust USD 10; settlement
 * centre 20 repaid 25 on the base date and 30; inner unit 5; customer 5.
 */
public class FinStructureDataListPluginTest {

    private static final String[] COLS = {"orgname", "basechinamt", "basegatamt", "baseabroadamt", "baseamt",
            "endchinamt", "endgatamt", "endabroadamt", "endamt", "baserate", "endrate", "changerate"};

    @Test
    public void financingStructureByOrgFromHost() throws Exception {
        assertEquals(Arrays.asList(
                "华东公司 135 0 0 135 145 0 0 145 48.21 49.66 7.41",
                "香港公司 0 75 70 145 0 75 72 147 51.79 50.34 1.38",
                "合计 135 75 70 280 145 75 72 292 100.00 100.00 4.29"), run(input(), COLS));
    }

    @Test
    public void layoutsByOrgTreeCreditorAndCurrency() throws Exception {
        JSONObject step = input();
        step.getJSONObject("filter").put("filter_showttype", "step");
        assertEquals(Arrays.asList("集团总部 0 1 280 292 100.00", "华东公司 100 2 135 145 48.21",
                "香港公司 100 2 145 147 51.79", "合计 0 null 280 292 100.00"),
                run(step, "orgname", "pid", "level", "baseamt", "endamt", "baserate"));

        // bank and finorg category trees, the other groups with their subtotals, the grand total; ICBC
        // 100 - 30 = 70 at the base date, 70 + 40 - 20 = 90 at the end; the settlement centre's 20 loan,
        // repaid 25 on the base date, counts 0 next to its 30 loan
        assertEquals(Arrays.asList(
                "建设银行 21 40 40 14.29 13.70 0.00", "招商银行 22 20 10 7.14 3.42 -50.00",
                "工商银行 21 70 90 25.00 30.82 28.57", "国有银行 0 110 130 39.29 44.52 18.18",
                "股份制银行 0 20 10 7.14 3.42 -50.00", "银行小计 0 130 140 46.43 47.95 7.69",
                "中信信托 12 90 92 32.14 31.51 2.22", "信托公司 0 90 92 32.14 31.51 2.22",
                "非银行金融机构小计 0 90 92 32.14 31.51 2.22", "集团结算中心 0 30 30 10.71 10.27 0.00",
                "结算中心小计 0 30 30 10.71 10.27 0.00", "集团财务部 0 5 5 1.79 1.71 0.00",
                "内部单位小计 0 5 5 1.79 1.71 0.00", "客户 0 5 5 1.79 1.71 0.00", "客户小计 0 5 5 1.79 1.71 0.00",
                "其他 0 20 20 7.14 6.85 0.00", "其他小计 0 20 20 7.14 6.85 0.00", "合计 0 280 292 100.00 100.00 4.29"),
                run(dim(input(), "creditor"), "orgname", "pid", "baseamt", "endamt", "baserate", "endrate", "changerate"));

        assertEquals(Arrays.asList(
                "人民币 135 75 0 210 145 75 0 220 75.00 75.34 4.76",
                "美元 0 0 70 70 0 0 72 72 25.00 24.66 2.86",
                "合计 135 75 70 280 145 75 72 292 100.00 100.00 4.29"), run(dim(input(), "currency"), COLS));
    }

    /** Base: repayments on or before the base date; end: the base balances, new loans, later repayments. */
    @Test
    public void repaymentWindowsKeepEveryLoan() throws Exception {
        // end window with ordinary repayments only (ICBC 20): the syndicate and the bond stay
        JSONObject ordinary = dim(input(), "currency");
        ordinary.getJSONObject("filter").put("filter_cutoffdate", "2024-09-30");
        assertEquals(Arrays.asList("人民币 210 230", "美元 70 70", "合计 280 300"),
                run(ordinary, "orgname", "baseamt", "endamt"));
        // end window with syndicated repayments only (CMB 10): the ordinary loans stay
        JSONObject syndicated = dim(input(), "currency");
        syndicated.getJSONObject("filter").put("filter_basedate", "2024-09-30");
        assertEquals(Arrays.asList("人民币 230 220", "美元 70 72", "合计 300 292"),
                run(syndicated, "orgname", "baseamt", "endamt"));
    }

    /** Syndicate shares are bank or finorg by the bank's institution type, then filtered again. */
    @Test
    public void creditorTypeFilterWithSyndicatedLoans() throws Exception {
        JSONObject bank = dim(input(), "creditor");
        bank.getJSONObject("filter").put("filter_creditortype", "bank");
        assertEquals(Arrays.asList("建设银行 40 40", "招商银行 20 10", "工商银行 70 90", "国有银行 110 130",
                "股份制银行 20 10", "银行小计 130 140", "合计 130 140"), run(bank, "orgname", "baseamt", "endamt"));

        JSONObject finorg = dim(input(), "creditor");
        finorg.getJSONObject("filter").put("filter_creditortype", "finorg");
        assertEquals(Arrays.asList("中信信托 90 92", "信托公司 90 92", "非银行金融机构小计 90 92", "合计 90 92"),
                run(finorg, "orgname", "baseamt", "endamt"));

        JSONObject others = dim(input(), "creditor");
        others.getJSONObject("filter").put("filter_creditortype", "custom,other");
        assertEquals(Arrays.asList("客户 5 5", "客户小计 5 5", "其他 20 20", "其他小计 20 20", "合计 25 25"),
                run(others, "orgname", "baseamt", "endamt"));
    }

    private static JSONObject input() throws Exception {
        return example("finstructure.json");
    }

    private static JSONObject dim(JSONObject input, String statDim) {
        input.getJSONObject("filter").put("filter_statdim", statDim);
        return input;
    }

    /** Each row as its columns' values joined by spaces, numbers without trailing zeros. */
    private static List<String> run(JSONObject input, String... cols) {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : rows(query(new FinStructureDataListPlugin(), input))) {
            StringBuilder sb = new StringBuilder();
            for (String col : cols) {
                Object v = row.get(col);
                sb.append(sb.length() == 0 ? "" : " ").append(v instanceof BigDecimal
                        ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            lines.add(sb.toString());
        }
        return lines;
    }
}
