/*
 * Runs the sumquerydata operation on one report-fund-org setting (id 300) over small in-memory
 * stores and checks the mon_fundsumbill it writes. BASE supplies orgs, currencies, a rate of 7
 * from currency 12 to 11, the parameter record, an enabled apply-all threshold in currency 11 and
 * five bank accounts. TRADES and BALANCES add the rows that the trade and stock amounts read. Each
 * test loads its own store before it runs, and bill reads the first bill back.
 */
package kd.tmc.sar;

import static kd.tmc.sar.TestData.load;
import static kd.tmc.sar.TestData.records;
import static kd.tmc.sar.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.util.DateUtils;

/** The rules of the fund summary: sources, balance types, modes, statuses, dates, rates and large funds. */
class FundSummaryTest {
    /**
     * Account 61 has a bank interface and 62 is a clearing house; the online_bankjournal and
     * isbalancebook cases below treat these two as direct accounts. Account 63 holds two
     * currencies, 64 has neither flag, and 70 belongs to org 2.
     */
    private static final String BASE = """
            bos_org: [{id: 1, name: 'Head'}, {id: 2, name: 'Sub'}, {id: 3, name: 'Leaf'}],
            bd_currency: [{id: 11, amtprecision: 2}, {id: 12, amtprecision: 2}, {id: 13, amtprecision: 0}],
            bd_exrate: [{id: 21, cur: {id: 12}, tocur: {id: 11}, excval: 7, effectdate: '2026-01-01'}],
            mon_largeparamset: [{id: 31, offinternal: false, otherunitsetentity: [{unittext: 'Tax'}]}],
            mon_largethreshold: [{id: 41, enable: '1', applyall: true, currency: {id: 11}}],
            bd_accountbanks: [{id: 61, company: {id: 1}, acctname: 'A-61', issetbankinterface: true},
                              {id: 62, company: {id: 1}, acctname: 'A-62', finorgtype: 'clearinghouse'},
                              {id: 63, company: {id: 1}, acctname: 'A-63', currency: [{fbasedataid: {id: 11}}, {fbasedataid: {id: 12}}]},
                              {id: 64, company: {id: 1}, acctname: 'A-64'},
                              {id: 70, company: {id: 2}, acctname: 'B-70'}]
            """;
    /**
     * Detail 104 (org 2), detail 105 (another day) and paybill 122 (status C) fall outside every
     * trade total below. Journal 111 is in currency 12, so it counts at rate 7 into threshold
     * currency 11.
     */
    private static final String TRADES = """
            bei_transdetail: [{id: 101, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 100, creditamount: 40},
                              {id: 102, company: {id: 1}, accountbank: {id: 62}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 20, creditamount: 0},
                              {id: 103, company: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 1000, creditamount: 0},
                              {id: 104, company: {id: 2}, accountbank: {id: 70}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 1000, creditamount: 0},
                              {id: 105, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-11-30', debitamount: 1000, creditamount: 0}],
            cas_bankjournal: [{id: 111, org: {id: 1}, accountbank: {id: 63}, currency: {id: 12}, bookdate: '2026-12-01', debitamount: 10, creditamount: 3},
                              {id: 112, org: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 5000, creditamount: 0}],
            cas_paybill: [{id: 121, org: {id: 1}, currency: {id: 11}, paydate: '2026-12-01', actpayamt: 800, billstatus: 'D'},
                          {id: 122, org: {id: 1}, currency: {id: 11}, paydate: '2026-12-01', actpayamt: 5000, billstatus: 'C'}],
            cas_recbill: [{id: 131, org: {id: 1}, currency: {id: 11}, receivingdate: '2026-12-01', actrecamt: 600, billstatus: 'D'}]
            """;
    /**
     * Period 5 is the start period, so balance 152 of period 4 is never read. Journal 163 lies
     * after the day and bank balance 174 before it, and neither counts.
     */
    private static final String BALANCES = """
            cas_cashmgtinit: [{id: 141, org: {id: 1}, startperiod: {id: 5}, standardcurrency: {id: 11}}],
            cas_journalbalance: [{id: 151, org: {id: 1}, period: {id: 5}, accountbank: {id: 63}, currency: {id: 12}, monthstart: 100},
                                 {id: 152, org: {id: 1}, period: {id: 4}, accountbank: {id: 63}, currency: {id: 11}, monthstart: 999}],
            cas_bankjournal: [{id: 161, org: {id: 1}, accountbank: {id: 63}, currency: {id: 12}, bookdate: '2026-11-15', debitamount: 10, creditamount: 0},
                              {id: 162, org: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 0, creditamount: 30},
                              {id: 163, org: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bookdate: '2026-12-02', debitamount: 500, creditamount: 0},
                              {id: 164, org: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 1000, creditamount: 0},
                              {id: 165, org: {id: 1}, accountbank: {id: 64}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 7, creditamount: 0}],
            bei_bankbalance: [{id: 171, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-12-01', amount: 2000, valibalance: 1800},
                              {id: 172, company: {id: 1}, accountbank: {id: 62}, currency: {id: 11}, bizdate: '2026-12-01', amount: 300},
                              {id: 173, company: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bizdate: '2026-12-01', amount: 5, valibalance: 5},
                              {id: 174, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-11-30', amount: 99999}]
            """;

