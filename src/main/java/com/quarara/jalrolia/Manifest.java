/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.quarara.jalrolia;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.quarara.jalrolia.permission.C2D_MESSAGE";
    }
}
