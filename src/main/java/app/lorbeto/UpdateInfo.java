package app.lorbeto;

/** An update offered on the notice page: the version, its download link and the file's MD5. */
public final class UpdateInfo {
    public String version;
    public String link;
    public String md5;
    public String releaseNotes;
    public boolean forceUpdate;
    public boolean grayRelease;
    public String grayTag;
}
