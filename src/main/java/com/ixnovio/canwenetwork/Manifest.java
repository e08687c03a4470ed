/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixnovio.canwenetwork;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixnovio.canwenetwork.permission.C2D_MESSAGE";
    }
}
