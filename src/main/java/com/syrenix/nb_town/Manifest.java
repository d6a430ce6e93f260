/*
 * Exposes the app's C2D_MESSAGE permission string as a compile-time constant.
 */
package com.syrenix.nb_town;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syrenix.nb_town.permission.C2D_MESSAGE";
    }
}
