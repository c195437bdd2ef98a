/*
 * Checks the activity's side of the widget. Each widget link, once tapped, starts MainActivity and
 * leaves its URI in the static launchUri. Each channel call sent through invokeMethod answers
 * according to what the launcher and settings allow. Widgets places the widget from preferences
 * and keeps each channel answer as one line of text, so every assertion compares a plain string.
 */
package com.wellatro.renshenguihua;

import static com.wellatro.renshenguihua.Widgets.app;
import static com.wellatro.renshenguihua.Widgets.in;
import static com.wellatro.renshenguihua.Widgets.place;
import static com.wellatro.renshenguihua.Widgets.tap;
import static com.wellatro.renshenguihua.Widgets.writePrefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.MethodInvocation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * launchUri is static and outlives each activity, so it is cleared before each test; otherwise
     * a URI left by an earlier test could satisfy an assertion here.
     */
    @Before
    public void clearLaunchUri() {
        MainActivity.launchUri = null;
    }

    /**
     * Each call gets a fresh activity taken through setup before invokeMethod runs, and returns
     * the answer as one line such as "success: true".
     */
    private static String call(String method) {
        Widgets.Answer answer = new Widgets.Answer();
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .invokeMethod(new MethodInvocation(method), answer);
        return answer.text;
    }

    @Test
    public void widgetLinksStartTheActivityWithTheirUri() {
        writePrefs("teal", "[{\"id\":7,\"title\":\"a\",\"status\":0},{\"id\":8,\"title\":\"b\",\"status\":1}]");
        View widget = place();

        tap(widget.findViewById(R.id.btn_quick));
        assertEquals("wellatro://quick_add", MainActivity.launchUri);
        // Row 0 is the pending task 7, so tapping its title opens that task.
        tap(in(widget, 0, R.id.task_title));
        assertEquals("wellatro://task/7", MainActivity.launchUri);
        // Row 2, not row 1, holds task 8, because the done divider takes index 1; the title of a
        // done row carries the delete link.
        ActivityController<MainActivity> running = tap(in(widget, 2, R.id.task_title));
        assertEquals("wellatro://delete/8", MainActivity.launchUri);

        // A later VIEW intent to the running activity replaces launchUri, but a MAIN intent with
        // no data leaves the last URI in place.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wellatro://photo")));
        assertEquals("wellatro://photo", MainActivity.launchUri);
        running.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("wellatro://photo", MainActivity.launchUri);
    }

    @Test
    public void pinWidgetCallsFollowTheLauncherSupport() {
        // Pin support follows the shadow manager's flag, which starts out false; while it is
        // false, a pin request answers with the UNSUPPORTED error code.
        assertEquals("success: false", call("isPinWidgetSupported"));
        assertEquals("error UNSUPPORTED: 当前设备不支持一键添加，请使用手动添加方式", call("requestPinWidget"));

        Widgets.manager().setRequestPinAppWidgetSupported(true);
        assertEquals("success: true", call("isPinWidgetSupported"));
        assertEquals("success: 已发送添加请求，请在系统弹窗中确认添加", call("requestPinWidget"));
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        assertEquals("success: 已打开应用设置", call("openAppSettings"));
        // The settings intent points at this app's own package through a package: URI.
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.wellatro.renshenguihua", settings.getDataString());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method name the handler does not know falls through to notImplemented.
        assertEquals("notImplemented", call("getWidgetData"));
    }
}
