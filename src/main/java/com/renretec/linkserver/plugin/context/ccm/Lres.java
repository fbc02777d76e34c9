/*
 * Holds one shared ResourceBundle of plugin texts, loaded for the default locale when the class
 * loads; reinit swaps in a new instance for another locale, and get returns whichever instance is
 * current.
 */
package com.renretec.linkserver.plugin.context.ccm;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The plugin's texts, from the resource bundle "resources" beside this class.
 */
public class Lres {
    private static final String BUNDLE = "com.renretec.linkserver.plugin.context.ccm.resources";

    /**
     * Code that keeps a reference from get() goes on using the old locale after reinit.
     */
    private static Lres instance = new Lres(Locale.getDefault());

    private final ResourceBundle bundle;

    private Lres(Locale locale) {
        bundle = ResourceBundle.getBundle(BUNDLE, locale);
    }

    public static Lres get() {
        return instance;
    }

    public static void reinit(Locale locale) {
        instance = new Lres(locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
