/*
 * Checks the GradientDrawables DrawableUtil builds, through their getters and Robolectric's
 * shadow, and checks the dp and pixel conversions by setting the display density directly.
 */
package com.solvito.tiku.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableUtilTest {
    @Test
    public void eachShapeHasTheCornersColoursOrientationAndStrokeItNames() {
        GradientDrawable corners = DrawableUtil.setCornerRadiiBorderColor(new float[]{1, 2, 3, 4}, Color.RED, 3, Color.BLUE);
        // Four radii come back as eight values, with each corner's radius repeated for its x and
        // y.
        assertArrayEquals(new float[]{1, 1, 2, 2, 3, 3, 4, 4}, corners.getCornerRadii(), 0f);
        assertEquals(Color.RED, corners.getColor().getDefaultColor());
        assertEquals(3, shadowOf(corners).getStrokeWidth());
        assertEquals(Color.BLUE, shadowOf(corners).getStrokeColor());

        GradientDrawable upward = DrawableUtil.setGradualColor(8, Color.RED, Color.BLUE);
        assertEquals(GradientDrawable.Orientation.BOTTOM_TOP, upward.getOrientation());
        // The colours are expected in the opposite order to the arguments, with BOTTOM_TOP
        // orientation.
        assertArrayEquals(new int[]{Color.BLUE, Color.RED}, upward.getColors());
        assertEquals(8f, upward.getCornerRadius(), 0f);

        GradientDrawable yellow = DrawableUtil.setYellowBtnStyle();
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, yellow.getOrientation());
        assertArrayEquals(new int[]{0xFFFFEDD5, 0xFFFBD8A4}, yellow.getColors());
        // The yellow button takes its corner radius from the ROUND constant.
        assertEquals(DrawableUtil.ROUND, yellow.getCornerRadius(), 0f);

        GradientDrawable dashed = DrawableUtil.setShapeDrawable(4, Color.WHITE, 2, Color.GRAY, 6, 3);
        assertEquals(2, shadowOf(dashed).getStrokeWidth());
        // The last two arguments become the stroke's dash width of 6 and gap of 3.
        assertEquals(6f, shadowOf(dashed).getStrokeDashWidth(), 0f);
        assertEquals(3f, shadowOf(dashed).getStrokeDashGap(), 0f);
    }

    @Test
    public void dip2pxRoundsAsItsCommentSays() {
        Context context = RuntimeEnvironment.getApplication();
        context.getResources().getDisplayMetrics().density = 2.75f;
        // 10.3 times 2.75 is 28.325, and the expected result is 28.
        assertEquals(28, DrawableUtil.dip2px(context, 10.3f));
        context.getResources().getDisplayMetrics().density = 1f;
        // At density 1, -1.2 is expected to give 0, not the nearest integer -1.
        assertEquals(0, DrawableUtil.dip2px(context, -1.2f));
    }

    @Test
    public void px2dipDividesByTheDensity() {
        Context context = RuntimeEnvironment.getApplication();
        context.getResources().getDisplayMetrics().density = 2f;
        // 30 px at density 2 gives 15 dip.
        assertEquals(15, DrawableUtil.px2dip(context, 30));
    }
}
