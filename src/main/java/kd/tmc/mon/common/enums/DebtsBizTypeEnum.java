/*
 * The business types of the financing balance analysis: draft issue, letters of credit, loans and
 * bonds as filter choices, and the suffixes that mark the pivoted loan and bond repayment columns.
 */
package kd.tmc.mon.common.enums;

public enum DebtsBizTypeEnum {

    CDM("cdm"),
    LC("lc"),
    CFM("cfm"),
    BOND("bond"),
    CFMREPAY("cfmrepay"),
    BONDREPAY("bondrepay");

    private final String code;

    DebtsBizTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
