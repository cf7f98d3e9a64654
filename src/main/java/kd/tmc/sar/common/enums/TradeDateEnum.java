/*
 * Which trade date a summary takes: yesterday.
 */
package kd.tmc.sar.common.enums;

public enum TradeDateEnum {
    YESTERDAY("yesterday");

    private final String value;

    TradeDateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
