/*
 * Sends one call per channel, each named "com.valnera.telvotra/" plus a suffix, to check that each
 * is wired to its handler; a suffix with no handler comes back notImplemented.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    @Test
    public void eachChannelReachesItsHandler() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("success", DartSide.call(activity, "widget", "refreshWidget").kind);
        assertEquals("followTheme", DartSide.call(activity, "launcherIcon", "getCurrentStyle").value);
        assertEquals("success", DartSide.call(activity, "countdown", "stop").kind);
        // The update cache directory is an "updates" folder under the activity's cache directory.
        assertEquals(activity.getCacheDir() + "/updates", DartSide.call(activity, "update", "cacheDirectory").value);
        assertEquals("notImplemented", DartSide.call(activity, "updates", "cacheDirectory").kind);
    }
}
