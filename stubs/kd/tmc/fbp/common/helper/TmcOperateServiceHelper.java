// Stand-in for the treasury base module's operation helper: hands on to the platform's operation runner.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
    }
}
