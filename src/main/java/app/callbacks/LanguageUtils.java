/*
 * Maps stored or device locale tags onto the app's supported locales and applies the result.
 * normalizeLocaleTag is the hub: applyLocale and applySavedLocale both normalize first, then build
 * a Locale from getLanguageCode and the text after the first hyphen. applySavedLocale also writes
 * the normalized tag back to settingsPrefs when it differs from what was stored. getDisplayName
 * turns a normalized tag into the name shown for it.
 */
package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.haloswan.base.BaseActivity;

import java.util.HashMap;
import java.util.Locale;


public abstract class LanguageUtils {

    /**
     * Language code mapped to the full supported tag; normalizeLocaleTag looks up keys here and
     * also checks whether a tag is already one of the values.
     */
    public static final HashMap<String, String> localeByLanguage = new HashMap<>();

    static {
        localeByLanguage.put("en", "en-GB");
        localeByLanguage.put("es", "es-ES");
        localeByLanguage.put("fr", "fr-FR");
        localeByLanguage.put("de", "de-DE");
        localeByLanguage.put("ar", "ar-AR");
        localeByLanguage.put("fa", "fa-IR");
        localeByLanguage.put("my", "my-MM");
        localeByLanguage.put("ru", "ru-RU");
        localeByLanguage.put("hi", "hi-IN");
        localeByLanguage.put("ja", "ja-JP");
        localeByLanguage.put("id", "id-ID");
        localeByLanguage.put("ur", "ur-PK");
        localeByLanguage.put("bn", "bn-BD");
    }

    /**
     * Only exact full tags give a native name; "en-IN" gives "India", and empty, unknown or bare
     * forms such as "es" fall back to "English".
     */
    public static String getDisplayName(String locale) {
        if (TextUtils.isEmpty(locale)) {
            return "English";
        }
        if ("en-GB".equals(locale)) {
            return "English";
        }
        if ("es-ES".equals(locale)) {
            return "Español";
        }
        if ("fr-FR".equals(locale)) {
            return "Français";
        }
        if ("de-DE".equals(locale)) {
            return "Deutsch";
        }
        if ("ja-JP".equals(locale)) {
            return "日本語";
        }
        if ("ar-AR".equals(locale)) {
            return "اللغة العربية";
        }
        if ("en-IN".equals(locale)) {
            return "India";
        }
        if ("hi-IN".equals(locale)) {
            return "हिन्दी";
        }
        if ("ru-RU".equals(locale)) {
            return "русский";
        }
        if ("fa-IR".equals(locale)) {
            return "فارسی";
        }
        if ("my-MM".equals(locale)) {
            return "မြန်မာ";
        }
        if ("id-ID".equals(locale)) {
            return "Bahasa Indonesia";
        }
        if ("ur-PK".equals(locale)) {
            return "اردو";
        }
        if ("bn-BD".equals(locale)) {
            return "বাংলা";
        }
        return "English";
    }

    public static String normalizeLocaleTag(String localeTag) {
        boolean isEmpty = TextUtils.isEmpty(localeTag);
        HashMap<String, String> map = localeByLanguage;
        if (isEmpty) {
            // With no tag the device locale decides: "en-IN" is kept, a supported language maps to
            // its tag (device fr_CA gives "fr-FR"), and anything else becomes "en-GB".
            String language = Locale.getDefault().getLanguage();
            String concat3 = language + "-" + Locale.getDefault().getCountry();
            concat3 = !"en-IN".equals(concat3) ? map.containsKey(language) ? map.get(language) : "en-GB" : concat3;
            localeTag = concat3;
        } else {
            String trim = localeTag != null ? localeTag.trim() : "";
            if (!TextUtils.isEmpty(trim)) {
                // Android-style Chinese qualifiers are rewritten and underscores become hyphens,
                // so "pt_BR" becomes "pt-BR".
                localeTag = "zh-rCN".equals(trim) ? "zh-CN" : "zh-rTW".equals(trim) ? "zh-TW" : trim.replace('_', '-');
            } else {
                localeTag = "";
            }
        }
        // Any Chinese tag ("zh-CN", "zh-TW" or language "zh") becomes "en-GB". "en-IN" and tags
        // already among the map's values pass through. Other tags map by language code, so "es-MX"
        // gives "es-ES", and unknown languages give "en-GB". A blank tag also ends as "en-GB"
        // because getLanguageCode of an empty string is "en".
        return (TextUtils.isEmpty(localeTag)
                || (!"zh-CN".equals(localeTag) && !"zh-TW".equals(localeTag) && !"zh".equals(getLanguageCode(localeTag))))
                ? !"en-IN".equals(localeTag) && !map.containsValue(localeTag)
                ? map.containsKey(getLanguageCode(localeTag)) ? map.get(getLanguageCode(localeTag)) : "en-GB"
                : localeTag
                : "en-GB";
    }

    public static void applyLocale(BaseActivity baseActivity, String str) {
        String normalizeLocaleTag = normalizeLocaleTag(str);
        String languageCode = getLanguageCode(normalizeLocaleTag);
        String substring = (TextUtils.isEmpty(normalizeLocaleTag) || !normalizeLocaleTag.contains("-"))
                ? "GB"
                : normalizeLocaleTag.substring(normalizeLocaleTag.indexOf("-") + 1);
        try {
            Locale locale = new Locale(languageCode, substring);
            Locale.setDefault(locale);
            Configuration configuration = baseActivity.getResources().getConfiguration();
            configuration.setLocale(locale);
            baseActivity.getResources().updateConfiguration(configuration, baseActivity.getResources().getDisplayMetrics());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns the text before the first hyphen, the whole string when there is none, and "en" for
     * null or empty input.
     */
    public static String getLanguageCode(String str) {
        String language = Locale.ENGLISH.getLanguage();
        if (!TextUtils.isEmpty(str)) {
            return str.contains("-") ? str.substring(0, str.indexOf("-")) : str;
        }
        return language;
    }

    public static Context applySavedLocale(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        String savedLocale = sharedPreferences.getString("settings_language_country", "");
        String normalizedLocaleTag = normalizeLocaleTag(savedLocale);
        // The stored value is rewritten only when normalization changed it, so an empty stored
        // value is replaced by the tag derived from the device locale.
        if (!TextUtils.equals(savedLocale, normalizedLocaleTag)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("settings_language_country", normalizedLocaleTag).apply();
            editor.apply();
        }
        String languageCode = getLanguageCode(normalizedLocaleTag);
        String substring = (TextUtils.isEmpty(normalizedLocaleTag) || !normalizedLocaleTag.contains("-"))
                ? "GB"
                : normalizedLocaleTag.substring(normalizedLocaleTag.indexOf("-") + 1);
        Locale locale = new Locale(languageCode, substring);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // The locale takes effect through the returned context, unlike applyLocale, which updates
        // the activity's own resources.
        return context.createConfigurationContext(configuration);
    }
}