    private static String setting(String fields) {
        // The test's fields come after the defaults, and Jackson keeps the last of duplicate keys,
        // so a field such as reportcontent or applyall overrides its default.
        return "mon_reportfundorg: [{id: 300, insystem: true, org: {id: 1}, reportcontent: 'all', applyall: true, balancevalue: 'balance', " + fields + "}]";
    }

    private static DynamicObject bill(String... variables) {
        // With no variables, the trade date is fixed. The result message must be "1", and the
        // whole result is printed when it is not.
        OperationResult result = run("mon_reportfundorg", "sumquerydata", 300, variables.length > 0 ? variables : new String[]{"tradeDate=2026-12-01"});
        assertEquals("1", result.getMessage(), result.toString());
        return records("mon_fundsumbill").get(0);
    }

    private static String tradeAmount(String settingFields) {
        load(BASE, TRADES, setting(settingFields));
        return bill().getString("tradeamt");
    }

    /**
     * Stock cases always use the online source with the BALANCES rows, so only the balance fields
     * change between them.
     */
    private static String stockAmount(String settingFields) {
        load(BASE, BALANCES, setting("source: 'online', " + settingFields));
        return bill().getString("stockamt");
    }

    /**
     * For online_bankjournal, online for 61 and 62 gives 140 + 20 = 160 and the journal for 63
     * gives (10 + 3) × 7 = 91, which makes 251; journal 112 on direct account 61 is not read.
     */
    @Test
    void applyAllSourcesSumTheDayTradesOfTheOrgInTheirDirection() {
        // Online pay takes the debits of org 1 on the day: 100 + 20 + 1000 = 1120, and all adds
        // credit 40 for 1160. Journal rec also takes debits: 10 at rate 7 = 70, plus 5000, gives
        // 5070.
        assertEquals("1120.00", tradeAmount("source: 'online', reportcontent: 'pay'"));
        assertEquals("1160.00", tradeAmount("source: 'online'"));
        assertEquals("5070.00", tradeAmount("source: 'bankjournal', reportcontent: 'rec'"));
        // Only paybill 121 and recbill 131 count, since 122 has status C: pay gives 800 and all
        // gives 800 + 600 = 1400.
        assertEquals("800.00", tradeAmount("source: 'rpbill', reportcontent: 'pay'"));
        assertEquals("1400.00", tradeAmount("source: 'rpbill'"));
        // online for the direct accounts 61 and 62, bank journal for the others
        assertEquals("251.00", tradeAmount("source: 'online_bankjournal'"));
        // org 2 has no direct account, so its detail on account 70 does not count
        assertEquals("0.00", tradeAmount("source: 'online_bankjournal', org: {id: 2}"));
    }

    @Test
    void offInternalLeavesOutOwnAccountsAndListedUnits() {
        // All three debits are on account 61. Opposite unit 'Tax' is listed in the parameter's
        // other units, and 'B-70' is the account name of a bank account.
        load(BASE, setting("source: 'online'"), """
                bei_transdetail: [{id: 101, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 100, creditamount: 0, oppunit: 'Client'},
                                  {id: 102, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 50, creditamount: 0, oppunit: 'Tax'},
                                  {id: 103, company: {id: 1}, accountbank: {id: 61}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 30, creditamount: 0, oppunit: 'B-70'}]
                """);
        // The flag is set on the loaded parameter record 31 after load and before the run, so only
        // the 100 from 'Client' remains.
        DataStore.get(31L).set("offinternal", true);
        assertEquals("100.00", bill().getString("tradeamt"));
    }

