// Stand-in for the host platform's query data set: the rows of one query, in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row> {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Keeps the first of the rows that hold the same values. */
    public DataSet distinct() {
        Set<Map<String, Object>> seen = new LinkedHashSet<>();
        for (Row row : rows) {
            seen.add(row.getValues());
        }
        List<Row> unique = new ArrayList<>();
        for (Map<String, Object> values : seen) {
            unique.add(new Row(values));
        }
        return new DataSet(unique);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
        rows.clear();
    }
}
