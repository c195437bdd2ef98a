/*
 * Handles broadcasts from the widget by changing a task row directly in the app's SQLite file. It
 * then mirrors the change into the cached "today_tasks" JSON and re-renders every widget instance
 * through WellatroWidgetProvider.updateWidgets. The three stages run in that order, and the later
 * two run only after the database stage finishes. A missing database file, an unknown action, a
 * thrown exception or a delete of an unfinished task stops processing before the prefs or widgets
 * are touched. Timestamps are written as Unix seconds.
 */
package com.wellatro.renshenguihua;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;

// ============================================================
// WidgetActionReceiver — 桌面小组件交互（完成 / 删除）
//
// 两个 action：
//   ACTION_TOGGLE  — 完成任务 / 取消完成
//   ACTION_DELETE  — 删除已完成任务（软删除）
//
// 处理顺序：
//   1. 直接更新 App 的 SQLite 数据库
//   2. 同步 HomeWidgetPreferences 中的 today_tasks
//   3. 刷新所有小组件
// ============================================================
public final class WidgetActionReceiver extends BroadcastReceiver {

    /**
     * The provider's toggle intents set this exact action string, so the two must stay identical.
     */
    public static final String ACTION_TOGGLE = "com.wellatro.renshenguihua.WIDGET_TOGGLE";
    public static final String ACTION_DELETE = "com.wellatro.renshenguihua.WIDGET_DELETE";
    public static final String EXTRA_TASK_ID = "task_id";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        // A missing extra yields -1, and valid ids are positive, so such intents end here.
        long taskId = intent.getLongExtra(EXTRA_TASK_ID, -1L);
        if (taskId <= 0) return;

        // --- 通过 SQLiteDatabase 直接更新 DB ---
        // 数据库文件可能位于以下任一路径，取第一个存在的文件。
        File filesDir = context.getFilesDir();
        // Checked in order and the first existing file wins, so the order of these paths is
        // significant.
        File[] candidates = new File[]{
            new File(filesDir, "app_flutter/renshenguihua.sqlite"),
            new File(filesDir, "renshenguihua.sqlite"),
            new File(filesDir.getParentFile(), "app_flutter/renshenguihua.sqlite")
        };
        File dbFile = null;
        for (File candidate : ArraysKt.asList(candidates)) {
            if (candidate.exists()) {
                dbFile = candidate;
                break;
            }
        }
        if (dbFile == null) return;
        try {
            long now = System.currentTimeMillis() / 1000L;
            SQLiteDatabase db =
                SQLiteDatabase.openDatabase(
                    dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            try {
                switch (action) {
                    case ACTION_TOGGLE:
                        // SQLite evaluates each SET expression against the row as it was before
                        // the update, so done_time's CASE sees the old status. Old status 0
                        // becomes 1 with done_time set to now; any other status, including 2,
                        // becomes 0 with done_time NULL. An unknown id simply updates no rows.
                        db.execSQL("UPDATE tasks SET status = CASE WHEN status = 0 THEN 1 ELSE 0 END, "
                            + "done_time = CASE WHEN status = 0 THEN ? ELSE NULL END, "
                            + "updated_at = ? WHERE id = ?",
                            new Long[]{now, now, taskId});
                        break;
                    case ACTION_DELETE:
                        Cursor cursor =
                            db.rawQuery("SELECT status FROM tasks WHERE id = ?",
                                new String[]{String.valueOf(taskId)});
                        // No matching row, or any status other than 1, counts as not done.
                        boolean isDone = cursor.moveToFirst() && cursor.getInt(0) == 1;
                        cursor.close();
                        if (isDone) {
                            db.execSQL("UPDATE tasks SET status = 2, deleted_at = ?, updated_at = ? WHERE id = ?",
                                new Long[]{now, now, taskId});
                        } else {
                            // Returning inside the try still runs the finally block that closes
                            // the database, but it skips the prefs sync and the widget refresh.
                            return; // 未完成的不允许在小组件中删除
                        }
                        break;
                    default:
                        return;
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // Any failure while opening or updating the database ends processing here, so the
            // cached JSON never claims a change that was not written.
            return;
        }

        // --- 同步 SharedPreferences（小组件实时显示） ---
        // 仅在 DB 更新成功后执行
        SharedPreferences prefs = context.getSharedPreferences(
            "HomeWidgetPreferences", Context.MODE_PRIVATE);
        String jsonStr = prefs.getString("today_tasks", null);
        if (jsonStr != null) {
            try {
                JSONArray arr = new JSONArray(jsonStr);
                JSONArray newArr = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    // getJSONObject throws on a non-object element. That abandons the whole sync
                    // and leaves the stored JSON unchanged, though the widgets are still refreshed
                    // below.
                    JSONObject task = arr.getJSONObject(i);
                    // optLong without a default returns 0 when "id" is absent, and taskId is
                    // positive, so "more" entries never match. Example: {"id":7,"status":0}
                    // becomes status 1 on toggle, and is dropped on delete.
                    if (task.optLong("id") == taskId) {
                        if (ACTION_DELETE.equals(action)) continue; // 过滤掉
                        int status = task.optInt("status", 0);
                        task.put("status", status == 0 ? 1 : 0); // 切换完成/未完成
                    }
                    newArr.put(task);
                }
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // updateWidgets call below already reads the new JSON.
                prefs.edit().putString("today_tasks", newArr.toString()).apply();
            } catch (Exception ignored) {}
        }

        // --- 刷新 widget ---
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, WellatroWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        // With no widget placed there is nothing to redraw.
        if (widgetIds.length == 0) return;

        SharedPreferences widgetPrefs = context.getSharedPreferences(
            "HomeWidgetPreferences", Context.MODE_PRIVATE);
        // Every placed instance is redrawn from the same prefs.
        WellatroWidgetProvider.updateWidgets(context, appWidgetManager, widgetIds, widgetPrefs);
    }
}
