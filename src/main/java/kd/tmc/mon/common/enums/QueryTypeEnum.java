/*
 * The two ways a report picks its organisations: the orgs chosen in the filter ("org") or every org
 * of a chosen organisation view ("orgview"). Reports compare the filter_queryway value against
 * these through isOrgview.
 */
package kd.tmc.mon.common.enums;

public enum QueryTypeEnum {

    ORG("org"),
    ORGVIEW("orgview");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    /**
     * True only for "orgview"; null and any other value give false.
     */
    public static boolean isOrgview(String value) {
        return ORGVIEW.value.equals(value);
    }
}
