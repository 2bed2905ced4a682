/*
 * Groups an annotations object, a list of entries and an optional primary key id. Equality covers
 * all three, while the hash covers only the first two.
 */
package app.model;

import java.util.List;
import java.util.Objects;

public final class AnnotatedEntries {
    public final AdbTaskRunner annotations;
    public final List entries;
    public final Integer primaryKeyId;

    public AnnotatedEntries(AdbTaskRunner adbTaskRunner, List list, Integer num) {
        this.annotations = adbTaskRunner;
        this.entries = list;
        this.primaryKeyId = num;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AnnotatedEntries)) {
            return false;
        }
        AnnotatedEntries annotatedEntries = (AnnotatedEntries) obj;
        return this.annotations.equals(annotatedEntries.annotations) && this.entries.equals(annotatedEntries.entries) && Objects.equals(this.primaryKeyId, annotatedEntries.primaryKeyId);
    }

    /**
     * primaryKeyId is left out of the hash. This stays consistent with equals, since equal objects
     * always match on annotations and entries, but objects that differ only in primaryKeyId share
     * a hash.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(this.annotations, this.entries);
    }

    @Override
    public final String toString() {
        return String.format("(annotations=%s, entries=%s, primaryKeyId=%s)", this.annotations, this.entries, this.primaryKeyId);
    }
}
