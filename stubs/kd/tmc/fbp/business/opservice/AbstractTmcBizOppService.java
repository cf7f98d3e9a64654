// Stand-in for the treasury base module's operation plug-in base, driven by the platform's
// operation runner.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    private OperateOption option;
    private OperationResult operationResult;

    /** Called by the operation runner before process. */
    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onReturnOperation(IOperationResult e) throws KDException {
    }
}
