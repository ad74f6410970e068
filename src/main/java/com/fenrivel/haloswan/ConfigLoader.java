package com.fenrivel.haloswan;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's setting file for hosts, assets/haloswan_hosts.properties: every host and fixed address
 * that the code names is read from it. A file that can't be read leaves the defaults that the
 * callers pass, and its error in initError. A system property "haloswan.<key>" overrides a key, so
 * a run or a test can point the app at a backend stand-in it started.
 */
public final class ConfigLoader {
    public static final String FILE = "haloswan_hosts.properties";

    public final Properties hosts = new Properties();
    public Exception initError;

    public ConfigLoader(Context context) {
        try (InputStream in = context.getAssets().open(FILE)) {
            hosts.load(in);
        } catch (Exception e) {
            initError = e;
        }
    }

    public String get(String key, String defaultValue) {
        return System.getProperty("haloswan." + key, hosts.getProperty(key, defaultValue));
    }
}
