/*
 * Launches one activity on Robolectric's simulated device, follows the activities it starts, and
 * saves a picture of the last one. The activity comes from the activity system property, or else
 * from the manifest's launcher entry. Extras from the extras property are added as strings. Each
 * activity gets five seconds of simulated time on the paused main looper, so delayed posts such as
 * a splash timer fire before the next started activity is looked for.
 */
package com.jalvovan.fonebalance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: Robolectric plays the device (TestFloApplication starts the stand-in servers
 * of stubs/servers on 127.0.0.1 and points the app's settings at them). Launches the manifest's MAIN/LAUNCHER activity (or the one
 * named by -Dactivity=.activities.X, with -Dextras=key=value,...), lets the main looper run, prints the
 * activity on screen and saves a PNG of it under target/screens/.
 *
 * mvn -B -q test -Dtest=StartApp [-Dactivity=.activities.MainActivity] [-Dextras=via_notification=speed_check_notification]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent;
        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first activity in the app's own package that answers MAIN and LAUNCHER is taken.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            // A name starting with a dot is prefixed with the package name, so
            // ".activities.MainActivity" becomes the package name followed by
            // ".activities.MainActivity".
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    activity.startsWith(".") ? RuntimeEnvironment.getApplication().getPackageName() + activity : activity);
        }
        // Each pair is split at its first '=', so "a=b=c" gives key a and value "b=c". Entries
        // without '=' are skipped, including the single empty entry an unset property yields.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity current = Robolectric.buildActivity(cls, intent).setup().get();
        // With the looper paused, idleFor moves the clock on five seconds and runs every task due
        // in that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));

        // Follow the activities the app started, as the device would.
        Intent next;
        // The loop ends when nothing more was started, or when the started intent has no
        // component, because only an explicit class can be built here.
        while ((next = shadowOf(current).getNextStartedActivity()) != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(nextCls, next).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }

        View root = current.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 720 by 1280 pixels so it has a size
        // to draw at. NATIVE graphics mode makes the drawing produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the activity class, so a later run that ends on the same screen
        // overwrites it.
        File png = new File(dir, current.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("On screen: " + current.getClass().getName() + " -> " + png.getPath());
    }
}
