/*
 * Builds one daily fund summary bill per reporting-organisation setting, with one detail row for
 * the head organisation and, when the setting collects, for each collection organisation. process
 * reads the operation variables and the large-fund parameters, skips settings that already have a
 * submitted or audited bill for the day, and runs the detailquerydata operation on each remaining
 * setting. For every organisation it fills a FundSumBillBean in order: trade amount and balance
 * (queryTradeAndBalance), then large-fund count and amount (queryLargeFundDetail). genFundSumBill
 * groups the beans by setting, saves the bills and audits them when asked; onReturnOperation
 * reports how many were built. All amounts are converted into the setting's threshold currency
 * with LargeFundQueryHelper.getRate.
 */
package kd.tmc.sar.business.opservice.summary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.bean.ModelRequestBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.common.builder.LargeFundQueryFieldBuilder;
import kd.tmc.sar.common.enums.BillSourceEnum;
import kd.tmc.sar.common.enums.LargeDirectionEnum;
import kd.tmc.sar.common.enums.TradeDateEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;

import org.apache.commons.lang3.tuple.Pair;

public class ReportFundOrgSumQueryDataService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReportFundOrgSumQueryDataService.class);
    
    /**
     * Column list for mon_fundsumbill queries.
     */
    private static final String LARGESUM_SET = "id,billno,billstatus";

    /**
     * Columns read from mon_largefunddetail; distinct() in queryLargeFundDetail works on these
     * four values.
     */
    private static final String LARGEDETAIL_SET = "id,direction,billstatus,convertamt";

    /**
     * Columns read from bei_bankbalance; amount and valibalance are both listed so
     * queryBalanceData can fall back from one to the other.
     */
    private static final String BALANCE_SET = "id,company,accountbank,currency,amount,valibalance";

    /**
     * Columns read from cas_cashmgtinit; queryBankJournalBalance uses the start period to find
     * opening balances.
     */
    private static final String CAS_MGTINIT_SET = "id,startperiod,standardcurrency.id";

    private static final String CAS_JOURNAL_BALANCE_SET = "id, currency, monthstart";

    /**
     * Columns read from cas_bankjournal; the day's balance change is debit minus credit.
     */
    private static final String CAS_BANK_JOURNAL_SET = "currency.id,debitamount,creditamount";
    
    //是否内转
    private boolean offInternal;
    //其它配置
    private Set<String> unitTextSet = new HashSet<>(16);

    /**
     * Number of bills built by the last process call; onReturnOperation puts it in the result
     * message and then clears it.
     */
    private int successCount = 0;

    /**
     * Adds the setting fields that process and the query methods read, so they are loaded on the
     * data entities passed to process.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("insystem");
        selector.add("reportcontent");
        selector.add("applyall");
        selector.add("source");
        selector.add("accountentity");
        selector.add("accountentity.a_account");
        selector.add("accountentity.a_source");
        selector.add("collect");
        selector.add("collectionorgentity");
        selector.add("collectionorgentity.seq");
        selector.add("collectionorgentity.c_org");
        selector.add("balancevalue");
        selector.add("amounttype");
        return selector;
    }

    /**
     * Resolves the query date and target bill status, then builds one bean per organisation for
     * each setting that passes the checks, and finally builds and saves the bills in a single
     * batch.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Date priority: the current date, replaced by the tradeDate variable when one is given,
        // and both replaced by yesterday when querydate_param is YESTERDAY.
        Date queryDate = DateUtils.getCurrentDate();
        Map<String, String> opVariMap = this.getOperationVariable();
        String queryDateSetStr = opVariMap.get("tradeDate");
        if (EmptyUtil.isNoEmpty(queryDateSetStr)) {
            queryDate = DateUtils.stringToDate(queryDateSetStr, "yyyy-MM-dd");
        }

        String queryDateParam = opVariMap.get("querydate_param");
        if (EmptyUtil.isNoEmpty(queryDateParam) && TradeDateEnum.YESTERDAY.getValue().equals(queryDateParam)) {
            queryDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), 1);
        }

        // With no billstatus_param the bills end up audited. Any other value except SAVE is stored
        // as SUBMIT in the bean; genFundSumBill then audits only when the parameter is AUDIT.
        String billStatusParam = opVariMap.get("billstatus_param");
        if (EmptyUtil.isEmpty(billStatusParam)) {
            billStatusParam = BillStatusEnum.AUDIT.getValue();
        }
        //大额资金设置
        DynamicObject largeParamSet = LargeFundQueryHelper.getLargeParamSet();
        // These two values must be loaded before any queryBizData call, because they decide the
        // counterparty exclusion filter.
        this.offInternal = largeParamSet.getBoolean("offinternal");
        DynamicObjectCollection otherUnitSetEntities = largeParamSet.getDynamicObjectCollection("otherunitsetentity");
        unitTextSet = otherUnitSetEntities.stream().map(d -> d.getString("unittext")).collect(Collectors.toSet());

        List<FundSumBillBean> fundSumBillBeans = new ArrayList<>(16);
        for (DynamicObject reportOrgSet : dataEntities) {
            DynamicObject headOrg = reportOrgSet.getDynamicObject("org");
            // Settings that are not in the system or have no head organisation produce no bill.
            if (!reportOrgSet.getBoolean("insystem") || headOrg == null) {
                logger.info("report insystem or headorg is null");
                continue;
            }
            // Returns true when a submitted or audited bill already exists for this setting and
            // date. Leftover saved bills are deleted inside that check, so regenerating replaces
            // them.
            boolean existSaveFunsumBill = this.existFundSumBill(reportOrgSet, queryDate);
            if (existSaveFunsumBill) {
                logger.info("existSaveFunsumBill true");
                continue;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeDate", DateUtils.formatString(queryDate, "yyyy-MM-dd"));
            // Runs the detailquerydata operation for this one setting with the same trade date.
            // Beans are built only when it succeeds, so a failed setting gives no bill.
            OperationResult result = TmcOperateServiceHelper.execOperate("detailquerydata", "mon_reportfundorg",
                    new Object[]{reportOrgSet.getPkValue()}, option);
            if (result.isSuccess()) {
                logger.info("FundSumBill: op_query_detail_result:{}", result.toString());
                // The head organisation always comes first. Collection organisations follow only
                // when collect is set, so a non-collecting setting gets exactly one detail row.
                List<DynamicObject> orgs = new ArrayList<>(16);
                orgs.add(reportOrgSet.getDynamicObject("org"));
                if (reportOrgSet.getBoolean("collect")) {
                    DynamicObjectCollection cOrgs = reportOrgSet.getDynamicObjectCollection("collectionorgentity");
                    orgs.addAll(cOrgs.stream().map(c -> c.getDynamicObject("c_org")).collect(Collectors.toList()));
                }
                for (DynamicObject org : orgs) {
                    FundSumBillBean fundSumBillBean = new FundSumBillBean();
                    fundSumBillBean.setQueryDate(queryDate);
                    // Only SAVE is kept as given; every other status, AUDIT included, starts as
                    // SUBMIT and is audited later if required.
                    fundSumBillBean.setBillStatusParam(BillStatusEnum.SAVE.getValue().equals(billStatusParam) ? billStatusParam : BillStatusEnum.SUBMIT.getValue());
                    fundSumBillBean.setReportOrgSet(reportOrgSet);
                    fundSumBillBean.setReportOrgId(reportOrgSet.getLong("id"));
                    fundSumBillBean.setAmountType(reportOrgSet.getString("amounttype"));
                    fundSumBillBean.setOrg(org);

                    // The threshold record of the setting supplies the currency that every amount
                    // in this bean is converted into.
                    DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(reportOrgSet);
                    Long transCurrency = fundThresholdInfo.getLong("currency");
                    fundSumBillBean.setTransCurrency(transCurrency);
                    String reportContent = reportOrgSet.getString("reportcontent");
                    fundSumBillBean.setReportContent(reportContent);
                    //查询交易流水 and 查询账户余额
                    this.queryTradeAndBalance(fundSumBillBean);
                    //查询大额资金
                    this.queryLargeFundDetail(fundSumBillBean);
                    fundSumBillBeans.add(fundSumBillBean);
                }
            }
        }
        // The bills are built once, after all settings are processed, so beans from several
        // settings are saved in one call.
        this.successCount = this.genFundSumBill(fundSumBillBeans, billStatusParam);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        if (getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(this.successCount)) {
            e.setMessage(this.successCount + "");
            this.successCount = 0;
        }
    }

    /**
     * Looks at every mon_fundsumbill for the same setting and business date. A submitted or
     * audited one ends the scan with true. Saved ones are collected and deleted when the scan
     * finishes without finding such a bill; an early return leaves them in place.
     */
    private boolean existFundSumBill(DynamicObject reportOrgSet, Date queryDate) {
        QFilter fundSumBillFilter = new QFilter("fundorg", "=", reportOrgSet.getPkValue()).and("bizdate", "=", queryDate);
        DynamicObjectCollection fundSumBills = QueryServiceHelper.query("mon_fundsumbill", LARGESUM_SET, fundSumBillFilter.toArray());
        List<Long> saveBillIds = new ArrayList<>(16);
        for (DynamicObject fundSumBill : fundSumBills) {
            String billStatus = fundSumBill.getString("billstatus");
            if (BillStatusEnum.SUBMIT.getValue().equals(billStatus) || BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                return true;
            }
            if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                saveBillIds.add(fundSumBill.getLong("id"));
            }
        }
        if (EmptyUtil.isNoEmpty(saveBillIds)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("mon_fundsumbill"), saveBillIds.toArray());
        }
        return false;
    }

    /**
     * Fills the bean's trade and balance sums. With applyall, one source and one balance type
     * cover the whole organisation. Otherwise each account row of the setting is queried with its
     * own source, and balances come from the remote running-balance service. Both sums are rounded
     * HALF_UP to the transaction currency's precision; with a precision of 2, 12.345 becomes
     * 12.35.
     */
    private void queryTradeAndBalance(FundSumBillBean fundSumBillBean) {
        BigDecimal sumTradeAmount = BigDecimal.ZERO;
        BigDecimal sumBalanceAmount = BigDecimal.ZERO;
        DynamicObject reportOrgSet = fundSumBillBean.getReportOrgSet();
        DynamicObject org = fundSumBillBean.getOrg();
        String remainAmountResource = reportOrgSet.getString("balancevalue");
        int amtPrecision = LargeFundQueryHelper.getAmtPrecision(fundSumBillBean.getTransCurrency());
        //大额资金填报按照同一口径
        if (reportOrgSet.getBoolean("applyall")) {
            String queryResource = reportOrgSet.getString("source");
            // The mixed source splits the organisation's accounts: bank-interface and
            // clearing-house accounts use transaction detail, all others use the bank journal.
            if ("online_bankjournal".equals(queryResource)) {
                BigDecimal accountAmt = getTradeAmountByMix(org, fundSumBillBean);
                sumTradeAmount = sumTradeAmount.add(accountAmt);
            } else {
                // For rpbill with reportContent all this map has two entries (paybill and
                // recbill), and both amounts are added up. The other sources give at most one
                // entry.
                Map<String, String> resouceListBySet = getResouceAmtPropBySet(fundSumBillBean.getReportContent(), queryResource);
                for (Map.Entry<String, String> entry : resouceListBySet.entrySet()) {
                    String resource = entry.getKey();
                    String direct = entry.getValue();
                    BigDecimal accountAmt = queryBizData(org, fundSumBillBean.getQueryDate(), resource, direct, fundSumBillBean.getTransCurrency(), null);
                    sumTradeAmount = sumTradeAmount.add(accountAmt);
                }
            }
            // In the applyall branch the balance follows balancevalue through
            // getAllSumBalanceAmount, for the organisation as a whole rather than per account.
            sumBalanceAmount = getAllSumBalanceAmount(fundSumBillBean, remainAmountResource);
        } else {
            //大额资金填报按照银行口径 已bd_accountbanks为准 获取对应的资金流水
            QFilter accountBankFilterByOrg = TmcAccountHelper.getAccountBankFilterByOrg((Long) org.getPkValue());
            // IDs of the bank accounts that the organisation filter returns; later only setting
            // accounts in this set add to the balance.
            DynamicObjectCollection acountBankColls = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{accountBankFilterByOrg});
            Set<Long> accountBankIds = acountBankColls.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection entrys = reportOrgSet.getDynamicObjectCollection("accountentity");
            List<BizBalanceModelBean> bizBeanList = new ArrayList<>(entrys.size());
            Set<Long> accountIds = entrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("a_account"))).map(o -> o.getDynamicObject("a_account").getLong("id")).collect(Collectors.toSet());
            // Currencies of every account named in the setting, keyed by account id. If the same
            // id appears twice, the later currency collection is kept.
            Map<Object, DynamicObject> accounts = TmcDataServiceHelper.loadFromCache("bd_accountbanks", "id,currency", new QFilter[]{new QFilter("id", "in", accountIds)});
            Map<Long, DynamicObjectCollection> accountToCurrMaps = accounts.values().stream().collect(Collectors.toMap(k -> k.getLong("id"),
                    v -> v.getDynamicObjectCollection("currency"), (k1, k2) -> k2));
            for (DynamicObject entry : entrys) {
                String queryResource = entry.getString("a_source");
                DynamicObject aAccount = entry.getDynamicObject("a_account");
                // A row without an account adds nothing, as it is left out of accountIds above.
                if (EmptyUtil.isEmpty(aAccount)) {
                    continue;
                }
                Map<String, String> resouceListBySet = getResouceAmtPropBySet(fundSumBillBean.getReportContent(), queryResource);
                for (Map.Entry<String, String> reSouceEntry : resouceListBySet.entrySet()) {
                    String resource = reSouceEntry.getKey();
                    String direct = reSouceEntry.getValue();
                    // Trade amounts are counted for every row with an account, limited to that account,
                    // before the ownership check below. An account outside the organisation still
                    // adds trades but no balance.
                    BigDecimal accountAmt = this.queryBizData(org, fundSumBillBean.getQueryDate(), resource, direct, fundSumBillBean.getTransCurrency(),
                            new HashSet<>(Collections.singletonList(aAccount.getLong("id"))));
                    sumTradeAmount = sumTradeAmount.add(accountAmt);
                }
                if (!accountBankIds.contains(aAccount.getLong("id"))) {
                    continue;
                }
                //根据账号，查询相应的币种
                DynamicObjectCollection accountCurrs = accountToCurrMaps.get(aAccount.getLong("id"));
                // One balance request per non-empty currency of the account, each tagged with the
                // balancevalue type; an account with two currencies gives two requests.
                for (DynamicObject accountCurr : accountCurrs) {
                    DynamicObject currency = accountCurr.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isEmpty(currency)) {
                        continue;
                    }
                    BizBalanceModelBean bizBean = new BizBalanceModelBean();
                    bizBean.setAccountId(aAccount.getLong("id"));
                    bizBean.setCurrencyId(currency.getLong("id"));
                    bizBean.setBalanceType(remainAmountResource);
                    bizBeanList.add(bizBean);
                }
            }
            if (!bizBeanList.isEmpty()) {
                ModelRequestBean modelRequestBean = new ModelRequestBean();
                modelRequestBean.setBizBeans(bizBeanList);
                // All requests go in one remote call to the balance model service as JSON. The
                // returned bean holds the same request list with the amounts filled in.
                modelRequestBean = (ModelRequestBean) DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch", new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
                logger.info("balanceModelService result:{}", SerializationUtils.toJsonString(modelRequestBean));
                Map<Long, BigDecimal> rateMap = new HashMap<>();
                if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                    List<BizBalanceModelBean> bizBeans = modelRequestBean.getBizBeans();
                    for (BizBalanceModelBean bizBean : bizBeans) {
                        // Results without an account, a currency or an amount are skipped rather
                        // than counted as zero.
                        if (EmptyUtil.isAnyoneEmpty(new Object[]{bizBean.getAccountId(), bizBean.getCurrencyId(), bizBean.getAmount()})) {
                            continue;
                        }
                        // Rates are cached per currency for this organisation, so several accounts
                        // in one currency cause one rate lookup. Example: 100 at rate 7 plus 50 at
                        // the same rate gives 1050.
                        BigDecimal rate = rateMap.get(bizBean.getCurrencyId());
                        if (rate == null) {
                            rate = LargeFundQueryHelper.getRate(bizBean.getCurrencyId(), fundSumBillBean.getTransCurrency(), org.getLong("id"));
                            rateMap.put(bizBean.getCurrencyId(), rate);
                        }
                        sumBalanceAmount = sumBalanceAmount.add(bizBean.getAmount().multiply(rate));
                    }
                }
            }
        }
        fundSumBillBean.setSumTradeAmount(sumTradeAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
        fundSumBillBean.setSumBalanceAmount(sumBalanceAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
    }

    /**
     * Sums one source's trade amounts for the organisation on the query day, converted into
     * transCurrency. The LargeFundQueryFieldBuilder for the resource supplies the entity and field
     * names. direct is an amount expression aliased resultAmt, taken from getResouceAmtPropBySet.
     * A null or empty acctBankIds means no account filter.
     */
    private BigDecimal queryBizData(DynamicObject org, Date queryDate, String resource, String direct, Long transCurrency, Set<Long> acctBankIds) {
        LargeFundQueryFieldBuilder fundQureyFieldObj = LargeFundQueryFieldBuilder.getFundQureyFieldObj(resource);
        // The two trade-date bounds come from getDataFormat with true and false on the same date,
        // so only that day's records match.
        QFilter filter = new QFilter(fundQureyFieldObj.getOrg(), "=", org.getPkValue())
                .and(fundQureyFieldObj.getTradeDate(), ">=", DateUtils.getDataFormat(queryDate, true))
                .and(fundQureyFieldObj.getTradeDate(), "<=", DateUtils.getDataFormat(queryDate, false));
        // With offinternal set, the bank roll names are merged into the shared exclusion set
        // before the counterparty not-in filter is built.
        if (offInternal) {
            unitTextSet.addAll(LargeFundQueryHelper.getBankRoll());
            filter.and(new QFilter(fundQureyFieldObj.getOppUnit(), "not in", unitTextSet));
        }
        if (EmptyUtil.isNoEmpty(acctBankIds)) {
            filter.and(new QFilter(fundQureyFieldObj.getAcctBank(), "in", acctBankIds));
        }
        String entityName = fundQureyFieldObj.getEntityName();
        // Receipt and payment bills count only once they are paid; other sources have no status
        // filter here.
        if ("cas_recbill".equals(entityName) || "cas_paybill".equals(entityName)) {
            filter.and("billstatus", "=", BillStatusEnum.PAYED.getValue());
        }
        logger.info("FundSumBill: queryBizData, entity:{}; filter:{}", entityName, filter.toString());
        DataSet dataSet = null;
        BigDecimal sumAmount = BigDecimal.ZERO;
        try {
            dataSet = QueryServiceHelper.queryDataSet("resource", entityName,
                    LargeFundQueryFieldBuilder.getbizBillQueryFileds(fundQureyFieldObj, direct), filter.toArray(), null);
            for (Row row : dataSet) {
                BigDecimal resultAmt = row.getBigDecimal(fundQureyFieldObj.getResultAmt());
                // Zero rows are skipped so that no rate is looked up for them.
                if (resultAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Each row is converted with its own currency's rate. Example: rows of 100 at rate
                // 1 and 200 at rate 0.5 give 200.
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong(fundQureyFieldObj.getCurrency()), transCurrency, org.getLong("id"));
                sumAmount = sumAmount.add(resultAmt.multiply(rate));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return sumAmount;
    }

    /**
     * Splits the company's accounts into direct ones (bank interface set, or clearing-house
     * institution type) and all the rest. Online transaction detail is summed for the direct
     * accounts and bank journal for the others, then the two totals are added.
     */
    private BigDecimal getTradeAmountByMix(DynamicObject org, FundSumBillBean fundSumBillBean) {
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,company,issetbankinterface,finorgtype", new QFilter("company", "=", org.getPkValue()).toArray());
        Set<Long> directAcctId = new HashSet<>(accounts.size());
        Set<Long> notDirectAcctId = new HashSet<>(accounts.size());
        for (DynamicObject account : accounts) {
            if (account.getBoolean("issetbankinterface") || FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(account.getString("finorgtype"))) {
                directAcctId.add(account.getLong("id"));
            } else {
                notDirectAcctId.add(account.getLong("id"));
            }
        }
        Date queryDate = fundSumBillBean.getQueryDate();
        Long transCurrency = fundSumBillBean.getTransCurrency();
        String reportContent = fundSumBillBean.getReportContent();
        Map<String, String> transDetailSource = getResouceAmtPropBySet(reportContent, "online");
        String resource = "";
        String direct = "";
        // getResouceAmtPropBySet gives one entry for the online source under pay, rec or all, so
        // after this loop resource and direct hold that entry.
        for (Map.Entry<String, String> entry : transDetailSource.entrySet()) {
            resource = entry.getKey();
            direct = entry.getValue();
        }
        // An empty account set would mean no account filter, so a source without accounts adds nothing.
        BigDecimal transDetailAmt = directAcctId.isEmpty() ? BigDecimal.ZERO : queryBizData(org, queryDate, resource, direct, transCurrency, directAcctId);

        // The same variables are reused for the bank journal source, replaced by its single entry.
        Map<String, String> bankJournalSource = getResouceAmtPropBySet(reportContent, "bankjournal");
        for (Map.Entry<String, String> entry : bankJournalSource.entrySet()) {
            resource = entry.getKey();
            direct = entry.getValue();
        }

        BigDecimal bankJournalAmt = notDirectAcctId.isEmpty() ? BigDecimal.ZERO : queryBizData(org, queryDate, resource, direct, transCurrency, notDirectAcctId);
        return transDetailAmt.add(bankJournalAmt);
    }

    /**
     * Chooses how the balance is measured. BOOK uses the bank journal for all accounts, BALANCE
     * uses the bank balance table, and IS_BALANCE_BOOK picks the source per account by whether it
     * is direct. Any other value reads the balance table first and uses the journal for accounts
     * without a balance row.
     */
    public BigDecimal getAllSumBalanceAmount(FundSumBillBean fundSumBillBean, String balanceType) {
        DynamicObject org = fundSumBillBean.getOrg();
        BigDecimal returnAmount = BigDecimal.ZERO;
        if (BalanceTypeEnum.BOOK.getValue().equals(balanceType)) {
            returnAmount = this.queryBankJournalBalance(org, fundSumBillBean.getQueryDate(), fundSumBillBean.getTransCurrency(), null);
        } else if (BalanceTypeEnum.BALANCE.getValue().equals(balanceType)) {
            returnAmount = this.queryBalanceData(org, fundSumBillBean.getQueryDate(), fundSumBillBean.getTransCurrency(), null, fundSumBillBean.getAmountType());
        } else if (BalanceTypeEnum.IS_BALANCE_BOOK.getValue().equals(balanceType)) {
            returnAmount = getBalanceTableOrBankJournalBalance(fundSumBillBean);
        } else {
            returnAmount = this.getBalanceTableAndBankJournalBalance(fundSumBillBean);
        }
        return returnAmount;
    }

    /**
     * Sums non-zero bank balance rows for the company on the query day, optionally limited to
     * given accounts, converted per row currency into transCurrency.
     */
    private BigDecimal queryBalanceData(DynamicObject org, Date queryDate, Long transCurrency, Set<Long> acctBankIds, String amountType) {
        BigDecimal balanceAmt = BigDecimal.ZERO;
        QFilter balanceFilter = new QFilter("company", "=", org.getPkValue())
                .and("amount", "!=", 0)
                .and("bizdate", ">=", DateUtils.getDataFormat(queryDate, true))
                .and("bizdate", "<=", DateUtils.getDataFormat(queryDate, false));
        if (EmptyUtil.isNoEmpty(acctBankIds)) {
            balanceFilter.and("accountbank", "in", acctBankIds);
        }
        logger.info("FundSumBill: queryBalanceData,filter:{}", balanceFilter.toString());
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(
                    "bei_bankbalance",
                    "bei_bankbalance",
                    BALANCE_SET,
                    balanceFilter.toArray(), null);
            // amountType names the balance column to read; when it is empty, valibalance is used.
            String amountField = (EmptyUtil.isEmpty(amountType)) ? "valibalance" : amountType;
            for (Row row : dataSet) {
                BigDecimal amount = row.getBigDecimal(amountField);
                // When the chosen column is null the row falls back to amount; rows still null or
                // zero are skipped.
                if (amount == null) {
                    amount = row.getBigDecimal("amount");
                }
                if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong("currency"), transCurrency, org.getLong("id"));
                balanceAmt = balanceAmt.add(amount.multiply(rate));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return balanceAmt;
    }

    /**
     * Same query and sum as queryBalanceData, and also records which accounts gave a non-zero
     * balance. Those accounts are removed from the given set, which is changed in place, and the
     * rest is returned. Example: accounts {1,2,3} with balance rows for 1 and 3 return the sum and
     * {2}. acctBankIds must not be null, because its size is read before the query.
     */
    private Pair<BigDecimal, Set<Long>> queryBalanceDataAndAcc(DynamicObject org, Date queryDate, Long transCurrency, Set<Long> acctBankIds, String amountType) {
        BigDecimal balanceAmt = BigDecimal.ZERO;
        QFilter balanceFilter = new QFilter("company", "=", org.getPkValue())
                .and("amount", "!=", 0)
                .and("bizdate", ">=", DateUtils.getDataFormat(queryDate, true))
                .and("bizdate", "<=", DateUtils.getDataFormat(queryDate, false));
        if (EmptyUtil.isNoEmpty(acctBankIds)) {
            balanceFilter.and("accountbank", "in", acctBankIds);
        }
        logger.info("FundSumBill: queryBalanceDataAndAcc,filter:{}", balanceFilter.toString());
        DataSet dataSet = null;
        Set<Long> balanceIds = new HashSet<>(acctBankIds.size());
        try {
            dataSet = QueryServiceHelper.queryDataSet(
                    "bei_bankbalance",
                    "bei_bankbalance",
                    BALANCE_SET,
                    balanceFilter.toArray(), null);
            // Reassigning the parameter here only affects this method; valibalance is used when no
            // amount type is set.
            amountType = EmptyUtil.isEmpty(amountType) ? "valibalance" : amountType;
            for (Row row : dataSet) {
                BigDecimal amount = row.getBigDecimal(amountType);
                if (amount == null) {
                    amount = row.getBigDecimal("amount");
                }
                if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong("currency"), transCurrency, org.getLong("id"));
                balanceAmt = balanceAmt.add(amount.multiply(rate));
                // Only accounts whose row counted are collected, so an account with only a zero
                // balance is left for the journal.
                balanceIds.add(row.getLong("accountbank"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        acctBankIds.removeAll(balanceIds);
        return Pair.of(balanceAmt, acctBankIds);
    }


    /**
     * Computes the book balance as the opening balance of the cash-management start period plus
     * all bank journal movement up to the end of the query day. Example: an opening balance of
     * 1000, debits of 300 and credits of 100 give 1200, before conversion. It returns zero when
     * the organisation has no cash-management init record or that record has no standard currency.
     */
    private BigDecimal queryBankJournalBalance(DynamicObject org, Date queryDate, Long transCurrency, Set<Long> acctBankIds) {
        BigDecimal balanceAmt = BigDecimal.ZERO;
        long orgId = org.getLong("id");
        DynamicObject cashMgtInit = TmcDataServiceHelper.loadSingleFromCache(
                "cas_cashmgtinit", CAS_MGTINIT_SET, new QFilter[]{new QFilter("org", "=", orgId)});
        if (cashMgtInit == null || cashMgtInit.getDynamicObject("standardcurrency") == null) {
            return BigDecimal.ZERO;
        }
        long periodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
        logger.info("FundSumBill.queryBankJournalBalance, periodId:{}", periodId);
        QFilter initBalanceFilter = new QFilter("org", "=", orgId).and("period", "=", periodId);
        if (EmptyUtil.isNoEmpty(acctBankIds)) {
            initBalanceFilter.and("accountbank", "in", acctBankIds);
        }
        Map<Object, DynamicObject> initJournalBalanceMap = TmcDataServiceHelper.loadFromCache(
                "cas_journalbalance",
                CAS_JOURNAL_BALANCE_SET, initBalanceFilter.toArray());
        // Opening balances are the monthstart values of the start period, one record per journal
        // balance row, each converted at its own currency's rate.
        for (Map.Entry<Object, DynamicObject> entry : initJournalBalanceMap.entrySet()) {
            BigDecimal monthStart = entry.getValue().getBigDecimal("monthstart");
            if (monthStart.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal rate = LargeFundQueryHelper.getRate(entry.getValue().getLong("currency.id"), transCurrency, orgId);
            balanceAmt = balanceAmt.add(monthStart.multiply(rate));
        }
        // There is no lower date bound, so every journal entry up to the query day counts on top
        // of the opening balance.
        QFilter balanceFilter = new QFilter("org", "=", orgId)
                .and("bookdate", "<=", DateUtils.getDataFormat(queryDate, false));
        if (EmptyUtil.isNoEmpty(acctBankIds)) {
            balanceFilter.and("accountbank", "in", acctBankIds);
        }
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(
                    "journal",
                    "cas_bankjournal",
                    CAS_BANK_JOURNAL_SET,
                    balanceFilter.toArray(), null);
            for (Row row : dataSet) {
                // Debit raises and credit lowers the balance; rows whose net is zero are skipped
                // before the rate lookup.
                BigDecimal amount = row.getBigDecimal("debitamount").subtract(row.getBigDecimal("creditamount"));
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal rate = LargeFundQueryHelper.getRate(row.getLong("currency.id"), transCurrency, orgId);
                balanceAmt = balanceAmt.add(amount.multiply(rate));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return balanceAmt;
    }

    /**
     * Uses the same direct/non-direct split as getTradeAmountByMix: direct accounts take their
     * balance from the balance table and the others from the bank journal. An empty group is not
     * queried, because an empty account set would mean no account filter in those methods.
     */
    private BigDecimal getBalanceTableOrBankJournalBalance(FundSumBillBean fundSumBillBean) {
        DynamicObject org = fundSumBillBean.getOrg();
        Date queryDate = fundSumBillBean.getQueryDate();
        Long transCurrency = fundSumBillBean.getTransCurrency();
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,company,issetbankinterface,finorgtype", new QFilter("company", "=", org.getPkValue()).toArray());
        Set<Long> directAcctId = new HashSet<>(accounts.size());
        Set<Long> notDirectAcctId = new HashSet<>(accounts.size());
        for (DynamicObject account : accounts) {
            if (account.getBoolean("issetbankinterface") || FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(account.getString("finorgtype"))) {
                directAcctId.add(account.getLong("id"));
            } else {
                notDirectAcctId.add(account.getLong("id"));
            }
        }
        BigDecimal balanceDataAmt = BigDecimal.ZERO;
        BigDecimal bankJournalAmt = BigDecimal.ZERO;
        if (!directAcctId.isEmpty()) {
            balanceDataAmt = this.queryBalanceData(org, queryDate, transCurrency, directAcctId, fundSumBillBean.getAmountType());
        }
        if (!notDirectAcctId.isEmpty()) {
            bankJournalAmt = this.queryBankJournalBalance(org, queryDate, transCurrency, notDirectAcctId);
        }
        return balanceDataAmt.add(bankJournalAmt);
    }

    /**
     * Reads the balance table for all of the company's accounts first, then computes the journal
     * balance only for accounts that returned no non-zero balance row. An account is therefore
     * never counted from both sources.
     */
    private BigDecimal getBalanceTableAndBankJournalBalance(FundSumBillBean fundSumBillBean) {
        DynamicObject org = fundSumBillBean.getOrg();
        Date queryDate = fundSumBillBean.getQueryDate();
        Long transCurrency = fundSumBillBean.getTransCurrency();
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,company,issetbankinterface,finorgtype", new QFilter("company", "=", org.getPkValue()).toArray());
        Set<Long> accountIds = accounts.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        BigDecimal returnAmount = BigDecimal.ZERO;
        BigDecimal bankJournalAmount = BigDecimal.ZERO;
        Set<Long> bankJournalIds = new HashSet<>(accountIds.size());
        // With no accounts the balance table is not queried; an empty set would mean no account
        // filter and would cover the whole company.
        if (!accountIds.isEmpty()) {
            Pair<BigDecimal, Set<Long>> balanceData = this.queryBalanceDataAndAcc(org, queryDate, transCurrency, accountIds, fundSumBillBean.getAmountType());
            returnAmount = balanceData.getLeft();
            bankJournalIds = balanceData.getRight();
        }
        // When every account had a balance row the set is empty and the journal is skipped, for
        // the same reason.
        if (!bankJournalIds.isEmpty()) {
            bankJournalAmount = this.queryBankJournalBalance(org, queryDate, transCurrency, bankJournalIds);
        }
        return returnAmount.add(bankJournalAmount);
    }

    /**
     * Counts and sums the audited large-fund details of this setting for the bean's organisation
     * and date, filtered by direction unless the report content is ALL.
     */
    private void queryLargeFundDetail(FundSumBillBean fundSumBillBean) {
        QFilter detailFilter = new QFilter("fundorg", "=", fundSumBillBean.getReportOrgSet().getPkValue())
                .and("entryentity.e_org", "=", fundSumBillBean.getOrg().getPkValue())
                .and("bizdate", "=", fundSumBillBean.getQueryDate())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if (!LargeDirectionEnum.ALL.getValue().equals(fundSumBillBean.getReportContent())) {
            detailFilter.and("direction", "=", fundSumBillBean.getReportContent());
        }
        Integer largeTradeNum = 0;
        BigDecimal sumConvertAmt = BigDecimal.ZERO;
        DataSet detailDataset = null;
        try {
            detailDataset = QueryServiceHelper.queryDataSet("largefunddetail", "mon_largefunddetail", LARGEDETAIL_SET, detailFilter.toArray(), null);
            // Rows that repeat all four selected values, such as one bill matched through several
            // entries, are counted once.
            detailDataset = detailDataset.distinct();
            for (Row row : detailDataset) {
                BigDecimal convertAmt = row.getBigDecimal("convertamt");
                // Only positive converted amounts count, and each one adds one to the number.
                // Example: 500, 0 and 300 give a count of 2 and a sum of 800.
                if (BigDecimal.ZERO.compareTo(convertAmt) < 0) {
                    sumConvertAmt = sumConvertAmt.add(convertAmt);
                    largeTradeNum++;
                }
            }
        } finally {
            if (detailDataset != null) {
                detailDataset.close();
            }
        }
        fundSumBillBean.setLargeTradeNum(largeTradeNum);
        fundSumBillBean.setSumConvertAmt(sumConvertAmt);
    }

    /**
     * Builds one mon_fundsumbill per setting. The first bean of each group supplies the header
     * values, and every bean becomes one detail row whose values are added into the header totals.
     * All bills are saved together, audited when billStatusParam is AUDIT (a failed audit throws),
     * and the number of bills built is returned.
     */
    private int genFundSumBill(List<FundSumBillBean> fundSumBillBeans, String billStatusParam) {
        if (EmptyUtil.isEmpty(fundSumBillBeans)) {
            return 0;
        }
        Map<Long, List<FundSumBillBean>> fundSumBillBeanMap = fundSumBillBeans.stream().collect(Collectors.groupingBy(FundSumBillBean::getReportOrgId));
        List<DynamicObject> saveSumBills = new ArrayList<>(fundSumBillBeanMap.size());
        for (Map.Entry<Long, List<FundSumBillBean>> entry : fundSumBillBeanMap.entrySet()) {
            List<FundSumBillBean> value = entry.getValue();
            // All beans of a group come from the same setting, date and currency, so the first one
            // serves for the header.
            FundSumBillBean billHead = value.get(0);
            DynamicObject newDynamicObject = TmcDataServiceHelper.newDynamicObject("mon_fundsumbill");
            DynamicObject reportOrgSet = billHead.getReportOrgSet();
            newDynamicObject.set("fundorg", reportOrgSet);
            newDynamicObject.set("billstatus", billHead.getBillStatusParam());
            newDynamicObject.set("upstatus", UpStatusEnum.WAITUP.getValue());
            newDynamicObject.set("bizdate", billHead.getQueryDate());
            newDynamicObject.set("upcurrency", billHead.getTransCurrency());
            newDynamicObject.set("direction", billHead.getReportContent());
            newDynamicObject.set("source", BillSourceEnum.SYSTEM.getValue());
            BigDecimal tradeAmt = BigDecimal.ZERO;
            Integer largeTradeNum = 0;
            BigDecimal largeTradeAmt = BigDecimal.ZERO;
            BigDecimal stockAmt = BigDecimal.ZERO;
            // Row sequence numbers exist only for collecting settings: the head organisation gets
            // 0 and each collection organisation its entity seq. Without collect the map stays
            // empty and seq is set to null.
            Map<Long, Integer> orgSeqMap = new HashMap<>();
            if (reportOrgSet.getBoolean("collect")) {
                DynamicObjectCollection cOrgEntities = reportOrgSet.getDynamicObjectCollection("collectionorgentity");
                orgSeqMap.put(reportOrgSet.getDynamicObject("org").getLong("id"), 0);
                for (DynamicObject cOrgEntity : cOrgEntities) {
                    orgSeqMap.put(cOrgEntity.getDynamicObject("c_org").getLong("id"), cOrgEntity.getInt("seq"));
                }
            }
            DynamicObjectCollection sumDetailEntity = newDynamicObject.getDynamicObjectCollection("sumdetailentity");
            for (FundSumBillBean fundSumBillBean : value) {
                DynamicObject valueOrg = fundSumBillBean.getOrg();
                logger.info("FundSumBill: org:{}; sumTradeAmount: {}; sumConvertAmt:{}; largeTradeNum:{}; sumBalanceAmount:{}",
                        valueOrg.getString("name"), fundSumBillBean.getSumTradeAmount(), fundSumBillBean.getSumConvertAmt(), fundSumBillBean.getLargeTradeNum(), fundSumBillBean.getSumBalanceAmount());
                DynamicObject newEntry = sumDetailEntity.addNew();
                newEntry.set("seq", orgSeqMap.get(valueOrg.getLong("id")));
                newEntry.set("s_org", fundSumBillBean.getOrg());
                newEntry.set("s_tradeamt", fundSumBillBean.getSumTradeAmount());
                newEntry.set("s_largetradenum", fundSumBillBean.getLargeTradeNum());
                newEntry.set("s_largetradeamt", fundSumBillBean.getSumConvertAmt());
                newEntry.set("s_stockamt", fundSumBillBean.getSumBalanceAmount());
                tradeAmt = tradeAmt.add(fundSumBillBean.getSumTradeAmount());
                largeTradeNum = largeTradeNum + fundSumBillBean.getLargeTradeNum();
                largeTradeAmt = largeTradeAmt.add(fundSumBillBean.getSumConvertAmt());
                stockAmt = stockAmt.add(fundSumBillBean.getSumBalanceAmount());
            }
            // A group with no detail rows is left out and gets no bill number.
            if (EmptyUtil.isEmpty(sumDetailEntity)) {
                continue;
            }
            newDynamicObject.set("tradeamt", tradeAmt);
            newDynamicObject.set("largetradenum", largeTradeNum);
            newDynamicObject.set("largetradeamt", largeTradeAmt);
            newDynamicObject.set("stockamt", stockAmt);
            // The bill number is generated after the header fields are set, so the code rule can
            // use them.
            newDynamicObject.set("billno", CodeRuleHelper.generateNumber("mon_fundsumbill", newDynamicObject, "", ""));
            saveSumBills.add(newDynamicObject);
        }
        if (EmptyUtil.isNoEmpty(saveSumBills)) {
            TmcDataServiceHelper.save(saveSumBills.toArray(new DynamicObject[0]));
            // Primary keys are read after saving, which is why the audit runs after the save call.
            Object[] ids = saveSumBills.stream().map(DataEntityBase::getPkValue).toArray();
            if (BillStatusEnum.AUDIT.getValue().equals(billStatusParam)) {
                OperationResult auditResult = TmcOperateServiceHelper.execOperate("audit", "mon_fundsumbill", ids, OperateOption.create());
                if (!auditResult.isSuccess()) {
                    throw new KDBizException(auditResult.getMessage());
                }
            }
        }
        return saveSumBills.size();
    }

    /**
     * Maps a report content (pay, rec or all) and a source (online, bankjournal or rpbill) to
     * resource keys for LargeFundQueryFieldBuilder, each with an amount expression aliased
     * resultAmt. Transaction detail and bank journal use opposite columns for the same direction:
     * a payment is debitamount in transaction detail but creditamount in the journal. For all the
     * two columns are added together. Unknown values give an empty map, so the callers add
     * nothing.
     */
    private Map<String, String> getResouceAmtPropBySet(String reportContent, String queryResource) {
        Map<String, String> result = new HashMap<>();
        switch (reportContent) {
            case "pay":
                switch (queryResource) {
                    case "online":
                        result.put("transdetail", "debitamount as resultAmt");
                        break;
                    case "bankjournal":
                        result.put("bankjournal", "creditamount  as resultAmt ");
                        break;
                    case "rpbill":
                        result.put("paybill", "actpayamt  as resultAmt");
                        break;
                    default:
                        return result;
                }
                break;
            case "rec":
                switch (queryResource) {
                    case "online":
                        result.put("transdetail", "creditamount  as resultAmt");
                        break;
                    case "bankjournal":
                        result.put("bankjournal", "debitamount  as resultAmt");
                        break;
                    case "rpbill":
                        result.put("recbill", "actrecamt  as resultAmt");
                        break;
                    default:
                        return result;
                }
                break;
            case "all":
                switch (queryResource) {
                    case "online":
                        result.put("transdetail", "creditamount+debitamount   as resultAmt");
                        break;
                    case "bankjournal":
                        result.put("bankjournal", "creditamount+debitamount  as resultAmt");
                        break;
                    // For all with rpbill both payment and receipt bills are returned, so the
                    // caller sums the paid amounts and the received amounts.
                    case "rpbill":
                        result.put("paybill", "actpayamt  as resultAmt");
                        result.put("recbill", "actrecamt  as resultAmt");
                        break;
                    default:
                        return result;
                }
                break;
            default:
                break;
        }
        return result;
    }

}
