// Stand-in for com.jaredrummler apk-parser (not served by any registry): the parts of a parsed
// AndroidManifest.xml the app reads.
package com.jaredrummler.apkparser.model;

import java.util.List;

public class AndroidManifest {

    /** Each activity element, in document order. */
    public final List<AndroidComponent> activities;

    public AndroidManifest(List<AndroidComponent> activities) {
        this.activities = activities;
    }
}
