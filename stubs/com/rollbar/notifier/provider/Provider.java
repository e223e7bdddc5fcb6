/*
 * Stand-in for Rollbar as FMApplication calls it: hands the reporter one part of a report's data.
 */
package com.rollbar.notifier.provider;

public interface Provider<T> {
    T provide();
}
