/*
 * Holder for the shipped settings. Gson fills it by field name, so renaming a field stops it being
 * read. The top-level fields are public with no setters.
 */
package com.elnovik.model;

/**
 * The settings the app ships in res/raw/elnovik_config.json (Gson): the default content hosts and
 * subsystem, the analytics and ad SDK keys and the app config.
 */
public class ElnovikConfig {

    public String staticContentHost;
    public String contentHost;
    public String subsystem;
    public String flurryApiKey;
    public String amplitudeKey;
    public String androidImmersvAppId;
    /**
     * The nested "appConfig" object, reachable only through its getter.
     */
    private AppConfig appConfig;

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Its fields are private and have getters only, so values can change only by parsing again.
     */
    public static class AppConfig {
        private String imageBasePath;
        private String appURL;
        private String twitterAppShareMessageFormat;
        private String emailAppShareMessageFormat;
        private String twitterShareMessageFormat;
        private String defaultShareFormat;

        public String getImageBasePath() {
            return imageBasePath;
        }

        public String getAppURL() {
            return appURL;
        }

        public String getTwitterAppShareMessageFormat() {
            return twitterAppShareMessageFormat;
        }

        public String getEmailAppShareMessageFormat() {
            return emailAppShareMessageFormat;
        }

        public String getTwitterShareMessageFormat() {
            return twitterShareMessageFormat;
        }

        public String getDefaultShareFormat() {
            return defaultShareFormat;
        }
    }
}
