/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): creditor types and the form
 * (entity) that holds creditors of that type.
 */
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank", "bd_finorginfo"),
    OTHER("other", null);

    private final String value;
    private final String formId;

    CreditorTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }
}
