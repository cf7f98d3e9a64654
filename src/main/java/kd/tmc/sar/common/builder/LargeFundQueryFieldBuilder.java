/*
 * Names the entity and fields that a large-fund trade query reads for one source: online
 * transaction detail, bank journal, payment bills or receipt bills. The resource keys are the ones
 * that ReportFundOrgSumQueryDataService.getResouceAmtPropBySet returns, and each query selects the
 * currency plus an amount expression aliased resultAmt.
 */
package kd.tmc.sar.common.builder;

public class LargeFundQueryFieldBuilder {
    private static final String RESULT_AMT = "resultAmt";

    private final String entityName;
    private final String org;
    private final String tradeDate;
    private final String oppUnit;
    private final String acctBank;
    private final String currency;

    private LargeFundQueryFieldBuilder(String entityName, String org, String tradeDate, String oppUnit, String acctBank, String currency) {
        this.entityName = entityName;
        this.org = org;
        this.tradeDate = tradeDate;
        this.oppUnit = oppUnit;
        this.acctBank = acctBank;
        this.currency = currency;
    }

    /**
     * The fields of a resource key (transdetail, bankjournal, paybill or recbill); any other key
     * is refused.
     */
    public static LargeFundQueryFieldBuilder getFundQureyFieldObj(String resource) {
        switch (resource) {
            case "transdetail":
                return new LargeFundQueryFieldBuilder("bei_transdetail", "company", "bizdate", "oppunit", "accountbank", "currency");
            case "bankjournal":
                return new LargeFundQueryFieldBuilder("cas_bankjournal", "org", "bookdate", "oppunit", "accountbank", "currency");
            case "paybill":
                return new LargeFundQueryFieldBuilder("cas_paybill", "org", "paydate", "payeename", "payeracctbank", "currency");
            case "recbill":
                return new LargeFundQueryFieldBuilder("cas_recbill", "org", "receivingdate", "payername", "accountbank", "currency");
            default:
                throw new IllegalArgumentException("unknown large-fund source: " + resource);
        }
    }

    /** The select list of a trade query: the currency, then the amount expression. */
    public static String getbizBillQueryFileds(LargeFundQueryFieldBuilder fieldObj, String direct) {
        return fieldObj.getCurrency() + "," + direct;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getOrg() {
        return org;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public String getAcctBank() {
        return acctBank;
    }

    public String getCurrency() {
        return currency;
    }

    public String getResultAmt() {
        return RESULT_AMT;
    }
}
