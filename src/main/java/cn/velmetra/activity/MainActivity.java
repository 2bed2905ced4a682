/*
 * The main screen of the app. onCreate sets the night mode, starts the foreground core service and
 * wires the top-bar buttons and the home status panel. It also registers three status receivers
 * and shows a release notice whose agree button unlocks after a countdown before startup
 * continues. onResume re-syncs the status indicators, re-registers the home panel receivers,
 * restarts panel polling, binds the settings panel and restores the HUD and floating ball; onPause
 * undoes the panel receivers, the pending callbacks and the HUD listeners. Controllers held in
 * public fields are used only after null checks, and static helpers build notice dialogs and
 * changelog text.
 */
package cn.velmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.d_2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.emoji2.text.k_2;

import b.StartActivityForResult;

import cn.velmetra.R;
import cn.velmetra.managers.CarServiceManager;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.GeelyOneOsAudioSourceManager;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.KeyHandlerManager;
import cn.velmetra.managers.PermissionManager;
import cn.velmetra.managers.UpdateManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.service.FloatingBallService;
import cn.velmetra.service.VehicleCoreService;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import controllers.HomeStatusClickListener;
import app.hud.settings.HomeStatusController;
import app.hud.settings.HudController;
import app.hud.settings.SettingsPanel;
import app.hud.settings.SteeringSettingsController;

import app.ui.TaskRunnable;
import app.ui.ActivityHolder;

import app.picker.DismissHandler;

import logging.LogListener;

import app.hud.CountdownStartListener;
import app.hud.DialogClickListener;
import app.hud.DialogDismissClickListener;
import app.hud.MainTaskRunnable;
import app.hud.MenuClickListener;
import app.hud.ResultHandler;
import app.hud.RunOnDismissListener;
import app.hud.ActionRunnable;
import app.hud.SettingsPageListener;
import app.hud.OneosStatusReceiver;
import app.hud.ToggleButtonClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import app.lorbeto.PermissionHelper;
import app.lorbeto.AppLog;
import app.lorbeto.SettingsStore;
import app.lorbeto.MemoryLogger;
import app.lorbeto.NoticeConstants;

/**
 * Fields without initializers, such as the HUD, steering and settings controllers, start as null
 * and are set elsewhere. Each lifecycle method checks them before use.
 */
