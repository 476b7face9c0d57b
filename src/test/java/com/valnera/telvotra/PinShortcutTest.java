/*
 * Covers the pin shortcuts that reach MainActivity as intent actions. Where the launcher supports
 * pinning, each action places one widget of its provider and shows the accepted toast. Where it
 * does not, the activity shows the unsupported toast and places nothing. The HomeScreen support
 * flag is set before the activity handles any intent.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinShortcutTest {
    @Test
    public void aPinShortcutAsksToPinItsWidget() {
        HomeScreen.widgets().setRequestPinAppWidgetSupported(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // Each action maps to a kind key, and getWidgetProviderClasses turns that key into the
        // provider whose widget count is checked.
        for (Map.Entry<String, String> shortcut : TelvotraWidgetsKt.getPinShortcutActions().entrySet()) {
            // newIntent delivers the action to the activity that already exists, as happens when
            // the app is already running.
            controller.newIntent(new Intent(shortcut.getKey()));
            Class<?> provider = TelvotraWidgetsKt.getWidgetProviderClasses().get(shortcut.getValue());
            assertEquals(shortcut.getKey(), 1, manager.getAppWidgetIds(new ComponentName(activity, provider)).length);
            assertEquals(activity.getString(R.string.pin_shortcut_accepted), ShadowToast.getTextOfLatestToast());
        }
        // Six toasts are expected across the whole loop: one accepted toast per shortcut and no
        // others.
        assertEquals(6, ShadowToast.shownToastCount());
    }

    @Test
    public void whereLaunchersCannotPinTheShortcutSaysSo() {
        HomeScreen.widgets().setRequestPinAppWidgetSupported(false);
        Intent shortcut = new Intent("com.valnera.telvotra.action.PIN_MEDIUM");
        // Here the action comes with the launching intent, so it is handled while the activity is
        // created rather than through newIntent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        assertEquals(activity.getString(R.string.pin_shortcut_unsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppWidgetManager.getInstance(activity)
                .getAppWidgetIds(new ComponentName(activity, TelvotraWidgetMediumProvider.class)).length);
    }
}
