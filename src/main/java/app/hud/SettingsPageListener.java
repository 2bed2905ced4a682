/*
 * Switches the settings screen between its pages when a page radio button is checked, building
 * each page on its first visit and only toggling visibility after that. Page views and their
 * controllers are kept in fields of MainActivity, so returning to a page reuses the same views,
 * listeners and controller state. Leaving the HUD page first settles any pending HUD mode and
 * exits preview; then every page is hidden, and the chosen page is inflated if needed, filled from
 * ConfigManager or PushClient values and shown. Saved values are written into the widgets before
 * their listeners are attached, so loading them does not fire the change handlers.
 */
package app.hud;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;
import cn.velmetra.view.TightTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import app.ui.ActivationReceiver;

import app.hud.settings.ClickHandler;
import app.hud.settings.HudController;
import app.hud.settings.HudOptionClickListener;
import app.hud.settings.PushSettingsBinder;
import app.hud.settings.SettingSwitchListener;
import app.hud.settings.SettingsPanel;
import app.hud.settings.HudPreviewModeListener;
import app.hud.settings.HudSettingsClickListener;
import app.hud.settings.HudSettingCheckedListener;
import app.hud.settings.HudSeekBarListener;
import app.hud.settings.SteeringSettingsController;
import app.hud.settings.SwitchCheckedListener;
import app.hud.settings.SettingsClickListener;
import app.hud.settings.SwitchCheckListener;

import widgets.ItemSelectedListener;

import app.lorbeto.PushClient;
import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;

/**
 * 设置页面切换监听器
 */
