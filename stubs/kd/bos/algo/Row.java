// Stand-in for the host platform's query result row: values keyed by the select names.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }
}
