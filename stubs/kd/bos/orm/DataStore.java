// Stand-in for the host platform's database: an in-memory store of records by entity, read from and
// written back to a JSON data file { "<entity>": [ {record}, ... ] }.
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))
            .enable(SerializationFeature.INDENT_OUTPUT);
    private static final String DATE = "yyyy-MM-dd";
    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<Long, DynamicObject> BY_ID = new LinkedHashMap<>();

    private DataStore() {
    }

    private static void clear() {
        ENTITIES.clear();
        BY_ID.clear();
    }

    public static void load(File file) throws IOException {
        loadJson(MAPPER.readTree(file));
    }

    /** Replaces the store with the records of a data file's text. */
    public static void loadJson(JsonNode root) {
        clear();
        List<Object[]> references = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entity = it.next();
            for (JsonNode node : entity.getValue()) {
                put((DynamicObject) read(entity.getKey(), node, references));
            }
        }
        for (Object[] ref : references) {
            DynamicObject target = BY_ID.get((Long) ref[2]);
            if (target == null) {
                target = new DynamicObject(new DynamicObjectType(null));
                target.set("id", ref[2]);
            }
            ((DynamicObject) ref[0]).set((String) ref[1], target);
        }
    }

    private static Object read(String name, JsonNode node, List<Object[]> references) {
        if (node.isObject()) {
            DynamicObject record = new DynamicObject(new DynamicObjectType(name));
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                JsonNode value = field.getValue();
                if (value.isObject() && value.size() == 1 && value.has("id")) {
                    references.add(new Object[]{record, field.getKey(), value.get("id").asLong()});
                } else {
                    record.set(field.getKey(), read(field.getKey(), value, references));
                }
            }
            return record;
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            for (JsonNode row : node) {
                DynamicObject entry = (DynamicObject) read(name, row, references);
                rows.add(entry);
                if (entry.get("seq") == null) {
                    entry.set("seq", (long) rows.size());
                }
            }
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isTextual() && node.asText().matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat(DATE).parse(node.asText());
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return node.isNull() ? null : node.asText();
    }

    public static void save(File file) throws IOException {
        Map<String, List<Object>> root = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entity : ENTITIES.entrySet()) {
            List<Object> records = new ArrayList<>();
            for (DynamicObject record : entity.getValue()) {
                records.add(writeFields(record));
            }
            root.put(entity.getKey(), records);
        }
        MAPPER.writeValue(file, root);
    }

    private static Object write(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(writeFields(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return Collections.singletonMap("id", ((DynamicObject) value).getPkValue());
        }
        return value instanceof Date ? new SimpleDateFormat(DATE).format((Date) value) : value;
    }

    private static Map<String, Object> writeFields(DynamicObject record) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
            fields.put(field.getKey(), write(field.getValue()));
        }
        return fields;
    }

    public static List<DynamicObject> list(String entity) {
        List<DynamicObject> records = ENTITIES.get(entity);
        return records == null ? new ArrayList<>() : records;
    }

    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : list(entity)) {
            if (QFilter.testAll(record, filters)) {
                found.add(record);
            }
        }
        return found;
    }

    public static DynamicObject get(Object id) {
        return id == null ? null : BY_ID.get(((Number) id).longValue());
    }

    /** Adds or keeps a record; one without id gets the next free id. */
    public static void put(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            long max = 0L;
            for (Long used : BY_ID.keySet()) {
                max = Math.max(max, used);
            }
            record.set("id", max + 1);
        }
        long key = ((Number) record.getPkValue()).longValue();
        if (BY_ID.put(key, record) != record) {
            ENTITIES.computeIfAbsent(record.getDataEntityType().getName(), k -> new ArrayList<>()).add(record);
        }
    }

    public static void remove(Object id) {
        DynamicObject record = BY_ID.remove(((Number) id).longValue());
        if (record != null) {
            list(record.getDataEntityType().getName()).remove(record);
        }
    }
}
