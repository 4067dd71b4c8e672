/*
 * Declares one permission name constant, C2D_MESSAGE, inside a nested permission class.
 */
package com.melnetia.owsoundboard;

public final class Manifest {
    public static final class permission {
        /**
         * For C2DM
         */
        public static final String C2D_MESSAGE = "com.example.owsoundboard.permission.C2D_MESSAGE";
    }
}
