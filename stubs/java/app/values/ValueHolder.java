package app.values;

/**
 * Stand-in for Material's EdgeTreatment (renamed app.values.ValueHolder; not served here): a
 * straight edge.
 */
public class ValueHolder {
    public boolean forceIntersection() {
        return false;
    }
}
