// Stand-in for the host platform's query service: flat rows of the in-memory records.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (Map<String, Object> values : select(entityName, selectFields, filters)) {
            result.addNew().getValues().putAll(values);
        }
        return result;
    }

    /**
     * orderBys is ignored here, so the rows keep the order DataStore.find returns them in, unlike
     * the platform's query service, which sorts the DataSet by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : select(entityName, selectFields, filters)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /**
     * One map a matching record; each select item is a path or paths joined by "+", optionally
     * "as alias"; a reference gives its id.
     */
    private static List<Map<String, Object>> select(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.find(entityName, filters)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String item : selectFields.split(",")) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                String[] paths = parts[0].split("\\+");
                Object value = value(record, paths[0]);
                for (int i = 1; i < paths.length; i++) {
                    Object more = value(record, paths[i]);
                    value = (value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()))
                            .add(more == null ? BigDecimal.ZERO : new BigDecimal(more.toString()));
                }
                row.put((parts.length > 1 ? parts[1] : parts[0]).trim(), value);
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object value(DynamicObject record, String path) {
        List<Object> values = QFilter.values(record, path.trim());
        return values.isEmpty() ? null : values.get(0);
    }
}
