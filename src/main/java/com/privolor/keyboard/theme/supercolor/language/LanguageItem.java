package com.privolor.keyboard.theme.supercolor.language;

/**
 * One row of the language picker: the code handed to Lingver and the language's own name. The
 * eight rows are shared constants, in the order the picker lists them; only the selected flag
 * changes.
 */
public class LanguageItem {

    public static final LanguageItem ENGLISH = new LanguageItem("en", "English");
    public static final LanguageItem SPANISH = new LanguageItem("es", "Español");
    public static final LanguageItem PORTUGUESE = new LanguageItem("pt", "Português");
    public static final LanguageItem FRENCH = new LanguageItem("fr", "Français");
    public static final LanguageItem GERMAN = new LanguageItem("de", "Deutsch");
    public static final LanguageItem ITALIAN = new LanguageItem("it", "Italiano");
    public static final LanguageItem RUSSIAN = new LanguageItem("ru", "Русский");
    public static final LanguageItem TURKISH = new LanguageItem("tr", "Türkçe");

    public final String languageCode;
    public final String name;
    public boolean selected;

    private LanguageItem(String languageCode, String name) {
        this.languageCode = languageCode;
        this.name = name;
    }
}
