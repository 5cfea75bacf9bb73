/*
 * Holds the app's permission name strings as constants in a nested permission class.
 */
package com.obnetor.yey;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obnetor.yey.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.obnetor.yey.permission.MIPUSH_RECEIVE";
    }
}
