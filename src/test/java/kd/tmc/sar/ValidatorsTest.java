/*
 * Each test loads a few records with TestData.load and runs one operation on one record with
 * TestData.errors. It then compares the error list, each item "record number: message", with the
 * exact validator texts in the order they are expected. A method that reloads partway through
 * checks several branches in turn.
 */
package kd.tmc.sar;

import static kd.tmc.sar.TestData.errors;
import static kd.tmc.sar.TestData.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The branches of the validators, the helpers' choices among them. */
class ValidatorsTest {
    /**
     * Org ids 1, 2 and 3 give the names Head, Sub and Leaf that the expected messages show. Org 4,
     * used further down, is not in this list.
     */
    private static final String ORGS = "bos_org: [{id: 1, name: 'Head'}, {id: 2, name: 'Sub'}, {id: 3, name: 'Leaf'}]";
    /**
     * The first %s is the org's name. The second is the number of the other enabled setting that
     * already holds that org.
     */
    private static final String CLASH = "保存失败。资金组织“%s”在设置记录“%s”中已存在，不允许重复设置，请检查。";

    @Test
    void reportFundOrgSaveChecksTheOrgAndTheCollectedOrgsAgainstOtherEnabledSettings() {
        // Org 1 of record 300 is collected by the enabled RFO-A, so the clash names Head and
        // RFO-A. Only this error is expected, although 300 also lists org 1 among its own
        // collected orgs.
        load(ORGS, """
                mon_reportfundorg: [{id: 300, number: 'RFO-0', name: 'Head set', org: {id: 1}, applyall: true, collect: true,
                                     collectionorgentity: [{c_org: {id: 1}}]},
                                    {id: 301, number: 'RFO-A', enable: '1', org: {id: 3}, collectionorgentity: [{c_org: {id: 1}}]}]
                """);
        assertEquals(List.of("RFO-0: " + String.format(CLASH, "Head", "RFO-A")), errors("mon_reportfundorg", "save", 300));

        // Record 300 collects orgs 2, 1 and 3. Org 2 is the org of enabled RFO-B. RFO-C also
        // collects 2 but is disabled. Org 3 is the org of enabled RFO-D.
        load(ORGS, """
                mon_reportfundorg: [{id: 300, number: 'RFO-0', org: {id: 1}, applyall: true, collect: true,
                                     collectionorgentity: [{c_org: {id: 2}}, {c_org: {id: 1}}, {c_org: {id: 3}}]},
                                    {id: 302, number: 'RFO-B', enable: '1', org: {id: 2}},
                                    {id: 303, number: 'RFO-C', enable: '0', org: {id: 4}, collectionorgentity: [{c_org: {id: 2}}]},
                                    {id: 304, number: 'RFO-D', enable: '1', org: {id: 3}}]
                """);
        // Only the Sub clash is expected, with none for Leaf and RFO-D. The second error says Head
        // cannot be both the reporting org and a collected org.
        assertEquals(List.of("RFO-0: " + String.format(CLASH, "Sub", "RFO-B"), "RFO-0: 保存失败。“Head”不允许同时设置为“上报组织”及“汇集组织”。"),
                errors("mon_reportfundorg", "save", 300));

        // collect is on, but the record has no collection-org rows.
        load(ORGS, "mon_reportfundorg: [{id: 300, number: 'RFO-0', org: {id: 1}, applyall: true, collect: true}]");
        assertEquals(List.of("RFO-0: 保存失败。开启了“汇集下级组织”参数，应填写“汇集组织设置”信息。"), errors("mon_reportfundorg", "save", 300));

        // With applyall off, the record fills its account entry. Its only collected org, 2,
        // belongs to no other setting, so no error is expected.
        load(ORGS, """
                mon_reportfundorg: [{id: 300, number: 'RFO-0', enable: '1', org: {id: 1}, applyall: false, collect: true,
                                     accountentity: [{a_account: {id: 61}}], collectionorgentity: [{c_org: {id: 2}}]}]
                """);
        assertEquals(List.of(), errors("mon_reportfundorg", "save", 300));
    }

