/*
 * Tests the speed-test history list and the single-result screen, using SpeedTestLog rows created
 * with store. The list test stores three logs of known age and network, then checks the order, the
 * Wi-Fi and mobile filters behind the two floating buttons, clearing the filter, and the intent a
 * row click fires. The item test opens one log by its id among others and checks the figures,
 * ratings, sharing targets and the video-calling dialog. Results load off the main thread, so
 * loaded() waits for the skeleton view to disappear before any check.
 */
package com.jalvovan.fonebalance.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.anastr.speedviewlib.SpeedView;
import com.jalvovan.fonebalance.R;
import com.melvivia.flosdk.models.SpeedTestLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static com.jalvovan.fonebalance.fragments.SpeedFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The speed history list with its filters, and one stored test. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SpeedResultActivitiesTest {

    /**
     * Measures and lays out the list at 720 by 1280 so RecyclerView binds rows. Only rows that fit
     * become children, which is enough for three entries. Each row's tv_name holds the city given
     * to store.
     */
    private static List<String> cities(RecyclerView list) throws Exception {
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        List<String> cities = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cities.add(text(list.getChildAt(i), R.id.tv_name));
        return cities;
    }

    private static void loaded(SpeedResultListActivity a) throws Exception {
        // Polls until the skeleton loader is gone, with a 10,000 ms limit, because results arrive
        // from background work.
        idleUntil(() -> a.findViewById(R.id.skeletonLoaderView).getVisibility() == View.GONE, 10000);
    }

    @Test
    public void allTestsNewestFirstFilteredByTheMenuAndARowOpensIt() throws Exception {
        long now = System.currentTimeMillis();
        // Ages of 300, 200 and 100 seconds fix the order, so newest first gives New, Mid, Old.
        store("Wifi", "Home", "Old", 1000000, now - 300000);
        SpeedTestLog mobile = store("4G", "Carrier", "Mid", 2000000, now - 200000);
        store("Wifi", "Home", "New", 3000000, now - 100000);

        SpeedResultListActivity a = Robolectric.buildActivity(SpeedResultListActivity.class).setup().get();
        loaded(a);
        RecyclerView list = a.findViewById(R.id.rv_speedResults);
        assertEquals("[New, Mid, Old]", cities(list).toString());

        // The background button filters to Wi-Fi, which keeps the two Home logs; their order is
        // not checked.
        a.findViewById(R.id.fabBackground).performClick();
        loaded(a);
        assertEquals(a.getString(R.string.wifi), ((TextView) a.findViewById(R.id.filterText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.filterBar).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(cities(list).containsAll(java.util.Arrays.asList("New", "Old")));

        // Clearing the filter hides the filter bar and brings all three logs back.
        a.findViewById(R.id.clearFilter).performClick();
        loaded(a);
        assertEquals(View.GONE, a.findViewById(R.id.filterBar).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());

        // The foreground button filters to mobile, leaving only the 4G log.
        a.findViewById(R.id.fabForeground).performClick();
        loaded(a);
        assertEquals(a.getString(R.string.mobile), ((TextView) a.findViewById(R.id.filterText)).getText().toString());
        assertEquals("[Mid]", cities(list).toString());

        // The only row is Mid, so its click must carry mobile's id under speed_test_id.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SpeedResultItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) mobile.getId(), open.getLongExtra("speed_test_id", -1));
    }

    @Test
    public void oneStoredTestIsShownRatedAndSharedById() throws Exception {
        // A second Wi-Fi log at time 0 ensures the screen picks the row by its id, not by being
        // the only or the latest one.
        store("Wifi", "Other", "Elsewhere", 9000000, 0);
        SpeedTestLog log = store("Wifi", "HomeNet", "Pune", 2500000, System.currentTimeMillis());
        Intent intent = new Intent(app(), SpeedResultItemActivity.class).putExtra("speed_test_id", (long) log.getId());

        SpeedResultItemActivity a = Robolectric.buildActivity(SpeedResultItemActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        // 2,500,000 is shown as 2.5 Mbps, while the gauge's own unit reads Mb/s.
        assertEquals("2.5 Mbps", text(root, R.id.share_tv_speed));
        assertEquals("Mb/s", ((SpeedView) root.findViewById(R.id.share_speedResultPointer)).getUnit());
        assertEquals("HomeNet", text(root, R.id.tv_result_deviceNetworkName));
        // Network name, the Wi-Fi icon, and the city shown as a hint.
        assertEquals(R.drawable.ic_wifi, iconOf(root, R.id.iv_result_deviceNetwork));
        assertEquals("Pune", hint(root, R.id.tv_result_DeviceNetworkType));
        // Date and time are formatted from the stored log date in the default time zone, with the
        // same patterns the screen is expected to use.
        assertEquals(new SimpleDateFormat("MM/dd/yy").format(log.getLogDate()), text(root, R.id.tv_result_date));
        assertEquals(new SimpleDateFormat("h:mm a").format(log.getLogDate()), hint(root, R.id.tv_result_time));
        // At 2.5 Mbps, browsing rates 5 while gaming and streaming rate 4.
        assertEquals(5f, ((RatingBar) a.findViewById(R.id.rb_share_browsing)).getRating(), 0f);
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.rb_share_gaming)).getRating(), 0f);
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.rb_share_video_streaming)).getRating(), 0f);

        // Installing a package with this name lets the messenger button share to it; sharedImage
        // unwraps the started intent, which must target that package.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(app().getPackageManager()).installPackage(messenger);
        a.findViewById(R.id.fabFBMessenger).performClick();
        Intent share = sharedImage(shadowOf(a).getNextStartedActivity());
        assertEquals("com.facebook.orca", share.getPackage());
        // No package is installed for this button, so it only shows the don't-have toast.
        a.findViewById(R.id.fabTwitter).performClick();
        assertEquals(a.getString(R.string.dont_have_twitter), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The video-calling section opens a dialog that carries its explanatory message.
        a.findViewById(R.id.sec_video_calling).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_video_call_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
