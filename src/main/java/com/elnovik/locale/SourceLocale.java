package com.elnovik.locale;

/**
 * One content language the app offers: its hosts (each "http://...", ending in "/") and
 * subsystem. The list ships in the settings file (ElnoVikApplication.getSourceLocales()).
 */
public class SourceLocale {

    private String lang;
    private String nativeLang;
    private String staticContentHost;
    private String contentHost;
    private String subsystem;

    public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
        this.lang = lang;
        this.staticContentHost = staticContentHost;
        this.contentHost = contentHost;
        this.subsystem = subsystem;
    }

    public String getLang() {
        return lang;
    }

    /**
     * The language's own name; the code when the settings give none.
     */
    public String getNativeLang() {
        return nativeLang != null ? nativeLang : lang;
    }

    public String getStaticContentHost() {
        return staticContentHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public String getSubsystem() {
        return subsystem;
    }

    /**
     * Folder of the locale's config files on the static host, e.g. "config/en".
     */
    public String configDir() {
        return "config/" + subsystem;
    }
}
