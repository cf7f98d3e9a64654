/*
 * Report content of a large-fund setting; all covers payments and receipts together.
 */
package kd.tmc.sar.common.enums;

public enum LargeDirectionEnum {
    ALL("all");

    private final String value;

    LargeDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
