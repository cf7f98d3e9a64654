/*
 * Validator for the debt detail report operation that makes the framework load the bill status and
 * report status fields along with the base selector.
 */
package kd.tmc.sar.business.validate.debt;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 归垫明细表-上报
 *
 */
public class DebtDetailBillUpdataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the list from the base class, so every field the base already selects stays
        // selected.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("upstatus");
        return selector;
    }

    /**
     * 校验
     * @param dataEntity
     * @throws KDBizException
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
        }
    }

}
