/*
 * Heading for a group of HaloServer entries that share a country and city, holding the full and
 * reachable server lists of that group. Equality and hashing use country and city only, while
 * getKey also includes the type.
 */
package com.fenrivel.haloswan.ui.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HaloServerTitle implements Serializable {
    public int connectType = 1;
    public String serverType;
    public String serverCountry;
    public String serverCountryCode;
    public String serverCity;
    public int pingSuccessCount;
    public List<HaloServer> usefulHaloServers;

    public List<HaloServer> haloServers;

    @Override
    public String toString() {
        return "HaloServer{" +
                "serverCountry='" + serverCountry + '\'' +
                ", serverCountryCode='" + serverCountryCode + '\'' +
                ", serverType='" + serverType + '\'' +
                ", serverCity='" + serverCity + '\'' +
                '}';
    }

    /** A new title for the server's city and type, with empty server lists. */
    public static HaloServerTitle of(HaloServer server) {
        // The server must be non-null, or this throws NullPointerException.
        HaloServerTitle title = new HaloServerTitle();
        title.serverCity = server.serverCity;
        title.serverCountry = server.serverCountry;
        title.serverCountryCode = server.serverCountryCode;
        title.serverType = server.serverType;
        title.haloServers = new ArrayList<>();
        title.usefulHaloServers = new ArrayList<>();
        return title;
    }

    /**
     * True only when both country and city are null or empty; type is ignored.
     */
    public boolean isEmpty(){
        return TextUtils.isEmpty(serverCountry) && TextUtils.isEmpty(serverCity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HaloServerTitle that = (HaloServerTitle) o;
        // Titles that differ only in serverType are equal, so a HashSet or HashMap keeps just one
        // of them.
        return Objects.equals(serverCountry, that.serverCountry) && Objects.equals(serverCity, that.serverCity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverCountry, serverCity);
    }

    public String getKey() {
        // Nulls appear as "null"; country "A", city "B" and type "C" give "A - B-C".
        return serverCountry + " - " + serverCity + "-" + serverType;
    }

    public String getTitle() {
        return serverCountry + " - " + serverCity;
    }
}
