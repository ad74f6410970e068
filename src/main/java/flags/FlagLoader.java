package flags;

/**
 * The screen that shows the language list (LanguageAdapter): told once the person confirmed a new
 * language and it is saved, so the screen can restart the app in it.
 */
public interface FlagLoader {
    void onLanguageChanged(String languageCountry);
}
