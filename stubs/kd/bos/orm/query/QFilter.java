// Stand-in for the host platform's QFilter: a condition "property compare value" with further
// filters joined on by and/or, read left to right. The store of the stand-in evaluates it
// (kd.bos.servicehelper.DataStore). It converts to JSON and back through its fields.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    /** One of = != > >= < <= in "not in" like (kept lower case). */
    private String cp;
    /** For in / not in: a Collection or an array. */
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins the filter onto this one and returns this one. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Joins the filter onto this one and returns this one. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined onto this one; recursive adds those joined onto them, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op.toUpperCase()).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        /** "and" or "or". */
        private String op;
        private QFilter filter;

        private QFilterNest() {
        }

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
