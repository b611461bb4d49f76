/*
 * Runs the app's launcher activity under Robolectric with native graphics, lays its screen out at
 * 480 by 800 pixels, prints what the screen shows and saves it as a PNG. The launch intent comes
 * from the manifest. An AudioService is created and its binder is registered for bindService, so
 * the activity's bind gets an answer. After layout, the RecyclerView rows give the track lines,
 * through the recursive texts helper, and the listed control ids give the visible buttons.
 */
package com.galbetra.FelizCumpleHermana;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the application comes from the manifest, the
 * launcher activity is run to resumed, and its screen is printed and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Needs a launcher activity in the manifest, because the component of this intent is read
        // below.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The host's part: the system would create the bound audio service and hand on its binder.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // This must run before setup() below, so that any bindService the activity makes during
        // its lifecycle gets this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service.onBind(new Intent()));
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact size lets the RecyclerView create its rows, so the
        // track loop has children to print and draw has a size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        System.out.println("Title: " + activity.getTitle());
        RecyclerView tracks = activity.findViewById(R.id.recycler);
        // Only the rows laid out within the 800-pixel height are children, so tracks below that
        // are not printed.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + texts(tracks.getChildAt(i)));
        }
        int[] buttons = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder shown = new StringBuilder("Buttons shown:");
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // An id missing from this layout gives null and is skipped.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                // The entry name is the id's own name, so the play button prints as "play".
                shown.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(shown);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Walks the tree depth first. A TextView gives its own text, even when empty, so buttons that
     * extend TextView count too. A ViewGroup joins its children's non-empty texts with " | ". Any
     * other view gives "". For example, a row holding "A", an empty subtitle and "3:00" gives "A |
     * 3:00".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    joined.append(joined.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return joined.toString();
    }
}
