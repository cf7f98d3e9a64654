/*
 * Stops a record from being enabled when another record with the same bill type is already
 * enabled. For each entity, validate reads billtype and asks TmcDataServiceHelper whether any row
 * of the entity's own data type has that bill type with enable equal to "1". If one does, or an
 * earlier record of the same batch has that bill type, it adds an error to that entity and goes
 * on, so every selected record is checked.
 */
package kd.tmc.sar.business.validate.setting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @desc 启用校验器
 */
public class FundMatchRuleEnableValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds billtype and enable to the fields loaded for the operation, so validate can read
        // billtype from the data entity.
        List<String> selector = super.getSelector();
        selector.add("billtype");
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<String> batchBillTypes = new HashSet<>();
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();

            String billtype = dynamicObject.getString("billtype");

            QFilter qFilter = new QFilter("billtype", "=", billtype);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The entity name comes from the object itself, so the lookup runs against whichever
            // entity this validator is bound to.
            boolean exists = TmcDataServiceHelper.exists(dynamicObject.getDataEntityType().getName(), new QFilter[]{qFilter,enableFilter});
            if (exists || !batchBillTypes.add(billtype)) {
                addErrorMessage(entity, ResManager.loadKDString("启用失败，该单据类型已存在其它“已启用”的匹配规则。", "FundMatchRuleEnableValidator_0", "tmc-sar-business"));
            }
        }
    }

}
