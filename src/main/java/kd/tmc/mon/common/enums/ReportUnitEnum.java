/*
 * The currency units a report can show its amounts in, each with the divisor that turns a plain
 * amount into that unit. The keys and divisors are those of MonReportHelper.getUnit.
 */
package kd.tmc.mon.common.enums;

public enum ReportUnitEnum {

    THOUSAND("Thousand", "1000"),
    TEN_THOUSAND("TenThousand", "10000"),
    MILLION("Million", "1000000"),
    MUSTLION("Mustlion", "10000000"),
    BILLION("Billion", "100000000");

    private final String unitKey;
    private final String value;

    ReportUnitEnum(String unitKey, String value) {
        this.unitKey = unitKey;
        this.value = value;
    }

    /**
     * Gives the divisor of a unit key, e.g. "TenThousand" gives "10000"; an unknown or null key
     * gives "1", so the amounts stay as they are.
     */
    public static String getValueByUnitKey(String unitKey) {
        for (ReportUnitEnum unit : values()) {
            if (unit.unitKey.equals(unitKey)) {
                return unit.value;
            }
        }
        return "1";
    }
}
