/*
 * Checks of a large-fund threshold record (mon_largethreshold) against the other enabled
 * thresholds and its own entries.
 */
package kd.tmc.sar.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Every query goes through otherEnabled, so the threshold being checked never matches itself and
 * disabled thresholds never conflict with it.
 */
public class LargeFundHelper {
    private static final String ENTITY = "mon_largethreshold";

    /** Whether another enabled threshold applies to all orgs. */
    public static boolean existApplyAll(DynamicObject threshold) {
        // True when any record other than this one is enabled with applyall set. The threshold's
        // own applyall is not read here.
        return TmcDataServiceHelper.exists(ENTITY, new QFilter[]{otherEnabled(threshold), new QFilter("applyall", "=", Boolean.TRUE)});
    }

    /** Names of this threshold's orgs that another enabled threshold lists too. */
    public static List<String> getRepeatOrg(DynamicObject threshold) {
        // Holds the org ids taken from every other enabled threshold, matched below against the pk
        // values of this threshold's orgs.
        Set<Object> otherOrgIds = new HashSet<>();
        for (DynamicObject other : TmcDataServiceHelper.loadFromCache(ENTITY, "id,orgentity.o_org", otherEnabled(threshold).toArray()).values()) {
            otherOrgIds.addAll(QFilter.values(other, "orgentity.o_org"));
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject row : threshold.getDynamicObjectCollection("orgentity")) {
            DynamicObject org = row.getDynamicObject("o_org");
            // Rows without an org are skipped, and a name already taken is not added again, so the
            // list keeps first-seen order without repeats. For example, org 1 shared with another
            // threshold gives ["Head"] even if it is listed twice here.
            if (org != null && otherOrgIds.contains(org.getPkValue()) && !names.contains(org.getString("name"))) {
                names.add(org.getString("name"));
            }
        }
        return names;
    }

    public static boolean largeThresholdApplyOrgValidate(DynamicObject threshold) {
        // False when there is no org entry; applyall is not consulted.
        return !threshold.getDynamicObjectCollection("orgentity").isEmpty();
    }

    public static boolean largeThresholdFundUseValidate(DynamicObject threshold) {
        // Fund-use entries are required only when byfunduse is set. The debt-type check below
        // applies the same rule with bydebttype.
        return !threshold.getBoolean("byfunduse") || !threshold.getDynamicObjectCollection("funduseentity").isEmpty();
    }

    public static boolean largeThresholdDebtTypeValidate(DynamicObject threshold) {
        return !threshold.getBoolean("bydebttype") || !threshold.getDynamicObjectCollection("debttypeentity").isEmpty();
    }

    private static QFilter otherEnabled(DynamicObject threshold) {
        return new QFilter("id", "!=", threshold.getPkValue()).and("enable", "=", BaseEnableEnum.ENABLE.getValue());
    }
}
