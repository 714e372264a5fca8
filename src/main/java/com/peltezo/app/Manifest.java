/*
 * Holds the app's JPush message permission name as a constant for code to use.
 */
package com.peltezo.app;

public final class Manifest {
    public static final class permission {
        /**
         * 用于进行极光推送的栏位判断
         */
        public static final java.lang.String JPUSH_MESSAGE="com.peltezo.app.permission.JPUSH_MESSAGE";
    }
}
