/*
 * Mutable holder for the settings and running totals of a fund summary bill. It records who
 * reports (the report org set, its id and the legal-entity org), which bills to pick (workflow
 * status, query date, pricing currency and report content), and the amounts gathered (cumulative
 * trade amount, the count of single trades above a threshold, and the converted and balance
 * totals). Every field starts null and changes only through its setter, so callers must fill
 * whatever they later read. Getters hand back the stored reference as is.
 */
package kd.tmc.sar.business.opservice.summary;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class FundSumBillBean {
    private DynamicObject reportOrgSet;//上报主体
    /**
     * Kept apart from reportOrgSet and never synced with it here, so a caller that changes one
     * must also change the other.
     */
    private Long reportOrgId;//上报主体id
    private DynamicObject org;//法人
    private String billStatusParam;//工作流状态
    private Date queryDate;//查询日期
    /**
     * Holds a currency id rather than the currency object, unlike reportOrgSet and org.
     */
    private Long transCurrency;//计价币别
    private String reportContent;//上报内容
    /**
     * The amount fields are BigDecimal and start as null, not zero, so code that adds to them must
     * seed them first.
     */
    private BigDecimal sumTradeAmount;//资金累计交易
    private Integer largeTradeNum;//单笔交易超过
    private BigDecimal sumConvertAmt;//本轮汇总和本年度累计
    private String amountType;//计价金额类型
    private BigDecimal sumBalanceAmount;//剩余金额汇总

    public DynamicObject getReportOrgSet() {
        return reportOrgSet;
    }

    public void setReportOrgSet(DynamicObject reportOrgSet) {
        this.reportOrgSet = reportOrgSet;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getBillStatusParam() {
        return billStatusParam;
    }

    public void setBillStatusParam(String billStatusParam) {
        this.billStatusParam = billStatusParam;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getTransCurrency() {
        return transCurrency;
    }

    public void setTransCurrency(Long transCurrency) {
        this.transCurrency = transCurrency;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public BigDecimal getSumTradeAmount() {
        return sumTradeAmount;
    }

    public void setSumTradeAmount(BigDecimal sumTradeAmount) {
        this.sumTradeAmount = sumTradeAmount;
    }

    public Integer getLargeTradeNum() {
        return largeTradeNum;
    }

    public void setLargeTradeNum(Integer largeTradeNum) {
        this.largeTradeNum = largeTradeNum;
    }

    public BigDecimal getSumConvertAmt() {
        return sumConvertAmt;
    }

    public void setSumConvertAmt(BigDecimal sumConvertAmt) {
        this.sumConvertAmt = sumConvertAmt;
    }

    public BigDecimal getSumBalanceAmount() {
        return sumBalanceAmount;
    }

    public void setSumBalanceAmount(BigDecimal sumBalanceAmount) {
        this.sumBalanceAmount = sumBalanceAmount;
    }

    public String getAmountType() {
        return amountType;
    }

    public void setAmountType(String amountType) {
        this.amountType = amountType;
    }
}
