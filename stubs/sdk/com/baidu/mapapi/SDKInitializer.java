// Stand-in for the map SDK's initializer: keeps the application context for the search stand-ins.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
        GeocoderBridge.appContext = context.getApplicationContext();
    }
}
