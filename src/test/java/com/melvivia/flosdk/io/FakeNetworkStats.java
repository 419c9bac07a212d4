/*
 * Stands in for the platform network statistics so tests can feed per-uid byte counts. install
 * registers a null-proxy binder under the netstats service name so the context can build a
 * NetworkStatsManager; the Manager shadow's querySummary then returns a NetworkStats whose Stats
 * shadow walks the rows stored in BUCKETS for the asked network type. Both shadows must be listed
 * in the test's Config, and BUCKETS is static, so rows stay in place across tests until replaced.
 */
package com.melvivia.flosdk.io;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric 4.18 has no NetworkStatsManager shadow: these two answer querySummary with the
 * buckets a test puts in BUCKETS (network type -> {uid, state, rx, tx} rows).
 */
public class FakeNetworkStats {
    /**
     * The list is handed to each NetworkStats without copying, so a later put for the same type
     * only affects queries made after it.
     */
    public static final Map<Integer, List<long[]>> BUCKETS = new HashMap<>();

    /** Publishes a "netstats" service so that the context hands out a NetworkStatsManager. */
    public static void install() {
        // The proxy's methods return default values; the service exists only so the manager can be
        // created.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
    }

    @Implements(NetworkStatsManager.class)
    public static class Manager {
        @Implementation
        protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
            // Built through the shadowed constructor below, which does nothing, so the null
            // context, template and service are never touched.
            NetworkStats stats = Shadow.newInstance(NetworkStats.class,
                    new Class<?>[]{Context.class, NetworkTemplate.class, int.class, long.class, long.class, INetworkStatsService.class},
                    new Object[]{null, null, 0, start, end, null});
            // The start and end times are ignored: every query for a type sees the same rows, and
            // a type with no rows gives an empty list so hasNextBucket is false at once.
            List<long[]> rows = BUCKETS.get(networkType);
            ((Stats) Shadow.extract(stats)).rows = rows == null ? new ArrayList<long[]>() : rows;
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Stats {
        List<long[]> rows;
        /**
         * Read position into rows, starting at 0 for each NetworkStats.
         */
        int next;

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end,
                                       INetworkStatsService service) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return next < rows.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            // Always returns true, so callers must check hasNextBucket first or the get throws
            // past the end. Uid and state are cast to int to match the bucket's fields.
            long[] row = rows.get(next++);
            ReflectionHelpers.setField(bucket, "mUid", (int) row[0]);
            ReflectionHelpers.setField(bucket, "mState", (int) row[1]);
            ReflectionHelpers.setField(bucket, "mRxBytes", row[2]);
            ReflectionHelpers.setField(bucket, "mTxBytes", row[3]);
            return true;
        }
    }
}
