/*
 * Plain data holder for a currency: its name, its decimal places and two symbol variants, each
 * with a display template and a direction flag.
 */
package com.fenrivel.haloswan.ui.model;

public class CurrencyInfo {
    public Symbol uniqSymbol;
    public Symbol symbol;
    public String name;
    public int fractionSize;

    public static class Symbol {
        public String grapheme;
        public String template;
        public boolean rtl;
    }
}
