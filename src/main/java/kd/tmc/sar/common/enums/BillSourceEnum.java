/*
 * Where a bill comes from: built by the system.
 */
package kd.tmc.sar.common.enums;

public enum BillSourceEnum {
    SYSTEM("system");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
