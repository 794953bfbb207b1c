/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.dordelor.shah.drnetwork;

public final class Manifest {
    public static final class permission {
        /**
         * Callers compiling against this get the literal value inlined.
         */
        public static final String C2D_MESSAGE="com.example.drnetwork.permission.C2D_MESSAGE";
    }
}
