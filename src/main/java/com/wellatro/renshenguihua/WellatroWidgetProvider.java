package com.wellatro.renshenguihua;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

// ============================================================
// WellatroWidgetProvider — 今日待办桌面小组件
//
//   1. 读 SharedPreferences（HomeWidgetPreferences 中的主题与任务数据）
//   2. 用 RemoteViews 渲染 → 推送到桌面
//
// 数据格式（today_tasks JSON）：
//   [{"id": 1, "title": "买菜", "status": 0, "cat": "#059669", "overdue": true, "img": false}, ...]
//   status: 0=未完成, 1=已完成
//   img: true = 有图片附件
//   {"more": true, "moreCount": N} 表示还有 N 件未列出的待办
//
// 主题色（WidgetTheme 的五个颜色，按构造参数顺序）：
//   第 3 个  → 数字颜色
//   第 4 个  → 标题与按钮文字颜色
//   第 5 个  → 空列表提示文字颜色
// ============================================================
public final class WellatroWidgetProvider extends AppWidgetProvider {

    /**
     * Keyed by the "theme_id" string. updateWidgets falls back to the "teal" entry for unknown
     * ids, so that key must stay in this map or theme becomes null.
     */
    public static final Map<String, WidgetTheme> themes = MapsKt.mapOf(
        new Pair<>("teal", new WidgetTheme(
            0xFFF7F8F9, 0xFFFFFFFF, 0xFF2196A8, 0xFF1A1B1E, 0xFF5A6068)),
        new Pair<>("guofeng", new WidgetTheme(
            0xFFF5EFE0, 0xFFFFFBF0, 0xFFC0392B, 0xFF3D2E1F, 0xFF6B5D4F)),
        new Pair<>("night_read", new WidgetTheme(
            0xFF1A1410, 0xFF2A1F14, 0xFFD4AF37, 0xFFF5E6B8, 0xFFC4B498)),
        new Pair<>("deep_sea", new WidgetTheme(
            0xFF0A1628, 0xFF1A2A3A, 0xFF4A90D9, 0xFFE8F0F8, 0xFFA0B8D0)),
        new Pair<>("morandi", new WidgetTheme(
            0xFFF0EDE8, 0xFFFFFFFF, 0xFF8A8580, 0xFF3A3835, 0xFF6A6865)),
        new Pair<>("ink", new WidgetTheme(
            0xFFFFFFFF, 0xFFFAFAFA, 0xFF2C2C2C, 0xFF1A1A1A, 0xFF666666)),
        new Pair<>("caramel", new WidgetTheme(
            0xFFFFF8F0, 0xFFFFFFFF, 0xFFC68642, 0xFF4A3728, 0xFF7A6758)),
        new Pair<>("arctic", new WidgetTheme(
            0xFFF0F8FF, 0xFFFFFFFF, 0xFF5BA4C9, 0xFF1A3A4A, 0xFF4A7A8A)),
        new Pair<>("hogwarts", new WidgetTheme(
            0xFF1A0F0A, 0xFF2A1F14, 0xFFD4AF37, 0xFFF5E6B8, 0xFFC4B498)),
        new Pair<>("cartoon", new WidgetTheme(
            0xFFFFF5F5, 0xFFFFFFFF, 0xFFFF6B9D, 0xFF5D4037, 0xFF8D6E63))
    );

