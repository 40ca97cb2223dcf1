/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.telroro.telroro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telroro.telroro.permission.C2D_MESSAGE";
    }
}