    /**
     * Book: start-period balance 100 × 7 = 700, then journal 161 +70, 162 −30, 164 +1000 and 165
     * +7, giving 1747. Isbalancebook adds the table balances of 61 and 62 (1800 + 300) to the book
     * of 63 (740) and 64 (7), for 2847. Either takes 1800 + 300 + 5 from the table plus 7 for 64,
     * for 2112.
     */
    @Test
    void applyAllBalanceFollowsBalanceValue() {
        // opening balance of the start period (100 USD) plus the journal up to the day
        assertEquals("1747.00", stockAmount("balancevalue: 'book'"));
        // Balance reads the valid balance where a row has one and the amount otherwise: 1800 + 300
        // + 5 = 2105.
        assertEquals("2105.00", stockAmount("balancevalue: 'balance'"));
        // With amounttype amount it sums the amount column instead: 2000 + 300 + 5 = 2305.
        assertEquals("2305.00", stockAmount("balancevalue: 'balance', amounttype: 'amount'"));
        // balance table for the direct accounts 61 and 62, book for 63 and 64
        assertEquals("2847.00", stockAmount("balancevalue: 'isbalancebook'"));
        // balance table where an account has a row, the journal only for 64 that has none
        assertEquals("2112.00", stockAmount("balancevalue: 'either'"));
    }

    @Test
    void perAccountSettingQueriesEachAccountRowAndTheBalanceService() {
        load(BASE, setting("""
                applyall: false, reportcontent: 'pay', balancevalue: 'book',
                accountentity: [{a_account: {id: 63}, a_source: 'bankjournal'}, {a_account: {id: 70}, a_source: 'online'}, {a_source: 'online'}]
                """), """
                cas_bankjournal: [{id: 111, org: {id: 1}, accountbank: {id: 63}, currency: {id: 12}, bookdate: '2026-12-01', debitamount: 0, creditamount: 10},
                                  {id: 112, org: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 100, creditamount: 0},
                                  {id: 113, org: {id: 1}, accountbank: {id: 64}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 0, creditamount: 999}],
                bei_transdetail: [{id: 101, company: {id: 1}, accountbank: {id: 70}, currency: {id: 11}, bizdate: '2026-12-01', debitamount: 5, creditamount: 0}]
                """);
        // The book balance covers 63 alone: journal 112 +100 and 111 −70 give 30. This store has
        // no start-period balance rows.
        DynamicObject bill = bill();
        // Pay takes journal credits and online debits: 10 × 7 = 70 on account 63 plus 5 on account
        // 70. Account 64 is not listed, so its 999 is left out, and the row with no account adds
        // nothing.
        assertEquals("75.00", bill.getString("tradeamt"));
        // account 70 belongs to another org: its trades count, its balance does not
        assertEquals("30.00", bill.getString("stockamt"));
    }

    @Test
    void collectingSettingAddsARowPerCollectedOrgWithItsSeq() {
        load(BASE, setting("""
                source: 'bankjournal', collect: true, collectionorgentity: [{seq: 5, c_org: {id: 2}}, {seq: 6, c_org: {id: 3}}]
                """), """
                cas_bankjournal: [{id: 111, org: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 10, creditamount: 0},
                                  {id: 112, org: {id: 2}, accountbank: {id: 70}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 20, creditamount: 0}]
                """);
        DynamicObject bill = bill();
        // The bill's trade amount sums the main org's 10 and collected org 2's 20.
        assertEquals("30.00", bill.getString("tradeamt"));
        List<String> rows = bill.getDynamicObjectCollection("sumdetailentity").stream()
                .map(r -> r.getLong("seq") + " " + r.getLong("s_org.id") + " " + r.getString("s_tradeamt")).collect(Collectors.toList());
        // The main org's row comes first with seq 0, then one row per collected org with the seq
        // of its entry. Org 3 has no trades and still gets a 0.00 row.
        assertEquals(List.of("0 1 10.00", "5 2 20.00", "6 3 0.00"), rows);
    }

    @Test
    void submittedBillOfTheDaySkipsTheSettingWhileASavedOneIsReplaced() {
        // Template of an existing bill for the same setting and day; %s is its bill status.
        String existing = "mon_fundsumbill: [{id: 900, fundorg: {id: 300}, bizdate: '2026-12-01', billstatus: '%s'}]";
        load(BASE, setting("source: 'online'"), String.format(existing, "B"));
        OperationResult result = run("mon_reportfundorg", "sumquerydata", 300, "tradeDate=2026-12-01");
        // With a bill in status B, the run writes nothing and returns no message, leaving only
        // bill 900.
        assertNull(result.getMessage());
        assertEquals(1, records("mon_fundsumbill").size());

        load(BASE, setting("source: 'online'"), String.format(existing, "A"));
        // A bill in status A is deleted and replaced by a new one in status C.
        assertEquals("C", bill().getString("billstatus"));
        assertEquals(1, records("mon_fundsumbill").size());
        assertNull(DataStore.get(900L));
    }

