// Stand-in for the treasury base module's code rule service: bill numbers unique within an entity.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleHelper {
    private static final Map<String, Integer> LAST_NUMBERS = new HashMap<>();

    /** The entity name and the next free serial, skipping numbers that a record already has. */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        String number;
        do {
            int serial = LAST_NUMBERS.merge(entityName, 1, Integer::sum);
            number = String.format("%s-%06d", entityName.toUpperCase(), serial);
        } while (!DataStore.find(entityName, new QFilter("billno", "=", number).toArray()).isEmpty());
        return number;
    }
}
