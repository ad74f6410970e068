package org.strongswan.android.utils;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {
    /**
     * Parses a numeric IPv4 or IPv6 address; host names are not resolved.
     *
     * @throws UnknownHostException if the text is no numeric address
     */
    public static InetAddress parseInetAddress(String address) throws UnknownHostException {
        if (address == null) {
            throw new UnknownHostException();
        }
        try {
            return InetAddresses.forString(address);
        } catch (IllegalArgumentException e) {
            throw new UnknownHostException(address);
        }
    }
}
