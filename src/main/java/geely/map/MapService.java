package geely.map;

/**
 * A navigation data source that MapServiceManager keeps in its list.
 */
public interface MapService {
    /** Connects to the map app. */
    void start();

    /** Starts or stops handling the map app's packets. */
    void setActive(boolean active);

    /** Disconnects and hides everything it showed. */
    void destroy();
}
