package com.valnera.telvotra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;
import android.view.View;

import com.valnera.telvotra.MainActivity;
import com.valnera.telvotra.TelvotraWidgetsKt;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the app's hosts, started by StartMain: Android as the manifest and the system would, and
 * the Dart side as a file of calls. Not a test: surefire skips it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class StartJob {
    private Application app;
    private AppWidgetManager widgets;
    private ActivityController<MainActivity> main;
    private final Set<Integer> placed = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What Android registered for each kind of widget. */
    private final Map<String, AppWidgetProviderInfo> providers = new HashMap<>();
    private int toasts;
    private int startIds;

    @Test
    public void start() throws Exception {
        // Robolectric has already run TelvotraApp.onCreate, as Android does before the first activity.
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        for (Map.Entry<String, Class<? extends AppWidgetProvider>> kind
                : TelvotraWidgetsKt.getWidgetProviderClasses().entrySet()) {
            providers.put(kind.getKey(), register(kind.getValue()));
        }
        // The user places one widget of each kind: the launcher binds a new id to the provider (Robolectric's
        // pin request does just that binding); host() then gives it its size and sends its first update.
        for (Class<? extends AppWidgetProvider> provider : TelvotraWidgetsKt.getWidgetProviderClasses().values()) {
            widgets.requestPinAppWidget(new ComponentName(app, provider), null, null);
        }
        host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            play(line.split(" ", 3));
            host();
        }
        main.pause().stop();
        host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            System.out.println("launcher " + entry.activityInfo.name);
        }
        File out = new File(System.getProperty("start.out"));
        out.mkdirs();
        Set<String> written = new HashSet<>();
        for (Map.Entry<Integer, String> widget : placedWidgets().entrySet()) {
            // A second widget of a kind gets its id in the file name.
            String kind = widget.getValue();
            File file = new File(out, written.add(kind) ? kind + ".png" : kind + "-" + widget.getKey() + ".png");
            System.out.println("widget " + kind + " " + widget.getKey() + " -> " + draw(widget.getKey(), file));
        }
    }

    /** One line of the calls file, split in at most three words. */
    private void play(String[] words) throws Exception {
        switch (words[0]) {
            case "intent":
                // A launcher shortcut reaches the running singleTop activity.
                main.newIntent(new Intent(words[1]).setClassName(app, MainActivity.class.getName()));
                return;
            case "broadcast": {
                Intent intent = new Intent(words[1]).setPackage(app.getPackageName());
                if (words.length > 2) {
                    JSONObject extras = new JSONObject(words[2]);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        intent.putExtra(key, extras.getString(key));
                    }
                }
                app.sendBroadcast(intent);
                return;
            }
            case "alarms":
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    System.out.println("alarm " + shadowOf(alarm.operation).getSavedIntent().getAction());
                    alarm.operation.send();
                }
                return;
            default:
                call(words[0], words[1], words.length > 2 ? value(new JSONObject(words[2])) : null);
        }
    }

    /** Sends a method call as the Dart side does, and prints the answer. */
    private void call(String channel, String method, Object arguments) {
        String name = channel + "." + method + " -> ";
        main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
                "com.valnera.telvotra/" + channel, new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(name + "success " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println(name + "error " + code + " " + message);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(name + "notImplemented");
                    }
                });
    }

    /** JSON as Flutter's codec delivers it: Integer when a number fits an int, else Long; Double; Map; List. */
    private static Object value(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** What Android does for what the app asked after a line, printing it. */
    private void host() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication system = shadowOf(app);
        for (Intent stopped; (stopped = system.getNextStoppedService()) != null; ) {
            stop(stopped.getComponent().getClassName());
        }
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            Service service = services.get(name).withIntent(started).startCommand(0, ++startIds).get();
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (shadowOf(service).isStoppedBySelf()) {
                stop(name);
            } else if (notification != null) {
                System.out.println("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent started; (started = system.getNextStartedActivity()) != null; ) {
            System.out.println("activity " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        // A widget the app pinned is on the home screen now; its provider gets the update Android sends.
        // Delivered to that provider alone: Robolectric would also hand an explicit broadcast to every
        // receiver whose filter has the action.
        for (Map.Entry<Integer, String> widget : placedWidgets().entrySet()) {
            if (placed.add(widget.getKey())) {
                System.out.println("widget placed " + widget.getValue() + " " + widget.getKey());
                widgets.updateAppWidgetOptions(widget.getKey(), launcherBox(providers.get(widget.getValue())));
                TelvotraWidgetsKt.getWidgetProviderClasses().get(widget.getValue()).getDeclaredConstructor().newInstance()
                        .onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget.getKey()}));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Android destroys a running service that was stopped, by the app or by itself. */
    private void stop(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            System.out.println("service " + name.substring(name.lastIndexOf('.') + 1) + " stopped");
        }
    }

    /**
     * Registers a widget provider as Android does from its receiver's android.appwidget.provider meta-data.
     * Robolectric answers getInstalledProvidersForPackage(package, null) from the list for the null profile.
     */
    private AppWidgetProviderInfo register(Class<? extends AppWidgetProvider> provider) throws Exception {
        PackageManager packages = app.getPackageManager();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        ActivityInfo receiver = packages.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        try (XmlResourceParser xml = receiver.loadXmlMetaData(packages, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (xml.next() != XmlPullParser.START_TAG) {
                // Skips to the appwidget-provider element.
            }
            TypedArray attributes = app.getResources().obtainAttributes(Xml.asAttributeSet(xml), new int[] {
                    android.R.attr.minWidth, android.R.attr.minHeight,
                    android.R.attr.previewImage, android.R.attr.previewLayout});
            info.minWidth = attributes.getDimensionPixelSize(0, 0);
            info.minHeight = attributes.getDimensionPixelSize(1, 0);
            info.previewImage = attributes.getResourceId(2, 0);
            info.previewLayout = attributes.getResourceId(3, 0);
            attributes.recycle();
        }
        shadowOf(widgets).addInstalledProvidersForProfile(null, info);
        return info;
    }

    /**
     * The size a launcher gives a placed widget: on a grid of 80 dp x 100 dp cells, the provider's minimum
     * size rounded up to whole cells, in dp.
     */
    private Bundle launcherBox(AppWidgetProviderInfo info) {
        float density = app.getResources().getDisplayMetrics().density;
        int width = (int) Math.ceil(info.minWidth / density / 80) * 80;
        int height = (int) Math.ceil(info.minHeight / density / 100) * 100;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        return options;
    }

    /** Widget id to kind, for every widget on the home screen. */
    private Map<Integer, String> placedWidgets() {
        Map<Integer, String> all = new LinkedHashMap<>();
        for (Map.Entry<String, Class<? extends AppWidgetProvider>> kind
                : TelvotraWidgetsKt.getWidgetProviderClasses().entrySet()) {
            for (int id : widgets.getAppWidgetIds(new ComponentName(app, kind.getValue()))) {
                all.put(id, kind.getKey());
            }
        }
        return all;
    }

    /** Writes the widget's current view as a PNG at its measured size; says so when there is nothing to draw. */
    private String draw(int id, File file) throws Exception {
        View view = shadowOf(widgets).getViewFor(id);
        if (view == null) {
            return "no view";
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
            return "nothing drawn";
        }
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getPath();
    }
}
