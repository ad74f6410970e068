/*
 * Collects interface addresses, routes, DNS servers, per-app rules and an MTU, then applies them
 * to a VpnService.Builder in configure. The constructor turns the profile's app selection into a
 * package set and a handling mode, and applyAppSelection fills the profile from the shared
 * selector store beforehand. addAddress and addRoute parse their input and store ranges, sorting
 * routes by address family. configure builds one route set per family, in which a non-empty
 * included set replaces the added routes; it subtracts the excluded routes, adds each resulting
 * range, then applies the app rules and the MTU.
 */
package org.strongswan.android.logic;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.text.TextUtils;

import androidx.constraintlayout.widget.v_2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import net.ip.IpRange;
import net.ip.IpRangeSet;
import net.ip.RangeSplitIterator;
import app.teltetor.AppSelectorStore;
import app.teltetor.VpnManager;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.utils.Utils;
import profile.VpnProfileData;
import app.util3.AppUtils;

/**
 * A convenience wrapper class to add all configuration items to a VPN builder.
 */
public final class VpnConfigurator {
    /**
     * Interface addresses are kept in the order addAddress stored them and are added to the
     * builder first.
     */
    public final ArrayList<IpRange> addresses = new ArrayList<IpRange>();
    /**
     * Routes added by addRoute for each family; configure uses them only when that family's
     * included set is empty.
     */
    public final ArrayList<IpRange> ipv4Routes = new ArrayList<IpRange>();
    public final ArrayList<IpRange> ipv6Routes = new ArrayList<IpRange>();
    public final ArrayList<InetAddress> dnsServers = new ArrayList<InetAddress>();
    /**
     * Package names for the per-app rule. When the set is empty, configure adds no allowed or
     * disallowed app, so the VPN covers every app.
     */
    public final SortedSet<String> selectedApps;

    public final VpnProfile.SelectedAppsHandling selectedAppsHandling;

    /**
     * The constructor sets 1500. The field stays writable until configure reads it, and TunReader
     * sizes its read buffer from it.
     */
    public int mtu;
    /**
     * When an included set is non-empty, it replaces that family's added routes in configure.
     */
    public final IpRangeSet includedIpv4 = new IpRangeSet();
    public final IpRangeSet includedIpv6 = new IpRangeSet();
    /**
     * Subtracted from both the IPv4 and the IPv6 route sets before routes reach the builder.
     */
    public final IpRangeSet excludedRoutes;

    public VpnConfigurator(VpnService context, VpnProfileData profile) {
        TreeSet<IpRange> routes = new TreeSet<IpRange>();
        // Each range goes to includedIpv4 or includedIpv6 according to the family of the address
        // that toInetAddress returns.
        for (IpRange addr : routes) {
            if (addr.toInetAddress() instanceof Inet4Address) {
                this.includedIpv4.addRange(addr);
            } else if (addr.toInetAddress() instanceof Inet6Address) {
                this.includedIpv6.addRange(addr);
            }
        }

        this.excludedRoutes = new IpRangeSet();
        int selectedAppsOption = profile.selectedAppsHandling.value;
        TreeSet<String> selectedAppsSet = new TreeSet<String>();
        // The text is split on runs of whitespace, so "a.b   c.d" gives two packages. The TreeSet
        // sorts the names and drops duplicates, and a null or empty string leaves the set empty.
        if (!TextUtils.isEmpty(profile.selectedApps)) {
            selectedAppsSet.addAll(Arrays.asList(profile.selectedApps.split("\\s+")));
        }
        // The options are built from the mode value, the chosen packages, this app's own package
        // name and the blocked-country flag; its d and c fields are read below.
        v_2 appsOptions =
                AppUtils.createSortedOptions(
                        selectedAppsOption,
                        selectedAppsSet,
                        context.getPackageName(),
                        VpnManager.getInstance().isBlockedCountry());

        this.selectedApps = (SortedSet<String>) appsOptions.d;
        // Only a c value of 2 yields SELECTED_APPS_ONLY; every other value falls back to
        // SELECTED_APPS_EXCLUDE.
        this.selectedAppsHandling = (appsOptions.c ==
                2) ?
                VpnProfile.SelectedAppsHandling.SELECTED_APPS_ONLY :
                VpnProfile.SelectedAppsHandling.SELECTED_APPS_EXCLUDE;

        this.mtu = 1500;
    }

    /**
     * Copies the user's app selection (AppSelectorStore: settings_app_select_handle and
     * settings_app_selectors) into the profile, for the Xray and the strongSwan service alike.
     */
    public static void applyAppSelection(VpnProfileData profile) {
        AppSelectorStore selection = AppSelectorStore.getInstance();
        // Holding the store's monitor makes the mode and the selectors a consistent pair against
        // other code that synchronizes on the store. The selectors are joined with single spaces,
        // the format the constructor splits apart again; null selectors give "".
        synchronized (selection) {
            profile.selectedAppsHandling = VpnProfile.SelectedAppsHandling.fromValue(selection.selectMode);
            SortedSet<String> selectors = (SortedSet<String>) selection.selectors;
            profile.selectedApps = selectors != null ? String.join(" ", selectors) : "";
        }
    }

