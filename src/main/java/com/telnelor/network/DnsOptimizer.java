/*
 * Keeps a process-wide, in-memory map from hostname to a resolved address, stamped with the time
 * it was stored and valid for ten minutes. prewarmDns resolves one fixed host on a new background
 * thread and stores it, cacheAddress stores any result the caller supplies, and getCachedAddress
 * returns an entry only while it is fresh. Expired entries stay in the map until the same hostname
 * is stored again.
 */
package com.telnelor.network;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * DNS Optimization for faster network requests
 */
public class DnsOptimizer {
    
    // DNS cache with 10 minute TTL
    private static final long DNS_CACHE_TTL = TimeUnit.MINUTES.toMillis(10);
    /**
     * A concurrent map because the prewarm thread writes while other threads may read; it rejects
     * null keys and values.
     */
    private static final ConcurrentHashMap<String, CacheEntry> dnsCache = new ConcurrentHashMap<>();
    
    private static class CacheEntry {
        final InetAddress address;
        final long timestamp;
        
        CacheEntry(InetAddress address) {
            this.address = address;
            this.timestamp = System.currentTimeMillis();
        }
        
        boolean isExpired() {
            // Strictly greater than, so an entry exactly ten minutes old still counts as fresh.
            return System.currentTimeMillis() - timestamp > DNS_CACHE_TTL;
        }
    }
    
    /**
     * Pre-warm DNS for known hosts in background
     */
    public static void prewarmDns() {
        // Each call starts a new thread and returns at once, so the entry may not be present yet
        // when the caller next reads the cache.
        new Thread(() -> {
            try {
                InetAddress address = InetAddress.getByName("ptt-server.example");
                dnsCache.put("ptt-server.example", new CacheEntry(address));
                Log.d("DnsOptimizer", "Pre-warmed DNS for ptt-server.example: " + address.getHostAddress());
            } catch (UnknownHostException e) {
                Log.w("DnsOptimizer", "Failed to pre-warm DNS", e);
            }
        }).start();
    }
    
    /**
     * Get cached DNS entry if valid
     */
    public static InetAddress getCachedAddress(String hostname) {
        // Returns null both for an unknown hostname and for an expired entry, so callers must
        // resolve again in either case.
        CacheEntry entry = dnsCache.get(hostname);
        if (entry != null && !entry.isExpired()) {
            return entry.address;
        }
        return null;
    }
    
    /**
     * Cache a DNS entry
     */
    public static void cacheAddress(String hostname, InetAddress address) {
        // Replaces any existing entry and restarts its ten-minute lifetime.
        dnsCache.put(hostname, new CacheEntry(address));
    }
}
