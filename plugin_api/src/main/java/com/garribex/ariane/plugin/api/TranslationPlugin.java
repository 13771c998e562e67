/*
 * Plugin subtype mapping a key and locale to text and listing its supported locales.
 */
package com.garribex.ariane.plugin.api;

import java.util.List;
import java.util.Locale;

public interface TranslationPlugin extends Plugin {
    /**
     * Interface fields are implicitly public static final.
     */
    String ACTIVATED_TRANSLATION = "ActivatedTranslation";
    String getTranslation(String key, Locale locale);

    List<Locale> getSupportedLanguages();
}
