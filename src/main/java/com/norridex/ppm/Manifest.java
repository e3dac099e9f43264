/*
 * Holds the app's permission name for receiving push (C2D) messages.
 */
package com.norridex.ppm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norridex.ppm.permission.C2D_MESSAGE";
    }
}
