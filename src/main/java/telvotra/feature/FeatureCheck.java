/*
 * Decides whether a named feature is usable. It collects every flag in FeatureFlag.ALL whose name
 * matches, then returns true as soon as one of them is supported by the platform or by a library,
 * and false otherwise. The unknown-feature report is logged only when no flag carries that name at
 * all.
 */
package telvotra.feature;

import diagnostics.DiagnosticLog;

import features.FeatureCatalog;
import features.FeatureCatalogs;
import features.FeatureFlag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public abstract class FeatureCheck {
    public static boolean isFeatureEnabled(String name) {
        FeatureCatalog catalog = FeatureCatalogs.DEFAULT;

        Collection flags = Collections.unmodifiableSet(FeatureFlag.ALL);
        HashSet result = new HashSet();

        Iterator iterator = flags.iterator();
        while (iterator.hasNext()) {
            Object flag = iterator.next();

            // The match uses equals on the flag's name, so it is exact and case-sensitive.
            if (((FeatureFlag) flag).name.equals(name)) {
                result.add(flag);
            }
        }

        if (!result.isEmpty()) {
            iterator = result.iterator();

            while (iterator.hasNext()) {
                Object flag = iterator.next();
                boolean enabled = ((FeatureFlag) flag).isSupportedByPlatform()
                        || ((FeatureFlag) flag).isSupportedByLibrary();
                if (enabled) {
                    return true;
                }
            }

            return false;
        } else {
            DiagnosticLog.report("Unknown feature " + name);
            return false;
        }
    }
}
