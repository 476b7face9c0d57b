/*
 * Hosts the Flutter UI and links Dart to native features: four method channels each get a
 * MainChannelHandler, and handleUpdateCall answers the APK update calls. On a fresh launch and on
 * every new intent, a widget route is stored in pendingRoute and a pin-shortcut action may request
 * a widget pin. onStop applies a launcher icon style saved in the "telvotra_launcher_icon"
 * preferences by enabling one component from LauncherStyles and disabling the rest. The pending
 * keys are cleared only after that succeeds, so a failed switch is tried again on the next stop.
 */
package com.valnera.telvotra;

import kotlin.text.StringsKt;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.widget2.MainChannelHandler;
import telvotra.widget.LauncherStyles;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Flutter entry point: registers the platform-channel method handlers, handles
 * widget pin shortcut intents and applies a pending launcher-icon style switch
 * when the activity is stopped.
 */
public final class MainActivity extends FlutterActivity {
    public static final int INITIAL_VALUE = 0;
    /** The route a widget click carried, handed to Dart once by the widget channel's takeRoute. */
    public String pendingRoute;

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        // Each channel name must match the one the Dart side opens; the index passed to
        // MainChannelHandler is what tells the four handlers apart.
        new MethodChannel(messenger, "com.valnera.telvotra/widget")
                .setMethodCallHandler(new MainChannelHandler(this, 0));
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.valnera.telvotra/launcherIcon")
                .setMethodCallHandler(new MainChannelHandler(this, 1));
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.valnera.telvotra/countdown")
                .setMethodCallHandler(new MainChannelHandler(this, 2));
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.valnera.telvotra/update")
                .setMethodCallHandler(new MainChannelHandler(this, 3));
    }

    /** Handles the APK update method calls: install settings, cache directory and installation. */
    public static void handleUpdateCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // A call with a null method name skips the switch and ends in notImplemented, like any
        // unknown name.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "openInstallSettings":
                    // The per-app unknown-sources screen is opened only on Android O and later; on
                    // older versions nothing opens, but the result still succeeds so the Dart call
                    // completes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + activity.getPackageName())));
                    }
                    result.success(null);
                    return;
                case "cacheDirectory": {
                    File updatesDir = new File(activity.getCacheDir(), "updates");
                    // The mkdirs result is ignored, so an already existing directory still returns
                    // its path.
                    updatesDir.mkdirs();
                    result.success(updatesDir.getAbsolutePath());
                    return;
                }
                case "canInstall":
                    // Below Android O there is no per-app install permission to check, so true is
                    // reported.
                    result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            || activity.getPackageManager().canRequestPackageInstalls());
                    return;
                case "installApk": {
                    String apkPath = (String) call.argument("path");
                    if (apkPath != null && !StringsKt.isBlank(apkPath)) {
                        try {
                            // Canonical paths resolve ".." and symbolic links, so a path such as
                            // <cache>/updates/../other.apk becomes <cache>/other.apk and fails the
                            // parent-directory check below.
                            File apkFile = new File(apkPath).getCanonicalFile();
                            File updatesDir = new File(activity.getCacheDir(), "updates").getCanonicalFile();
                            // Only APK files directly inside the updates cache directory may be installed
                            if (apkFile.isFile() && Intrinsics.areEqual(apkFile.getParentFile(), updatesDir)
                                    && apkFile.getName().endsWith(".apk")) {
                                // The install permission is checked again here, because it may
                                // have changed since canInstall was called.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        && !activity.getPackageManager().canRequestPackageInstalls()) {
                                    result.error("INSTALL_PERMISSION_REQUIRED",
                                            "Allow installation from Telvotra first", null);
                                    return;
                                }
                                // The content URI uses the authority package name plus
                                // ".fileprovider", so the file can be handed to the installer
                                // without exposing a raw file path.
                                Uri apkUri = FileProvider.getUriForFile(activity,
                                        activity.getPackageName() + ".fileprovider", apkFile);
                                Intent installIntent = new Intent("android.intent.action.VIEW");
                                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                // The read grant lets the receiving installer open the content
                                // URI; NEW_TASK launches it in its own task.
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(installIntent);
                                result.success(Boolean.TRUE);
                                return;
                            }
                            // Reached for a file that does not exist, lies outside the updates
                            // directory or lacks the .apk suffix; all three report MISSING_APK.
                            result.error("MISSING_APK", "APK file does not exist", null);
                            return;
                        } catch (Exception e) {
                            // Catches failures such as an IOException from canonicalisation, a
                            // rejected FileProvider path or no activity able to handle the install
                            // intent.
                            result.error("INSTALL_INTENT_FAILED", e.getMessage(), null);
                            return;
                        }
                    }
                    // A null or blank path argument ends here.
                    result.error("INVALID_PATH", "APK path is empty", null);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated, and the launch intent was handled
        // before, so the route and pin request are not repeated.
        if (savedInstanceState == null) {
            keepRoute(getIntent());
            handlePinShortcutIntent(getIntent());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one the activity
        // started with.
        setIntent(intent);
        keepRoute(intent);
        handlePinShortcutIntent(intent);
    }

    private void keepRoute(Intent intent) {
        String route = intent == null ? null : intent.getStringExtra(TelvotraWidgetsKt.widgetRouteExtra);
        // An intent without the route extra leaves an earlier untaken route in place instead of
        // clearing it.
        if (route != null) pendingRoute = route;
    }

    public final void handlePinShortcutIntent(Intent intent) {
        if (intent == null) return;
        Map pinShortcutActions = TelvotraWidgetsKt.getPinShortcutActions();
        String intentAction = intent.getAction();
        // Only actions present in the pin-shortcut map yield a style name; a null or unknown
        // action gives null and nothing happens.
        String styleName = (String) pinShortcutActions.get(intentAction);
        if (styleName != null) {
            // The action is replaced with MAIN, so this intent no longer carries the pin-shortcut
            // action.
            intent.setAction("android.intent.action.MAIN");
            boolean requested = TelvotraWidgetsKt.requestWidgetPin(this, styleName);
            Log.i("TelvotraDiag", "PIN shortcut target=" + styleName + " accepted=" + requested);
            Toast.makeText(this, requested ? R.string.pin_shortcut_accepted : R.string.pin_shortcut_unsupported, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onStop() {
        // Deferred launcher-icon style switch
        LinkedHashMap styleMap = LauncherStyles.styleActivities;
        SharedPreferences prefs = getSharedPreferences("telvotra_launcher_icon", MODE_PRIVATE);
        String targetStyle = prefs.getString("pendingStyle", null);
        if (targetStyle != null) {
            String styleToUse;
            String resolvedStyle = prefs.getString("pendingResolvedStyle", null);
            // Example: pendingStyle "followTheme" with pendingResolvedStyle "dark" present in the
            // map gives "dark"; an absent or unknown resolved style gives "followTheme".
            // "original" and any style missing from the map also fall back to "followTheme".
            if (targetStyle.equals("followTheme")) {
                styleToUse = null;
                if (resolvedStyle != null && styleMap.containsKey(resolvedStyle)) {
                    styleToUse = resolvedStyle;
                }
                styleToUse = styleToUse != null ? styleToUse : "followTheme";
            } else {
                if (!targetStyle.equals("original")) {
                    styleToUse = styleMap.containsKey(targetStyle) ? targetStyle : "followTheme";
                } else {
                    styleToUse = "followTheme";
                }
            }
            try {
                PackageManager pm = getPackageManager();
                String activityName = (String) styleMap.get(styleToUse);
                // A key that is missing from the map throws NoSuchElementException, a
                // RuntimeException caught below, so the pending preferences stay for another
                // attempt.
                if (activityName == null) {
                    if (!styleMap.containsKey(styleToUse)) {
                        throw new NoSuchElementException("Key " + styleToUse + " is missing in the map.");
                    }
                }
                ComponentName target = new ComponentName(this, activityName);
                // A component still in its default state is enabled explicitly too.
                if (pm.getComponentEnabledSetting(target) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    pm.setComponentEnabledSetting(target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }
                // The other styles are collected into a separate map first, and then each of their
                // components is disabled.
                LinkedHashMap otherStyles = new LinkedHashMap<>();
                for (Map.Entry entry : (Set<Map.Entry>) styleMap.entrySet()) {
                    if (!Intrinsics.areEqual(entry.getKey(), styleToUse)) {
                        otherStyles.put(entry.getKey(), entry.getValue());
                    }
                }
                for (Map.Entry entry : (Set<Map.Entry>) otherStyles.entrySet()) {
                    String otherActivity = (String) entry.getValue();
                    ComponentName otherTarget = new ComponentName(this, otherActivity);
                    // A component is written only when its setting differs from the target state;
                    // DONT_KILL_APP keeps the running process alive across each change.
                    if (pm.getComponentEnabledSetting(otherTarget) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        pm.setComponentEnabledSetting(otherTarget, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
                // Both pending keys are removed only after every component change has gone
                // through.
                prefs.edit().remove("pendingStyle").remove("pendingResolvedStyle").apply();
            } catch (RuntimeException err) {
                Log.w("TelvotraDiag", "launcher icon switch failed style=" + styleToUse, err);
            }
        }
        // The style switch runs before the superclass onStop.
        super.onStop();
    }
}
