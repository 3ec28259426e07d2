/*
 * Builds an identifier from the hardware addresses of the network interfaces and keeps the first
 * result for the rest of the process, so later calls return the same string even if the interfaces
 * change.
 */
package com.melsalor.mcbtools.j;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Stable machine id from this computer's network hardware addresses.
 */
public class c {
    private static volatile String cached;

    /** "v2:" plus a hash of the sorted hardware addresses; "" when none can be read. Cached. */
    public static String a() {
        // An empty result is cached too, so a failed lookup is never retried.
        if (cached != null) return cached;
        String id = "";
        try {
            List<String> macs = new ArrayList<>();
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                byte[] mac = ifs.nextElement().getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two lowercase hex digits, and negative bytes such as -1 print
                // as "ff".
                for (byte b : mac) sb.append(String.format("%02x", b));
                macs.add(sb.toString());
            }
            if (!macs.isEmpty()) {
                // Sorting makes the id independent of the order in which interfaces are
                // enumerated.
                Collections.sort(macs);
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.join(",", macs).getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder("v2:");
                // Only the first 16 of the 32 digest bytes are kept, which gives 32 hex characters
                // after the prefix.
                for (int i = 0; i < 16; i++) sb.append(String.format("%02x", hash[i]));
                id = sb.toString();
            }
        } catch (Exception ignored) {
        }
        // Any exception along the way leaves id empty.
        cached = id;
        return id;
    }
}
