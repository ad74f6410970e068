/*
 * Serializable holder for device and network details such as country, network type, IP, point
 * value, package and server time.
 */
package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;

public class HaloDeviceResult implements Serializable {
    public String country;
    public String networkType;
    public String networkIp;
    public long point;
    public String packageName;
    public long serverTime;
    public String serverCountry;

    @Override
    public String toString() {
        // Builds a one-line debug string in which string fields are quoted, numbers appear bare,
        // and null strings print as null.
        return "HaloDeviceResult{" +
                "country='" + country + '\'' +
                ", networkType='" + networkType + '\'' +
                ", networkIp='" + networkIp + '\'' +
                ", point=" + point +
                ", packageName='" + packageName + '\'' +
                ", serverTime=" + serverTime +
                '}';
    }
}
