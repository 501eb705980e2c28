/*
 * Holds one custom permission name as a compile-time constant.
 */
package com.alvolin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.pixelsquad.crimecoast.permission.C2D_MESSAGE";
    }
}
