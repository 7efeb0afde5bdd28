/*
 * Holds the push-message permission name as a string constant.
 */
package com.rentaren.beacon;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.rentaren.beacon.permission.JPUSH_MESSAGE";
    }
}
