package app.hud.settings;

import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import cn.velmetra.activity.MainActivity;

public final class HudController {
    public final MainActivity activity;
    public final View rootView;
    public final ActivityResultLauncher documentLauncher;

    public HudController(MainActivity activity, View rootView, ActivityResultLauncher documentLauncher) {
        this.activity = activity;
        this.rootView = rootView;
        this.documentLauncher = documentLauncher;
    }
}