public class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_INT = 0;
    public View hudView;
    public ScrollView scrollView;
    public View secondaryView;
    public View rootView;
    /**
     * When this is set, onDestroy unregisters its host receiver through the controller's own
     * activity.
     */
    public SteeringSettingsController steeringController;
    public View tertiaryView;
    /**
     * Bound in onResume only when binderReady is true and storage permission is granted.
     */
    public SettingsPanel pageBinder;
    /**
     * When set, onPause detaches its HUD and sensor listeners, onResume calls resumeUpdates, and
     * onUserLeaveHint commits a pending HUD mode.
     */
    public HudController hudController;
    /**
     * Created in onCreate. onPause and onResume register and unregister its receivers and start
     * and stop its handler tasks.
     */
    public HomeStatusController mainPanelController;

    /**
     * Registered in a field initializer, so registration happens while the activity is
     * constructed, before it reaches STARTED, as the activity result API requires.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new StartActivityForResult(),
            new ResultHandler(this, 0)
    );

    // Launcher result not kept
    {
        // Field and instance initializers run in source order, so the three handlers are
        // registered as 0, 1 and 2.
        registerForActivityResult(
                new StartActivityForResult(),
                new ResultHandler(this, 1)
        );
    }

    /**
     * Third registration, with its own ResultHandler index 2.
     */
    public final ActivityResultLauncher documentLauncher = registerForActivityResult(
            new StartActivityForResult(),
            new ResultHandler(this, 2)
    );

    /**
     * Has to be true, with pageBinder set, before onResume binds the settings panel.
     */
    public boolean binderReady = false;

    // Handler for status refresh retries
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // Retry mechanism for status initialization
    public int retryCount = 0;

    /**
     * Removed from AppLog.listeners in onDestroy.
     */
    public final LogListener logListener = new LogListener();

    /**
     * Registered in onCreate for the day/night status action and unregistered in onDestroy, along
     * with the two receivers below.
     */
    public final OneosStatusReceiver dayNightReceiver = new OneosStatusReceiver(this, 0);

    /**
     * Registered in onCreate for the system status action. onResume sends the matching request
     * broadcast each time.
     */
    public final OneosStatusReceiver oneOsStatusReceiver = new OneosStatusReceiver(this, 1);

    /**
     * Registered in onCreate for the source-listener status action.
     */
    public final OneosStatusReceiver oneOsSourceReceiver = new OneosStatusReceiver(this, 2);

    /**
     * 显示带两个按钮的通知对话框
     */
    public static void showDialog(MainActivity activity, String title, String subtitle, String content,
            String positiveText, k_2 positiveAction, String negativeText, ActionRunnable negativeAction) {
        // Does nothing for an activity that is finishing or destroyed, because showing a dialog on
        // its window could fail.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Inflated with a null parent, so the root's own layout params are not applied. The
            // window size is set explicitly below instead.
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_notice, null);
            TextView titleView = (TextView) dialogView.findViewById(R.id.tv_notice_title);
            TextView subtitleView = (TextView) dialogView.findViewById(R.id.tv_notice_subtitle);
            TextView contentView = (TextView) dialogView.findViewById(R.id.tv_notice_content);
            ScrollView contentScroll = (ScrollView) dialogView.findViewById(R.id.scroll_notice_content);
            Button positiveButton = (Button) dialogView.findViewById(R.id.btn_notice_positive);
            Button negativeButton = (Button) dialogView.findViewById(R.id.btn_notice_negative);
            titleView.setText(title);
            subtitleView.setText(subtitle);
            contentView.setText(content);
            positiveButton.setText(positiveText);
            negativeButton.setText(negativeText);
            // This helper always shows the second button, even when negativeText is empty.
            negativeButton.setVisibility(View.VISIBLE);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
            // Each button listener is given the dialog along with its action. Index 0 marks the
            // positive button and index 1 the negative one.
            positiveButton.setOnClickListener(new DialogClickListener(positiveAction, dialog, 0));
            negativeButton.setOnClickListener(new DialogClickListener(negativeAction, dialog, 1));
            dialog.show();
            if (dialog.getWindow() != null) {
                // The transparent window background lets the layout's own background show at the
                // edges.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // At most 48% of the screen width or 680dp
                int dialogWidth = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.48F),
                        (int) (680 * activity.getResources().getDisplayMetrics().density + 0.5F));
                // Example: on a 1920 px wide screen at density 1.5, 48% gives 921 px and 680dp
                // gives (int)(1020 + 0.5) = 1020 px, so the dialog is 921 px wide; the height
                // wraps the content.
                dialog.getWindow().setLayout(dialogWidth, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
            // Posted to the scroll view so that it runs after the view has gone through layout.
            contentScroll.post(new TaskRunnable(activity, 5, contentScroll));
        }
    }

    /**
     * 追加一个带编号列表的段落
     */
    public static void appendNumberedList(StringBuilder builder, String title, List items) {
        // Example: title "A" with items ["x", "y"] gives "A:\n1. x\n2. y" with no trailing
        // newline. An empty list leaves only "A:\n". Each item is cast to String, so a non-String
        // entry throws ClassCastException.
        builder.append(title);
        builder.append(":\n");
        for (int i = 0; i < items.size(); i++) {
            builder.append(i + 1);
            builder.append(". ");
            builder.append((String) items.get(i));
            if (i < items.size() - 1) {
                builder.append("\n");
            }
        }
    }

    /**
     * 构建版本更新日志文本
     */
    public static String buildChangelog(String version) {
        // Entries are fixed strings and are numbered in the order they are added.
        ArrayList changelog = new ArrayList<>();

        changelog.add("【HUD】新增P档自动化功能(01/05不支持)");
        changelog.add("【HUD】新增歌词独立组件，支持单/双行显示");
        changelog.add("【HUD】歌曲封面下方新增进度条（若有进度信息则显示）");
        changelog.add("【HUD】歌曲信息对齐方式新增居中显示");
        changelog.add("【HUD】新增P档场景自动化功能");
        changelog.add("方控仪表盘激活用户自动安装小卡片适配器，可实现第三方音乐语音/卡片切歌");
        changelog.add("qq公版音乐歌词100%准确度，配合卡片适配器基本可以实现语音自由（除了不能语音切到具体某一首）");
        changelog.add("内置flyme qq音乐歌词第二首开始大概率可以支持双行显示");
        changelog.add("酷狗/酷我音乐歌词准确度90%以上，改为酷狗官方歌词搜索api");

        // 构建changelog文本
        StringBuilder mainSb = new StringBuilder();
        // The header line is followed by a blank line. showUpgradeDialog relies on that "\n\n" to
        // strip the header. A null version prints as "vnull".
        mainSb.append("v").append(version).append(" 版本更新日志:\n\n");
        // Same numbering as appendNumberedList. With the nine entries above, the text runs from
        // "1. " to "9. ", and the last entry has no trailing newline.
        for (int i = 0; i < changelog.size(); i++) {
            mainSb.append((i + 1)).append(". ").append((String) changelog.get(i));
            if (i < changelog.size() - 1) {
                mainSb.append("\n");
            }
        }
        return mainSb.toString();
    }

    public static void saveLastNotice(String remoteHash, String remoteContent) {
        // With a null or empty hash neither key is written, so the stored content only changes
        // together with a hash.
        if (remoteHash == null || remoteHash.isEmpty()) {
            return;
        }
        ConfigManager.getInstance().setString("last_notice_hash", remoteHash);
        // A null content is stored as an empty string, so readers of this key never see null from
        // this path.
        ConfigManager.getInstance().setString("last_notice_content", (remoteContent == null) ? "" : remoteContent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Follow the system day/night mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        // Samples memory use at the start of creation. onResume logs a second sample under its own
        // tag.
        MemoryLogger.logMemoryUsage("MainActivity.onCreate-Start");
        
        // Initialize configuration store first
        ConfigManager.init(this);
        
        // Initialize application logging
        AppLog.init(this);
        
        // Start VehicleCoreService in the foreground
        Intent serviceIntent = new Intent(this, VehicleCoreService.class);
        serviceIntent.putExtra("source", "MainActivity");
        // Starts the service with a "source" extra naming this activity. On Android 8 and later,
        // the service must then call startForeground itself within the platform's time limit.
        startForegroundService(serviceIntent);
        AppLog.log("MainActivity", "onCreate: VehicleCoreService started");

        // Must come before the findViewById lookups below, which otherwise return null.
        setContentView(R.layout.activity_main);

        // The variable names differ from the view IDs: optionButton is btn_support and helpButton
        // is btn_check_update. The menu indices wired below follow the IDs.
        MaterialButton themeButton = (MaterialButton) findViewById(R.id.btn_theme);
        MaterialButton optionButton = (MaterialButton) findViewById(R.id.btn_support);
        MaterialButton helpButton = (MaterialButton) findViewById(R.id.btn_check_update);
        MaterialButton backupButton = (MaterialButton) findViewById(R.id.btn_backup_now);

        if (themeButton != null) {
            // Masks uiMode down to its night bits. In night mode the button gets the light-mode
            // icon, otherwise the dark-mode icon.
            int nightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                themeButton.setIconResource(R.drawable.ic_light_mode);
            } else {
                themeButton.setIconResource(R.drawable.ic_dark_mode);
            }
            themeButton.setOnClickListener(new ToggleButtonClickListener(this, themeButton, 0));
        }
        MaterialButton navButton = (MaterialButton) findViewById(R.id.btn_exit);
        if (navButton != null) {
            // MenuClickListener indices: 0 for btn_exit, 1 for btn_check_update, 2 for
            // btn_backup_now, 3 for btn_support and 4 for the version label.
            navButton.setOnClickListener(new MenuClickListener(this, 0));
        }
        if (helpButton != null) {
            helpButton.setOnClickListener(new MenuClickListener(this, 1));
        }
        if (backupButton != null) {
            backupButton.setOnClickListener(new MenuClickListener(this, 2));
        }
        if (optionButton != null) {
            optionButton.setOnClickListener(new MenuClickListener(this, 3));
        }
        // Runs before the home panel wiring below. It hides the turn-signal, green, home-icon and
        // options buttons, which still get their listeners afterwards.
        updateButtonVisibility();
        TextView title = (TextView) findViewById(R.id.tv_app_title);
        if (title != null) {
            title.setText(getString(R.string.app_title));
        }
        TextView version = (TextView) findViewById(R.id.tv_app_version);
        if (version != null) {
            // The version label is a fixed string here, not read from the package info.
            version.setText("v0.1.1-260718-2158");
            version.setOnClickListener(new MenuClickListener(this, 4));
        }

        // Initialize main panel status display
        HomeStatusController controller = new HomeStatusController(this);
        mainPanelController = controller;
        // The panel views are looked up through the controller's activity and stored on the
        // controller before refreshSystemStats is called.
        Activity activity = controller.activity;
        controller.cpuText = (TextView) activity.findViewById(R.id.tv_cpu_usage);
        controller.memText = (TextView) activity.findViewById(R.id.tv_ram_usage);
        controller.storageText = (TextView) activity.findViewById(R.id.tv_disk_usage);
        controller.uptimeText = (TextView) activity.findViewById(R.id.tv_uptime);
        TextView bootTimeView = (TextView) activity.findViewById(R.id.tv_boot_time);
        if (bootTimeView != null) {
            // Boot time = now minus time since boot
            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            bootTimeView.setText("开机时间: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(bootTime)));
        }
        controller.refreshSystemStats();
        View optionsButton = activity.findViewById(R.id.btn_options);
        if (optionsButton != null) {
            optionsButton.setOnClickListener(new HomeStatusClickListener(controller, 2));
        }
        // Creates the settings store only when the controller has none yet, so an existing store
        // is kept.
        if (controller.prefs == null) {
            controller.prefs = new SettingsStore(activity);
        }
        MaterialButton stateButton = (MaterialButton) activity.findViewById(R.id.btn_simulate_turn_signal);
        SettingsStore stateController = controller.prefs;
        if (stateButton != null) {
            // The icon reflects the store's current mode before the toggle listener (index 2) can
            // change it.
            SettingsStore.setModeIcon(stateButton, stateController.mode);
            stateButton.setOnClickListener(new ToggleButtonClickListener(stateController, stateButton, 2));
        }
        MaterialButton homeIconButton = (MaterialButton) activity.findViewById(R.id.btn_home_icon);
        if (homeIconButton != null) {
            homeIconButton.setOnClickListener(new HomeStatusClickListener(controller, 3));
        }
        MaterialButton hudGreenButton = (MaterialButton) activity.findViewById(R.id.btn_hud_green);
        if (hudGreenButton != null) {
            // Reads hud_green_bg_enabled, which defaults to false. Both the icon and the label
            // come from the same flag, so they always agree.
            boolean greenEnabled = ConfigManager.getInstance().getBoolean("hud_green_bg_enabled", false);
            hudGreenButton.setIconResource(greenEnabled ? R.drawable.ic_check : R.drawable.ic_cross);
            hudGreenButton.setText(greenEnabled ? "HUD浅绿(开)" : "HUD浅绿(关)");
            hudGreenButton.setOnClickListener(new ToggleButtonClickListener(controller, hudGreenButton, 1));
        }
        View statusCard = activity.findViewById(R.id.status_card);
        if (statusCard != null) {
            TextView cardLabel = (TextView) statusCard.findViewById(R.id.tv_status_card_label);
            if (cardLabel != null) {
                cardLabel.setText(R.string.permission_status_title);
            }
            statusCard.setOnClickListener(new HomeStatusClickListener(controller, 0));
        }
        View statusEntry = activity.findViewById(R.id.entry_status);
        if (statusEntry != null) {
            statusEntry.setOnClickListener(new HomeStatusClickListener(controller, 1));
        }
        
        // Register broadcast receiver for OneOS status
        IntentFilter oneOsFilter = new IntentFilter("cn.velmetra.ACTION_ONEOS_STATUS");
        // This receiver and the two below are all unregistered together in onDestroy, so they live
        // for the activity's whole lifetime, not just while it is resumed.
        registerReceiver(oneOsStatusReceiver, oneOsFilter);

        // Register broadcast receiver for OneOS Source Listener status
        IntentFilter sourceFilter = new IntentFilter("cn.velmetra.ACTION_ONEOS_SOURCE_LISTENER_STATUS");
        registerReceiver(oneOsSourceReceiver, sourceFilter);
        
        // Register broadcast receiver for Day/Night Manager status
        IntentFilter dayNightFilter = new IntentFilter("cn.velmetra.ACTION_DAY_NIGHT_STATUS");
        registerReceiver(dayNightReceiver, dayNightFilter);

                        // The settings pages are switched through this radio group's
                        // SettingsPageListener.
                        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_modern);
                        scrollView = (ScrollView) findViewById(R.id.main_scroll_view);
                        // Main view should always be visible
                        if (scrollView != null) {
                            scrollView.setVisibility(View.VISIBLE);
                        }

                        // Show the secondary view and hide the tertiary one
                        View secondaryPanel = findViewById(R.id.secondary_view);
                        if (secondaryPanel != null) {
                            // On first start the secondary panel is shown and the tertiary panel
                            // is hidden.
                            secondaryPanel.setVisibility(View.VISIBLE);
                        }
                        View tertiaryPanel = findViewById(R.id.tertiary_view);
                        if (tertiaryPanel != null) {
                            tertiaryPanel.setVisibility(View.GONE);
                        }
                        radioGroup.setOnCheckedChangeListener(new SettingsPageListener(this));

        if (mainPanelController != null) {
            mainPanelController.refreshPermissions();
        }

        // Request storage permission if missing
        PermissionManager permissionManager = PermissionManager.getInstance(this);
        if (!permissionManager.hasStoragePermission()) {
            // Asks only when storage permission is missing. onResume checks it again before
            // importing config or binding the settings panel.
            permissionManager.requestStoragePermission(this);
        }
        
        // Hand the activity context to HudManager
        HudManager.getInstance(this).updateContext(this);
        AppLog.log("MainActivity", "Context updated to MainActivity (Activity Context)");

        // Show the release notice with a countdown until it has been accepted
        final Runnable continueStartup = new MainTaskRunnable(this, 3);
        // Defaults to false, so the notice is shown on every start until something stores true for
        // this key.
        boolean accepted = ConfigManager.getInstance().getBoolean("release_notice_accepted", false);
        if (!accepted) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_release_notice, null);
            Button agreeBtn = dialogView.findViewById(R.id.btn_agree);
            // The agree button starts disabled and shows the countdown seconds in its label.
            // CountdownStartListener starts the timer once the dialog is shown.
            agreeBtn.setEnabled(false);
            final int countdownSeconds = 3;
            agreeBtn.setText(getString(R.string.btn_agree_with_countdown, countdownSeconds));

            // A one-element array, passed to both the show listener and the dismiss handler, so
            // they share one slot for the timer.
            final CountDownTimer[] timer = new CountDownTimer[1];
            // Not cancelable and not closable by outside touches, so neither the back key nor taps
            // outside the dialog dismiss it.
            AlertDialog releaseDialog = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            releaseDialog.setCanceledOnTouchOutside(false);

            agreeBtn.setOnClickListener(new DialogDismissClickListener(releaseDialog, 0));

            releaseDialog.setOnShowListener(new CountdownStartListener(MainActivity.this, timer, agreeBtn));

            // continueStartup runs from the dismiss handler, so startup only continues after the
            // notice is closed. With the notice already accepted, it runs right away in the else
            // branch.
            releaseDialog.setOnDismissListener(new DismissHandler(timer, 2, continueStartup));

            releaseDialog.show();
        } else {
            // Notice already accepted, proceed immediately
            continueStartup.run();
        }
        
        // Run background startup task
        ActivityHolder task = new ActivityHolder(25, this);
        ((ExecutorService) NoticeConstants.fallback.executor).execute(new d_2(20, task));
        
        // Check for updates
        UpdateManager updateManager = new UpdateManager(this);
        updateManager.checkForUpdate();
        
        // Deferred startup task
        new Handler(Looper.getMainLooper()).postDelayed(new MainTaskRunnable(this, 1), 1000L);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        
        // Cleanup SteeringSettingsController activation receiver
        if (steeringController != null) {
            try {
                try {
                    // The receiver is unregistered through the controller's activity. The field is
                    // then nulled so that a second pass does not unregister it again.
                    if (steeringController.host != null) {
                        steeringController.activity.unregisterReceiver(steeringController.host);
                        steeringController.host = null;
                    }
                } catch (Exception e) {
                    AppLog.error("SteeringSettingsController", "Failed to unregister activation receiver", e);
                }
            } catch (Exception e) {
                AppLog.error("MainActivity", "Failed to destroy SteeringSettingsController", e);
            }
        }
        
        // Unregister Day/Night and OneOS receivers
        try {
            // Undoes the three registerReceiver calls made in onCreate.
            unregisterReceiver(dayNightReceiver);
            unregisterReceiver(oneOsStatusReceiver);
            unregisterReceiver(oneOsSourceReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
        
        if (logListener == null) {
            Context context = AppLog.appContext;
        } else {
            // Detaches this activity's listener from AppLog's shared listener list.
            AppLog.listeners.remove(logListener);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        
        // Cleanup HomeStatusController resources
        if (mainPanelController != null) {
            Context context = mainPanelController.activity;
            try {
                // These two receivers are registered in onResume, so each pause and resume pair
                // registers them once and unregisters them once.
                context.unregisterReceiver(mainPanelController.repairCallback);
                context.unregisterReceiver(mainPanelController.logcatCallback);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
            Handler handler = mainPanelController.mainHandler;
            // Removes the permission retry from the main handler and the poll task from the
            // background handler; onResume posts the poll task again.
            handler.removeCallbacks(mainPanelController.permissionRetryTask);
            mainPanelController.backgroundHandler.removeCallbacks(mainPanelController.pollTask);
            // The read-logs watch is stopped by clearing its flag and removing its task. onResume
            // does not restart it.
            mainPanelController.readLogsWatching = false;
            handler.removeCallbacks(mainPanelController.readLogsWatchTask);
            Dialog dialog = mainPanelController.dialog;
            if (dialog != null && dialog.isShowing()) {
                try {
                    mainPanelController.dialog.dismiss();
                } catch (Exception e) {
                    // Ignore dismiss failures
                }
            }
            // Drops the dialog and its view so the controller holds no views while the activity is
            // paused.
            mainPanelController.dialog = null;
            mainPanelController.dialogView = null;
        }
        
        // Remove pending callbacks to prevent leaks when backgrounded
        mainHandler.removeCallbacksAndMessages(null);

        // Detach HUD listeners
        if (hudController != null) {
            Activity activity = hudController.activity;
            // Clears the HUD manager's listener and unregisters the sensor listener if one exists.
            // onResume restarts updates through resumeUpdates.
            HudManager.getInstance(activity).setListener(null);
            if (hudController.sensorListener != null) {
                VehicleSensorManager.getInstance(activity).unregisterListener(hudController.sensorListener);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MemoryLogger.logMemoryUsage("MainActivity.onResume");
        
        // Re-sync status indicators
        boolean mediaRunning = KeyHandlerManager.getInstance(this).isMediaKeyListenerActive();
        boolean sourceRunning = GeelyOneOsAudioSourceManager.getInstance().isSourceStateListenerActive();
        updateMediaKeyIndicator(mediaRunning);
        updateSourceIndicator(sourceRunning);

        // Request current OneOS status
        sendBroadcast(new Intent("cn.velmetra.ACTION_REQUEST_ONEOS_STATUS"));
        
        // Request current Day/Night status
        sendBroadcast(new Intent("cn.velmetra.ACTION_REQUEST_DAY_NIGHT_STATUS"));
        
        // Refresh system status on each resume with retry
        retryCount = 0; // Reset retry count
        refreshStatusWithRetry();
        
        CarServiceManager.getInstance(this).isInitialized();
        
        // Register HomeStatusController receivers and restart its updates
        if (mainPanelController != null) {
            IntentFilter adbFilter = new IntentFilter("cn.velmetra.ADB_STATUS_CHANGED");
            Context context = mainPanelController.activity;
            // Registered only while resumed. onPause unregisters this receiver and the
            // accessibility one below.
            context.registerReceiver(mainPanelController.repairCallback, adbFilter);
            PermissionHelper adbManager = PermissionHelper.getInstance(context);
            // Picks the status text in order: connected first, then connecting, then not
            // connected. If both flags are true, "connected" wins.
            if (adbManager.connected.get()) {
                adbManager.updateStatus("ADB已连接");
            } else if (adbManager.connecting.get()) {
                adbManager.updateStatus("ADB正在连接...");
            } else {
                adbManager.updateStatus("ADB未连接");
            }
            IntentFilter accessibilityFilter = new IntentFilter("cn.velmetra.ACTION_ACCESSIBILITY_CONNECTED");
            context.registerReceiver(mainPanelController.logcatCallback, accessibilityFilter);
            mainPanelController.retryCount = 0;
            mainPanelController.mainHandler.removeCallbacks(mainPanelController.permissionRetryTask);
            // Resets the retry count and clears the last read-logs result before
            // refreshPermissions runs.
            mainPanelController.lastReadLogsGranted = null;
            mainPanelController.refreshPermissions();
            // Removing the task before posting it keeps at most one pending pollTask on the
            // background handler.
            mainPanelController.backgroundHandler.removeCallbacks(mainPanelController.pollTask);
            mainPanelController.backgroundHandler.post(mainPanelController.pollTask);
        }
        
        if (PermissionManager.getInstance(this).hasStoragePermission()) {
            // Import config changes if needed
            ConfigManager.getInstance().importConfigIfNeeded();
            
            // Bind the settings panel once it is ready
            if (binderReady && pageBinder != null) {
                // Both conditions are required: binderReady must be true and pageBinder must be
                // non-null.
                pageBinder.bind();
            }
        }
        
        // Restart HUD updates
        if (hudController != null) {
            hudController.resumeUpdates();
        }
        
        // Check and restore HUD visibility if it was active before
        boolean hudWasActive = ConfigManager.getInstance().getBoolean("switch_hud", true);
        if (hudWasActive && PermissionManager.getInstance(this).canDrawOverlays()) {
            HudManager.getInstance(this).ensureUiVisible();
        }
        
        boolean listenerEnabled = PermissionManager.getInstance(this).isNotificationListenerEnabled();
        if (!listenerEnabled) {
            String msg = getString(R.string.toast_enable_notification_listener);
            // Shows the toast on every resume for as long as the notification listener stays
            // disabled.
            AppLog.showToast(this, msg);
        }

        // Check and start floating ball service if enabled
        boolean floatingBallEnabled = ConfigManager.getInstance().getBoolean("floating_ball_enabled", false);
        if (floatingBallEnabled && PermissionManager.getInstance(this).canDrawOverlays()) {
             Intent intent = new Intent(this, FloatingBallService.class);
             // Runs on every resume while the feature is enabled and overlays are allowed. For a
             // service that is already running, startService delivers another start command rather
             // than creating a second instance.
             startService(intent);
        }
    }

    @Override
    public final void onUserLeaveHint() {
        // The platform calls this when the user chooses to leave, for example with the home key,
        // but not when another activity is started over this one programmatically.
        super.onUserLeaveHint();
        if (hudController != null && !hudController.hudModeCommitted) {
            hudController.clearSelectedView();
            // Leaving the app with an uncommitted HUD mode commits it, as leaving the HUD page does.
            hudController.applyHudMode(hudController.currentMode);
            // The committed flag is set between applying and committing the mode, so the same mode
            // is not committed twice on later leaves.
            hudController.hudModeCommitted = true;
            hudController.commitHudMode(hudController.currentMode);
        }
        // Called even when no HUD mode was pending, so leaving the app always ends an open
        // preview.
        exitHudPreview();
    }

    public final void exitHudPreview() {
        // Without a HUD controller there is no preview switch or controller to reset, so the
        // method returns.
        if (hudController == null) return;
        if (HudManager.getInstance(this).isPreviewMode()) {
            HudController controller = hudController;
            Activity activity = controller.activity;
            HudManager manager = HudManager.getInstance(activity);
            if (manager.isPreviewMode()) {
                View root = controller.rootView;
                if (root != null) {
                    SwitchMaterial previewSwitch = (SwitchMaterial) root.findViewById(R.id.swidget_hudOpenNav);
                    // Turning the switch off ends the preview through its listener
                    if (previewSwitch != null && previewSwitch.isChecked()) {
                        previewSwitch.setChecked(false);
                        return;
                    }
                }
                // Reached when the switch is absent or already off. The HUD and traffic-light
                // previews are turned off directly, and then both previews are redrawn.
                manager.setPreviewMode(false);
                FloatingTrafficLightController.getInstance(activity).setPreviewMode(false);
                controller.refreshPreview();
                controller.refreshHudPreview();
            }
        }
    }

    /**
     * Updates both indicators from the live listener state. While either listener is inactive, it
     * posts MainTaskRunnable 0 on mainHandler.
     */
    public final void refreshStatusWithRetry() {
        // Check current listener status
        boolean mediaActive = KeyHandlerManager.getInstance(this).isMediaKeyListenerActive();
        boolean sourceActive = GeelyOneOsAudioSourceManager.getInstance().isSourceStateListenerActive();
        
        // Update status indicators
        updateMediaKeyIndicator(mediaActive);
        updateSourceIndicator(sourceActive);
        
        // If both listeners are active, we're done
        if (mediaActive && sourceActive) {
            return;
        }
        
        // If not successful and we haven't retried too many times, schedule another retry
        if (retryCount < 8) {
            retryCount++;
            mainHandler.postDelayed(new MainTaskRunnable(this, 0), 800L); // Check again after 800ms
        }
    }

    public final void showUpgradeDialog(TaskRunnable onDismiss, String currentVersion) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_arrowup, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.version_title);
        TextView headerView = (TextView) dialogView.findViewById(R.id.content_header);
        TextView changelogView = (TextView) dialogView.findViewById(R.id.changelog_text);
        View fragmentContainer = dialogView.findViewById(R.id.fragment_container);
        MaterialButton btnConfirm = (MaterialButton) dialogView.findViewById(R.id.btn_confirm);
        
        // 构建版本标题
        String versionTitle;
        // Example: " 1.2 " becomes "v1.2", while "V1.2" is kept as it is. A null or blank version
        // falls back to the text "unknown".
        if (currentVersion != null && !currentVersion.trim().isEmpty()) {
            String trimmed = currentVersion.trim();
            if (!trimmed.startsWith("v") && !trimmed.startsWith("V")) {
                trimmed = "v" + trimmed;
            }
            versionTitle = "您已升级至 " + trimmed;
        } else {
            versionTitle = "您已升级至 unknown";
        }
        titleView.setText(versionTitle);
        
        // 设置更新内容标题
        headerView.setText("本次更新如下");
        
        // 获取完整日志文本
        String changelogText = buildChangelog(currentVersion);
        
        // 提取变量：去掉 " 版本更新日志:" 行，只留列表内容
        String listOnlyText = "";
        if (changelogText != null && !changelogText.trim().isEmpty()) {
            // Keeps only the text after the first blank line, which drops the header. If there is
            // no blank line, the text after the first newline is kept; if there is no newline, the
            // whole trimmed text is kept.
            int doubleNewlineIndex = changelogText.indexOf("\n\n");
            if (doubleNewlineIndex >= 0 && doubleNewlineIndex + 2 < changelogText.length()) {
                listOnlyText = changelogText.substring(doubleNewlineIndex + 2).trim();
            } else {
                int singleNewlineIndex = changelogText.indexOf('\n');
                if (singleNewlineIndex >= 0 && singleNewlineIndex + 1 < changelogText.length()) {
                    listOnlyText = changelogText.substring(singleNewlineIndex + 1).trim();
                } else {
                    listOnlyText = changelogText.trim();
                }
            }
        }
        
        // 显示变量（列表内容，不含版本标题行）
        changelogView.setText(listOnlyText);
        changelogView.setVisibility(View.VISIBLE);
        
        // 隐藏fragment_container
        if (fragmentContainer != null) {
            fragmentContainer.setVisibility(View.GONE);
        }
        
        // 设置按钮文本
        btnConfirm.setText("我知道了");
        
        // 创建对话框
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        btnConfirm.setOnClickListener(new DialogDismissClickListener(dialog, 1));
        
        // The dialog is cancelable, so a back press also dismisses it, and onDismiss runs however
        // it is closed.
        dialog.setOnDismissListener(new RunOnDismissListener(onDismiss, 0));
        dialog.show();
        
        if (dialog.getWindow() != null) {
            // Calculate 50% of screen width for responsive layout
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Example: a screen 1920 px wide gives a panel 960 px wide, with the height wrapping
            // the content.
            int panelWidth = (int) (screenWidth * 0.5f); // 50% of screen width
            
            // 设置窗口透明并消除内边距，以应用圆角背景
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // Zeroing the decor padding lets the layout reach the window edges, so only its
                // own rounded background shows.
                dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            }
            
            dialog.getWindow().setLayout(
                panelWidth,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    public final View findOrInflateView(View currentView, int inflateViewId, int regularViewId) {
        // With no current view, the stub is inflated and the inflated view returned. A stub
        // inflates once and then leaves the hierarchy, so later lookups fall back to
        // regularViewId. A non-null currentView is returned unchanged.
        if (currentView == null) {
            ViewStub stub = (ViewStub) findViewById(inflateViewId);
            if (stub != null) {
                return stub.inflate();
            }
            return findViewById(regularViewId);
        }
        return currentView;
    }
    
    /**
     * Update top bar view visibility
     */
    public final void updateButtonVisibility() {
        View headerView = findViewById(R.id.header_container);
        // The boot time line is only forced visible when there is no header container.
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            View bootTimeView = findViewById(R.id.tv_boot_time);
            if (bootTimeView != null) {
                bootTimeView.setVisibility(View.VISIBLE);
            }
        }
        
        // The home panel buttons wired in onCreate are all hidden here. Only the exit button is
        // kept visible.
        View stateButton = findViewById(R.id.btn_simulate_turn_signal);
        if (stateButton != null) stateButton.setVisibility(View.GONE);
        
        View hudGreenButton = findViewById(R.id.btn_hud_green);
        if (hudGreenButton != null) hudGreenButton.setVisibility(View.GONE);
        View homeIconButton = findViewById(R.id.btn_home_icon);
        if (homeIconButton != null) homeIconButton.setVisibility(View.GONE);
        View optionsButton = findViewById(R.id.btn_options);
        if (optionsButton != null) optionsButton.setVisibility(View.GONE);
        
        // Keep the navigation button visible
        View navButton = findViewById(R.id.btn_exit);
        if (navButton != null) navButton.setVisibility(View.VISIBLE);
    }

    public final void updateMediaKeyIndicator(boolean active) {
        // Shows a green check when the media key listener is active and a red cross otherwise. If
        // the view is missing, nothing happens.
        ImageView view = (ImageView) findViewById(R.id.status_media_key);
        if (view != null) {
            if (active) {
                view.setImageResource(R.drawable.ic_check);
                view.setColorFilter(Color.parseColor("#4CAF50"));
            } else {
                view.setImageResource(R.drawable.ic_cross);
                view.setColorFilter(Color.parseColor("#F44336"));
            }
        }
    }

    public final void updateSourceIndicator(boolean active) {
        // Same scheme as the media key indicator, applied to the audio source status view.
        ImageView view = (ImageView) findViewById(R.id.status_audio_source);
        if (view != null) {
            if (active) {
                view.setImageResource(R.drawable.ic_check);
                view.setColorFilter(Color.parseColor("#4CAF50"));
            } else {
                view.setImageResource(R.drawable.ic_cross);
                view.setColorFilter(Color.parseColor("#F44336"));
            }
        }
    }
}
