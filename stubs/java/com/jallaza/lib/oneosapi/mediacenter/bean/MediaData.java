// Stand-in for the OneOS API SDK's MediaData bean (not served here): the fields the app fills.
package com.jallaza.lib.oneosapi.mediacenter.bean;

import android.graphics.Bitmap;

public class MediaData {
    public String id;
    public String name;
    public String artist;
    public String albumName;
    public Bitmap albumCover;
    public String albumCoverUri;
    public long duration;
}
