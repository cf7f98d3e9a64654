/*
 * Report statuses of a bill: waiting to be reported, reported successfully.
 */
package kd.tmc.sar.common.enums;

public enum UpStatusEnum {
    WAITUP("waitup"), UPSUCESS("upsuccess");

    private final String value;

    UpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
