package com.solvito.tiku.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtil {
    /**
     * 一般用于有圆角的纯色背景，
     *
     * @param radius 圆角
     * @param bgColor    背景颜色
     */
    public static GradientDrawable setRoundBgColor(int radius, int bgColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);//设置圆角
        drawable.setColor(bgColor);
        return drawable;
    }

    /**
     * 一般用于有圆角的渐变背景，
     *
     * @param radius 圆角
     * @param from       开始位置颜色
     * @param to         结束位置颜色
     */
    public static GradientDrawable setGradualColor(int radius, int from, int to) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        drawable.setColors(new int[]{to, from});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * 一般用于有圆角的渐变背景，
     *
     * @param radius      圆角
     * @param from             开始位置颜色
     * @param to               结束位置颜色
     * @param orientation 渐变方向GradientDrawable.Orientation.BL_TR;
     */
    public static GradientDrawable setGradualColor(int radius, int from, int to, GradientDrawable.Orientation orientation) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setOrientation(orientation);
        drawable.setColors(new int[]{from, to});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * 一般用于有圆角的空心框，
     *
     * @param radius      圆角
     * @param borderColor 边框颜色
     * @param borderWidth        边框宽度
     */
    public static GradientDrawable setBorderColor(int radius, int borderColor, int borderWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * 一般用于有圆角的空心框，
     *
     * @param radius      圆角
     * @param borderColor 边框颜色
     * @param borderWidth        边框宽度
     * @param bgColor             背景颜色
     */
    public static GradientDrawable setBorderBgColor(int radius, int borderColor, int borderWidth, int bgColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(radius);
        drawable.setColor(bgColor);
        return drawable;
    }

    /**
     * 一般用于只有某个角为圆角，
     *
     * @param radii    {
     *                 第一个左上角
     *                 第二个右上角
     *                 第三个右下角
     *                 第四个左下角
     *                 }圆角
     * @param bgColor 背景颜色
     */
    @SuppressLint("WrongConstant")
    public static GradientDrawable setCornerRadii(float[] radii, int bgColor) {
        float[] mRadii = new float[]{radii[0], radii[0],
                radii[1], radii[1],
                radii[2], radii[2],
                radii[3], radii[3]
        };
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(mRadii);
        drawable.setColor(bgColor);
        return drawable;
    }

    /**
     * 一般用于只有某个角为圆角，
     *
     * @param radii    {
     *                 第一个左上角
     *                 第二个右上角
     *                 第三个右下角
     *                 第四个左下角
     *                 }圆角
     * @param from          开始位置颜色
     * @param to            结束位置颜色
     * @param orientation 渐变方向GradientDrawable.Orientation.BL_TR;
     */
    @SuppressLint("WrongConstant")
    public static GradientDrawable setCornerRadii(float[] radii, int from, int to, GradientDrawable.Orientation orientation) {
        float[] mRadii = new float[]{radii[0], radii[0],
                radii[1], radii[1],
                radii[2], radii[2],
                radii[3], radii[3]
        };
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(mRadii);
        drawable.setColors(new int[]{from, to});
        drawable.setOrientation(orientation);
        return drawable;
    }

    /**
     * 一般用于只有某个角为圆角，
     *
     * @param radii    {
     *                 第一个左上角
     *                 第二个右上角
     *                 第三个右下角
     *                 第四个左下角
     *                 }圆角
     * @param bgColor 背景颜色
     * @param strokeWidth        边框宽度
     * @param strokeColor 边框颜色
     */
    @SuppressLint("WrongConstant")
    public static GradientDrawable setCornerRadiiBorderColor(float[] radii, int bgColor, int strokeWidth, int strokeColor) {
        float[] mRadii = new float[]{radii[0], radii[0],
                radii[1], radii[1],
                radii[2], radii[2],
                radii[3], radii[3]
        };
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(mRadii);
        drawable.setColor(bgColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * 一般用于虚线框，
     *
     * @param radius      圆角
     * @param bgColor     背景颜色
     * @param strokeWidth       边框宽度
     * @param strokeColor 边框颜色
     * @param dashWidth   虚线宽度
     * @param dashGap     虚线间距
     */
    public static GradientDrawable setShapeDrawable(float radius,//圆角
                                                    int bgColor, //背景颜色
                                                    int strokeWidth,//边框宽度
                                                    int strokeColor,//边框颜色
                                                    float dashWidth,//虚线宽度
                                                    float dashGap) { //虚线间距
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(bgColor);
        drawable.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
        return drawable;
    }

    /**
     * px转换dip
     */
    public static int px2dip(Context context, float pxValue) {
        // Divides by display density and rounds half up; a null context returns the value
        // truncated with no scaling.
        if (context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (pxValue / scale + 0.5f);
        }
        return (int) pxValue;
    }

    /**
     * dip转换px
     */
    public static int dip2px(Context context, float dipValue) {
        // Example: 10.3 dip at density 2.75 gives 28.325 + 0.5, truncated to 28. Negative values
        // are not rounded symmetrically: -1.2 becomes -0.7, truncated to 0.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 获取尺寸
     */
    public static int getDimens(Context context, int dimenId) {
        // Rounds to whole pixels and keeps any non-zero size at least 1px.
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    public static GradientDrawable setYellowBtnStyle() {
        // Left-to-right gradient from the first color to the second, with ROUND corners.
        return setGradualColor(ROUND, Color.parseColor("#FFEDD5"), Color.parseColor("#FBD8A4"), GradientDrawable.Orientation.LEFT_RIGHT);
    }

    /**
     * Corner radius in px. GradientDrawable caps the radius at half the shorter side, so views up
     * to 198px tall get fully rounded ends.
     */
    public static final int ROUND = 99;
}
