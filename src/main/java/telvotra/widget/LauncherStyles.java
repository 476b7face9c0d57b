/*
 * Builds the map from launcher style keys to activity class names once, at class load, and answers
 * whether a style key is known. The map holds the six named styles first, then 64 generated keys
 * custom_i_j for i and j from 0 to 7, each mapped to TelvotraLauncherCustomB followed by i, M and
 * j.
 */
package telvotra.widget;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LauncherStyles {
    public static final LinkedHashMap styleActivities;

    static {
        Map builtInStyles = MapsKt.mapOf(
                new Pair("followTheme", "com.valnera.telvotra.TelvotraLauncherFollowTheme"),
                new Pair("fresh", "com.valnera.telvotra.TelvotraLauncherFresh"),
                new Pair("glass", "com.valnera.telvotra.TelvotraLauncherGlass"),
                new Pair("midnight", "com.valnera.telvotra.TelvotraLauncherMidnight"),
                new Pair("sakura", "com.valnera.telvotra.TelvotraLauncherSakura"),
                new Pair("paper", "com.valnera.telvotra.TelvotraLauncherPaper")
        );

        Map acc = MapsKt.createMapBuilder(8);

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                String key = "custom_" + i + "_" + j;
                String activity = "com.valnera.telvotra.TelvotraLauncherCustomB" + i + "M" + j;
                acc.put(key, activity);
            }
        }

        Map customStyles = MapsKt.build(acc);
        LinkedHashMap merged = new LinkedHashMap(builtInStyles);
        merged.putAll(customStyles);
        styleActivities = merged;
    }

    public static boolean isKnownStyle(String key) {
        Map map = styleActivities;

        // original is accepted without being in the map, so it has no activity entry here; a null
        // key throws NullPointerException.
        if (!key.equals("original")) {
            return map.containsKey(key);
        } else {
            return true;
        }
    }

}
