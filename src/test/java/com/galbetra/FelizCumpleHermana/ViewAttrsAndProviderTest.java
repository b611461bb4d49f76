/*
 * Tests how AspectRatioImageView measures itself from XML attributes, and that the FileProvider
 * authority serves files from the app's files folder. Each measure call builds a new view with a
 * 200x100 drawable inside a 400x400 ancestor that carries the content id. The view is measured
 * under exact or at-most specs, and the resulting size is returned as text.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ViewAttrsAndProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Measures a view with a 200x100 drawable; a spec size below 0 means AT_MOST of its negation. */
    private String measure(String fit, String widthRatio, String heightRatio, int width, int height) {
        // aspect_parent names the ancestor by id. The ratios scale that ancestor's size into the
        // caps used by the last case.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_fit, fit)
                .addAttribute(R.attr.aspect_width_ratio, widthRatio)
                .addAttribute(R.attr.aspect_height_ratio, heightRatio)
                .addAttribute(R.attr.aspect_parent, "@android:id/content").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(spec(width), spec(height));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int spec(int size) {
        return size < 0 ? MeasureSpec.makeMeasureSpec(-size, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // Fit 1 keeps the exact width of 300 and takes half of it as height, following the
        // drawable's 2:1 shape.
        assertEquals("300x150", measure("1", "1.0", "1.0", 300, -1000));
        // Fit 2 keeps the exact height of 300 and doubles it for a width of 600.
        assertEquals("600x300", measure("2", "1.0", "1.0", -1000, 300));
        // Fit 3 with both sides at most 300 scales the 2:1 shape to the widest fit, 300x150.
        assertEquals("300x150", measure("3", "1.0", "1.0", -300, -300));
        // Ancestor 400x400 caps at 200 wide and 80 high, so the fit scales by 0.8.
        assertEquals("160x80", measure("3", "0.5", "0.2", -300, -300));
    }

    @Test
    public void fileProviderServesSharedFiles() throws Exception {
        File file = new File(context.getFilesDir(), "note.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("hello".getBytes("UTF-8"));
        out.close();
        Uri uri = FileProvider.getUriForFile(context, "com.galbetra.FelizCumpleHermana.fileprovider", file);
        // Files in the files folder are exposed under the path segment "shared".
        assertEquals("content://com.galbetra.FelizCumpleHermana.fileprovider/shared/note.txt", uri.toString());
        InputStream in = context.getContentResolver().openInputStream(uri);
        // Scanner.next stops at whitespace, which is enough for the single word written above.
        assertEquals("hello", new Scanner(in, "UTF-8").next());
        in.close();
    }
}
