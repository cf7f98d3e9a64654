// Stand-in for the treasury base module's data helper: loads and saves whole records of the
// in-memory store (the select fields are not needed to narrow them).
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : DataStore.find(entityName, filters)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> records = DataStore.find(entityName, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject record = DataStore.get(pk);
        return record != null && entityName.equals(record.getDataEntityType().getName()) ? record : null;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.put(dataEntity);
        }
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }
}
