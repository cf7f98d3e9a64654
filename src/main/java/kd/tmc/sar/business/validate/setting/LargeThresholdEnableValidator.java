/*
 * Rejects enabling a large-fund threshold record that overlaps an existing threshold. Each entity
 * is first reloaded from mon_largethreshold by primary key. The applyall flag then picks which
 * LargeFundHelper check runs: existApplyAll for records that cover all organizations, or
 * getRepeatOrg for records that list specific organizations. Each failure adds an error to that
 * entity, and the loop always continues.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;
import kd.tmc.sar.common.helper.LargeFundHelper;

/**
 * @desc  大额资金阈值设置-启用校验
 */
public class LargeThresholdEnableValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject selected = entity.getDataEntity();
            // getSelector is not overridden here, so the full record is loaded by primary key
            // before the helper checks read its fields.
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(selected.getPkValue(), "mon_largethreshold");

            if (dynamicObject.getBoolean("applyall")){
                if (LargeFundHelper.existApplyAll(dynamicObject)) {
                    addErrorMessage(entity, ResManager.loadKDString("已设置适用所有组织的阈值，不允许再次启用。", "LargeThresholdEnableValidator_0", "tmc-sar-business"));
                }
            }else {
                // A non-empty list holds the names of organizations that already have a threshold;
                // they are joined into one string and put in place of %1$s.
                List<String> orgNames = LargeFundHelper.getRepeatOrg(dynamicObject);
                if (EmptyUtil.isNoEmpty(orgNames)) {
                    String orgNamesStr = StringUtils.listToString(orgNames);
                    addErrorMessage(entity, String.format(ResManager.loadKDString("上报组织“%1$s”已设置阈值，不允许再次启用。", "LargeThresholdEnableValidator_1", "tmc-sar-business"), orgNamesStr));
                }
            }
        }
    }
}
