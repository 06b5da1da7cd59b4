/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): report show types ("step" shows
 * a tree).
 */
package kd.tmc.fbp.common.enums;

public enum ReportShowTypeEnum {
    STEP("step");

    private final String value;

    ReportShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
