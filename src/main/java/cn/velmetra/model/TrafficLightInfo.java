/*
 * Mutable traffic light state: direction, wait rounds, raw status code and both countdowns, with
 * trafficStatus starting as HIDE until it is set.
 */
package cn.velmetra.model;

import geely.map.TrafficLightStatus;

public class TrafficLightInfo {
    public int direction;
    public int waitRound;
    public int rawStatus;
    public int greenCountdown;
    public int redCountdown;
    public TrafficLightStatus trafficStatus = TrafficLightStatus.HIDE;
}
