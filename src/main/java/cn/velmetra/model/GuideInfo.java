/*
 * Mutable holder for one navigation guidance snapshot: road and destination names, icon and type
 * codes, remaining distances and time, and ETA text.
 */
package cn.velmetra.model;

public class GuideInfo {
    public String currentRoadName;
    public String nextRoadName;
    public String destinationName;
    public int iconType;
    public int type;
    public int segRemainDis;
    public int routeRemainDis;
    public int routeRemainTime;
    public String etaText;
}
