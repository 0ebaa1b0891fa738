// Stand-in for com.jaredrummler apk-parser (not served by any registry): one manifest component
// (here an activity) with its intent filters.
package com.jaredrummler.apkparser.model;

import java.util.List;

public class AndroidComponent {

    public final String name;
    public final List<IntentFilter> intentFilters;

    public AndroidComponent(String name, List<IntentFilter> intentFilters) {
        this.name = name;
        this.intentFilters = intentFilters;
    }
}
