// Stand-in for the host platform's query filter, evaluated on the in-memory records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Each item: "and" or "or", then the filter; applied left to right after this one. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        boolean result = false;
        for (Object v : values(record, property)) {
            result |= compare(v);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject record, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(record)) {
                return false;
            }
        }
        return true;
    }

    /** Values at a dotted path: references are followed, entry rows fan out, a reference ends as its id. */
    public static List<Object> values(Object current, String path) {
        if (current instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) current) {
                all.addAll(values(row, path));
            }
            return all;
        }
        if (path.isEmpty() || !(current instanceof DynamicObject)) {
            return Collections.singletonList(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        }
        int dot = path.indexOf('.');
        Object next = ((DynamicObject) current).getValues().get(dot < 0 ? path : path.substring(0, dot));
        return values(next, dot < 0 ? "" : path.substring(dot + 1));
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            // Only =, !=, in, not in, >= and <= are evaluated in this stub. Any other compare
            // type, such as > or like, throws IllegalArgumentException here, while the platform's
            // filter also accepts those.
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        for (Object option : options) {
            if (same(actual, option)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) {
            return order(a, b) == 0;
        }
        return Objects.equals(a, b == null ? null : a instanceof String ? b.toString() : b);
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
