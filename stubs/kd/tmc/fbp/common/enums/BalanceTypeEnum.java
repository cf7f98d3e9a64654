// Stand-in for the treasury base module's balance types.
package kd.tmc.fbp.common.enums;

public enum BalanceTypeEnum {
    BOOK("book"), BALANCE("balance"), IS_BALANCE_BOOK("isbalancebook");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
