/*
 * Stand-in for Rollbar as FMApplication calls it: one reporter configuration, made by ConfigBuilder.
 */
package com.rollbar.notifier.config;

import com.rollbar.notifier.provider.Provider;

import java.util.Map;

/**
 * Holds ConfigBuilder's environment and its person, client and custom providers, which Rollbar
 * reads for each report.
 */
public class Config {
    final String environment;
    final Provider<Map<String, Object>> person;
    final Provider<Map<String, Object>> client;
    final Provider<Map<String, Object>> custom;

    Config(ConfigBuilder builder) {
        environment = builder.environment;
        person = builder.person;
        client = builder.client;
        custom = builder.custom;
    }

    public String environment() {
        return environment;
    }

    public Provider<Map<String, Object>> person() {
        return person;
    }

    public Provider<Map<String, Object>> client() {
        return client;
    }

    public Provider<Map<String, Object>> custom() {
        return custom;
    }
}
