// Stand-in for com.jaredrummler apk-parser (not served by any registry): one intent-filter of a
// manifest component.
package com.jaredrummler.apkparser.model;

import java.util.List;

public class IntentFilter {

    /** The android:name of each action element, duplicates kept. */
    public final List<String> actions;

    public IntentFilter(List<String> actions) {
        this.actions = actions;
    }
}
