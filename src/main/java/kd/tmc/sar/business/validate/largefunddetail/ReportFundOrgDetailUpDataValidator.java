/*
 * Checks bills before a large-fund report is sent. Each bill must be audited and must not already
 * be reported successfully, and every rule it fails adds its own error message to that bill.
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
 * @description: 大额资金-上报
 *
 */
public class ReportFundOrgDetailUpDataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        selector.add("billno");
        return selector;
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
            // A null billstatus fails the audit check rather than throwing, because the constant's
            // value is the receiver of equals.
            String billstatus = bill.getString("billstatus");
            // Unlike the withdraw check, only UPSUCESS is rejected here, so a null or any other
            // report status passes. For example, an audited bill whose report failed passes both
            // checks, while an unaudited bill that was reported successfully gets two errors.
            String upstatus = bill.getString("upstatus");
            //已审核的单据才能上报
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                addErrorMessage(extendData,//“单据状态为“已审核”才能上报。”
                        ResManager.loadKDString("单据状态为“已审核”才能上报。","ReportFundOrgDetailUpDataValidator_0", "tmc-sar-business"));
            }
            //上报成功的单据不能再上报
            if (UpStatusEnum.UPSUCESS.getValue().equals(upstatus)) {
                addErrorMessage(extendData,//“只有“待上报”或“上报失败”状态的单据，才能上报。”
                        ResManager.loadKDString("只有“待上报”或“上报失败”状态的单据，才能上报。","ReportFundOrgDetailUpDataValidator_1", "tmc-sar-business"));
            }
        }
    }

}
