/*
 * Checks a large-fund threshold record on save and adds one error for each rule that fails, rather
 * than stopping at the first. A record with applyall set must not clash with an existing
 * all-organizations threshold. A record without it must have applicable-organization entries and
 * must not repeat organizations that already have a threshold. Whatever applyall is,
 * LargeFundHelper also checks the fund-use and debt-type entries. Unlike the enable check, this
 * one reads the entity as passed in and does not reload it.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;
import kd.tmc.sar.common.helper.LargeFundHelper;

/**
 * @desc  大额资金阈值设置-保存校验
 */
public class LargeThresholdSaveValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();

            if (dynamicObject.getBoolean("applyall")){
                if (LargeFundHelper.existApplyAll(dynamicObject)) {
                    addErrorMessage(entity, ResManager.loadKDString("保存失败。已存在适用所有组织的“阈值”设置记录。", "LargeThresholdSaveValidator_0", "tmc-sar-business"));
                }
            }else {
                // No continue follows this error, so a record with no organization entries is
                // still run through the repeat-organization check.
                if (!LargeFundHelper.largeThresholdApplyOrgValidate(dynamicObject)){
                    addErrorMessage(entity, ResManager.loadKDString("保存失败，关闭“适用所有组织”参数时，应维护“适用组织”分录。", "LargeThresholdSaveValidator_3", "tmc-sar-business"));
                }
                // A non-empty result names the clashing organizations, joined into one string for
                // %1$s.
                List<String> orgNames = LargeFundHelper.getRepeatOrg(dynamicObject);
                if (EmptyUtil.isNoEmpty(orgNames)) {
                    String orgNamesStr = StringUtils.listToString(orgNames);
                    addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败，上报组织“%1$s”已设置阈值。", "LargeThresholdSaveValidator_1", "tmc-sar-business"), orgNamesStr));
                }
            }
            // These two checks run in both branches, so a record without applyall can collect up
            // to four errors in a single save.
            if (!LargeFundHelper.largeThresholdFundUseValidate(dynamicObject)) {
                addErrorMessage(entity, ResManager.loadKDString("保存失败，开启“按大额资金用途设置”参数时，应维护“大额资金用途”分录。", "LargeThresholdSaveValidator_2", "tmc-sar-business"));
            }
            if (!LargeFundHelper.largeThresholdDebtTypeValidate(dynamicObject)) {
                addErrorMessage(entity, ResManager.loadKDString("保存失败，开启了“按债务类型设置”参数，应维护“债务类型”分录。", "LargeThresholdSaveValidator_4", "tmc-sar-business"));
            }
        }
    }
}
