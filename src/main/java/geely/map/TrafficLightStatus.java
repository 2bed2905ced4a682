/*
 * Display states onto which parseTrafficLight maps raw light codes.
 */
package geely.map;

public enum TrafficLightStatus {
    HIDE,
    GREEN,
    RED,
    YELLOW
}
