/*
 * Reports the device's own IP address as text by walking its network interfaces and their
 * addresses in the order the platform lists them.
 */
package com.melvivia.flosdk.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class ClientAddress {

    /**
     * Returns the first non-loopback address of the device's interfaces as text, IPv4 when useIPv4
     * is true and IPv6 (without its zone suffix) otherwise, or "" when there is none.
     */
    public static String getAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback addresses are skipped, so a device with only a loopback interface
                    // gets the empty result.
                    if (address.isLoopbackAddress()) continue;
                    String host = address.getHostAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    // An address of the other family is passed over, and the search goes on to the
                    // next address.
                    if (useIPv4 && isIPv4) {
                        return host;
                    } else if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        // The zone suffix after '%' is cut and the rest is upper-cased, so
                        // fe80::1%wlan0 becomes FE80::1.
                        return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no address of the wanted family exists, or when listing the interfaces
        // throws.
        return "";
    }
}
