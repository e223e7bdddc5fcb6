/*
 * Stand-in for Rollbar as FMApplication calls it (no served rollbar-java version has
 * setPermissionHandler): an error reporter that sends nowhere. A report is made only when the
 * permission handler allows it, or once the user grants it when asked; a made report is written to
 * the log with the data the configured providers give.
 */
package com.rollbar.notifier;

import android.util.Log;

import com.rollbar.notifier.config.Config;
import com.rollbar.notifier.provider.Provider;

import java.util.LinkedHashMap;
import java.util.Map;

public class Rollbar {
    private volatile Config config;
    private RollbarPermissionHandler permissionHandler;

    private Rollbar(Config config) {
        this.config = config;
    }

    /**
     * Each call here makes a new reporter; in rollbar-java, init returns one shared notifier, made
     * by the first call.
     */
    public static Rollbar init(Config config) {
        return new Rollbar(config);
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void setPermissionHandler(RollbarPermissionHandler permissionHandler) {
        this.permissionHandler = permissionHandler;
    }

    public void log(Throwable error) {
        report(String.valueOf(error), error);
    }

    public void log(String message) {
        report(message, null);
    }

    private void report(final String message, final Throwable error) {
        if (permissionHandler == null || permissionHandler.canReport()) {
            record(message, error);
            return;
        }
        permissionHandler.requestPermission(new PermissionResponseHandler() {
            @Override
            public void onGranted() {
                record(message, error);
            }

            @Override
            public void onDenied() {
            }
        });
    }

    private void record(String message, Throwable error) {
        Config current = config;
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("environment", current.environment());
        report.put("message", message);
        report.put("person", provide(current.person()));
        report.put("client", provide(current.client()));
        report.put("custom", provide(current.custom()));
        Log.w("Rollbar", "report (not sent): " + report, error);
    }

    private static Object provide(Provider<Map<String, Object>> provider) {
        return provider == null ? null : provider.provide();
    }
}
