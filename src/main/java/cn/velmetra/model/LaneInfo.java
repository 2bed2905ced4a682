/*
 * Describes one lane by icon id and lane number, with a flag that marks the advised lane; toString
 * gives a compact form for logs.
 */
package cn.velmetra.model;

public class LaneInfo {
    public int iconId;
    public int laneNo;
    public boolean isAdvised;

    /**
     * The two-argument form leaves isAdvised false.
     */
    public LaneInfo(int iconId, int laneNo) {
        this(iconId, laneNo, false);
    }

    public LaneInfo(int iconId, int laneNo, boolean isAdvised) {
        this.iconId = iconId;
        this.laneNo = laneNo;
        this.isAdvised = isAdvised;
    }

    @Override
    public String toString() {
        return "LaneInfo{iconId=" + iconId +
                ", laneNo=" + laneNo +
                ", isAdvised=" + isAdvised + '}';
    }
}