    @Test
    void largeThresholdSaveAddsAnErrorForEachFailedRule() {
        // 41 is enabled and applies to all orgs. 42 applies to all, with an empty fund-use entry
        // and one debt-type row. 43 is not all-org and has by-debt-type on with no rows.
        load(ORGS, """
                mon_largethreshold: [{id: 41, enable: '1', applyall: true},
                                     {id: 42, number: 'LT-2', applyall: true, byfunduse: true, funduseentity: [], bydebttype: true,
                                      debttypeentity: [{d_debttype: {id: 7}}]},
                                     {id: 43, number: 'LT-3', applyall: false, bydebttype: true}]
                """);
        // 42 clashes with the all-org 41 and lacks fund-use rows. Its filled debt-type entry gives
        // no error.
        assertEquals(List.of("LT-2: 保存失败。已存在适用所有组织的“阈值”设置记录。",
                "LT-2: 保存失败，开启“按大额资金用途设置”参数时，应维护“大额资金用途”分录。"), errors("mon_largethreshold", "save", 42));
        // 43 gets no all-org clash because it is not all-org. It still needs both the
        // applicable-org entry and the debt-type entry.
        assertEquals(List.of("LT-3: 保存失败，关闭“适用所有组织”参数时，应维护“适用组织”分录。",
                "LT-3: 保存失败，开启了“按债务类型设置”参数，应维护“债务类型”分录。"), errors("mon_largethreshold", "save", 43));

        // With 41 disabled, 42 no longer clashes, so only enabled records count as an existing
        // all-org threshold.
        load(ORGS, "mon_largethreshold: [{id: 41, enable: '0', applyall: true}, {id: 42, number: 'LT-2', enable: '1', applyall: true}]");
        assertEquals(List.of(), errors("mon_largethreshold", "save", 42));
    }

    @Test
    void repeatOrgsLeaveOutTheRecordItselfAndDisabledThresholds() {
        // 41 shares org 1, 43 shares org 2 but is disabled, and 44 shares org 3. 42 lists all
        // three orgs and is not counted against itself.
        load(ORGS, """
                mon_largethreshold: [{id: 41, enable: '1', orgentity: [{o_org: {id: 1}}]},
                                     {id: 42, number: 'LT-2', enable: '1', orgentity: [{o_org: {id: 1}}, {o_org: {id: 2}}, {o_org: {id: 3}}]},
                                     {id: 43, enable: '0', orgentity: [{o_org: {id: 2}}]},
                                     {id: 44, enable: '1', orgentity: [{o_org: {id: 3}}]}]
                """);
        // Head and Leaf appear in 42's entry order, joined by a comma with no space.
        assertEquals(List.of("LT-2: 上报组织“Head,Leaf”已设置阈值，不允许再次启用。"), errors("mon_largethreshold", "enable", 42));
    }

    @Test
    void matchRuleEnablePassesWhenNoEnabledRuleHasTheBillType() {
        // The only enabled rule, 81, has another bill type, and the target 82 is itself disabled.
        load("mon_matchrules: [{id: 81, billtype: 'cas_recbill', enable: '1'}, {id: 82, billtype: 'cas_paybill', enable: '0'}]");
        assertEquals(List.of(), errors("mon_matchrules", "enable", 82));
    }

    @Test
    void reportAndWithdrawChecksOfLargeFundDetailBills() {
        // 71 and 72 have billstatus C, with report status "upsuccess" and "waitup". 73 has status
        // A and no report status.
        load("""
                mon_largefunddetail: [{id: 71, billno: 'LFD-1', billstatus: 'C', upstatus: 'upsuccess'},
                                      {id: 72, billno: 'LFD-2', billstatus: 'C', upstatus: 'waitup'},
                                      {id: 73, billno: 'LFD-3', billstatus: 'A'}]
                """);
        assertEquals(List.of("LFD-1: 只有“待上报”或“上报失败”状态的单据，才能上报。"), errors("mon_largefunddetail", "updata", 71));
        assertEquals(List.of(), errors("mon_largefunddetail", "updata", 72));
        assertEquals(List.of(), errors("mon_largefunddetail", "unupdata", 71));
        // 73 gets both withdraw errors, status check first, so a failed check does not stop the
        // next.
        assertEquals(List.of("LFD-3: 单据状态为“已审核”，才能反上报。", "LFD-3: 状态为“上报成功”，才能反上报。"),
                errors("mon_largefunddetail", "unupdata", 73));
    }
}
