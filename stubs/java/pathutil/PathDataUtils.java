package pathutil;

import path.PathSegment;

/**
 * Stand-in for AndroidX's PathParser helpers (renamed pathutil.PathDataUtils; not served here).
 */
public final class PathDataUtils {
    private PathDataUtils() {
    }

    public static PathSegment[] deepCopyNodes(PathSegment[] source) {
        if (source == null) {
            return null;
        }
        PathSegment[] copy = new PathSegment[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new PathSegment(source[i]);
        }
        return copy;
    }

    /** True when both have the same commands with the same parameter counts. */
    public static boolean canMorph(PathSegment[] from, PathSegment[] to) {
        if (from == null || to == null || from.length != to.length) {
            return false;
        }
        for (int i = 0; i < from.length; i++) {
            if (from[i].type != to[i].type || from[i].params.length != to[i].params.length) {
                return false;
            }
        }
        return true;
    }
}
