// Stand-in for the host platform's operation service: runs an entity operation through the
// plug-ins that plugins.properties binds to it.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class OperationServiceHelper {

    /**
     * Loads the records, runs each bound validator, drops the records with errors, runs the bound
     * operation plug-ins on the rest, applies the status of submit, audit and enable, then hands
     * the result to the plug-ins' onReturnOperation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            List<DynamicObject> records = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject record = DataStore.get(id);
                if (record != null && entityNumber.equals(record.getDataEntityType().getName())) {
                    records.add(record);
                }
            }
            List<Object> plugins = plugins(entityNumber + "." + operationKey);
            for (Object plugin : plugins) {
                if (plugin instanceof AbstractTmcBizOppValidator) {
                    AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) plugin;
                    validator.getSelector();
                    List<ExtendedDataEntity> entities = new ArrayList<>();
                    for (DynamicObject record : records) {
                        entities.add(new ExtendedDataEntity(record));
                    }
                    validator.validate(entities.toArray(new ExtendedDataEntity[0]));
                    for (Map.Entry<DynamicObject, List<String>> error : validator.getErrorMessages().entrySet()) {
                        records.remove(error.getKey());
                        result.setSuccess(false);
                        for (String message : error.getValue()) {
                            result.getErrors().add(label(error.getKey()) + ": " + message);
                        }
                    }
                }
            }
            for (Object plugin : plugins) {
                if (plugin instanceof AbstractTmcBizOppService) {
                    AbstractTmcBizOppService service = (AbstractTmcBizOppService) plugin;
                    service.getSelector();
                    service.initialize(option, result);
                    if (!records.isEmpty()) {
                        service.process(records.toArray(new DynamicObject[0]));
                    }
                }
            }
            for (DynamicObject record : records) {
                if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
                    record.set("billstatus", ("submit".equals(operationKey) ? BillStatusEnum.SUBMIT : BillStatusEnum.AUDIT).getValue());
                } else if ("enable".equals(operationKey)) {
                    record.set("enable", BaseEnableEnum.ENABLE.getValue());
                }
            }
            for (Object plugin : plugins) {
                if (plugin instanceof AbstractTmcBizOppService) {
                    ((AbstractTmcBizOppService) plugin).onReturnOperation(result);
                }
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** New instances of the classes bound to a key of plugins.properties ("entity.operation" or "upgrade"). */
    public static List<Object> plugins(String key) {
        Properties bindings = new Properties();
        List<Object> plugins = new ArrayList<>();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/plugins.properties")) {
            bindings.load(in);
            for (String className : bindings.getProperty(key, "").split(",")) {
                if (!className.trim().isEmpty()) {
                    plugins.add(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the plug-ins of " + key, e);
        }
        return plugins;
    }

    private static String label(DynamicObject record) {
        for (String name : new String[]{"billno", "number"}) {
            if (record.getString(name) != null) {
                return record.getString(name);
            }
        }
        return String.valueOf(record.getPkValue());
    }
}
