/*
 * Checks how ExtCircleImageView draws a red bitmap in each of its two shapes after a real layout
 * pass under native graphics. Each test lays out by running the main Looper, draws the view into a
 * bitmap of its measured size, and expects the image color at the centre with a transparent
 * top-left corner. With setImageType(true) the view is expected to measure 120x120, the smaller
 * side of the given 200x120. Otherwise it keeps the full 200x120.
 */
package com.rd.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 40x20 red bitmap in a view given 200x120, laid out in an Activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtCircleImageViewTest {
    private ExtCircleImageView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        view = new ExtCircleImageView(activity, null);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        view.setImageBitmap(bitmap);
        root.addView(view, new FrameLayout.LayoutParams(200, 120));
        activity.setContentView(root);
    }

    private void layOut() {
        // Running the queued main-thread work lets the requested layout happen, so getWidth and
        // getHeight hold their final values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the view at its laid-out size, checks it and returns the drawing.
     */
    private Bitmap draw(int width, int height) {
        assertEquals(width, view.getWidth());
        assertEquals(height, view.getHeight());
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    private static void assertShown(Bitmap drawn, int color) {
        assertEquals(color, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        // The test expects the corner to be cut away in both shapes, so it stays transparent.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
    }

    @Test
    public void circleIsSquareBySmallerSide() {
        view.setImageType(true);
        layOut();
        assertShown(draw(120, 120), Color.RED);
    }

    @Test
    public void roundedCoversTheView() {
        layOut();
        assertShown(draw(200, 120), Color.RED);
    }

    @Test
    public void shapeSwitchesAfterLayout() {
        view.setImageType(true);
        layOut();
        // Switching shapes back and forth checks that the size follows the current shape, not the
        // one used at the first layout.
        view.setImageType(false);
        layOut();
        assertShown(draw(200, 120), Color.RED);

        view.setImageType(true);
        layOut();
        assertShown(draw(120, 120), Color.RED);
    }

    @Test
    public void colorDrawableWithoutSizeIsShown() {
        // A ColorDrawable has no intrinsic size, so this checks that the view still fills 200x120
        // with it.
        view.setImageDrawable(new ColorDrawable(Color.BLUE));
        layOut();
        assertShown(draw(200, 120), Color.BLUE);
    }
}
