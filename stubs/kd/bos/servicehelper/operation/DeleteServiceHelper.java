// Stand-in for the host platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType entityType, Object[] ids) {
        int deleted = 0;
        for (Object id : ids) {
            DynamicObject record = DataStore.get(id);
            if (record != null && entityType.getName().equals(record.getDataEntityType().getName())) {
                DataStore.remove(id);
                deleted++;
            }
        }
        return deleted;
    }
}
