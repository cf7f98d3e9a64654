/*
 * Starts each operation or upgrade service through the operation runner and checks either the
 * records it leaves or its exact error lines. The first test builds a full fund summary bill. Each
 * rejecting test loads one or two records and expects a single message prefixed with the record's
 * number. The last two run upgrade services found by class name and list the role grants they add.
 */
package kd.tmc.sar;

import static kd.tmc.sar.TestData.errors;
import static kd.tmc.sar.TestData.load;
import static kd.tmc.sar.TestData.records;
import static kd.tmc.sar.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** One run of each job, started through the operation runner and plugins.properties. */
class JobsTest {

    @Test
    void buildsAuditedFundSummaryBillInThresholdCurrency() {
        load("""
                bos_org: [{id: 1, name: 'Head'}],
                bd_currency: [{id: 11, amtprecision: 2}, {id: 12, amtprecision: 2}],
                bd_exrate: [{id: 21, cur: {id: 12}, tocur: {id: 11}, excval: 7, effectdate: '2026-01-01'}],
                mon_largeparamset: [{id: 31, offinternal: false}],
                mon_largethreshold: [{id: 41, enable: '1', applyall: true, currency: {id: 11}}],
                cas_bankjournal: [{id: 51, org: {id: 1}, accountbank: {id: 61}, currency: {id: 12}, bookdate: '2026-12-01',
                                   debitamount: 100, creditamount: 0}],
                mon_largefunddetail: [{id: 71, fundorg: {id: 300}, entryentity: [{e_org: {id: 1}}], bizdate: '2026-12-01',
                                       billstatus: 'C', direction: 'rec', convertamt: 500000.00}],
                mon_reportfundorg: [{id: 300, insystem: true, org: {id: 1}, applyall: true, source: 'bankjournal',
                                     reportcontent: 'rec', balancevalue: 'balance'}]
                """);
        // Journal 51 is 100 in currency 12, which the rate of 7 turns into 700 in threshold
        // currency 11; the one audited receipt detail gives the large-trade count and amount.
        OperationResult result = run("mon_reportfundorg", "sumquerydata", 300, "tradeDate=2026-12-01");

        assertTrue(result.isSuccess());
        assertEquals("1", result.getMessage());
        DynamicObject bill = records("mon_fundsumbill").get(0);
        // The new bill is audited (C), waits to be reported and is kept in the threshold's
        // currency 11.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("waitup", bill.getString("upstatus"));
        assertEquals(300L, bill.getLong("fundorg.id"));
        assertEquals(11L, bill.getLong("upcurrency"));
        // The bill number only has to be non-empty.
        assertTrue(bill.getString("billno").length() > 0);
        assertEquals("700.00", bill.getString("tradeamt"));
        assertEquals("1", bill.getString("largetradenum"));
        assertEquals("500000.00", bill.getString("largetradeamt"));
        // The single detail row repeats the org's trade total.
        DynamicObject row = bill.getDynamicObjectCollection("sumdetailentity").get(0);
        assertEquals(1L, row.getLong("s_org.id"));
        assertEquals("700.00", row.getString("s_tradeamt"));
    }

    @Test
    void rejectsSettingWithoutAccountsWhenNotApplyAll() {
        // A setting with applyall false and no account entries fails on save.
        load("mon_reportfundorg: [{id: 300, number: 'RFO-1', org: {id: 1}, applyall: false}]");
        assertEquals(List.of("RFO-1: 保存失败。“适用所有账户”条件为“否”时，需维护“取数银行账户信息分录”。"),
                errors("mon_reportfundorg", "save", 300));
    }

    @Test
    void rejectsThresholdRepeatingAnOrgOfAnotherEnabledThreshold() {
        // Threshold 42 is disabled, yet its save is still checked against enabled 41. Only org 1
        // is shared, so only Head is named.
        load("""
                bos_org: [{id: 1, name: 'Head'}, {id: 2, name: 'Sub'}],
                mon_largethreshold: [{id: 41, number: 'LT-1', enable: '1', orgentity: [{o_org: {id: 1}}]},
                                     {id: 42, number: 'LT-2', enable: '0', orgentity: [{o_org: {id: 1}}, {o_org: {id: 2}}]}]
                """);
        assertEquals(List.of("LT-2: 保存失败，上报组织“Head”已设置阈值。"), errors("mon_largethreshold", "save", 42));
    }

