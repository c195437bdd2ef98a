package com.wellatro.renshenguihua;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.MethodInvocation;

/**
 * Starts the app in Robolectric, the Android host here (see README): writes -Dtheme_id and
 * -Dtoday_tasks as the Flutter side does, places the widget, taps it to start MainActivity, and
 * sends the -Dmethod call through the channel. Not matched by surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLaunch {

    @Test
    public void run() {
        // An unset today_tasks stays unset, so the widget draws its empty state.
        Widgets.writePrefs(System.getProperty("theme_id", "teal"), System.getProperty("today_tasks"));
        View widget = Widgets.place();
        System.out.println("widget count: " + Widgets.text(widget, R.id.widget_count));
        for (String row : Widgets.rowTexts(widget)) System.out.println("widget row: " + row);

        // Taps the whole widget view, not a row, to start MainActivity.
        MainActivity activity = Widgets.tap(widget).get();
        System.out.println("launchUri: " + MainActivity.launchUri);

        // Without -Dmethod the call asks whether pinning is supported.
        String method = System.getProperty("method", "isPinWidgetSupported");
        Widgets.Answer answer = new Widgets.Answer();
        activity.invokeMethod(new MethodInvocation(method), answer);
        System.out.println(method + ": " + answer.text);
    }
}
