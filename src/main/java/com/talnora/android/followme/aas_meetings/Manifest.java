/*
 * Exposes the fully qualified name of the app's own messaging permission as a nested constant that
 * code can reference.
 */
package com.talnora.android.followme.aas_meetings;

public final class Manifest {
    
    public static final class permission {
        /**
         * Permission required to receive push notifications
         */
        public static final String C2D_MESSAGE = "com.talnora.android.followme.aas_meetings.permission.C2D_MESSAGE";
    }
}