    @Test
    void rejectsEnablingSecondApplyAllThreshold() {
        load("mon_largethreshold: [{id: 41, enable: '1', applyall: true}, {id: 42, number: 'LT-2', enable: '0', applyall: true}]");
        // Enabling 42 while apply-all 41 is enabled fails, and 42 stays disabled.
        OperationResult result = run("mon_largethreshold", "enable", 42);
        assertEquals(List.of("LT-2: 已设置适用所有组织的阈值，不允许再次启用。"), result.getErrors());
        assertEquals("0", DataStore.get(42L).getString("enable"));
    }

    @Test
    void rejectsEnablingRuleOfBillTypeWithEnabledRule() {
        load("mon_matchrules: [{id: 81, billtype: 'cas_paybill', enable: '1'}, {id: 82, number: 'MR-2', billtype: 'cas_paybill', enable: '0'}]");
        assertEquals(List.of("MR-2: 启用失败，该单据类型已存在其它“已启用”的匹配规则。"), errors("mon_matchrules", "enable", 82));
    }

    @Test
    void rejectsReportingUnauditedBill() {
        // Reporting needs status C.
        load("mon_largefunddetail: [{id: 71, billno: 'LFD-1', billstatus: 'B', upstatus: 'waitup'}]");
        assertEquals(List.of("LFD-1: 单据状态为“已审核”才能上报。"), errors("mon_largefunddetail", "updata", 71));
    }

    @Test
    void rejectsWithdrawingBillNotReported() {
        // Withdrawing a report needs upstatus upsuccess.
        load("mon_largefunddetail: [{id: 71, billno: 'LFD-1', billstatus: 'C', upstatus: 'waitup'}]");
        assertEquals(List.of("LFD-1: 状态为“上报成功”，才能反上报。"), errors("mon_largefunddetail", "unupdata", 71));
    }

    @Test
    void passesEveryDebtDetailBill() {
        // A debt detail bill passes updata even in status A with a successful report already
        // recorded.
        load("sar_debtdetail: [{id: 91, billno: 'DD-1', billstatus: 'A', upstatus: 'upsuccess'}]");
        assertTrue(run("sar_debtdetail", "updata", 91).isSuccess());
    }

    @Test
    void grantsImportAndExportItemsToRolesHoldingTheSourceItem() {
        load("""
                perm_roleperm: [{id: 1, role: {id: 9}, entitytype: 'sar_debttype', permitem: '47156aff000000ac'},
                                {id: 2, role: {id: 9}, entitytype: 'sar_debttype', permitem: '4715a0df000000ac'},
                                {id: 3, role: {id: 8}, entitytype: 'sar_debt_matchrules', permitem: '47150e89000000ac'}]
                """);
        assertTrue(upgrade("ImportAndExportAuthUpgradeService"));
        // Three rows go in and the service adds two grants after them, one for role 9 on
        // sar_debttype and one for role 8 on sar_debt_matchrules. Role 9 gets a single grant
        // although it holds two rows, so the total is five.
        assertEquals(List.of("9 sar_debttype 4730fc9f000003ae", "8 sar_debt_matchrules 4730fc9f000004ae"), grants().subList(3, 5));
        assertEquals(5, grants().size());
    }

    @Test
    void grantsOperationItemsOfFundReportEntities() {
        load("perm_roleperm: [{id: 3, role: {id: 8}, entitytype: 'mon_fundsumbill', permitem: '47150e89000000ac'}]");
        assertTrue(upgrade("OpAuthUpgradeService"));
        // The existing grant stays first, and one more item is added for the same role and entity.
        assertEquals(List.of("8 mon_fundsumbill 47150e89000000ac", "8 mon_fundsumbill 2XZQFBQYJHWN"), grants());
    }

    /**
     * Looks the service up among the upgrade plugins by simple class name and runs it with fixed
     * arguments. A name that is not listed fails the test.
     */
    private static boolean upgrade(String serviceName) {
        for (Object service : OperationServiceHelper.plugins("upgrade")) {
            if (service.getClass().getSimpleName().equals(serviceName)) {
                return ((IUpgradeService) service).afterExecuteSqlWithResult("1", "1", "db", "x.sql").isSuccess();
            }
        }
        throw new AssertionError(serviceName + " is not listed");
    }

    /**
     * Each grant as role id, entity type and permission item, in store order.
     */
    private static List<String> grants() {
        return records("perm_roleperm").stream()
                .map(g -> g.getLong("role.id") + " " + g.getString("entitytype") + " " + g.getString("permitem"))
                .collect(Collectors.toList());
    }
}
