package path;

/**
 * Stand-in for AndroidX's PathParser.PathDataNode (renamed path.PathSegment; not served here): one
 * path command and its parameters.
 */
public class PathSegment {
    public char type;
    public float[] params;

    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    public PathSegment(PathSegment other) {
        this.type = other.type;
        this.params = other.params.clone();
    }
}
