/*
 * Holds the per-bill-type settings of the expiring-business warning report. For each bill type the
 * report handles it knows the organisation field and the expiry date field to filter on, the
 * extension date field where the type has one, and the select list that gives every result column
 * of that type (plus the columns its custom update reads). All three come from one table, so the
 * filter and the shown expiry date always use the same fields. The three loan keys share one
 * cfm_loanbill query under cfm_loanbill_b_l; the loan update then gives entrusted and bond loans
 * their own type and sort.
 */
package kd.tmc.mon.report.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ExpireBizWarnHelper {

    /**
     * The loan key that one cfm_loanbill query answers for all three loan keys.
     */
    private static final String LOAN_BILL = "cfm_loanbill_b_l";

    private static final List<String> LOAN_BILLS = Arrays.asList(LOAN_BILL, "cfm_loanbill_e_l", "cfm_loanbill_bond");

    private static final String DRAFT_COLUMS = "draftbilltype.name biztype, '' contractbillno, '' contractno, billno, "
            + "draweraccount.bank.name bankname, currency, amount, amount expireamount";

    private static final String LC_COLUMS = "credittype.name biztype, '' contractbillno, '' contractno, billno, "
            + "lettercredit.bank.name bankname, arrivalcurrency currency, arrivalamount amount, arrivalamount expireamount, arrivaltype";

    private static final String LETTER_COLUMS = "'' biztype, '' contractbillno, '' contractno, billno, "
            + "bank.name bankname, currency, amount, amount expireamount";

    private static final String LOAN_COLUMS = "finproduct.name biztype, '' contractbillno, '' contractno, billno, "
            + "textcreditor bankname, currency, drawamount amount, drawamount expireamount, loantype";

    private static final Map<String, Pair<String, String>> FILTER_COLUMS = new HashMap<>(16);

    private static final Map<String, String> EXTEND_DATE_COLUMS = new HashMap<>(4);

    private static final Map<String, String> COLUMS_CONFIG = new HashMap<>(16);

    /**
     * The loantype values each loan-like bill type stands for.
     */
    private static final Map<String, List<String>> LOAN_TYPES = new HashMap<>(8);

    static {
        // 单据类型, 排序号, 组织字段, 到期日字段, 展期到期日字段, 其余列
        addBillType("cfm_creditlimit", 1, "org", "enddate", null, "'' biztype, '' contractbillno, '' contractno, billno, "
                + "bank.name bankname, currency, totalamt amount, totalamt expireamount, bank, banktype");
        // 3 and 4 are the sorts the loan update gives entrusted and bond loans
        addBillType(LOAN_BILL, 2, "org", "expiredate", "extendexpiredate", LOAN_COLUMS);
        addBillType("fl_receiptbill", 5, "org", "expiredate", null, LOAN_COLUMS);
        addBillType("cdm_payablebill", 6, "company", "draftbillexpiredate", null, DRAFT_COLUMS);
        addBillType("cdm_receivablebill", 7, "company", "draftbillexpiredate", null, DRAFT_COLUMS);
        addBillType("lc_arrival", 8, "org", "endpaydate", null, LC_COLUMS);
        addBillType("lc_present", 9, "org", "endpaydate", null, LC_COLUMS);
        addBillType("gm_letterofguarantee", 10, "org", "expiredate", null, LETTER_COLUMS);
        addBillType("gm_receiveletter", 11, "org", "expiredate", null, LETTER_COLUMS);
        // expireamount is added by the guarantee contract update from its guarantee uses
        addBillType("gm_guaranteecontract", 12, "org", "expiredate", null, "'' biztype, billno contractbillno, '' contractno, billno, "
                + "'' bankname, currency, amount, id");
        addBillType("cim_invest_loanbill", 13, "org", "expiredate", null, "finproduct.name biztype, '' contractbillno, '' contractno, billno, "
                + "'' bankname, currency, drawamount amount, notrepayamount expireamount");
        addBillType("cim_finsubscribe", 14, "org", "expiredate", null, "'' biztype, '' contractbillno, '' contractno, billno, "
                + "finorginfo.name bankname, currency, amount, amount expireamount, redeemway");
        addBillType("cim_deposit", 15, "org", "expiredate", null, "investvarieties.name biztype, '' contractbillno, '' contractno, billno, "
                + "finorginfo.name bankname, currency, amount, amount expireamount");

        LOAN_TYPES.put(LOAN_BILL, Arrays.asList("loan", "sl"));
        LOAN_TYPES.put("cfm_loanbill_e_l", Arrays.asList("entrust", "ec"));
        LOAN_TYPES.put("cfm_loanbill_bond", Collections.singletonList("bond"));
        LOAN_TYPES.put("fl_receiptbill", Arrays.asList("fl", "finlease"));
    }

    /**
     * Registers a bill type. The shown expiredate is the extension date when one is set, else the
     * expiry date, matching the date filter the report builds from the same fields.
     */
    private static void addBillType(String billType, int sort, String orgField, String dateField, String extendField, String colums) {
        FILTER_COLUMS.put(billType, Pair.of(orgField, dateField));
        String expireDate = dateField;
        if (extendField != null) {
            EXTEND_DATE_COLUMS.put(billType, extendField);
            expireDate = String.format("case when %s is null then %s else %s end", extendField, dateField, extendField);
        }
        COLUMS_CONFIG.put(billType, String.format("'%s' billtype, %s, %s.name orgname, %s expiredate, %d sort",
                billType, colums, orgField, expireDate, sort));
    }

    /**
     * The chosen bill types in order, blanks dropped and the three loan keys folded into one.
     * For example "lc_arrival,,cfm_loanbill_bond,cfm_loanbill_b_l" gives {lc_arrival,
     * cfm_loanbill_b_l}.
     */
    public static Set<String> getBillTypes(String billTypes) {
        Set<String> billTypeSet = new LinkedHashSet<>();
        if (EmptyUtil.isEmpty(billTypes)) {
            return billTypeSet;
        }
        for (String billType : billTypes.split(",")) {
            if (EmptyUtil.isNoEmpty(billType)) {
                billTypeSet.add(LOAN_BILLS.contains(billType) ? LOAN_BILL : billType);
            }
        }
        return billTypeSet;
    }

    /**
     * Bill type to (organisation field, expiry date field).
     */
    public static Map<String, Pair<String, String>> getFilterColums() {
        return Collections.unmodifiableMap(FILTER_COLUMS);
    }

    /**
     * Bill type to extension date field, only for the types that can be extended.
     */
    public static Map<String, String> getExtendDateFilter() {
        return Collections.unmodifiableMap(EXTEND_DATE_COLUMS);
    }

    /**
     * Bill type to its select list.
     */
    public static Map<String, String> getColumsConfig() {
        return Collections.unmodifiableMap(COLUMS_CONFIG);
    }

    /**
     * loantype in the loan types of the given bill types; other bill types add nothing.
     */
    public static QFilter getLoanFilterByType(Set<String> billTypes) {
        Set<String> loanTypes = billTypes.stream().filter(LOAN_TYPES::containsKey)
                .flatMap(billType -> LOAN_TYPES.get(billType).stream()).collect(Collectors.toSet());
        return new QFilter("loantype", "in", loanTypes);
    }

    /**
     * The distinct non-empty (non-null, non-zero) Long values of field, read from a copy so ds
     * stays readable.
     */
    public static Set<Long> getPropVals(DataSet ds, String field) {
        Set<Long> vals = new HashSet<>();
        for (Row row : ds.copy()) {
            Long val = row.getLong(field);
            if (EmptyUtil.isNoEmpty(val)) {
                vals.add(val);
            }
        }
        return vals;
    }
}
