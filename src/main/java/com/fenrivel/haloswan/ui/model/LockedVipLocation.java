/*
 * Location entry read by Gson; the JSON key location_id fills locationId, and the other keys match
 * field names.
 */
package com.fenrivel.haloswan.ui.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class LockedVipLocation implements Serializable {
    @SerializedName("location_id")
    public String locationId;
    public String name;
    public String country;
    public String city;
    public int sort;
    public boolean locked;
}
