// Stand-in for the treasury base module's balance request: account, currency, balance type and
// the amount the balance model service fills in.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class BizBalanceModelBean {
    private Long accountId;
    private Long currencyId;
    private String balanceType;
    private BigDecimal amount;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
