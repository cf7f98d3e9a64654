// Stand-in for the treasury base module's validator base, driven by the platform's operation runner.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    private final Map<DynamicObject, List<String>> errorMessages = new LinkedHashMap<>();

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.computeIfAbsent(dataEntity.getDataEntity(), k -> new ArrayList<>()).add(message);
    }

    /** The errors added by validate, by record. */
    public Map<DynamicObject, List<String>> getErrorMessages() {
        return errorMessages;
    }
}
