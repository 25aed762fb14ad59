/*
 * Checks SpannableUtil's builder chain. Each set call styles one start..end range of the string,
 * and a ClickNext range becomes clickable with the handler from the onClick that follows it. build
 * then puts the text on a TextView with link movement and a transparent highlight. assertSpan
 * requires exactly one span of a type over a range and returns it for further checks.
 */
package com.solvito.tiku.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpannableUtilTest {
    @Test
    public void aChainPutsItsSpansOnTheGivenRangesAndClicksReachTheInterface() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        List<View> clicked = new ArrayList<>();
        // Ranges are character offsets into this 12-character string: 0..4 is its first word with
        // the number, 5..8 the second, and 9..12 the last three characters.
        SpannableUtil.createSpannable("原价99 现价9 去购买")
                .setStartAndEndAndStyle(0, 4, Color.GRAY, 30, true, Typeface.NORMAL)
                .setTheStartEndSndStyleClickNext(9, 12, Color.BLUE, Typeface.BOLD)
                .onClick(clicked::add)
                .setStartAndEndAndStyle(5, 8, null, Typeface.ITALIC)
                .build(textView);
        Spanned text = (Spanned) textView.getText();

        assertSpan(text, ForegroundColorSpan.class, 0, 4);
        assertEquals(Color.GRAY, text.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(30, assertSpan(text, AbsoluteSizeSpan.class, 0, 4).getSize());
        assertSpan(text, StrikethroughSpan.class, 0, 4);

        assertEquals(Color.BLUE, assertSpan(text, ForegroundColorSpan.class, 9, 12).getForegroundColor());
        assertEquals(Typeface.BOLD, assertSpan(text, StyleSpan.class, 9, 12).getStyle());
        // Calling the span's onClick directly checks that the handler receives the widget it was
        // clicked in.
        assertSpan(text, ClickableSpan.class, 9, 12).onClick(textView);
        assertSame(textView, clicked.get(0));

        // a null colour keeps the view's own
        assertEquals(Typeface.ITALIC, assertSpan(text, StyleSpan.class, 5, 8).getStyle());
        assertArrayEquals(new ForegroundColorSpan[0], text.getSpans(5, 8, ForegroundColorSpan.class));

        assertTrue(textView.getMovementMethod() instanceof LinkMovementMethod);
        // LinkMovementMethod lets clickable spans react to touches, and a transparent highlight
        // hides the colour a tapped link would otherwise flash.
        assertEquals(Color.TRANSPARENT, textView.getHighlightColor());
    }

    @Test
    public void aSecondClickableRangeFollowsTheFirst() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        List<View> clicked = new ArrayList<>();
        SpannableUtil.createSpannable("同意 协议 政策")
                .setTheStartEndSndStyleClickNext(3, 5, Color.BLUE, Typeface.BOLD)
                .onClick(widget -> clicked.add(null))
                .setTheStartEndSndStyleClickNext(6, 8, Color.RED, Typeface.BOLD)
                .onClick(clicked::add)
                .setStartAndEndAndStyle(0, 2, null, Typeface.NORMAL)
                .build(textView);
        Spanned text = (Spanned) textView.getText();
        assertEquals(Color.RED, assertSpan(text, ForegroundColorSpan.class, 6, 8).getForegroundColor());
        assertSpan(text, ClickableSpan.class, 6, 8).onClick(textView);
        // The first handler would add null, so finding the view at index 0 shows the second
        // range's click reached the second handler only.
        assertSame(textView, clicked.get(0));
    }

    /** The one span of the type that lies exactly on start..end. */
    private static <T> T assertSpan(Spanned text, Class<T> type, int start, int end) {
        // getSpans returns every span touching the range, so the exact start and end are checked
        // separately.
        T[] spans = text.getSpans(start, end, type);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        return spans[0];
    }
}
