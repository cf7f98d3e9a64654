/*
 * Checks a report-fund-organization setting on save, so that an organization belongs to only one
 * enabled setting record. A record without applyall must have bank-account entries; if it has
 * none, it gets one error and no further checks. Next, the record's reporting org is searched for
 * as a collection org in enabled mon_reportfundorg records. Only when there is no such match and
 * collect is on are the collection-org entries checked. Each entry must differ from the reporting
 * org and must not appear as a collection org or a reporting org in another enabled record.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc  上报资金组织保存校验
 */
public class ReportFundOrgSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Fields that both queries read from mon_reportfundorg; only number is used, to name the
     * clashing record in the error text.
     */
    private static final String REPORTFUNDORG_SET = "org, number";

    @Override
    public List<String> getSelector() {
        // Adds the header and entry fields that validate reads, including org.id and c_org, to the
        // loaded data.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("org.id");
        selector.add("number");
        selector.add("name");
        selector.add("applyall");
        selector.add("accountentity");
        selector.add("c_org");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            if (!dynamicObject.getBoolean("applyall")){
                DynamicObjectCollection accountEntities = dynamicObject.getDynamicObjectCollection("accountentity");
                if (EmptyUtil.isEmpty(accountEntities)){
                    addErrorMessage(entity,ResManager.loadKDString("保存失败。“适用所有账户”条件为“否”时，需维护“取数银行账户信息分录”。","ReportFundOrgSaveValidator_3","tmc-sar-business"));
                    // continue skips all later checks, so a record without account entries gets
                    // only this error.
                    continue;
                }
            }
            // id is used later to leave the record itself out of the collection-org query.
            Long id = dynamicObject.getLong("id");
            Long orgId = dynamicObject.getLong("org.id");
            String orgName = dynamicObject.getString("org.name");
            // Matches enabled records whose collection-org entries contain this record's reporting
            // org.
            QFilter qFilter = new QFilter("collectionorgentity.c_org", "=", orgId);
            qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            DynamicObjectCollection headQuery = QueryServiceHelper.query("mon_reportfundorg", REPORTFUNDORG_SET,
                    qFilter.toArray());
            // Only the first matching record is named in the error, and a match skips the collect
            // checks entirely.
            if (EmptyUtil.isNoEmpty(headQuery)) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败。资金组织“%1$s”在设置记录“%2$s”中已存在，不允许重复设置，请检查。", "ReportFundOrgSaveValidator_1", "tmc-sar-business"), orgName, headQuery.get(0).getString("number")));
            } else if (dynamicObject.getBoolean("collect")) { // 取归集信息
                 DynamicObjectCollection collectionOrgEntities = dynamicObject.getDynamicObjectCollection("collectionorgentity");
                 if (!EmptyUtil.isEmpty(collectionOrgEntities)) {
                     for (DynamicObject cOrgEntity : collectionOrgEntities) {
                         Long cOrgId = cOrgEntity.getDynamicObject("c_org").getLong("id");
                         String cOrgName = cOrgEntity.getDynamicObject("c_org").getString("name");
                         // The first entry equal to the reporting org stops the loop, so entries
                         // after it are not checked.
                         if (orgId.equals(cOrgId)) {
                             addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败。“%1$s”不允许同时设置为“上报组织”及“汇集组织”。", "ReportFundOrgSaveValidator_2", "tmc-sar-business"), cOrgName));
                             break;
                         } else { // 校验
                             // 1.查看汇集组织不在其他记录的汇集信息里
                             // 2.查看汇集组织不在其他记录的上报组织
                             QFilter subQFilter = new QFilter("collectionorgentity.c_org", "=", cOrgId);
                             // Looks for other records that use cOrgId as either a collection org
                             // or a reporting org; the record itself is left out only when it has
                             // an id, and only enabled records count.
                             subQFilter.or("org", "=", cOrgId);
                             if (EmptyUtil.isNoEmpty(id)) {
                                 subQFilter.and("id", "!=", id);
                             }
                             subQFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
                             DataSet subQuery = null;
                             try {
                                // distinct drops repeated org/number rows, so one record is not
                                // reported twice for the same cOrgId.
                                subQuery = QueryServiceHelper.queryDataSet("ReportFundOrgSaveValidator.validate", "mon_reportfundorg", REPORTFUNDORG_SET, subQFilter.toArray(), null).distinct();
                                if (!subQuery.isEmpty()) {
                                    for (Row row : subQuery) {
                                        // Adds one error per clashing record, so a single entry
                                        // can produce several errors.
                                        addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败。资金组织“%1$s”在设置记录“%2$s”中已存在，不允许重复设置，请检查。", "ReportFundOrgSaveValidator_1", "tmc-sar-business"), cOrgName, row.getString("number")));
                                    }
                                }
                             } finally {
                                 // Closing the DataSet in finally releases it even if building or
                                 // adding an error throws.
                                 if (subQuery != null) {
                                     subQuery.close();
                                 }
                             }
                         }

                     }
                 } else {
                     // collect is on but no collection-org entries were filled in.
                     addErrorMessage(entity, ResManager.loadKDString("保存失败。开启了“汇集下级组织”参数，应填写“汇集组织设置”信息。", "ReportFundOrgSaveValidator_0", "tmc-sar-business"));
                 }
             }
        }

    }

}