    @Test
    void billStatusAndQueryDateParameters() {
        load(BASE, setting("source: 'online'"));
        // billstatus_param sets the status of the new bill.
        assertEquals("A", bill("tradeDate=2026-12-01", "billstatus_param=A").getString("billstatus"));
        load(BASE, setting("source: 'online'"));
        assertEquals("B", bill("tradeDate=2026-12-01", "billstatus_param=B").getString("billstatus"));
        load(BASE, setting("source: 'online'"));
        // querydate_param=yesterday takes the day before the current date, even though a trade
        // date is also given.
        DynamicObject bill = bill("tradeDate=2026-12-01", "querydate_param=yesterday");
        assertEquals(DateUtils.getLastDay(DateUtils.getCurrentDate(), 1), bill.get("bizdate"));
    }

    @Test
    void amountsUseTheThresholdCurrencyTheNewestRateInForceAndHalfUpRounding() {
        String journal = """
                cas_bankjournal: [{id: 111, org: {id: 1}, accountbank: {id: 63}, currency: {id: 12}, bookdate: '2026-12-01', debitamount: 0.1, creditamount: 0},
                                  {id: 112, org: {id: 1}, accountbank: {id: 63}, currency: {id: 11}, bookdate: '2026-12-01', debitamount: 0.995, creditamount: 0}],
                bd_exrate: [{id: 22, cur: {id: 12}, tocur: {id: 11}, excval: 7.5, effectdate: '2026-06-01'},
                            {id: 23, cur: {id: 12}, tocur: {id: 11}, excval: 9, effectdate: '2999-01-01'}]
                """;
        load(BASE, setting("source: 'bankjournal'"), journal);
        // 0.1 in currency 12 at rate 7.5 gives 0.75; 7.5 is the newest rate in force, since the 9
        // takes effect in the future and the 7 is older. Adding 0.995 gives 1.745, rounded half-up
        // to two places: 1.75.
        assertEquals("1.75", bill().getString("tradeamt"));

        // a threshold naming the org comes before the one for all orgs; a disabled one does not count
        load(BASE, setting("source: 'bankjournal'"), journal, """
                mon_largethreshold: [{id: 42, enable: '1', currency: {id: 12}, orgentity: [{o_org: {id: 1}}]},
                                     {id: 43, enable: '0', currency: {id: 13}, orgentity: [{o_org: {id: 1}}]}]
                """);
        // Threshold 42 names org 1, so its currency 12 becomes the target; disabled 43 is ignored.
        // With no rate from 11 to 12, the run fails with getRate's message.
        OperationResult result = run("mon_reportfundorg", "sumquerydata", 300, "tradeDate=2026-12-01");
        assertFalse(result.isSuccess());
        assertEquals("未找到币别11到币别12的汇率。", result.getMessage());
    }

    @Test
    void largeFundsCountEachPositiveAuditedDetailOfTheOrgDayAndDirectionOnce() {
        // Each detail lists org %d and then org 1, so every one names org 1, and detail 71 names
        // it twice.
        String detail = "{id: %d, fundorg: {id: 300}, entryentity: [{e_org: {id: %d}}, {e_org: {id: 1}}], bizdate: '%s', billstatus: '%s', direction: '%s', convertamt: %d}";
        load(BASE, setting("source: 'online', reportcontent: 'pay'"), "mon_largefunddetail: [" + String.join(",",
                String.format(detail, 71, 1, "2026-12-01", "C", "pay", 500),
                String.format(detail, 72, 1, "2026-12-01", "C", "pay", 0),
                String.format(detail, 73, 1, "2026-12-01", "C", "pay", -100),
                String.format(detail, 74, 2, "2026-12-01", "C", "pay", 300),
                String.format(detail, 75, 1, "2026-12-01", "C", "rec", 700),
                String.format(detail, 76, 1, "2026-12-01", "B", "pay", 900),
                String.format(detail, 77, 1, "2026-11-30", "C", "pay", 600)) + "]");
        DynamicObject bill = bill();
        // Only 71 (500) and 74 (300) count: 72 is zero, 73 negative, 75 a receipt, 76 in status B
        // and 77 on another day. Detail 71 counts once although it names org 1 twice.
        assertEquals(2, bill.getInt("largetradenum"));
        assertEquals("800", bill.getString("largetradeamt"));
    }
}
