/*
 * Represents an inclusive span of IPv4 or IPv6 addresses as two big-endian byte arrays, plus the
 * CIDR prefix length when the span is exactly one subnet. Ranges are built either from two bounds
 * or from an address and a prefix. Static helpers step and compare raw addresses, and ordering by
 * start then end lets ranges sit in sorted sets.
 */
package net.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.strongswan.android.utils.Utils;

public final class IpRange implements Comparable {

    public final byte[] BIT_MASKS = { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    public byte[] start;
    public byte[] end;
    public Integer prefixLength;

    /**
     * Creates a range from its first and last address; the prefix length is derived
     * when the range is a single subnet, otherwise it stays null.
     */
    public IpRange(final byte[] from, final byte[] to) {
        this.start = from;
        this.end = to;
        // Starts from a full-length prefix, so equal bounds keep it, for example 32 for IPv4.
        this.prefixLength = start.length * 8;
        boolean matching = true;
        for (int i = 0; i < start.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                final byte mask = BIT_MASKS[bit];
                if (matching) {
                    if ((start[i] & mask) != (end[i] & mask)) {
                        prefixLength = i * 8 + bit;
                        matching = false;
                    }
                } else if ((start[i] & mask) != 0 || (end[i] & mask) == 0) {
                    prefixLength = null;
                    return;
                }
            }
        }
    }

    public IpRange(final String address, int prefix) throws UnknownHostException {
        this(Utils.parseInetAddress(address).getAddress(), prefix);
    }

    public IpRange(final byte[] address, int prefix) {
        if (address.length != 4 && address.length != 16) {
            throw new IllegalArgumentException("Invalid address");
        } else if (prefix < 0 || prefix > address.length * 8) {
            throw new IllegalArgumentException("Invalid prefix");
        }
        byte[] startAddress = address;
        byte[] endAddress = address.clone();
        int bits = 8 - (prefix % 8);
        bits = 0xFF << bits;
        int i = prefix / 8;
        // A full-length prefix puts i past the array, so both bounds stay equal to the address.
        if (i < address.length) {
            startAddress[i] &= bits;
            endAddress[i] |= ~bits;

            Arrays.fill(startAddress, i + 1, startAddress.length, (byte)0x00);
            Arrays.fill(endAddress, i + 1, endAddress.length, (byte)0xFF);
        }
        this.start = startAddress;
        this.end = endAddress;
        this.prefixLength = prefix;
    }

    public static void increment(byte[] array) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (++array[i] != 0) {
                break;
            }
        }
    }

    public static void decrement(byte[] array) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (--array[i] != (byte)0xFF) {
                break;
            }
        }
    }

    public static int compareAddresses(final byte[] left, final byte[] right) {
        if (left.length == right.length)
        {
            for (int i = 0; i < left.length; ++i) {
                if (left[i] != right[i]) {
                    // Compares bytes as unsigned, so 0x80 ranks above 0x7F even though it is
                    // negative as a Java byte.
                    return (((left[i] & 0xff) < (right[i] & 0xff)) ? -1 : 1);
                }
            }
            return 0;
        } else {
            // Every 4-byte address sorts before every 16-byte one.
            return left.length < right.length ? -1 : 1;
        }
    }

    public boolean encloses(final IpRange other) {
        return compareAddresses(start, other.start) <= 0 && compareAddresses(other.end, end) <= 0;
    }

    @Override
    public int compareTo(Object o) {
        final IpRange other = (IpRange)o;
        final int result = compareAddresses(start, other.start);
        return result == 0 ? compareAddresses(end, other.end) : result;
    }

    public InetAddress toInetAddress() {
        try {
            return InetAddress.getByAddress(start);
        }
        catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Depends only on both bounds matching, not on prefixLength.
        return o != null && o instanceof IpRange && (this == o || compareTo(o) == 0);
    }

    @Override
    public String toString() {
        // getByAddress rejects arrays that are neither 4 nor 16 bytes long, which falls back to
        // the default Object string.
        try {
            if (prefixLength != null) {
                return InetAddress.getByAddress(start).getHostAddress() + "/" + prefixLength;
            } else {
                return InetAddress.getByAddress(start).getHostAddress() + "-" + InetAddress.getByAddress(end).getHostAddress();
            }
        }
        catch (UnknownHostException e) {
            return super.toString();
        }
    }
}
