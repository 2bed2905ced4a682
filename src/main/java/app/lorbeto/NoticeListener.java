package app.lorbeto;

/**
 * Receives either a failure message or received update information.
 */
public interface NoticeListener {
    /**
     * Called when the request fails.
     * @param error Error message
     */
    void onError(String error);

    /**
     * Called when update info has been received.
     * @param result the received info
     */
    void onUpdateInfoReceived(UpdateInfo result);
}
