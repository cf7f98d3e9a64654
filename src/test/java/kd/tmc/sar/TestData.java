/*
 * Turns lenient JSON fragments into the in-memory DataStore and runs named operations through
 * OperationServiceHelper. Tests call load first; run then acts on the loaded records, and records
 * and errors read back what a run left.
 */
package kd.tmc.sar;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Builds the store from parts of a data file and runs operations as the start does. */
final class TestData {
    /**
     * Unquoted names and single quotes let tests write records compactly. Floats are read as exact
     * BigDecimals, so amounts such as 0.995 reach the store unrounded and half-up cases come out
     * as written.
     */
    private static final ObjectMapper LENIENT = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .nodeFactory(JsonNodeFactory.withExactBigDecimals(true)).build();

    private TestData() {
    }

    /** Each part is "entity: [records], ..."; an entity may stand in several parts. */
    static void load(String... parts) {
        ObjectNode root = LENIENT.createObjectNode();
        try {
            for (String part : parts) {
                // Each part is wrapped in braces to parse as one object, and each entity's array
                // is appended to any array already gathered for it. For example, BASE's rate 21
                // and the two rates a test adds end up in one bd_exrate array.
                LENIENT.readTree("{" + part + "}").fields()
                        .forEachRemaining(e -> root.withArrayProperty(e.getKey()).addAll((ArrayNode) e.getValue()));
            }
        } catch (JsonProcessingException e) {
            // Malformed text fails as an unchecked exception, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
        DataStore.loadJson(root);
    }

    static OperationResult run(String entity, String operation, long id, String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            // Splits only at the first '=', so a value may itself hold '='. A variable without '='
            // throws ArrayIndexOutOfBoundsException.
            String[] nameValue = variable.split("=", 2);
            option.setVariableValue(nameValue[0], nameValue[1]);
        }
        // Each call runs the operation on one record id.
        return OperationServiceHelper.executeOperate(operation, entity, new Object[]{id}, option);
    }

    static List<String> errors(String entity, String operation, long id) {
        return run(entity, operation, id).getErrors();
    }

    static List<DynamicObject> records(String entity) {
        return DataStore.list(entity);
    }
}
