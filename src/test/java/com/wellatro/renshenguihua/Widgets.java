package com.wellatro.renshenguihua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.MethodResult;

/** Test helpers: the Flutter side's preferences, a widget placed as a launcher places it. */
final class Widgets {

    private Widgets() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Writes theme_id and today_tasks as the Flutter side does; null leaves a key unset. */
    static void writePrefs(String themeId, String tasks) {
        // This must be the file the provider reads; commit writes synchronously, so the next
        // place() draws from these values.
        app().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .putString("theme_id", themeId).putString("today_tasks", tasks).commit();
    }

    static String tasksPref() {
        return app().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                .getString("today_tasks", null);
    }

    /** Places a widget (the provider's onUpdate draws it) and returns its view. */
    static View place() {
        // Each call adds a new widget, so onUpdate draws from the preferences as they are now.
        int id = manager().createWidget(WellatroWidgetProvider.class, R.layout.wellatro_widget_layout);
        return manager().getViewFor(id);
    }

    static ViewGroup rows(View widget) {
        return widget.findViewById(R.id.widget_task_container);
    }

    /** The view of the given id in the widget's row at that index. */
    static View in(View widget, int row, int viewId) {
        // Row indexes include the 已完成 divider row when one is drawn.
        return rows(widget).getChildAt(row).findViewById(viewId);
    }

    /** Taps a widget view and starts MainActivity from the intent that the tap sent. */
    static ActivityController<MainActivity> tap(View view) {
        view.performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup();
    }

    /** The text of each row: a task row's title, or the divider's and the more row's own text. */
    static List<String> rowTexts(View widget) {
        List<String> texts = new ArrayList<>();
        ViewGroup rows = rows(widget);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(R.id.task_title);
            // Divider and more rows have no task_title and are taken to be TextViews themselves;
            // the cast relies on that.
            texts.add(String.valueOf((title != null ? title : (TextView) row).getText()));
        }
        return texts;
    }

    static String text(View widget, int viewId) {
        return String.valueOf(((TextView) widget.findViewById(viewId)).getText());
    }

    /** The Flutter side's end of a method call: keeps the answer as one line. */
    static final class Answer implements MethodResult {
        /**
         * Null until an answer comes; each answer overwrites the previous one.
         */
        String text;

        @Override public void success(Object result) {
            text = "success: " + result;
        }

        @Override public void error(String code, String message, Object details) {
            // The details are dropped from the line.
            text = "error " + code + ": " + message;
        }

        @Override public void notImplemented() {
            text = "notImplemented";
        }
    }
}
