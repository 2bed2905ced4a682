package app.lorbeto;

/**
 * Per-layout overrides of the song, lyric and cruise settings, read from a layout JSON's "prefs"
 * object. Each value counts only when its has-flag is set; otherwise the configured setting
 * applies.
 */
public final class HudLayoutOverride {
    public boolean hasSongComponentWidth;
    public int songComponentWidth;
    public boolean hasSongLyricComponentWidth;
    public int songLyricComponentWidth;
    public boolean hasSongCenterAligned;
    public boolean songCenterAligned;
    public boolean hasSongMergeLyricEnabled;
    public boolean songMergeLyricEnabled;
    public boolean hasSongLyricTwoLineEnabled;
    public boolean songLyricTwoLineEnabled;
    public boolean hasLaneSmallThreshold;
    public int laneSmallThreshold;
    public boolean hasLaneCenterAligned;
    public boolean laneCenterAligned;
    public boolean hasTrafficLightCenterAligned;
    public boolean trafficLightCenterAligned;
}
