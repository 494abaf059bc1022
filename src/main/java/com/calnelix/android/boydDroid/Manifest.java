/*
 * Holds the app's C2D_MESSAGE permission name as one string constant.
 */
package com.calnelix.android.boydDroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calnelix.android.boydDroid.permission.C2D_MESSAGE";
    }
}
