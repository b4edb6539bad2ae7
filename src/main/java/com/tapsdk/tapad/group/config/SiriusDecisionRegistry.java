/*
 * Keeps decision contexts keyed by ad request id in a concurrent map, and stamps each entry with
 * an expiry time from an injectable clock. register stores only valid contexts, then trims expired
 * entries and any excess over capacity, but never evicts the id it just stored. find expires
 * entries lazily as they are read, and addTelemetryFields looks a context up and lets it fill a
 * map.
 */
package com.tapsdk.tapad.group.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SiriusDecisionRegistry {
    /**
     * Fifteen minutes: 15 × 60 × 1000 = 900000 ms.
     */
    static final long TTL_MS = 15L * 60L * 1000L;
    static final int MAX_ENTRIES = 128;

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    private final TimeSource timeSource;
    private final long ttlMs;
    private final int maxEntries;

    public SiriusDecisionRegistry() {
        this(MAX_ENTRIES, TTL_MS, new DefaultTimeSource());
    }

    public SiriusDecisionRegistry(int maxEntries, long ttlMs, TimeSource timeSource) {
        // Both limits are clamped to at least one, so zero or negative arguments still give a
        // working registry.
        this.maxEntries = Math.max(1, maxEntries);
        this.ttlMs = Math.max(1L, ttlMs);
        this.timeSource = timeSource;
    }

    public SiriusDecisionContext find(String adRequestId) {
        if (adRequestId == null || adRequestId.isEmpty()) {
            return null;
        }
        Entry entry = entries.get(adRequestId);
        if (entry == null) {
            return null;
        }
        // An entry expiring exactly now counts as expired. The two-argument remove deletes only
        // this exact entry, so a newer entry registered concurrently under the same id survives.
        if (entry.expiresAtMs <= timeSource.currentTimeMillis()) {
            entries.remove(adRequestId, entry);
            return null;
        }
        return entry.context;
    }

    public void register(String adRequestId, SiriusDecisionContext context) {
        if (adRequestId == null || adRequestId.isEmpty()) {
            return;
        }
        if (context == null || !context.isValid()) {
            return;
        }
        long now = timeSource.currentTimeMillis();
        // Registering an id again replaces the old entry and restarts its time-to-live.
        entries.put(adRequestId, new Entry(context, now + ttlMs));
        pruneExpired(now, adRequestId);
        pruneIfOverCapacity(adRequestId);
    }

    public void addTelemetryFields(String adRequestId, Map<String, Object> target) {
        SiriusDecisionContext context = find(adRequestId);
        if (context != null && target != null) {
            context.addTelemetryFields(target);
        }
    }

    private void pruneExpired(long nowMs, String keepAdRequestId) {
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            if (item.getKey().equals(keepAdRequestId)) {
                continue;
            }
            Entry entry = item.getValue();
            if (entry.expiresAtMs <= nowMs) {
                entries.remove(item.getKey(), entry);
            }
        }
    }

    private void pruneIfOverCapacity(String keepAdRequestId) {
        // Eviction follows the map's iteration order, not age, and skips the new id. For example,
        // 130 entries with a limit of 128 removes two other entries.
        int removeCount = entries.size() - maxEntries;
        if (removeCount <= 0) {
            return;
        }
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            if (item.getKey().equals(keepAdRequestId)) {
                continue;
            }
            if (entries.remove(item.getKey(), item.getValue())) {
                removeCount--;
            }
            if (removeCount <= 0) {
                break;
            }
        }
    }

    public interface TimeSource {
        default long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    private static final class DefaultTimeSource implements TimeSource {
    }

    public static final class Entry {
        public final SiriusDecisionContext context;
        public final long expiresAtMs;

        public Entry(SiriusDecisionContext context, long expiresAtMs) {
            this.context = context;
            this.expiresAtMs = expiresAtMs;
        }
    }
}
