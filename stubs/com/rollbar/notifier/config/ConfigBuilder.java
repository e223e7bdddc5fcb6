/*
 * Stand-in for Rollbar as FMApplication calls it: builds a Config.
 */
package com.rollbar.notifier.config;

import com.rollbar.notifier.provider.Provider;

import java.util.Map;

public class ConfigBuilder {
    String environment;
    Provider<Map<String, Object>> person;
    Provider<Map<String, Object>> client;
    Provider<Map<String, Object>> custom;

    private ConfigBuilder() {
    }

    /** The token says where reports go; this stand-in sends none. */
    public static ConfigBuilder withAccessToken(String accessToken) {
        return new ConfigBuilder();
    }

    public ConfigBuilder environment(String environment) {
        this.environment = environment;
        return this;
    }

    /** Uncaught errors are left to the app's own handler. */
    public ConfigBuilder handleUncaughtErrors(boolean handleUncaughtErrors) {
        return this;
    }

    /**
     * rollbar-java takes a Provider<Person> here, not a provider of a map.
     */
    public ConfigBuilder person(Provider<Map<String, Object>> person) {
        this.person = person;
        return this;
    }

    public ConfigBuilder client(Provider<Map<String, Object>> client) {
        this.client = client;
        return this;
    }

    public ConfigBuilder custom(Provider<Map<String, Object>> custom) {
        this.custom = custom;
        return this;
    }

    public Config build() {
        return new Config(this);
    }
}