    /**
     * Builds an activity PendingIntent that opens MainActivity with uriStr as its data, which
     * MainActivity then stores in launchUri. FLAG_UPDATE_CURRENT lets a matching PendingIntent be
     * reused with fresh contents. FLAG_IMMUTABLE sets the mutability that apps targeting Android
     * 12 and later must declare.
     */
    public static PendingIntent buildLaunchPendingIntent(
            Context context, String uriStr, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setData(Uri.parse(uriStr));
        intent.setAction("es.antonborri.home_widget.action.LAUNCH");
        // With SINGLE_TOP, a tap while MainActivity is already on top of its task arrives through
        // onNewIntent instead of creating a second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * prefs must be the "HomeWidgetPreferences" file. Theme and task data are not keyed by widget
     * id, so every id in appWidgetIds receives an identical view tree, rebuilt on each pass of the
     * loop.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds, SharedPreferences prefs) {
        for (int appWidgetId : appWidgetIds) {
            // --- 读取 Flutter 写入的数据 ---
            String themeId = prefs.getString("theme_id", "teal");
            WidgetTheme theme = themes.get(themeId);
            // Any id missing from the map, such as a typo, renders with the teal palette instead
            // of failing.
            if (theme == null) theme = themes.get("teal");
            int textColor = theme.textColor;

            // --- 构建 RemoteViews ---
            RemoteViews views = new RemoteViews(
                context.getPackageName(),
                R.layout.wellatro_widget_layout
            );

            // 绑定点击事件（所有 PendingIntent 用唯一 requestCode）
            views.setOnClickPendingIntent(R.id.widget_root,
                buildLaunchPendingIntent(context, "wellatro://today", 1000));
            // Each launch target gets its own fixed request code so the PendingIntents stay
            // separate.
            views.setOnClickPendingIntent(R.id.btn_quick,
                buildLaunchPendingIntent(context, "wellatro://quick_add", 1001));
            views.setOnClickPendingIntent(R.id.btn_photo,
                buildLaunchPendingIntent(context, "wellatro://photo", 1002));

            // 应用主题
            views.setTextColor(R.id.widget_header, textColor);
            views.setTextColor(R.id.widget_count, theme.accentColor);
            views.setTextColor(R.id.btn_quick, textColor);
            views.setTextColor(R.id.btn_photo, textColor);
            views.setTextColor(R.id.widget_empty, theme.secondaryTextColor);

            // --- 任务列表（动态生成） ---
            String tasksJson = prefs.getString("today_tasks", null);
            List<WidgetTask> tasks = new ArrayList<>();
            // A null, empty or whitespace-only string skips parsing, so tasks stays empty and the
            // empty hint is shown.
            if (tasksJson != null && !StringsKt.isBlank(tasksJson)) {
                try {
                    // Malformed JSON throws before parsed is assigned to tasks, so tasks stays the
                    // empty list. Elements that are not objects are only skipped by the continue
                    // and do not abort parsing.
                    JSONArray arr = new JSONArray(tasksJson);
                    List<WidgetTask> parsed = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject entry = arr.optJSONObject(i);
                        if (entry == null) continue;
                        // A "more" entry becomes a sentinel WidgetTask with id -1 and the isMore
                        // flag set; a missing moreCount becomes 0.
                        if (entry.optBoolean("more", false)) {
                            parsed.add(new WidgetTask(-1L, "", 0, null, false, false,
                                true, entry.optInt("moreCount", 0)));
                        } else {
                            // optLong defaults to -1, so a missing, zero or negative id fails the
                            // check and the entry is dropped.
                            long taskId = entry.optLong("id", -1);
                            if (taskId <= 0) continue;
                            parsed.add(new WidgetTask(
                                taskId,
                                entry.optString("title", ""),
                                entry.optInt("status", 0),
                                entry.optString("cat", null),
                                entry.optBoolean("overdue", false),
                                entry.optBoolean("img", false),
                                false, 0));
                        }
                    }
                    // 全部解析成功才使用，否则按空列表显示
                    tasks = parsed;
                } catch (Exception ignored) {}
            }

            // 数量 = 列表中的任务行数 + "更多"行中未列出的数量
            WidgetTask moreEntry = null;
            // Only the first "more" entry adds to the count, although any later ones would still
            // render as link rows.
            for (WidgetTask t : tasks) {
                if (t.isMore) {
                    moreEntry = t;
                    break;
                }
            }
            int liveCount = 0;
            for (WidgetTask t : tasks) {
                if (!t.isMore) liveCount++;
            }
            // Example: three task rows plus {"more":true,"moreCount":5} show 8; without a more
            // entry only the row count is shown.
            views.setTextViewText(R.id.widget_count,
                String.valueOf(liveCount + (moreEntry != null ? moreEntry.moreCount : 0)));

            // Empties the container of this freshly inflated layout, so it holds only the rows
            // appended below.
            views.removeAllViews(R.id.widget_task_container);

            // A list holding only a "more" entry is not empty, so the hint is hidden and just the
            // link row appears.
            if (tasks.isEmpty()) {
                views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_empty, View.GONE);

                // The flag limits the divider to one. It is placed before whichever done row comes
                // first in list order, even if open rows follow it.
                boolean divAdded = false;
                for (WidgetTask t : tasks) {
                    if (t.isMore) {
                        // "还有 N 件待办 ›"链接
                        RemoteViews mv = new RemoteViews(
                            context.getPackageName(),
                            R.layout.widget_more_row
                        );
                        mv.setTextViewText(R.id.more_text,
                            "还有 " + t.moreCount + " 件待办 ›");
                        mv.setOnClickPendingIntent(R.id.more_text,
                            buildLaunchPendingIntent(context, "wellatro://today", 1003));
                        views.addView(R.id.widget_task_container, mv);
                    } else {
                        // Only status 1 counts as done; any other value renders as an open task.
                        boolean isDone = (t.status == 1);

                        // 插入"已完成"分隔线（仅第一次）
                        if (isDone && !divAdded) {
                            RemoteViews dv = new RemoteViews(
                                context.getPackageName(),
                                R.layout.widget_divider
                            );
                            views.addView(R.id.widget_task_container, dv);
                            divAdded = true;
                        }

                        RemoteViews tv = new RemoteViews(
                            context.getPackageName(),
                            R.layout.widget_task_item
                        );

                        // 打钩图标
                        tv.setImageViewResource(R.id.check_icon,
                            isDone ? R.drawable.widget_check_on : R.drawable.widget_check_off);

                        // 逾期标记 —— 未完成且逾期才显示
                        if (!isDone && t.overdue) {
                            tv.setViewVisibility(R.id.overdue_dot, View.VISIBLE);
                        } else {
                            tv.setViewVisibility(R.id.overdue_dot, View.GONE);
                        }

                        // 分类色标
                        String catHex = t.category;
                        Integer catColor = null;
                        // Color.parseColor throws on strings it cannot parse. The exception is
                        // swallowed, leaving catColor null, so the dot is hidden; a valid value
                        // such as "#059669" shows it.
                        if (catHex != null && !StringsKt.isBlank(catHex)) {
                            try {
                                catColor = Color.parseColor(catHex);
                            } catch (Exception ignored) {}
                        }
                        if (catColor != null) {
                            tv.setViewVisibility(R.id.cat_dot, View.VISIBLE);
                            // setInt names the method to call on the view. The widget host invokes
                            // setBackgroundColor with this color when it applies the RemoteViews.
                            tv.setInt(R.id.cat_dot, "setBackgroundColor", catColor);
                        } else {
                            tv.setViewVisibility(R.id.cat_dot, View.GONE);
                        }

                        // 标题（已完成的在文本后追加 ✕）
                        String display = t.title;
                        if (isDone) display = display + "  ✕";
                        tv.setTextViewText(R.id.task_title, display);
                        // Title colours are fixed per state and do not come from the theme.
                        tv.setTextColor(R.id.task_title,
                            isDone ? 0xFF9A9FA8 : 0xFF1A1B1C);

                        // 图片附件标记
                        if (t.hasImage) {
                            tv.setViewVisibility(R.id.img_badge, View.VISIBLE);
                        } else {
                            tv.setViewVisibility(R.id.img_badge, View.GONE);
                        }

                        // 点击打钩图标：广播切换完成状态
                        // 点击标题：根据是否完成打开待办页(task/<id>)或删除页(delete/<id>)
                        Intent toggleIntent = new Intent(context,
                                WidgetActionReceiver.class);
                        toggleIntent.setAction(
                                WidgetActionReceiver.ACTION_TOGGLE);
                        toggleIntent.putExtra(
                                WidgetActionReceiver.EXTRA_TASK_ID, t.id);
                        // Extras do not count when PendingIntents are matched, so the request code
                        // is what keeps each row's broadcast separate. Under FLAG_UPDATE_CURRENT,
                        // rows sharing a code would carry the same task_id. The cast applies to
                        // t.id before the multiply: id 7 gives code 70.
                        PendingIntent actionPi = PendingIntent.getBroadcast(
                                context, (int) t.id * 10, toggleIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
                        tv.setOnClickPendingIntent(R.id.check_icon,
                                actionPi);

                        String titleTarget = isDone
                                ? "wellatro://delete/" + t.id
                                : "wellatro://task/" + t.id;
                        tv.setOnClickPendingIntent(R.id.task_title,
                                buildLaunchPendingIntent(
                                        context, titleTarget,
                                        (int) t.id + 1000));

                        views.addView(R.id.widget_task_container, tv);
                    }
                }
            }

            // 推送到桌面
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // WidgetActionReceiver reads and writes this same file name, so the two must stay in step.
        SharedPreferences prefs = context.getSharedPreferences(
            "HomeWidgetPreferences", Context.MODE_PRIVATE);
        updateWidgets(context, appWidgetManager, appWidgetIds, prefs);
    }
}