public final class SettingsPageListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * Host activity. Its fields hold the root view and controller of each page built here; they
     * stay null until that page is first selected and are reused on every later visit.
     */
    final MainActivity activity;

    /**
     * Only stores the activity; no view work happens until the first page change.
     */
    public SettingsPageListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Receives the id of the newly checked page button and works in three steps: settle HUD state
     * when the target is not the HUD page, hide all five page containers, then build the target
     * page once and show it. An id that matches none of the branches, such as rb_page_other,
     * leaves every page hidden.
     */
    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        MainActivity mainActivity = this.activity;

        // Any page other than HUD counts as leaving it, including re-selecting a non-HUD page.
        // hudController stays null until the HUD page has been built once, so nothing happens here
        // before that.
        if (i != R.id.rb_page_hud) {
            HudController hudController = mainActivity.hudController;
            if (hudController != null) {
                // When the mode chosen on the HUD page has not been committed yet, the selection
                // highlight is cleared, currentMode is applied, the committed flag is set and
                // commitHudMode is called with the same mode. While the flag stays true, later
                // page switches skip this block.
                if (hudController != null && !hudController.hudModeCommitted) {
                    hudController.clearSelectedView();
                    hudController.applyHudMode(hudController.currentMode);
                    hudController.hudModeCommitted = true;
                    hudController.commitHudMode(hudController.currentMode);
                }

                // Preview is exited whenever a HUD controller exists, even if the mode was already
                // committed.
                mainActivity.exitHudPreview();
            }
        }

        // Every container is hidden first so at most one page is visible afterwards. The field
        // names do not match the pages: rootView holds the callback page, secondaryView the HUD
        // page, tertiaryView the steering page and hudView the push page.
        if (mainActivity.scrollView != null) {
            mainActivity.scrollView.setVisibility(View.GONE);
        }
        if (mainActivity.rootView != null) {
            mainActivity.rootView.setVisibility(View.GONE);
        }
        if (mainActivity.secondaryView != null) {
            mainActivity.secondaryView.setVisibility(View.GONE);
        }
        if (mainActivity.hudView != null) {
            mainActivity.hudView.setVisibility(View.GONE);
        }
        if (mainActivity.tertiaryView != null) {
            mainActivity.tertiaryView.setVisibility(View.GONE);
        }

        // The manual page is never inflated here; it is shown only if scrollView is already
        // non-null.
        if (i == R.id.rb_page_manual) {
            if (mainActivity.scrollView != null) {
                mainActivity.scrollView.setVisibility(View.VISIBLE);
            }
        } else if (i == R.id.rb_page_callback) {
            // First visit only: obtain the callback page, create its SettingsPanel, bind it and
            // mark the binder ready, then update button visibility.
            View view = mainActivity.rootView;
            if (view == null) {
                // findOrInflateView receives the current field value, which is always null on this
                // path, together with the layout and page ids.
                View callbackPage = mainActivity.findOrInflateView(view, R.id.layout_settings_callback, R.id.page_settings_callback);
                mainActivity.rootView = callbackPage;
                SettingsPanel settingsPanel = new SettingsPanel(mainActivity, callbackPage, mainActivity.permissionLauncher);
                mainActivity.pageBinder = settingsPanel;
                settingsPanel.bind();
                // binderReady becomes true only after bind() returns without throwing.
                mainActivity.binderReady = true;
                Context appContext = AppLog.appContext;
                mainActivity.updateButtonVisibility();
            }
            // The field is read again because findOrInflateView may have returned null, in which
            // case nothing is shown.
            View view1 = mainActivity.rootView;
            if (view1 != null) {
                view1.setVisibility(View.VISIBLE);
            }
        } else if (i == R.id.rb_page_steering) {
            // First visit only: build the steering page and its controller, wire its widgets and
            // register for activation broadcasts.
            View tertiaryView = mainActivity.tertiaryView;
            if (tertiaryView == null) {
                View inflated = mainActivity.findOrInflateView(tertiaryView, R.id.layout_settings_steering, R.id.page_settings_steering);
                mainActivity.tertiaryView = inflated;
                // The controller is created and stored even when inflation returned null; in that
                // case all widget wiring below is skipped.
                SteeringSettingsController steeringCtl = new SteeringSettingsController(mainActivity, inflated);
                mainActivity.steeringController = steeringCtl;
                if (inflated != null) {
                    // 返回按钮
                    MaterialButton btnBack = (MaterialButton) inflated.findViewById(R.id.btn_menu_close_tertiary);
                    if (btnBack != null) {
                        // ClickHandler with code 2 sends the back button's click to the steering
                        // controller.
                        btnBack.setOnClickListener(new ClickHandler(2, steeringCtl));
                    }

                    // 多功能联动开关
                    SwitchMaterial switchMede = (SwitchMaterial) inflated.findViewById(R.id.setting_cluster_media_sync);
                    if (switchMede != null) {
                        // The media sync switch defaults to off when the key has never been saved,
                        // and its listener is attached only after the saved state is shown.
                        switchMede.setChecked(ConfigManager.getInstance().getBoolean("cluster_media_sync_enabled", false));
                        switchMede.setOnCheckedChangeListener(new SettingSwitchListener(2, steeringCtl));
                    }

                    // 单击
                    steeringCtl.setupTriggerControls(1, R.id.setting_steering_single_click_action, R.id.setting_steering_single_click_mode, R.id.tv_status_steering_single_click, R.id.setting_steering_single_click_intent);

                    // 双击
                    steeringCtl.setupTriggerControls(3, R.id.setting_steering_double_click_action, R.id.setting_steering_double_click_mode, R.id.tv_status_steering_double_click, R.id.setting_steering_double_click_intent);
                    
                    // 长按
                    steeringCtl.setupTriggerControls(5, R.id.setting_steering_long_press_action, R.id.setting_steering_long_press_mode, R.id.tv_status_steering_long_press, R.id.setting_steering_long_press_intent);

                    // 上滑
                    steeringCtl.setupTriggerControls(7, R.id.setting_steering_swipe_up_action, R.id.setting_steering_swipe_up_mode, R.id.tv_status_steering_swipe_up, R.id.setting_steering_swipe_up_intent);

                    // 下滑
                    steeringCtl.setupTriggerControls(9, R.id.setting_steering_swipe_down_action, R.id.setting_steering_swipe_down_mode, R.id.tv_status_steering_swipe_down, R.id.setting_steering_swipe_down_intent);

                    // 注册激活状态变更广播
                    IntentFilter filter = new IntentFilter("cn.velmetra.ACTION_ACTIVATION_CHANGED");
                    // The receiver is created and registered only when the controller has none
                    // yet, so each controller registers at most one. Any exception from creating
                    // or registering it is swallowed and the page setup carries on.
                    try {
                        if (steeringCtl.host == null) {
                            steeringCtl.host = new ActivationReceiver(1, steeringCtl);
                            // The receiver is registered on the same activity that mainActivity
                            // refers to.
                            activity.registerReceiver(steeringCtl.host, filter);
                        }
                    } catch (Exception e) {
                    }

                    // 更新状态
                    steeringCtl.updateAdvancedEnabledState();
                }
            }

            // Shows the steering page, whether it was built just now or on an earlier visit.
            View view3 = mainActivity.tertiaryView;
            if (view3 != null) {
                view3.setVisibility(View.VISIBLE);
            }
        } else if (i == R.id.rb_page_hud) {
            // First visit only: build the HUD page and its HudController, load every HUD option
            // from ConfigManager, attach the listeners and run the refresh passes.
            View hudView = mainActivity.secondaryView;
            if (hudView == null) {
                View hudRoot = mainActivity.findOrInflateView(hudView, R.id.layout_settings_hud, R.id.page_settings_hud);
                mainActivity.secondaryView = hudRoot;
                // The controller is assigned even when hudRoot is null, so onPageShown below
                // always has a controller to call.
                mainActivity.hudController = new HudController(mainActivity, hudRoot, mainActivity.documentLauncher);
                HudController hc = mainActivity.hudController;
                if (hudRoot != null) {
                    SwitchMaterial switchHud = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudOpen);
                    SwitchMaterial swidgetHudOpenNav = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudOpenNav);
                    SwitchMaterial swidget_hudAutoHideGear = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudAutoHideGear);

                    // Widget references are stored on the controller so that its refresh methods
                    // and the listeners created below can reach them later.
                    hc.uploadLayout = hudRoot.findViewById(R.id.layout_swidget_hudUpload);
                    hc.languageLayout = hudRoot.findViewById(R.id.layout_swidget_hudLanguage);
                    hc.parkModeSwitch = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudPark);
                    hc.configButton = (Button) hudRoot.findViewById(R.id.btn_configHUD);
                    View layoutHUDPreview = hudRoot.findViewById(R.id.layout_hudPreviewMode);
                    hc.songWidthLayout = hudRoot.findViewById(R.id.layout_setting_hudSongWidth);
                    hc.songWidthSeekBar = (SeekBar) hudRoot.findViewById(R.id.seek_hudWidth);
                    hc.lyricWidthLayout = hudRoot.findViewById(R.id.layout_setting_hudSongLyricWidth);
                    hc.lyricWidthSeekBar = (SeekBar) hudRoot.findViewById(R.id.seek_hudLyricWidth);
                    hc.marqueePauseLayout = hudRoot.findViewById(R.id.layout_setting_hudMarqueePause);
                    hc.marqueePauseSpinner = (Spinner) hudRoot.findViewById(R.id.spinner_hudMarqueePause);
                    hc.lyricTwoLineSwitch = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudLyricTwoLine);
                    hc.lyricCenterSwitch = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudLyricCenter);
                    hc.mergeLyricLayout = hudRoot.findViewById(R.id.layout_swidget_hudMergeLyric);
                    hc.mergeLyricSwitch = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudMergeLyric);
                    hc.songComponentLayout = hudRoot.findViewById(R.id.layout_setting_songComponent);
                    hc.lyricComponentLayout = hudRoot.findViewById(R.id.layout_setting_songLyricComponent);
                    hc.hudIconLayout = hudRoot.findViewById(R.id.layout_setting_hudIcon);
                    hc.marqueePauseItemLayout = hudRoot.findViewById(R.id.layout_setting_marqueePause);
                    // One HudManager instance is shared by several listeners below. The
                    // auto-hide-gear setting is pushed into it from config before any widget shows
                    // that value.
                    HudManager hudManager = HudManager.getInstance(mainActivity);
                    boolean autoHideGear = ConfigManager.getInstance().getBoolean("hud_auto_hide_gear", false);
                    hudManager.setAutoHideGearEnabled(autoHideGear);
                    if (hc.songWidthSeekBar != null) {
                        // The progress value is the width minus 60, so a max of 240 makes the bar
                        // span widths 60 to 300. With the default width of 200 the progress is
                        // 140.
                        hc.songWidthSeekBar.setMax(240);
                        // If clampSongWidth changes the stored value, the clamped width is written
                        // back so config and bar agree.
                        int storedSongWidth = ConfigManager.getInstance().getInt("hud_song_component_width", 200);
                        int songWidth = HudController.clampSongWidth(storedSongWidth);
                        if (storedSongWidth != songWidth) {
                            ConfigManager.getInstance().setInt("hud_song_component_width", songWidth);
                        }

                        // updatingSongWidth is true only while setProgress runs, which marks that
                        // change as made by code rather than by the user.
                        hc.updatingSongWidth = true;
                        hc.songWidthSeekBar.setProgress(songWidth - 60);
                        hc.updatingSongWidth = false;
                        hc.songWidth = songWidth;
                        // HudSeekBarListener code 0 is attached to the song width bar; code 1
                        // below goes to the lyric width bar.
                        hc.songWidthSeekBar.setOnSeekBarChangeListener(new HudSeekBarListener(hc, 0));
                    }
                    // Same scheme as the song width: max 240, offset 60, default 200, clamped by
                    // clampLyricWidth and written back when clamping changes the value.
                    if (hc.lyricWidthSeekBar != null) {
                        hc.lyricWidthSeekBar.setMax(240);
                        int storedLyricWidth = ConfigManager.getInstance().getInt("hud_song_lyric_component_width", 200);
                        int lyricWidth = HudController.clampLyricWidth(storedLyricWidth);
                        if (storedLyricWidth != lyricWidth) {
                            ConfigManager.getInstance().setInt("hud_song_lyric_component_width", lyricWidth);
                        }

                        hc.updatingLyricWidth = true;
                        hc.lyricWidthSeekBar.setProgress(lyricWidth - 60);
                        hc.updatingLyricWidth = false;
                        hc.lyricWidth = lyricWidth;
                        hc.lyricWidthSeekBar.setOnSeekBarChangeListener(new HudSeekBarListener(hc, 1));
                    }
                    if (hc.marqueePauseSpinner != null) {
                        int t;
                        // Spinner labels are built from MARQUEE_PAUSE_SECONDS with an "s" suffix,
                        // so spinner position t always maps to MARQUEE_PAUSE_SECONDS[t].
                        String[] stringArray = new String[HudController.MARQUEE_PAUSE_SECONDS.length];
                        int index = 0;
                        while (index < HudController.MARQUEE_PAUSE_SECONDS.length) {
                            stringArray[index] = HudController.MARQUEE_PAUSE_SECONDS[index] + "s";
                            index = index + 1;
                        }

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, stringArray);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        hc.marqueePauseSpinner.setAdapter(arrayAdapter);
                        // Defaults to 2 seconds when unset. The loop stops at the first index that
                        // holds the saved value, or ends at the array length when no entry
                        // matches.
                        int pauseSeconds = ConfigManager.getInstance().getInt("hud_song_marquee_pause_s", 2);
                        t = 0;
                        while (t < HudController.MARQUEE_PAUSE_SECONDS.length) {
                            if (HudController.MARQUEE_PAUSE_SECONDS[t] == pauseSeconds) {
                                break;
                            } else {
                                t = t + 1;
                            }
                        }
                        // 未找到已保存的值时使用第二项
                        if (t >= HudController.MARQUEE_PAUSE_SECONDS.length) {
                            // Index 1 is used when no entry matches. It is not written back to
                            // config, so the unmatched saved value stays stored.
                            t = 1;
                        }

                        hc.marqueePauseSpinner.setSelection(t);
                        // The shared TightTextView edge pause is set in milliseconds from the
                        // selected entry; for example, an entry of 2 gives 2000 ms.
                        TightTextView.setBounceMarqueeEdgePauseMs(HudController.MARQUEE_PAUSE_SECONDS[t] * 1000L);
                        // ItemSelectedListener code 3 routes spinner choices to the HUD
                        // controller.
                        hc.marqueePauseSpinner.setOnItemSelectedListener(new ItemSelectedListener(3, hc));
                    }

                    // 两行歌词
                    if (hc.lyricTwoLineSwitch != null) {
                        boolean twoLine = ConfigManager.getInstance().getBoolean("hud_song_lyric_two_line_enabled", false);
                        hc.lyricTwoLineSwitch.setChecked(twoLine);
                        // HudSettingCheckedListener codes pick the setting a switch controls: 0
                        // two-line lyrics, 1 centre alignment, 2 merged lyrics, 3 lane centring, 4
                        // traffic-light centring, 5 park mode.
                        hc.lyricTwoLineSwitch.setOnCheckedChangeListener(new HudSettingCheckedListener(hc, 0));
                    }

                    // 行列居中
                    if (hc.lyricCenterSwitch != null) {
                        boolean centerAligned = ConfigManager.getInstance().getBoolean("hud_song_center_aligned", false);
                        hc.lyricCenterSwitch.setChecked(centerAligned);
                        hc.lyricCenterSwitch.setOnCheckedChangeListener(new HudSettingCheckedListener(hc, 1));
                    }

                    // 合并歌词
                    if (hc.mergeLyricSwitch != null) {
                        boolean mergeLyric = ConfigManager.getInstance().getBoolean("hud_song_merge_lyric_enabled", false);
                        // Of the three lyric switches, only the merge switch is loaded under an
                        // updating flag, updatingMergeLyric, which is held true just for the
                        // setChecked call.
                        hc.updatingMergeLyric = true;
                        hc.mergeLyricSwitch.setChecked(mergeLyric);
                        hc.updatingMergeLyric = false;
                        hc.mergeLyricSwitch.setOnCheckedChangeListener(new HudSettingCheckedListener(hc, 2));
                    }
                    if (hc.parkModeSwitch != null) {
                        // Any earlier listener is removed first so the setChecked call below
                        // cannot trigger it. The switch is changed only when its state differs
                        // from the saved value, and updatingParkMode is held true while that
                        // happens.
                        hc.parkModeSwitch.setOnCheckedChangeListener(null);
                        if (hc.parkModeSwitch != null) {
                            boolean hudParkMode = ConfigManager.getInstance().getBoolean("scene_hud_park_mode_enabled", false);
                            if (hc.parkModeSwitch.isChecked() != hudParkMode) {
                                hc.updatingParkMode = true;
                                hc.parkModeSwitch.setChecked(hudParkMode);
                                hc.updatingParkMode = false;
                            }
                        }

                        hc.parkModeSwitch.setOnCheckedChangeListener(new HudSettingCheckedListener(hc, 5));
                    }
                    if (hc.configButton != null) {
                        // HudSettingsClickListener codes in this method: 0 to 5 are the mode and
                        // type buttons, 6 gear P, 7 customize, 8 fillet, 10 config, 11 language
                        // and 12 upload.
                        hc.configButton.setOnClickListener(new HudSettingsClickListener(hc, 10));
                    }
                    // The upload row gets a listener only when the language row is absent from the
                    // layout.
                    if (hc.languageLayout != null) {
                        hc.languageLayout.setOnClickListener(new HudSettingsClickListener(hc, 11));
                    } else if (hc.uploadLayout != null) {
                        hc.uploadLayout.setOnClickListener(new HudSettingsClickListener(hc, 12));
                    }
                    // This first refresh pass runs before snowMode and currentMode are loaded from
                    // config; the refreshes further down run again once they are loaded.
                    hc.refreshLayoutVisibility();
                    hc.refreshSongSettings();

                    if (switchHud != null) {
                        // HUD defaults to enabled when unset. The switch, HudManager and the
                        // lane-navigation and preview rows all follow that value, while the no-nav
                        // container is shown either way.
                        boolean hudEnabled = ConfigManager.getInstance().getBoolean("switch_hud", true);
                        switchHud.setChecked(hudEnabled);
                        hudManager.setHudEnabled(hudEnabled);
                        View laneNavigationLayout = hudRoot.findViewById(R.id.layout_setting_lanNavigation);
                        View noNavContainer = hudRoot.findViewById(R.id.layout_noNavViewContainer);

                        if (laneNavigationLayout != null) {
                            laneNavigationLayout.setVisibility(hudEnabled ? View.VISIBLE : View.GONE);
                        }
                        if (noNavContainer != null) {
                            noNavContainer.setVisibility(View.VISIBLE);
                        }
                        if (layoutHUDPreview != null) {
                            layoutHUDPreview.setVisibility(hudEnabled ? View.VISIBLE : View.GONE);
                        }

                        // SwitchCheckedListener receives the rows whose visibility follows the HUD
                        // switch, along with the preview switch.
                        switchHud.setOnCheckedChangeListener(new SwitchCheckedListener(hc, hudManager, laneNavigationLayout, noNavContainer, layoutHUDPreview, swidgetHudOpenNav));
                    }
                    if (swidgetHudOpenNav != null) {
                        // On a fresh build, preview always starts off in both HudManager and the
                        // floating traffic-light controller. The preview switch is visible only
                        // while the HUD switch is checked.
                        swidgetHudOpenNav.setChecked(false);
                        hudManager.setPreviewMode(false);
                        FloatingTrafficLightController.getInstance(mainActivity).setPreviewMode(false);

                        if (switchHud != null) {
                            swidgetHudOpenNav.setVisibility(switchHud.isChecked() ? View.VISIBLE : View.GONE);
                        }

                        swidgetHudOpenNav.setOnCheckedChangeListener(new HudPreviewModeListener(hc, hudManager));
                    }
                    if (swidget_hudAutoHideGear != null) {
                        // Shows the autoHideGear value read earlier. The gear, song and preview
                        // refreshes run here only when the HUD switch exists in the layout.
                        swidget_hudAutoHideGear.setChecked(autoHideGear);
                        if (switchHud != null) {
                            hc.refreshGearSettings();
                            hc.refreshSongSettings();
                            hc.refreshPreview();
                        }

                        // SettingSwitchListener code 0 acts on HudManager directly rather than on
                        // the controller.
                        swidget_hudAutoHideGear.setOnCheckedChangeListener(new SettingSwitchListener(0, hudManager));
                    }

                    // The lane threshold (default 7) and the two alignment flags are loaded into
                    // the controller before the buttons and switches that show them are wired.
                    hc.laneSmallThreshold = ConfigManager.getInstance().getInt("hud_lane_small_threshold", 7);
                    hc.laneCenterAligned = ConfigManager.getInstance().getBoolean("hud_lane_center_aligned", false);
                    hc.trafficLightCenterAligned = ConfigManager.getInstance().getBoolean("hud_traffic_light_center_aligned", false);

                    // Lane buttons btn_nav_1 to btn_nav_9 pass option values 1 to 9 in group 0.
                    int[] lanNavTypes = new int[]{R.id.btn_nav_1, R.id.btn_nav_2, R.id.btn_nav_3, R.id.btn_nav_4, R.id.btn_nav_5, R.id.btn_nav_6, R.id.btn_nav_7, R.id.btn_nav_8, R.id.btn_nav_9};
                    // The parameter i is reused as a loop counter. This is harmless because the
                    // page branch has already been chosen and its id is not read again.
                    i = 0;
                    for(; i < 9; i++) {
                        Button btn = hudRoot.findViewById(lanNavTypes[i]);
                        if (btn != null) {
                            btn.setOnClickListener(new HudOptionClickListener(i + 1, 0, hc));
                        }
                    }

                    // The red, yellow and green buttons pass values 1 to 3 in group 1.
                    int[] trafficLightTypes = new int[]{R.id.btn_traffic_red, R.id.btn_traffic_yellow, R.id.btn_traffic_green};
                    i = 0;
                    while (i < 3) {
                        Button trafficButton = hudRoot.findViewById(trafficLightTypes[i]);
                        if (trafficButton != null) {
                            trafficButton.setOnClickListener(new HudOptionClickListener(i + 1, 1, hc));
                        }

                        i++;
                    }

                    // The gear views pass i + 5, so their values run from 5 to 9 in group 2; for
                    // example, img_gear_minus_1 gives 5 and img_gear_3 gives 9.
                    int[] trafficLightMode = new int[]{R.id.img_gear_minus_1, R.id.img_gear_0, R.id.img_gear_1, R.id.img_gear_2, R.id.img_gear_3};
                    i = 0;
                    while (i < 5) {
                        Button gearButton = hudRoot.findViewById(trafficLightMode[i]);
                        if (gearButton != null) {
                            gearButton.setOnClickListener(new HudOptionClickListener(i + 5, 2, hc));
                        }

                        i++;
                    }

                    SwitchMaterial sw_hudLaneCenter = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudLaneCenter);
                    if (sw_hudLaneCenter != null) {
                        sw_hudLaneCenter.setChecked(hc.laneCenterAligned);
                        sw_hudLaneCenter.setOnCheckedChangeListener(new HudSettingCheckedListener(hc, 3));
                    }

                    SwitchMaterial sw_hudTrafficLightAxialCenter = (SwitchMaterial) hudRoot.findViewById(R.id.swidget_hudTrafficLightAxialCenter);
                    if (sw_hudTrafficLightAxialCenter != null) {
                        sw_hudTrafficLightAxialCenter.setChecked(hc.trafficLightCenterAligned);
                        sw_hudTrafficLightAxialCenter.setOnCheckedChangeListener(new HudSettingCheckedListener(hc, 4));
                    }

                    // Lane options are refreshed after the threshold, flags and listeners are in
                    // place.
                    hc.refreshLaneOptions();
                    // The mode and type buttons are looked up without null checks, so the HUD
                    // layout must contain each of them.
                    View btn_hudModeType = hudRoot.findViewById(R.id.btn_hudModeType);
                    btn_hudModeType.setOnClickListener(new HudSettingsClickListener(hc, 0));
                    View btn_hudModeNoNav = hudRoot.findViewById(R.id.btn_hudModeNoNav);
                    btn_hudModeNoNav.setOnClickListener(new HudSettingsClickListener(hc, 1));
                    View btn_hudTypeClassical = hudRoot.findViewById(R.id.btn_hudTypeClassical);
                    btn_hudTypeClassical.setOnClickListener(new HudSettingsClickListener(hc, 2));
                    View btn_hudRealtimeTrajectory = hudRoot.findViewById(R.id.btn_hudRealtimeTrajectory);
                    btn_hudRealtimeTrajectory.setOnClickListener(new HudSettingsClickListener(hc, 3));
                    View btn_hudVehicleTrajectory = hudRoot.findViewById(R.id.btn_hudVehicleTrajectory);
                    btn_hudVehicleTrajectory.setOnClickListener(new HudSettingsClickListener(hc, 4));
                    View btn_hudTrajectoryParticles = hudRoot.findViewById(R.id.btn_hudTrajectoryParticles);
                    btn_hudTrajectoryParticles.setOnClickListener(new HudSettingsClickListener(hc, 5));

                    // The gear P button is shown and clickable only on cars that HudLayouts
                    // reports as supported; elsewhere it is hidden and its listener is cleared.
                    View btn_gearPSetting = hudRoot.findViewById(R.id.btn_gearPSetting);
                    if (btn_gearPSetting != null) {
                        boolean gearPModeVisible = HudLayouts.isSupportedCar(mainActivity);
                        btn_gearPSetting.setVisibility(gearPModeVisible ? View.VISIBLE : View.GONE);
                        if (gearPModeVisible) {
                            btn_gearPSetting.setOnClickListener(new HudSettingsClickListener(hc, 6));
                        } else {
                            btn_gearPSetting.setOnClickListener(null);
                        }
                    }

                    View btn_customizeMonster = hudRoot.findViewById(R.id.btn_customizeMonster);
                    btn_customizeMonster.setOnClickListener(new HudSettingsClickListener(hc, 7));
                    View btn_filletOptions = hudRoot.findViewById(R.id.btn_filletOptions);
                    btn_filletOptions.setOnClickListener(new HudSettingsClickListener(hc, 8));

                    // These calls run before snowMode and currentMode are loaded, and both are
                    // made again below after loading.
                    hc.refreshSnowMode();
                    hc.refreshModeButtons();

                    // On unsupported cars the no-nav frame is resized to 630 * 1.5, which
                    // truncates to 945 px wide, and 350 px high. The inner no-nav view gets the
                    // same width but keeps its own height.
                    if (!HudLayouts.isSupportedCar(mainActivity)) {
                        FrameLayout noNavFrame = (FrameLayout) hudRoot.findViewById(R.id.layout_noNavViewContainer);
                        if (noNavFrame != null) {
                            ViewGroup.LayoutParams params = noNavFrame.getLayoutParams();
                            if (params != null) {
                                params.width = (int) (630 * 1.5);
                                params.height = 350;
                                noNavFrame.setLayoutParams(params);

                                View noNavView = hudRoot.findViewById(R.id.layout_noNavView);
                                if (noNavView != null) {
                                    ViewGroup.LayoutParams layoutParams2 = noNavView.getLayoutParams();
                                    if (layoutParams2 != null) {
                                        layoutParams2.width = (int) (630 * 1.5);
                                        noNavView.setLayoutParams(layoutParams2);
                                    }
                                }
                            }
                        }
                    }

                    hc.snowMode = ConfigManager.getInstance().getBoolean("hud_snow_mode", false);
                    hc.refreshSnowMode();
                    if (HudLayouts.isSupportedCar(mainActivity)) {
                        // The stored mode (default -1) is passed through rotateLayoutIndex and
                        // falls back to 1 when the result is not a valid index. Unsupported cars
                        // always use mode 1 and ignore the stored value.
                        int newTypePrefKey = HudLayouts.rotateLayoutIndex(ConfigManager.getInstance().getInt("hud_current_mode", -1));
                        if (!HudLayouts.isValidLayoutIndex(newTypePrefKey)) {
                            newTypePrefKey = 1;
                        }
                        hc.currentMode = newTypePrefKey;
                    } else {
                        hc.currentMode = 1;
                    }

                    // Second refresh pass, now with snowMode and currentMode loaded: mode buttons
                    // and visibility first, then select and load the current mode, then the gear,
                    // preview, traffic-light and size settings.
                    hc.refreshModeButtons();
                    hc.refreshLayoutVisibility();
                    hc.refreshSongSettings();
                    hc.selectMode(hc.currentMode);
                    hc.updateButtons();
                    hc.loadLayout(hc.currentMode);
                    hc.refreshGearSettings();
                    hc.refreshPreview();
                    hc.refreshTrafficLightOptions();
                    hc.refreshComponentSizes();

                    // The notification is forced last so that it follows all of the setup above.
                    hudManager.forceNotifyListener();
                }
            }

            // onPageShown runs on every visit to the HUD page, not only when the page is first
            // built.
            mainActivity.hudController.onPageShown();

            View view6 = mainActivity.secondaryView;
            if (view6 != null) {
                view6.setVisibility(View.VISIBLE);
            }
        } else if (i != R.id.rb_page_other && i == R.id.rb_page_push) {
            // First visit only: build the push page, load the values held by PushClient into it
            // and attach its listeners.
            View pushRoot = mainActivity.hudView;
            if (pushRoot == null) {
                View pushPage = mainActivity.findOrInflateView(pushRoot, R.id.layout_settings_push, R.id.page_settings_push);
                mainActivity.hudView = pushPage;
                // The binder receives its activity and panel through fields rather than its
                // constructor. Setup stops with a warning when the panel is null, yet the null
                // panel is still stored in hudView.
                PushSettingsBinder pb = new PushSettingsBinder(0);
                pb.activity = mainActivity;
                pb.panel = pushPage;

                Object page = pb.panel;
                if (page == null) {
                    AppLog.warn("PushSettingsController", "Layout is null, cannot setup");
                } else {
                    // Widget references are stored on the binder, and the listeners created below
                    // receive that binder.
                    SwitchMaterial masterSwitch = (SwitchMaterial) pushPage.findViewById(R.id.sw_push_master);
                    pb.masterSwitch = masterSwitch;

                    pb.detailsContainer = ((View) pb.panel).findViewById(R.id.layout_push_details);
                    pb.tokenInput = (TextInputEditText) ((View) pb.panel).findViewById(R.id.et_push_token);
                    pb.bootSwitch = (SwitchMaterial) ((View) pb.panel).findViewById(R.id.sw_push_boot);
                    pb.ignitionSwitch = (SwitchMaterial) ((View) pb.panel).findViewById(R.id.sw_push_ignition);
                    pb.parkingSwitch = (SwitchMaterial) ((View) pb.panel).findViewById(R.id.sw_push_parking);
                    pb.engineOffSwitch = (SwitchMaterial) ((View) pb.panel).findViewById(R.id.sw_push_engine_off);
                    pb.expandAnimator = (MaterialButton) ((View) pb.panel).findViewById(R.id.btn_push_expand_instructions);
                    pb.collapseAnimator = (MaterialButton) ((View) pb.panel).findViewById(R.id.btn_push_collapse_instructions);
                    pb.statusText = (TextView) ((View) pb.panel).findViewById(R.id.tv_push_status);

                    // Current push settings are read from fields of the PushClient singleton. Each
                    // widget is filled with its value before any listener is attached.
                    PushClient pushClient = PushClient.getInstance((Activity) pb.activity);

                    String pushToken = pushClient.token;
                    boolean masterEvent = pushClient.masterSwitch;
                    boolean parkingEvent = pushClient.parkingEvent;
                    boolean bootEvent = pushClient.bootEvent;
                    boolean engineOffEvent = pushClient.engineOffEvent;
                    boolean ignitionEvent = pushClient.ignitionEvent;

                    Object tokenInput = pb.tokenInput;
                    if (tokenInput != null) {
                        ((TextInputEditText) tokenInput).setText(pushToken);
                    }

                    Object masterSwitch2 = pb.masterSwitch;
                    if (masterSwitch2 != null) {
                        ((SwitchMaterial) masterSwitch2).setChecked(masterEvent);
                    }

                    Object bootSwitch = pb.bootSwitch;
                    if (bootSwitch != null) {
                        ((SwitchMaterial) bootSwitch).setChecked(bootEvent);
                    }

                    Object ignitionSwitch = pb.ignitionSwitch;
                    if (ignitionSwitch != null) {
                        ((SwitchMaterial) ignitionSwitch).setChecked(ignitionEvent);
                    }

                    Object parkingSwitch = pb.parkingSwitch;
                    if (parkingSwitch != null) {
                        ((SwitchMaterial) parkingSwitch).setChecked(parkingEvent);
                    }

                    Object engineOffSwitch = pb.engineOffSwitch;
                    if (engineOffSwitch != null) {
                        ((SwitchMaterial) engineOffSwitch).setChecked(engineOffEvent);
                    }

                    // The details container is visible only while the master switch is on.
                    if (pb.masterSwitch != null && pb.detailsContainer != null) {
                        ((View) pb.detailsContainer).setVisibility(masterSwitch.isChecked() ? View.VISIBLE : View.GONE);
                    }

                    // The master listener (code 0) is attached only when both the master switch
                    // and the details container exist. SwitchCheckListener codes 1 to 4 are the
                    // boot, ignition, parking and engine-off switches; SettingsClickListener 0
                    // expands and 1 collapses the instructions.
                    if (pb.masterSwitch != null && pb.detailsContainer != null) {
                        ((SwitchMaterial) pb.masterSwitch).setOnCheckedChangeListener(new SwitchCheckListener(pb, 0));
                    }
                    if (pb.expandAnimator != null) {
                        ((MaterialButton) pb.expandAnimator).setOnClickListener(new SettingsClickListener(pb, 0));
                    }
                    if (pb.collapseAnimator != null) {
                        ((MaterialButton) pb.collapseAnimator).setOnClickListener(new SettingsClickListener(pb, 1));
                    }
                    if (pb.bootSwitch != null) {
                        ((SwitchMaterial) pb.bootSwitch).setOnCheckedChangeListener(new SwitchCheckListener(pb, 1));
                    }
                    if (pb.ignitionSwitch != null) {
                        ((SwitchMaterial) pb.ignitionSwitch).setOnCheckedChangeListener(new SwitchCheckListener(pb, 2));
                    }
                    if (pb.parkingSwitch != null) {
                        ((SwitchMaterial) pb.parkingSwitch).setOnCheckedChangeListener(new SwitchCheckListener(pb, 3));
                    }
                    if (pb.engineOffSwitch != null) {
                        ((SwitchMaterial) pb.engineOffSwitch).setOnCheckedChangeListener(new SwitchCheckListener(pb, 4));
                    }
                }
            }

            // Shows the push page, whether it was built just now or on an earlier visit.
            if (mainActivity.hudView != null) {
                mainActivity.hudView.setVisibility(View.VISIBLE);
            }
        }
    }
}
