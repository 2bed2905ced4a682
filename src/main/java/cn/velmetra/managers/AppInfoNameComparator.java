/*
 * Orders AppLaunchManager.AppInfo entries by label using the supplied Collator, so sorting follows
 * the collator's locale rules rather than raw character codes.
 */
package cn.velmetra.managers;

import java.text.Collator;
import java.util.Comparator;

public final class AppInfoNameComparator implements Comparator<AppLaunchManager.AppInfo> {

    public final Collator collator;

    public AppInfoNameComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public int compare(AppLaunchManager.AppInfo appInfoA, AppLaunchManager.AppInfo appInfoB) {
        return this.collator.compare(appInfoA.label, appInfoB.label);
    }
}
