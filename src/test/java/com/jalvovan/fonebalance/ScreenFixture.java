/*
 * Gives the screen tests one way to start MainActivity and reach its pager pages. It also drives
 * the paused main looper, points the OTP setting at a local server, reads started activities and
 * services, and searches a view tree. The looper helpers matter because posted work only runs when
 * idle is called.
 */
package com.jalvovan.fonebalance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.utils.Constants;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import servers.OtpServer;

/** Shared setup for the tests of the screens the Main shell opens. */
public final class ScreenFixture {

    private ScreenFixture() {
    }

    /** The Main shell as the splash opens it; its pages are built at once (offscreen limit 3). */
    public static MainActivity startMain() {
        // setup runs create, start, resume and visible; the extra idle then runs the work those
        // callbacks posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Main's page at pos (0 stats, 1 speed, 2 profile), by FragmentPagerAdapter's tag. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(MainActivity main, int pos) {
        // FragmentPagerAdapter tags each page with "android:switcher:", the pager id, a colon and
        // the position. A page is found only once the adapter has added it.
        return (T) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vwPager_main + ":" + pos);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until cond holds (AsyncTasks run on real threads), at most 10 s. */
    public static void idleUntil(Callable<Boolean> cond) throws Exception {
        // 500 rounds of a 20 ms sleep give the 10 s limit. The condition is checked before each
        // round, so one that is already true returns after a single idle. A timeout returns
        // quietly and leaves the failure to the caller's asserts.
        for (int i = 0; i < 500 && !cond.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        // This final idle runs whatever the finished background work posted after the last check.
        idle();
    }

    /** Starts the OTP stand-in on a free port and points the app at it. */
    public static void startOtpServer() throws IOException {
        // Port 0 lets the system pick a free port, and the URL carries the port actually bound.
        Constants.OTP_SERVICE_URL = "http://127.0.0.1:" + OtpServer.start(0).getAddress().getPort() + "/otp/";
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Whether a service of cls was started since the last call (other services, e.g. the SDKs', are skipped). */
    public static boolean serviceStarted(Class<?> cls) {
        Intent i;
        // Each call takes started services off the queue until it finds cls. Services before the
        // match are consumed, and those after it stay for the next call.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The first view of type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts and children are searched in order, so the first match in
        // pre-order is returned, or null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
