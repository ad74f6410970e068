/*
 * Fills, once during class initialization, a static lookup from upper-case two-letter country
 * codes to display names. The same static block also builds a local table from short lower-case
 * region codes to "code|country|city" text. Every country code in that table has an entry in
 * countryNames, and each row's middle field matches that entry's name.
 */
package app.region;

import java.util.HashMap;

/**
 * Country code to country name.
 */
public abstract class RegionCodes {

    /** Two-letter country code to country name. */
    public static final HashMap countryNames = new HashMap();

    static {
        // Region code to "country code|country|city"; built here but not kept.
        HashMap map = new HashMap();
        // The table is new at this point, so clearing it leaves it empty as before.
        map.clear();
        // Each value splits on '|' into three fields; for "nyc" that gives code US, name United
        // States and city New York.
        map.put("nyc", "US|United States|New York");
        map.put("nbg", "US|United States|North Bergen");
        map.put("cli", "US|United States|Clifton");
        map.put("mia", "US|United States|Miami");
        map.put("sea", "US|United States|Seattle");
        map.put("sc", "US|United States|Santa Clara");
        map.put("sv", "US|United States|Silicon Valley");
        map.put("dal", "US|United States|Dallas");
        map.put("chi", "US|United States|Chicago");
        map.put("atl", "US|United States|Atlanta");
        map.put("ash", "US|United States|Ashburn");
        map.put("den", "US|United States|Denver");
        map.put("fre", "US|United States|Fremont");
        map.put("la", "US|United States|Los Angeles");
        map.put("sj", "US|United States|San Jose");
        map.put("phn", "US|United States|Phoenix");
        map.put("jsv", "US|United States|Jacksonville");
        map.put("lv", "US|United States|Las Vegas");
        map.put("min", "US|United States|Minneapolis");
        // Keys vary in length from two letters ("sc") to four ("lubc") and no key repeats, so no
        // put replaces an earlier one.
        map.put("ams", "NL|Netherlands|Amsterdam");
        map.put("sgp", "SG|Singapore|Singapore");
        map.put("lon", "GB|United Kingdom|London");
        map.put("fra", "DE|Germany|Frankfurt");
        map.put("tor", "CA|Canada|Toronto");
        map.put("mon", "CA|Canada|Montreal");
        map.put("van", "CA|Canada|Vancouver");
        map.put("blr", "IN|India|Bangalore");
        map.put("mum", "IN|India|Mumbai");
        map.put("zur", "CH|Switzerland|Zurich");
        map.put("par", "FR|France|Paris");
        map.put("tok", "JP|Japan|Tokyo");
        map.put("seo", "KR|Korea|Seoul");
        map.put("syn", "AU|Australia|Sydney");
        // The row's city is Hong Kong but its country code is CN, so its country name comes out as
        // China.
        map.put("hk", "CN|China|Hong Kong");
        map.put("bhs", "CA|Canada|Beauharnois");
        map.put("gra", "FR|France|Gravelines");
        map.put("sbg", "FR|France|Strasbourg");
        map.put("waw", "PL|Poland|Warsaw");
        map.put("vh", "US|United States|Vint Hill");
        map.put("hbo", "US|United States|Hillsboro");
        map.put("scc", "US|United States|Secaucus");
        map.put("nw", "US|United States|Newark");
        // The region table holds 68 rows across 34 distinct country codes, 24 of them in the US.
        map.put("mos", "RU|Russia|Moscow");
        map.put("mad", "ES|Spain|Madrid");
        map.put("mil", "IT|Italy|Milan");
        map.put("lubc", "LU|Luxembourg|Luxembourg City");
        map.put("del", "IN|India|Delhi NCR");
        map.put("osa", "JP|Japan|Osaka");
        map.put("sto", "SE|Sweden|Stockholm");
        map.put("hon", "US|United States|Honolulu");
        map.put("mxc", "MX|Mexico|Mexico City");
        map.put("mel", "AU|Australia|Melbourne");
        map.put("san", "CL|Chile|Santiago");
        map.put("is", "TR|Turkey|Istanbul");
        map.put("ta", "IL|Israel|Tel Aviv");
        map.put("jo", "ZA|South Africa|Johannesburg");
        map.put("sp", "BR|Brazil|Sao Paulo");
        map.put("for", "BR|Brazil|Fortaleza");
        map.put("sdq", "MX|Mexico|Santiago de Queretaro");
        map.put("li", "PE|Peru|Lima");
        map.put("ye", "AM|Armenia|Yerevan");
        map.put("ky", "UA|Ukraine|Kyiv");
        map.put("alm", "KZ|Kazakhstan|Almaty");
        map.put("bud", "HU|Hungary|Budapest");
        map.put("buc", "RO|Romania|Bucharest");
        map.put("sof", "BG|Bulgaria|Sofia");
        map.put("kis", "MD|Moldova|Kishinev");
        map.put("bk", "AZ|Azerbaijan|Baku");
        // countryNames was just created empty by its initializer, which runs before this static
        // block, so this clear has nothing to remove.
        countryNames.clear();
        // Keys are upper-case and HashMap lookups are case-sensitive: get("GB") gives "United
        // Kingdom" while get("gb") or an unknown code gives null.
        countryNames.put("US", "United States");
        countryNames.put("NL", "Netherlands");
        countryNames.put("SG", "Singapore");
        countryNames.put("GB", "United Kingdom");
        countryNames.put("DE", "Germany");
        countryNames.put("CA", "Canada");
        countryNames.put("IN", "India");
        countryNames.put("CH", "Switzerland");
        countryNames.put("FR", "France");
        countryNames.put("JP", "Japan");
        countryNames.put("KR", "Korea");
        countryNames.put("AU", "Australia");
        // Used by no row of the region table, whose Hong Kong row carries CN.
        countryNames.put("HK", "Hong Kong");
        // CN and TW both map to the name China, so a reverse lookup by name does not give a single
        // code.
        countryNames.put("CN", "China");
        countryNames.put("TW", "China");
        countryNames.put("PL", "Poland");
        countryNames.put("RU", "Russia");
        countryNames.put("ES", "Spain");
        countryNames.put("IT", "Italy");
        countryNames.put("LU", "Luxembourg");
        countryNames.put("SE", "Sweden");
        countryNames.put("MX", "Mexico");
        countryNames.put("CL", "Chile");
        countryNames.put("TR", "Turkey");
        countryNames.put("IL", "Israel");
        countryNames.put("ZA", "South Africa");
        countryNames.put("BR", "Brazil");
        countryNames.put("PE", "Peru");
        countryNames.put("AM", "Armenia");
        countryNames.put("UA", "Ukraine");
        countryNames.put("KZ", "Kazakhstan");
        countryNames.put("HU", "Hungary");
        countryNames.put("RO", "Romania");
        countryNames.put("BG", "Bulgaria");
        countryNames.put("MD", "Moldova");
        // The map ends with 36 entries: the 34 codes used by the region table plus HK and TW.
        countryNames.put("AZ", "Azerbaijan");
    }
}
