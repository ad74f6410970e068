/*
 * Wraps a single language-country string in an object.
 */
package com.fenrivel.haloswan.ui.model;

public class LanguageItem {
    public String languageCountry;
    public LanguageItem(String languageCountry) {
        this.languageCountry = languageCountry;
    }
}
