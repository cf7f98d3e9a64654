/*
 * Supplies the base upgrade service with permission rows for the fund report entities.
 */
package kd.tmc.sar.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

public class OpAuthUpgradeService extends AbstractAuthUpgradeService {
    private static final String PERM_QXSAR0001 = "5+T35Y91QK7G"; //大额资金上报
    private static final String PERM_QXSAR0002 = "5+T3=C4IV5/P"; //资金归垫数据申报表

    // 基类会回调此处返回参数
    @Override
    protected List<Object[]> getAppIdEntNumMapObjList() {
        List<Object[]> list = new ArrayList<>(10);
        list.add(buildAuthObj("mon_reportfundorg", PERM_QXSAR0001));
        list.add(buildAuthObj("mon_reportfundorg", PERM_QXSAR0002));
        list.add(buildAuthObj("mon_reportfundorg", "4730fc9e000000ac"));
        list.add(buildAuthObj("mon_largethreshold", "4730fc9e000000ac"));
        list.add(buildAuthObj("mon_fundsumbill", "2XZQFBQYJHWN"));
        return list;
    }

    /**
     * Builds a five-item row: the entity number, the fixed source permission id 47150e89000000ac,
     * the entity number again, the new permission id and an empty Long array. For example,
     * buildAuthObj("mon_fundsumbill", "2XZQFBQYJHWN") pairs that source id with 2XZQFBQYJHWN on
     * mon_fundsumbill.
     */
    private Object[] buildAuthObj(String entity, String newPerm) {
        return new Object[] {entity, "47150e89000000ac", entity, newPerm, new Long[] {} };
    }
}