    public final void addAddress(int prefix, String address) {
        IpRange network;

        try {
            // An UnknownHostException is printed and the method returns quietly, so the caller
            // gets no failure signal.
            network = new IpRange(address, prefix);
            this.addresses.add(network);
            InetAddress ip = Utils.parseInetAddress(address);
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return;
        }
    }

    public final void addRoute(int prefix, String address) {
        try {
            InetAddress ip = Utils.parseInetAddress(address);
            // Any result that is not an Inet6Address, null included, goes into the IPv4 list.
            if (ip instanceof Inet4Address || !(ip instanceof Inet6Address)) {
                this.ipv4Routes.add(new IpRange(address, prefix));
            } else {
                this.ipv6Routes.add(new IpRange(address, prefix));
            }
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Configure the given VPN Builder instance with the settings of this
     * config.
     *
     * @param builder VPN Builder to configure
     */
    public final void configure(VpnService.Builder builder) {
        // Builder order: addresses, DNS servers, IPv4 routes, IPv6 routes, app rules and finally
        // the MTU.
        for (IpRange address : this.addresses)
            builder.addAddress(address.toInetAddress(), address.prefixLength.intValue());

        for (InetAddress dns : this.dnsServers) {
            builder.addDnsServer(dns);
        }

        IpRangeSet routes = new IpRangeSet();

        // Example: with includedIpv4 empty and one added /8 route, routes holds just that /8
        // before exclusions are removed.
        if (((TreeSet<IpRange>) this.includedIpv4.ranges).size() > 0) {
            if (this.includedIpv4 != routes) {
                for (IpRange range : (TreeSet<IpRange>) this.includedIpv4.ranges) {
                    routes.addRange(range);
                }
            }
        } else {
            for (IpRange route : this.ipv4Routes) {
                routes.addRange(route);
            }
        }

        routes.subtract(this.excludedRoutes);

        IpRangeSet targetSet = new IpRangeSet(routes, 0);

        RangeSplitIterator i = new RangeSplitIterator(targetSet);
        while (i.hasNext()) {
            IpRange route = (IpRange) i.next();
            // An IllegalArgumentException from the builder is tolerated only for a multicast
            // range. Any other range rethrows, which ends configure with the builder only partly
            // filled.
            try {
                builder.addRoute(route.toInetAddress(), route.prefixLength.intValue());
            } catch (IllegalArgumentException ex) {
                if (!((IpRange) route).toInetAddress().isMulticastAddress()) {
                    throw ex;
                }
            }
        }

        // A fresh set keeps the IPv4 ranges out of the IPv6 pass.
        routes = new IpRangeSet();

        if (((TreeSet<IpRange>) this.includedIpv6.ranges).size() > 0) {
            if (this.includedIpv6 != routes) {
                for (IpRange range : (TreeSet<IpRange>) this.includedIpv6.ranges) {
                    routes.addRange(range);
                }
            }
        } else {
            for (IpRange route : this.ipv6Routes) {
                routes.addRange(route);
            }
        }

        routes.subtract(this.excludedRoutes);

        targetSet = new IpRangeSet(routes, 0);

        i = new RangeSplitIterator(targetSet);
        while (i.hasNext()) {
            IpRange route = (IpRange) i.next();
            try {
                builder.addRoute(route.toInetAddress(), route.prefixLength.intValue());
            } catch (IllegalArgumentException ex) {
                if (!((IpRange) route).toInetAddress().isMulticastAddress()) {
                    throw ex;
                }

            }

        }

        if (this.selectedApps.size() > 0) {
            // Exactly one mode is applied, because a builder does not accept allowed and
            // disallowed apps together.
            switch (selectedAppsHandling) {
                // Packages that are not installed raise NameNotFoundException and are skipped; the
                // rest are still excluded.
                case SELECTED_APPS_EXCLUDE:
                    for (String pkg : this.selectedApps) {
                        try {
                            builder.addDisallowedApplication(pkg);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.toString();
                        }
                    }
                    break;
                // Uninstalled packages are skipped. If none of the packages is installed, no
                // allowed app is registered and the VPN covers every app.
                case SELECTED_APPS_ONLY:
                    for (String pkg : this.selectedApps) {
                        try {
                            builder.addAllowedApplication(pkg);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                    break;
            }
        }

        // Applied last, so any change a caller made to mtu before configure takes effect.
        builder.setMtu(this.mtu);
    }
}
