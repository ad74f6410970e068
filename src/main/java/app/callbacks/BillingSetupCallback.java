/*
 * Holds a fixed set of time zone ids in a static HashSet, built once when the class loads, so a
 * lookup by zone id is a single hash check; the abstract class only holds that set.
 */
package app.callbacks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The time zone ids of Russia, which VpnUtils.getTimezoneCountry reports as "RU".
 */
public abstract class BillingSetupCallback {
    /**
     * Matching is exact and case-sensitive, so "europe/moscow" or an id with spaces is not found.
     */
    public static final Set<String> regions = new HashSet<>(Arrays.asList(
            "Europe/Kaliningrad", "Europe/Moscow", "Europe/Kirov", "Europe/Volgograd",
            "Europe/Astrakhan", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Samara",
            "Asia/Yekaterinburg", "Asia/Omsk", "Asia/Novosibirsk", "Asia/Barnaul", "Asia/Tomsk",
            "Asia/Novokuznetsk", "Asia/Krasnoyarsk", "Asia/Irkutsk", "Asia/Chita", "Asia/Yakutsk",
            "Asia/Khandyga", "Asia/Vladivostok", "Asia/Ust-Nera", "Asia/Magadan", "Asia/Sakhalin",
            "Asia/Srednekolymsk", "Asia/Kamchatka", "Asia/Anadyr"));
}
