// Stand-in for the host platform's permission service: grants are perm_roleperm records
// (role, entitytype, permitem) in the in-memory store.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    /**
     * For each row (entity, source item, target entity, new item, Long[]) every role granted the
     * source item on the entity is granted the new item on the target entity, once. Empty rows are
     * skipped; a malformed row makes the result fail.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        boolean ok = true;
        for (Object[] row : rows) {
            if (row == null || row.length == 0) {
                continue;
            }
            if (row.length != 5 || !(row[0] instanceof String) || !(row[1] instanceof String)
                    || !(row[2] instanceof String) || !(row[3] instanceof String)) {
                info.append("malformed row of ").append(row.length).append(" items\n");
                ok = false;
                continue;
            }
            int added = 0;
            for (DynamicObject grant : DataStore.find("perm_roleperm", new QFilter("entitytype", "=", row[0]).and("permitem", "=", row[1]).toArray())) {
                Object role = grant.get("role");
                QFilter same = new QFilter("entitytype", "=", row[2]).and("permitem", "=", row[3])
                        .and("role", "=", role instanceof DynamicObject ? ((DynamicObject) role).getPkValue() : role);
                if (DataStore.find("perm_roleperm", same.toArray()).isEmpty()) {
                    DynamicObject newGrant = new DynamicObject(new DynamicObjectType("perm_roleperm"));
                    newGrant.set("role", role);
                    newGrant.set("entitytype", row[2]);
                    newGrant.set("permitem", row[3]);
                    DataStore.put(newGrant);
                    added++;
                }
            }
            info.append(row[0]).append(' ').append(row[1]).append(" -> ").append(row[2]).append(' ')
                    .append(row[3]).append(": ").append(added).append(" grants added\n");
        }
        return new PermResult(ok);
    }
}
