/*
 * Checks bills before a large-fund report is withdrawn. For each bill it reads billstatus and
 * upstatus, which getSelector asks the framework to load. It adds an error unless the bill is
 * audited and its report has succeeded.
 */
package kd.tmc.sar.business.validate.largefunddetail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.sar.common.enums.UpStatusEnum;

/**
 * @description: 大额资金-反上报
 *
 */
public class ReportFundOrgDetailUnUpDataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        selector.add("billno");
        return  selector;
    }

    /**
     * 校验
     * @param dataEntity
     * @throws KDBizException
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            // 当前单据
            DynamicObject bill = extendData.getDataEntity();
            // The constant sits on the left of equals, so a null field counts as a mismatch and
            // yields the error message instead of an exception.
            String billstatus = bill.getString("billstatus");
            // The two checks are independent, so a bill that is neither audited nor successfully
            // reported gets both messages. Any upstatus other than UPSUCESS, null included, is
            // rejected.
            String upstatus = bill.getString("upstatus");
            //已审核状态 才能反上报
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                addErrorMessage(extendData,//“单据状态为“已审核”，才能反上报。”
                        ResManager.loadKDString("单据状态为“已审核”，才能反上报。","ReportFundOrgDetailUnUpDataValidator_0", "tmc-sar-business"));
            }
            //上报成功状态的才能反上报
            if (!UpStatusEnum.UPSUCESS.getValue().equals(upstatus)) {
                addErrorMessage(extendData,//“状态为“上报成功”，才能反上报。”
                        ResManager.loadKDString("状态为“上报成功”，才能反上报。","ReportFundOrgDetailUnUpDataValidator_1", "tmc-sar-business"));
            }
        }
    }

}
