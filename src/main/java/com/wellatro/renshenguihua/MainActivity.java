/*
 * Hosts the Flutter UI, answers three widget-related method calls, and remembers the data URI of
 * each intent that starts or is re-delivered to this activity. onCreate installs the call handler
 * and reads the launching intent. onNewIntent repeats the URI capture for intents that reach an
 * existing instance, such as the widget's SINGLE_TOP launch intents. launchUri is static state
 * that this class never clears, so it keeps the last non-null URI until a newer one overwrites it.
 */
package com.wellatro.renshenguihua;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import unnamed.FlutterHostActivity;
import unnamed.MethodInvocation;
import unnamed.MethodResult;

// ============================================================
// MainActivity — 记录小组件启动时携带的 URI，并处理小组件相关的方法调用
//
//   requestPinWidget     — 一键添加到桌面
//   isPinWidgetSupported — 检查是否支持一键添加
//   openAppSettings      — 打开应用设置页
// ============================================================
public final class MainActivity extends FlutterHostActivity {

    /**
     * Static, so it can be read without an activity reference; intents without data leave the
     * previous value in place instead of resetting it.
     */
    public static String launchUri;

    // 处理小组件相关的方法调用，未知方法返回 notImplemented
    public static void handleWidgetCall(MainActivity activity, MethodInvocation call, MethodResult result) {
        // Every branch ends with exactly one call to success, error or notImplemented on result,
        // so each invocation gets a single reply.
        switch (call.method) {
            case "requestPinWidget":
                // isRequestPinAppWidgetSupported and requestPinAppWidget exist only from API 26
                // (O), so both are reached only behind this version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppWidgetManager manager =
                            activity.getSystemService(AppWidgetManager.class);
                    ComponentName provider = new ComponentName(
                            activity,
                            WellatroWidgetProvider.class);
                    if (manager.isRequestPinAppWidgetSupported()) {
                        try {
                            // With null extras and a null callback, success here only means the
                            // request reached the launcher; whether the user accepts in the system
                            // dialog is not reported back.
                            manager.requestPinAppWidget(provider, null, null);
                            result.success("已发送添加请求，请在系统弹窗中确认添加");
                        } catch (Exception e) {
                            result.error("FAILED", "添加请求失败：" + e.getMessage(), null);
                        }
                    } else {
                        result.error("UNSUPPORTED",
                                "当前设备不支持一键添加，请使用手动添加方式",
                                null);
                    }
                } else {
                    result.error("UNSUPPORTED", "Android 8.0以下不支持一键添加", null);
                }
                break;

            case "isPinWidgetSupported":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppWidgetManager m = activity.getSystemService(AppWidgetManager.class);
                    // Reported as a Boolean; devices below O answer false without querying the
                    // manager.
                    result.success(m.isRequestPinAppWidgetSupported());
                } else {
                    result.success(Boolean.FALSE);
                }
                break;

            case "openAppSettings":
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" scheme URI carrying this app's package name tells the details
                    // screen which app to show.
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                    result.success("已打开应用设置");
                } catch (Exception e) {
                    result.error("FAILED", "无法打开应用设置：" + e.getMessage(), null);
                }
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lambda captures this activity, so handleWidgetCall can use it for system services,
        // getPackageName and startActivity.
        setMethodCallHandler((call, result) -> handleWidgetCall(this, call, result));
        // 解析 widget 启动时携带的 URI，存入静态变量
        Intent widgetIntent = getIntent();
        if (widgetIntent != null) {
            Uri uri = widgetIntent.getData();
            if (uri != null) launchUri = uri.toString();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent would still return the intent that first created
        // the activity rather than this newer one.
        setIntent(intent);
        // App 已在运行时再次被启动（如点击小组件），同样记录 URI
        Uri uri = intent.getData();
        if (uri != null) launchUri = uri.toString();
    }
}
