/*
 * A fluent builder for styled, clickable TextView text. createSpannable starts a new builder, and
 * the step objects it returns add color, size, style, strike-through and click spans over index
 * ranges, ending with build(). All state lives in static fields, so one chain must finish before
 * the next createSpannable starts. A clickable range takes two calls:
 * setTheStartEndSndStyleClickNext stores the range and color, then ClickClass.onClick attaches the
 * click and color spans to that stored range.
 */
package com.solvito.tiku.util;

import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.solvito.zikao.R;

public class SpannableUtil {
    /**
     * Replaced on each createSpannable; every step class writes into it, so an older chain still
     * running after a new createSpannable styles the newer text.
     */
    private static SpannableStringBuilder spannableStringBuilder;
    private static AbsoluteSizeSpan absoluteSizeSpan;
    private static ForegroundColorSpan foregroundColorSpan;
    /**
     * Range and color handed from a ClickNext call to the following onClick; start and end form a
     * half-open range.
     */
    private static int startIndex,endIndex,mColor;
    private static ClickableSpan clickableSpan;
    private static StrikethroughSpan strikethroughSpan;

    public static StartEndPositionClass createSpannable(String str) {
        spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(str);
        return new StartEndPositionClass();
    }

    /**
     * Returns the builder made by the most recent createSpannable.
     */
    public SpannableStringBuilder getSpannable() {
        return spannableStringBuilder;
    }

    public static class StartEndPositionClass {
        public StartEndPositionClass setStartAndEndAndStyle(int start, int end, int mColor, int style) {
            startIndex = start;
            endIndex = end;
            foregroundColorSpan = new ForegroundColorSpan(mColor);
            // The range is half-open, so 2 and 5 style characters 2, 3 and 4; indices outside the
            // text make setSpan throw IndexOutOfBoundsException. EXCLUSIVE_EXCLUSIVE leaves text
            // inserted later at either edge unstyled.
            spannableStringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // style is a Typeface style constant such as Typeface.BOLD.
            StyleSpan styleSpan = new StyleSpan(style);
            spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        public StartEndPositionClass setStartAndEndAndStyle(int start, int end, int mColor, int textSize, int style) {
            startIndex = start;
            endIndex = end;
            foregroundColorSpan = new ForegroundColorSpan(mColor);
            spannableStringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This AbsoluteSizeSpan constructor takes the size in pixels, not dip.
            absoluteSizeSpan = new AbsoluteSizeSpan(textSize);
            spannableStringBuilder.setSpan(absoluteSizeSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan styleSpan = new StyleSpan(style);
            spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        public StartEndPositionClass setStartAndEndAndStyle(int start, int end, int mColor, int textSize, boolean hasStrikethrough, int style) {
            startIndex = start;
            endIndex = end;
            foregroundColorSpan = new ForegroundColorSpan(mColor);
            spannableStringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            absoluteSizeSpan = new AbsoluteSizeSpan(textSize);
            spannableStringBuilder.setSpan(absoluteSizeSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The strike-through span is added only when asked; the other spans are always
            // applied.
            if (hasStrikethrough){
                strikethroughSpan = new StrikethroughSpan();
                spannableStringBuilder.setSpan(strikethroughSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            StyleSpan styleSpan = new StyleSpan(style);
            spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }

        /**
         * Only the style is applied here; the color is stored and applied with the click in the
         * next onClick, so a click range needs both calls.
         */
        public ClickClass setTheStartEndSndStyleClickNext(int start, int end, int mColor, int style) {
            startIndex = start;
            endIndex = end;
            StyleSpan styleSpan = new StyleSpan(style);
            spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableUtil.mColor = mColor;
            return new ClickClass();
        }

        public void build(TextView textView) {
            if (textView == null) {
                return;
            }
            // LinkMovementMethod routes taps to ClickableSpans, without which onClick never fires.
            // The highlight is set from R.color.transparent for the tapped range.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(ContextCompat.getColor(textView.getContext(), R.color.transparent));
            textView.setText(spannableStringBuilder);
        }
    }

    public static class ClickClass {
        public StartEndPositionClickClass onClick(SpannableInterface clickableSpanInterface) {
            // The listener is captured and called on each tap of the range; updateDrawState keeps
            // the default link drawing but drops the underline.
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    clickableSpanInterface.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);//去掉下划线
                }
            };
            spannableStringBuilder.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            foregroundColorSpan = new ForegroundColorSpan(mColor);
            spannableStringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The returned step can start another clickable range, switch to plain styling, or
            // build.
            return new StartEndPositionClickClass();
        }
    }

    public interface SpannableInterface {
        void onClick(View widget);
    }

    public static class StartEndPositionClickClass {
        public ClickClass setTheStartEndSndStyleClickNext(int start, int end, int mColor, int style) {
            startIndex = start;
            endIndex = end;
            SpannableUtil.mColor = mColor;
            StyleSpan styleSpan = new StyleSpan(style);
            spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return new ClickClass();
        }

        /**
         * The color is boxed so that null skips the color span and the range keeps its current
         * text color.
         */
        public StartEndPositionClass setStartAndEndAndStyle(int start, int end, Integer mColor, int style) {
            startIndex = start;
            endIndex = end;

            if (mColor != null){
                foregroundColorSpan = new ForegroundColorSpan(mColor);
                spannableStringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            StyleSpan styleSpan = new StyleSpan(style);
            spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return new StartEndPositionClass();
        }

        /**
         * The same finishing step as StartEndPositionClass.build, so a chain can end right after a
         * clickable range.
         */
        public void build(TextView textView) {
            if (textView == null) {
                return;
            }
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(ContextCompat.getColor(textView.getContext(), R.color.transparent));
            textView.setText(spannableStringBuilder);
        }
    }
}
