/*
 * Stand-in for Rollbar as FMApplication calls it: decides whether a report may be made, and asks
 * the user when it can't tell yet.
 */
package com.rollbar.notifier;

public interface RollbarPermissionHandler {
    boolean canReport();

    void requestPermission(PermissionResponseHandler responseHandler);
}
