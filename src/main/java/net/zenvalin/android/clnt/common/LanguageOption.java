/*
 * Pairs a display label with a locale and an integer code. The constructor and toString both turn
 * a null label into an empty string, so toString never returns null.
 */
package net.zenvalin.android.clnt.common;

import java.util.Locale;

/**
 * Language option: a display label together with its locale and code
 */
public class LanguageOption {

    public Locale locale = null;
    public String label = "";
    public int code = 0;

    //--------------------------------------------------------------------------------------------------------------
    public LanguageOption(String label, Locale locale, int code) {
        this.label = (label != null ? label : "");
        this.locale = locale;
        this.code = code;
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // The public label field can be set to null after construction, so this check is still
        // needed.
        return (label != null ? label : "");
    }
}
