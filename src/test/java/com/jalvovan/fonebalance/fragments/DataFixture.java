/*
 * Stores data usage through the SDK's DataUsageTracker and TotalDataUsageLog, installs labelled
 * packages, and drives the paused main looper while fragments load on worker threads. storeUsage()
 * builds a fixed five-app history whose per-day device totals mobileFg() reproduces, so tests
 * compute expected figures from the same formula. The settle() variants alternate short looper
 * runs with real sleeps. find() digs a fragment out of nested fragment managers.
 */
package com.jalvovan.fonebalance.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melvivia.flosdk.io.DataUsageTracker;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.Date;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared setup of the data-screen tests: usage stored through the SDK, waits, lookups. */
public final class DataFixture {
    /**
     * Bytes in a megabyte, 1024 × 1024; every stored figure is built from this unit.
     */
    public static final long MB = 1024L * 1024L;
    /** Apps with {mobile foreground, mobile background, wifi foreground} bytes per day. */
    public static final String VIDEO = "com.example.video", MAIL = "com.example.mail", MAPS = "com.example.maps",
            CHAT = "com.example.chat", NEWS = "com.example.news";

    private DataFixture() {
    }

    /**
     * The date daysAgo days before today as CalendarUtils computes today, so day(0) is today.
     */
    public static Date day(int daysAgo) {
        return CalendarUtils.addDays(CalendarUtils.today(), -daysAgo);
    }

    /** One app's day in DATA_USAGE_LOG (the *Diff fields are what the screens read). */
    public static void app(String appId, int daysAgo, long mobileFg, long mobileBg, long wifiFg) {
        // Each of the three byte figures is passed twice, once as the stored amount and once as
        // the diff, so both sets agree; the trailing fields are 0.
        new DataUsageTracker().insertLog(new DataUsageLog(appId, day(daysAgo), mobileFg, mobileBg, wifiFg, 0,
                mobileFg, mobileBg, wifiFg, 0));
    }

    /** The device's day in DAILY_DATA_USAGE_LOG. */
    public static void total(int daysAgo, long mobileFg, long mobileBg, long wifiFg) {
        new TotalDataUsageLog().save(new DailyDataUsageLog(day(daysAgo), mobileFg, mobileBg, wifiFg, 0L,
                mobileFg, mobileBg, wifiFg, 0L));
    }

    /**
     * Days 0..days-1 back from today: video 10 MB x (d+1) fg + 1 MB bg, mail 2 MB fg + 3 MB bg, maps 1 MB fg,
     * chat 1 MB fg, news Wi-Fi only; the device totals are the apps' sums (mobile: 10 x (d+1) + 8 MB).
     */
    public static void storeUsage(int days) {
        install(VIDEO, "Video");
        install(MAIL, "Mail");
        install(MAPS, "Maps");
        install(CHAT, "Chat");
        install(NEWS, "News");
        // For day d, the apps' mobile foreground sum is 10(d+1) + 2 + 1 + 1 = 10(d+1) + 4 MB,
        // background is 1 + 3 = 4 MB and Wi-Fi is 20 + 5 = 25 MB, matching what total() records.
        // For d = 2 that is 34 + 4 = 38 MB of mobile data.
        for (int d = 0; d < days; d++) {
            app(VIDEO, d, 10 * MB * (d + 1), MB, 20 * MB);
            app(MAIL, d, 2 * MB, 3 * MB, 0);
            app(MAPS, d, MB, 0, 0);
            app(CHAT, d, MB, 0, 0);
            app(NEWS, d, 0, 0, 5 * MB);
            total(d, mobileFg(d), 4 * MB, 25 * MB);
        }
    }

    /** The device's mobile foreground bytes d days ago (background is always 4 MB). */
    public static long mobileFg(int d) {
        // For d = 0 this is 14 MB, and with 4 MB of background the day's mobile total is 18 MB;
        // each earlier day adds 10 MB.
        return 10 * MB * (d + 1) + 4 * MB;
    }

    /** Installs a package with a label so the lists can show its name. */
    public static void install(String appId, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = appId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = appId;
        // The label is set directly, so the package manager returns it without any resource
        // lookup.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper while the screens' worker threads finish, until done() holds (at most ~10 s). */
    public static void settle(Callable<Boolean> done) {
        try {
            // Up to 500 rounds, each running 20 ms of looper time and then sleeping 20 ms of real
            // time so worker threads make progress. Running out of rounds is not an error; callers
            // assert afterwards.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                if (done.call()) {
                    break;
                }
                Thread.sleep(20);
            }
            // A final full idle runs whatever the last round posted, whether or not done() held.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            // Checked exceptions from done() or from the sleep are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper for a short while (workers with no visible end). */
    public static void settle() {
        // Ten rounds of 20 ms of looper time and 30 ms of real sleep, about half a second in
        // total.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> cls) {
        return (T) find(activity.getSupportFragmentManager().getFragments(), cls);
    }

    /**
     * Depth-first search: each fragment is tested before its children, and the first match in
     * manager order wins. Returns null when nothing matches.
     */
    private static Fragment find(java.util.List<Fragment> fragments, Class<?> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) return f;
            Fragment inner = find(f.getChildFragmentManager().getFragments(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
