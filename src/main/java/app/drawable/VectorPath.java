/*
 * Holds a named vector path's segment array and flags. It has a copy constructor, and its setter
 * reuses the existing segment objects when PathDataUtils.canMorph accepts the incoming array,
 * otherwise it swaps in a copy.
 */
package app.drawable;

import path.PathSegment;

import pathutil.PathDataUtils;

public abstract class VectorPath extends VectorPathBase {
    public String pathName;
    public int pathFlags;
    public PathSegment[] pathData = null;
    public int changingConfigurations = 0;

    public VectorPath() {
    }

    /**
     * changingConfigurations is not copied here, so a copy starts with 0.
     */
    public VectorPath(VectorPath other) {
        this.pathName = other.pathName;
        this.pathFlags = other.pathFlags;
        this.pathData = PathDataUtils.deepCopyNodes(other.pathData);
    }

    public PathSegment[] getPathData() {
        return this.pathData;
    }

    public String getPathName() {
        return this.pathName;
    }

    public void setPathData(PathSegment[] nodes) {
        int j = 0;
        // When canMorph rejects the pair, the field is replaced by the array that deepCopyNodes
        // returns instead of holding the caller's array.
        if (!PathDataUtils.canMorph(this.pathData, nodes)) {
            this.pathData = PathDataUtils.deepCopyNodes(nodes);
            return;
        }
        // Compatible structure: copy the values in place
        PathSegment[] currentNodes = this.pathData;
        // This loop writes into the current node objects, so it needs at least nodes.length
        // current entries and params arrays at least as long as the incoming ones. Code only gets
        // here after canMorph returned true.
        for (int i = 0; i < nodes.length; i++) {
            currentNodes[i].type = nodes[i].type;
            while (true) {
                float[] params = nodes[i].params;
                if (j >= params.length) {
                    break;
                }
                currentNodes[i].params[j] = params[j];
                j++;
            }
            // Resetting j makes the next node's params copy start at index 0.
            j = 0;
        }
    }
}
