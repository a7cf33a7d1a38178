/*
 * Persists smart-connect memory in a private preferences file using flat, prefixed keys. For each
 * network type it remembers the last good server and its connection details, and loadServer
 * returns them only while they are fresh. For each bucket and server, recordResult accumulates
 * counters, averages and recent outcomes, which loadStats turns into a ServerStats.
 * recordTimestamp and countRecent maintain and count comma-separated timestamp lists under any key
 * the caller names.
 */
package app.connect;

import app.stats.StatsCodec;
import app.vpn.NetworkType;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class SmartConnectStore {

    public final SharedPreferences prefs;

    public SmartConnectStore(Context context) {
        this.prefs = context.getSharedPreferences("somon_smart_connect", Context.MODE_PRIVATE);
    }

    /**
     * Lower-cases the constant name with Locale.ROOT, so keys do not depend on the device
     * language.
     */
    public static String lastPrefix(NetworkType networkType) {
        String lowerCase = networkType.name().toLowerCase(Locale.ROOT);
        return "last_" + lowerCase + "_";
    }

    /**
     * Builds profile_fail_, then the network name, then the profile id, so each network type keeps
     * its own key for one profile.
     */
    public static String profileFailKey(String profileId, NetworkType networkType) {
        String lowerCase = networkType.name().toLowerCase(Locale.ROOT);
        return "profile_fail_" + lowerCase + "_" + profileId;
    }

    /**
     * Builds health_, then the network name, then the id, lower-casing the network name the same
     * way as lastPrefix.
     */
    public static String healthKey(String id, NetworkType networkType) {
        String lowerCase = networkType.name().toLowerCase(Locale.ROOT);
        return "health_" + lowerCase + "_" + id;
    }

    /**
     * For bucket b and server s1 this gives stats_b_s1_. recordResult and loadStats append field
     * names to it.
     */
    public static String statsPrefix(String bucket, String serverId) {
        return "stats_" + bucket + "_" + serverId + "_";
    }

    // Keeps the comma-separated timestamps younger than the window and appends the current time.
    public final void recordTimestamp(long window, String key) {
        long now = System.currentTimeMillis();
        SharedPreferences sharedPreferences = this.prefs;
        String stored = sharedPreferences.getString(key, null);
        if (stored == null) {
            // A missing key becomes empty text. Its single empty part fails toLongOrNull and is
            // dropped, as is any other non-numeric part.
            stored = "";
        }
        Iterable parts = StringsKt.split(stored, new String[]{","}, false, 0);
        ArrayList timestamps = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Long timestamp = StringsKt.toLongOrNull((String) it.next());
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        ArrayList recent = new ArrayList();
        Iterator it2 = timestamps.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            // The test is strictly less than, so a timestamp exactly window ms old is dropped.
            // With window 60000, now 70000 and stored 1000,50000, only 50000 survives and
            // 50000,70000 is written.
            if (now - ((Number) next).longValue() < window) {
                recent.add(next);
            }
        }
        List updated = CollectionsKt.toMutableList(recent);
        updated.add(Long.valueOf(now));
        // A limit of -1 means no truncation, so the whole list is stored.
        sharedPreferences.edit().putString(key, CollectionsKt.joinToString(updated, ",", "", "", -1, "...", null)).apply();
    }

    public final SmartState loadServer(NetworkType networkType) {
        String prefix = lastPrefix(networkType);
        String serverIdKey = prefix + "server_id";
        SharedPreferences sharedPreferences = this.prefs;
        String serverId = sharedPreferences.getString(serverIdKey, null);
        if (serverId == null) {
            return null;
        }
        // Both server_id and protocol are required, and missing either one discards the record.
        String protocol = sharedPreferences.getString(prefix + "protocol", null);
        if (protocol == null) {
            return null;
        }
        long timestamp = sharedPreferences.getLong(prefix + "timestamp", 0L);
        // Entries older than 30 days are ignored.
        if (timestamp == 0 || System.currentTimeMillis() - timestamp > 2592000000L) {
            return null;
        }
        String serverName = sharedPreferences.getString(prefix + "server_name", null);
        int connectTime = sharedPreferences.getInt(prefix + "connect_time", 0);
        // A zero or negative value means unset and comes back as null. Port and mtu follow the
        // same rule.
        Integer connectTimeOrNull = connectTime <= 0 ? null : connectTime;
        String profileId = sharedPreferences.getString(prefix + "profile_id", null);
        String transport = sharedPreferences.getString(prefix + "transport", null);
        int port = sharedPreferences.getInt(prefix + "port", 0);
        Integer portOrNull = port <= 0 ? null : port;
        int mtu = sharedPreferences.getInt(prefix + "mtu", 0);
        Integer mtuOrNull = mtu <= 0 ? null : mtu;
        String peer = sharedPreferences.getString(prefix + "peer", null);
        String source = sharedPreferences.getString(prefix + "source", null);
        return new SmartState(networkType, serverId, protocol, serverName, connectTimeOrNull, timestamp, profileId, transport, portOrNull, mtuOrNull, peer, source);
    }

    /**
     * Missing counts read as 0 and a missing average connect time as null. The caller's
     * operatorHint and recentSuccesses pass straight into ServerStats.
     */
    public final ServerStats loadStats(String bucket, String serverId, Integer operatorHint, int recentSuccesses) {
        String prefix = statsPrefix(bucket, serverId);
        SharedPreferences sharedPreferences = this.prefs;
        int successCount = sharedPreferences.getInt(prefix + "success_count", 0);
        int failureCount = sharedPreferences.getInt(prefix + "failure_count", 0);
        int avgConnectMs = sharedPreferences.getInt(prefix + "avg_connect_ms", 0);
        // NaN marks an absent health average, since any float actually stored is a real value.
        float avgHealth = sharedPreferences.getFloat(prefix + "avg_health", Float.NaN);
        String storedRecent = sharedPreferences.getString(prefix + "recent", null);
        return new ServerStats(successCount, failureCount, avgConnectMs > 0 ? Integer.valueOf(avgConnectMs) : null, Float.isNaN(avgHealth) ? null : Double.valueOf(avgHealth), StatsCodec.parseRecent(storedRecent), operatorHint, recentSuccesses);
    }

    public final int countRecentSuccesses(long now, String bucket, String serverId) {
        String key = statsPrefix(bucket, serverId) + "success_ts";
        // Counts the entries that StatsCodec.parseTimestamps keeps from the success_ts list,
        // relative to now.
        return StatsCodec.parseTimestamps(now, this.prefs.getString(key, null)).size();
    }

    public final void recordResult(String bucket, String serverId, boolean success, Integer connectTime, int healthScore, String transport, String operator) {
        String prefix = statsPrefix(bucket, serverId);
        long now = System.currentTimeMillis();
        SharedPreferences sharedPreferences = this.prefs;
        // All changes go into one editor that is applied at the end. Every read below uses
        // sharedPreferences, so reads see the values from before this call.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (success) {
            int successCount = sharedPreferences.getInt(prefix + "success_count", 0);
            editor.putInt(prefix + "success_count", successCount + 1);
            // A success resets the failure streak and removes any stored banned_until_ms. A
            // failure only increments both failure counters.
            editor.putInt(prefix + "consecutive_failures", 0);
            editor.remove(prefix + "banned_until_ms");
        } else {
            int failureCount = sharedPreferences.getInt(prefix + "failure_count", 0);
            editor.putInt(prefix + "failure_count", failureCount + 1);

            int consecutiveFailures = sharedPreferences.getInt(prefix + "consecutive_failures", 0);
            editor.putInt(prefix + "consecutive_failures", consecutiveFailures + 1);
        }

        if (success && connectTime != null) {
            int storedAvg = sharedPreferences.getInt(prefix + "avg_connect_ms", 0);
            Integer avg = storedAvg <= 0 ? null : storedAvg;
            // This is the success count from before this call, because the increment above is
            // still pending in the editor. With a stored mean of 200 over 3 successes and a new
            // time of 400, the mean becomes (600 + 400) / 4 = 250. Long arithmetic keeps avg times
            // count from overflowing.
            int count = sharedPreferences.getInt(prefix + "success_count", 0);
            int newAvg = connectTime.intValue();
            // Running mean over all successful connects.
            if (avg != null && count > 0) {
                newAvg = (int) ((((long) avg.intValue()) * ((long) count) + ((long) newAvg)) / (count + 1));
            }
            editor.putInt(prefix + "avg_connect_ms", newAvg);
        }

        float storedHealth = sharedPreferences.getFloat(prefix + "avg_health", Float.NaN);
        Double health = Float.isNaN(storedHealth) ? null : Double.valueOf(storedHealth);
        // Exponential moving average of the health score.
        double newHealth = health != null ? (health.doubleValue() * 0.7d) + (healthScore * 0.3d) : healthScore;
        // With a stored average of 80 and a score of 50, the new value is 56 + 15 = 71. The first
        // score is stored unchanged, and the result is kept as a float.
        editor.putFloat(prefix + "avg_health", (float) newHealth);

        String storedRecent = sharedPreferences.getString(prefix + "recent", null);
        // Appends this outcome and keeps only the last 10, oldest first. RecentOutcomeFormatter
        // turns each Boolean into its stored text.
        List recent = CollectionsKt.takeLast(CollectionsKt.plus(StatsCodec.parseRecent(storedRecent), success), 10);
        editor.putString(prefix + "recent", CollectionsKt.joinToString(recent, ",", "", "", -1, "...", new RecentOutcomeFormatter(0)));

        if (success) {
            editor.putLong(prefix + "last_success_ms", now);
            editor.putString(prefix + "last_transport", transport);
            // A null operator leaves the previously stored operator in place.
            if (operator != null) {
                editor.putString(prefix + "last_operator", operator);
            }
            // Appends now to whatever StatsCodec.parseTimestamps keeps from the stored success
            // times.
            List successTimes = CollectionsKt.plus(StatsCodec.parseTimestamps(now, sharedPreferences.getString(prefix + "success_ts", null)), Long.valueOf(now));
            editor.putString(prefix + "success_ts", CollectionsKt.joinToString(successTimes, ",", "", "", -1, "...", null));
        }

        editor.apply();
    }

    /**
     * Read-only counterpart of recordTimestamp. It parses the list the same way and counts entries
     * strictly younger than window, without writing anything back.
     */
    public final int countRecent(long window, String key) {
        long now = System.currentTimeMillis();
        String stored = this.prefs.getString(key, null);
        if (stored == null) {
            stored = "";
        }
        Iterable parts = StringsKt.split(stored, new String[]{","}, false, 0);
        ArrayList timestamps = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Long timestamp = StringsKt.toLongOrNull((String) it.next());
            if (timestamp != null) {
                timestamps.add(timestamp);
            }
        }
        int count = 0;
        if (!timestamps.isEmpty()) {
            Iterator it2 = timestamps.iterator();
            while (it2.hasNext()) {
                if (now - ((Number) it2.next()).longValue() < window) {
                    count++;
                    // Guards against the int count wrapping past its maximum.
                    if (count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
        }
        return count;
    }
}
