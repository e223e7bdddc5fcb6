/*
 * Stand-in for Rollbar as FMApplication calls it (no served rollbar-java version has the permission
 * interfaces): told whether the user let errors be reported.
 */
package com.rollbar.notifier;

public interface PermissionResponseHandler {
    void onGranted();

    void onDenied();
}
