// Stand-in for the OneOS API SDK's MediaCenterConstant (not served here). The app sends the
// ordinals; the stand-in media center reads them back by the same enums.
package com.jallaza.lib.oneosapi.mediacenter.constant;

public final class MediaCenterConstant {
    private MediaCenterConstant() {
    }

    public enum AudioSource {
        AUDIO_SOURCE_UNKNOWN,
        AUDIO_SOURCE_ONLINE,
        AUDIO_SOURCE_LOCAL,
        AUDIO_SOURCE_BT,
        AUDIO_SOURCE_RADIO,
        AUDIO_SOURCE_USB
    }

    public enum AppSource {
        UNKNOWN,
        FLYME_MUSIC,
        FANDENG,
        KUGOU,
        QQ_MUSIC,
        KUWO,
        XIMALAYA,
        BT_MUSIC,
        RADIO
    }

    public enum PlayState {
        MUSIC_STATE_STOP,
        MUSIC_STATE_PLAY,
        MUSIC_STATE_PAUSE
    }
}
