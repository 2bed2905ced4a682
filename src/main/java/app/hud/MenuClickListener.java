/*
 * Handles the main menu's buttons, with one listener instance per actionId. Ids 0 and 2 call
 * e_2.showNoticeDialog with a restart prompt and a MainTaskRunnable carrying task number 4 or 5.
 * Id 1 shows a message and starts a manual update check. Id 3 builds a dialog with a heading over
 * two images side by side, and any other id builds a scrollable changelog dialog from hard-coded
 * release notes. All views are created in code on each click, so nothing is shared between clicks.
 */
package app.hud;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.UpdateManager;

import app.compat.ColorResolver;
import compat.ResourceHolder;
import app.lorbeto.AppLog;
import com.google.android.material.datepicker.e_2;

import java.util.ArrayList;
import java.util.List;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Any value other than 0 to 3 falls through to the changelog
     * dialog.
     */
    public final int actionId;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int actionId = this.actionId;
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                // getClass throws if activity is null, so each branch fails before doing any
                // dialog work; the same check repeats in the branches below.
                activity.getClass();
                // Passes the restart prompt text, a red accent color, two true flags and
                // MainTaskRunnable task 4. The work done on confirmation belongs to that runnable.
                e_2.showNoticeDialog(activity, "确认重启助手", null, "确定要重启助手吗？\n\n需开启无障碍/状态栏通知权限，否则不会自动拉起。", R.color.red, "重启助手", true, true, new MainTaskRunnable(activity, 4));
                return;
            case 1:
                activity.getClass();
                // The message is shown before the check starts, so there is feedback at once. Each
                // click creates a fresh UpdateManager.
                AppLog.showMessage(activity, "正在检查更新...");
                new UpdateManager(activity).checkForUpdateManually();
                return;
            case 2:
                activity.getClass();
                // Same prompt shape as action 0, but for rebooting the head unit, and paired with
                // task 5.
                e_2.showNoticeDialog(activity, "确认重启车机", null, "确定要重启车机吗？\n\n注意：所有运行中的应用将被关闭。", R.color.red, "重启车机", true, true, new MainTaskRunnable(activity, 5));
                return;
            case 3:
                activity.getClass();
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                // Converts 16 dp to pixels and truncates: density 2.0 gives 32 px and 1.5 gives 24
                // px. The value is reused for the root padding, the image row's top margin and,
                // halved, the gap between the images.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                root.setPadding(padding, padding, padding, padding);

                TextView title = new TextView(activity);
                title.setText("开发不易，为爱发电，您的赞赏就是我继续开发的动力！");
                title.setTextSize(20);
                // Reads the theme's primary text color so the heading follows the light or dark
                // theme. 0xFF111111 is used when the attribute does not resolve to a color.
                TypedArray arr = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
                try {
                    title.setTextColor(arr.getColor(0, 0xFF111111));
                } finally {
                    // Recycled in finally so the TypedArray is returned even if getColor throws.
                    arr.recycle();
                }
                
                LinearLayout imageContainer = new LinearLayout(activity);
                imageContainer.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                containerParams.topMargin = padding;
                imageContainer.setLayoutParams(containerParams);

                ImageView wxImg = new ImageView(activity);
                wxImg.setImageResource(R.drawable.wx);
                // adjustViewBounds keeps the image's aspect ratio once its width is fixed by the
                // weight, so its height follows its width.
                wxImg.setAdjustViewBounds(true);
                wxImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Width 0 with weight 1 on both images splits the row equally. The half-padding
                // end margin here and the start margin on the other image add up to one full
                // padding gap, for example 16 + 16 = 32 px at density 2.0.
                LinearLayout.LayoutParams wxParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                wxParams.setMarginEnd(padding / 2);
                wxImg.setLayoutParams(wxParams);

                ImageView alipayImg = new ImageView(activity);
                alipayImg.setImageResource(R.drawable.zfb);
                alipayImg.setAdjustViewBounds(true);
                alipayImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams aliParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                aliParams.setMarginStart(padding / 2);
                alipayImg.setLayoutParams(aliParams);

                imageContainer.addView(wxImg);
                imageContainer.addView(alipayImg);

                root.addView(title);
                root.addView(imageContainer);

                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("支持作者")
                        .setView(root)
                        .setPositiveButton("关闭", null)
                        .create();
                dialog.show();
                // The window attributes are changed after show(), once the dialog window exists
                // and has its default size. getWindow can return null, hence the guard.
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    // Sets the width to 65% of the screen width, truncated: a 1920 px screen gives
                    // 1248 px.
                    lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.65);
                    dialog.getWindow().setAttributes(lp);
                }
                return;
            default:
                // In the changelog branch, spacing is 8 dp between items and 16 dp around the
                // content, both scaled by this density.
                float localDensity = activity.getResources().getDisplayMetrics().density;
                final int ITEM_SPACING = (int) (8 * localDensity);
                final int CONTENT_PADDING = (int) (16 * localDensity);

                // Builds the text shown under the main heading from a version string. Its format
                // comes from MainActivity.buildChangelog.
                final String releaseTime = MainActivity.buildChangelog("0.1.1-260718-2158");

                // Release notes are listed newest first. Each list becomes one numbered section of
                // the history text.
                List<String> v058 = new ArrayList<>();
                v058.add("【HUD】新增解锁 HUD 模式切换（01/05 不支持）");
                v058.add("【HUD】新增 AutoHold（全网首发）/ 瞬时油耗 / 纯电续航 / 驾驶模式 4 种组件");
                v058.add("【HUD】档位支持变速箱显示（D1/D2/D3...）");
                v058.add("【HUD】支持导入导出配置");
                v058.add("【HUD】修复短时间重新点火导致歌曲信息不显示的问题");
                v058.add("软件页面美化");
                v058.add("多处细节优化，提升稳定性");

                List<String> v057 = new ArrayList<>();
                v057.add("【方控】仪表盘+方控开关合并，更稳定，更好用");
                v057.add("【方控】新增语音键/*键长按自定义");
                v057.add("【HUD】新增-HUD歌曲组件支持显示歌词（通过免费网络api获取，非原唱大概率获取不到）");
                v057.add("【HUD】新增巡航车道/巡航红绿灯居中显示");
                v057.add("【HUD】美化油量续航/到达时间/剩余距离");
                v057.add("【HUD】无转速信息时自动隐藏（混动车型）");
                v057.add("【修复】第三方酷我音乐切歌时会发送两次封面（一次黑胶唱片一次真实封面）导致仪表盘仅显示显示第一张的问题");
                v057.add("【修复】红绿灯悬浮窗需要依赖hud打开才能显示的bug");

                List<String> v056 = new ArrayList<>();
                v056.add("[赞助解锁]仪表盘支持同步任意第三方媒体app封面/标题/进度条");
                v056.add("[赞助解锁]新增方向盘部分按键自定义");
                v056.add("巡航车道添加原车HUD不支持显示的[专用]车道");
                v056.add("解决方控功能无法检测到当前音源为内置qq音乐的问题(OSN内置的qq音乐不发送音乐广播,垃圾!)");
                v056.add("新增车辆状态微信推送");
                v056.add("修复HUD歌曲封面切歌时短暂显示上一首封面的问题");
                v056.add("油量续航组件连接符由'|'改为'·'(车友反馈容易读成数字1)");
                v056.add("车外温度组件去掉小数点(传感器精度仅支持到个位)");

                List<String> hist = new ArrayList<>();
                // Older releases are reduced to a single placeholder entry under their own
                // heading.
                hist.add("...");

                // Sections are appended in order with a blank line between them.
                // appendNumberedList writes each heading and its entries into this same builder.
                StringBuilder rec = new StringBuilder();
                MainActivity.appendNumberedList(rec, "v0.5.8", v058);
                rec.append("\n\n");
                MainActivity.appendNumberedList(rec, "v0.5.7", v057);
                rec.append("\n\n");
                MainActivity.appendNumberedList(rec, "v0.5.6", v056);
                rec.append("\n\n");
                MainActivity.appendNumberedList(rec, "更早版本", hist);
                String changelogText = rec.toString();

                TypedArray arr1 = activity.obtainStyledAttributes(new int[]{
                    android.R.attr.textColorPrimary,
                });
                int cPrimary;

                try {
                    // Same primary-color lookup and fallback as the support dialog. It is resolved
                    // once here and reused for all three headings.
                    cPrimary = arr1.getColor(0, 0xFF111111);
                } finally {
                    arr1.recycle();
                }

                Object colorLock = ResourceHolder.LOCK;
                // The secondary color for the body text and the divider color for the separator
                // come from app color resources.
                int cSecondary = ColorResolver.getColor(activity, R.color.app_text_secondary);
                int cDivider = ColorResolver.getColor(activity, R.color.app_divider);

                LinearLayout unifiedContainer = new LinearLayout(activity);
                unifiedContainer.setOrientation(LinearLayout.VERTICAL);
                unifiedContainer.setPadding(CONTENT_PADDING, CONTENT_PADDING, CONTENT_PADDING, CONTENT_PADDING);
                TextView titleTv = new TextView(activity);
                titleTv.setText("当前版本更新");
                titleTv.setTextSize(18);
                titleTv.setTypeface(null, android.graphics.Typeface.BOLD);
                titleTv.setTextColor(cPrimary);
                unifiedContainer.addView(titleTv);

                TextView timeTv = new TextView(activity);
                timeTv.setText(releaseTime);
                timeTv.setTextSize(14);
                timeTv.setTypeface(null, android.graphics.Typeface.BOLD);
                timeTv.setTextColor(cPrimary);
                timeTv.setPadding(0, ITEM_SPACING, 0, ITEM_SPACING);
                unifiedContainer.addView(timeTv);

                android.view.View separator = new android.view.View(activity);
                LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, (int) (1 * localDensity))
                );
                separator.setLayoutParams(sepParams);
                separator.setBackgroundColor(cDivider);
                unifiedContainer.addView(separator);

                TextView historyTitleTv = new TextView(activity);
                historyTitleTv.setText("历史版本更新");
                historyTitleTv.setTextSize(16);
                historyTitleTv.setTypeface(null, android.graphics.Typeface.BOLD);
                historyTitleTv.setTextColor(cPrimary);
                historyTitleTv.setPadding(0, ITEM_SPACING, 0, 0);
                unifiedContainer.addView(historyTitleTv);

                TextView historyTv = new TextView(activity);
                historyTv.setText(changelogText);
                historyTv.setTextSize(14);
                historyTv.setTextColor(cSecondary);
                historyTv.setPadding(0, ITEM_SPACING, 0, 0);
                unifiedContainer.addView(historyTv);

                ScrollView sv = new ScrollView(activity);
                // fillViewport stretches short content to the ScrollView's height. Long changelogs
                // scroll because the child wraps its own height.
                sv.setFillViewport(true);
                sv.addView(unifiedContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                ));

                new AlertDialog.Builder(activity)
                        .setTitle("版本更新")
                        .setView(sv)
                        .setCancelable(true)
                        .setPositiveButton("我知道了", new SimpleDialogClickListener(0))
                        .show();
                return;
        }
    }
}
