/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): how a report picks its orgs, by
 * chosen orgs or by an org view.
 */
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORG("org"),
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
