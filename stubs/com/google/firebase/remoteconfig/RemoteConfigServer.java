// Stand-in for Firebase (not served by any registry): the Remote Config stand-in's
// server.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigServer {

    /** The stand-in's server; nothing is served here, a test may put values in as a server would. */
    public static final Map<String, String> values = new HashMap<>();

    private RemoteConfigServer() {
    }
}
