/*
 * Checks the launcherIcon channel. setStyle records the style in the "telvotra_launcher_icon"
 * preferences, and only when the activity stops does the app enable the matching launcher alias,
 * disable every other one and remove the pending keys. switchOnStop runs that set-then-stop
 * sequence on a fresh activity, and assertSwitchedTo reads the component states back from
 * PackageManager.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import telvotra.widget.LauncherStyles;

@RunWith(RobolectricTestRunner.class)
public class LauncherIconTest {
    /**
     * Every launcher alias is named with this prefix plus a style suffix.
     */
    private static final String PREFIX = "com.valnera.telvotra.TelvotraLauncher";

    @Test
    public void aChosenStyleBecomesTheLauncherEntryWhenTheAppIsLeft() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setStyle answers true at once, while the alias switch waits for the activity to stop.
        assertEquals(true, DartSide.call(activity, "launcherIcon", "setStyle", "style", "fresh").value);
        assertEquals("fresh", DartSide.call(activity, "launcherIcon", "getCurrentStyle").value);
        controller.pause().stop();
        assertSwitchedTo(activity, "Fresh");
        // With default flags, disabled components do not resolve, so only the Fresh alias remains
        // a launcher entry.
        assertEquals(Set.of(PREFIX + "Fresh"), launcherEntries(activity, 0));
    }

    @Test
    public void unknownNamesFollowTheThemeAndOriginalAndResolvedStylesSwitch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("followTheme", "original", "fresh", "glass", "midnight", "sakura", "paper"),
                DartSide.call(activity, "launcherIcon", "getAvailableStyles").value);
        // Including disabled components, the declared launcher activities are exactly the aliases
        // in styleActivities.
        assertEquals(new HashSet<>(LauncherStyles.styleActivities.values()),
                launcherEntries(activity, PackageManager.MATCH_DISABLED_COMPONENTS));
        SharedPreferences prefs = activity.getSharedPreferences("telvotra_launcher_icon", 0);
        prefs.edit().putString("style", "bogus").commit();
        // A stored name that is not a known style reads back as followTheme.
        assertEquals("followTheme", DartSide.call(activity, "launcherIcon", "getCurrentStyle").value);
        // An unknown custom name is stored as followTheme, both as the style and as the pending
        // switch.
        DartSide.call(activity, "launcherIcon", "setStyle", "style", "custom_8_0");
        assertEquals("followTheme", prefs.getString("style", null));
        assertEquals("followTheme", prefs.getString("pendingStyle", null));

        // "original" without a resolved style switches to the FollowTheme alias.
        switchOnStop("original", null);
        assertSwitchedTo(activity, "FollowTheme");
        // followTheme with a resolved custom style switches to that custom alias, here CustomB2M6.
        switchOnStop("followTheme", "custom_2_6");
        assertSwitchedTo(activity, "CustomB2M6");
    }

    private static Set<String> launcherEntries(MainActivity activity, int flags) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        Set<String> names = new HashSet<>();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher, flags)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static void switchOnStop(String style, String resolved) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // resolved may be null, and the map then carries a null value.
        DartSide.call(controller.get(), "launcherIcon", "setStyle", "style", style, "resolvedStyle", resolved);
        controller.pause().stop();
    }

    /** The chosen alias is enabled, every other one disabled, and the pending keys are gone. */
    private static void assertSwitchedTo(MainActivity activity, String alias) {
        PackageManager pm = activity.getPackageManager();
        for (Object name : LauncherStyles.styleActivities.values()) {
            int state = pm.getComponentEnabledSetting(new ComponentName(activity, (String) name));
            // 1 and 2 are PackageManager.COMPONENT_ENABLED_STATE_ENABLED and
            // COMPONENT_ENABLED_STATE_DISABLED.
            assertEquals((String) name, name.equals(PREFIX + alias) ? 1 : 2, state);
        }
        SharedPreferences prefs = activity.getSharedPreferences("telvotra_launcher_icon", 0);
        assertFalse(prefs.contains("pendingStyle") || prefs.contains("pendingResolvedStyle"));
    }
}
