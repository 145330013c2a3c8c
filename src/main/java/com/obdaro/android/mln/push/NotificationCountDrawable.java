/*
 * Draws a tinted icon with an optional badge: an outline rounded box, a filled inner box and
 * centered text, placed up and to the right of the canvas clip center. The constructor picks the
 * badge colors from the tinter, converts sp and dp sizes to pixels, then loads the icon and
 * measures the text. setText stores the measured text rect and the badge width and height, and
 * draw and drawTextWithinBounds reuse them on every frame. The intrinsic size is the larger of the
 * icon and the badge.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.google.common.base.Optional;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

public class NotificationCountDrawable extends Drawable {

    private static final int UNREAD_BOX_OUTLINE_COLOR  = Color.rgb(233, 233, 233);
    private static final int UNREAD_BOX_COLOR          = Color.rgb(219, 0, 0);
    private static final int UNREAD_TEXT_COLOR         = android.graphics.Color.WHITE;
    private static final int UNREAD_TEXT_SHADOW_COLOR  = Color.argb(64, 0, 0, 0);

    /**
     * These are raw pixels, not scaled by density, and are added to the measured text height.
     */
    private static final int paddingTop = 6;
    private static final int paddingBottom = 6;

    private int paddingX = 0;
    private int paddingY = 0;
    private float radius = 0;
    private int width = 0;
    private int minWidth = 0;
    private int height = 0;
    private int actionBarHeight;
    private float density;
    /**
     * This is kept separately because every textPaint.setColor call also overwrites the paint's
     * alpha, so the stored value must be applied again after each color change.
     */
    private int alpha = 255;

    private Optional<String> text;
    private Paint textPaint;
    /**
     * This is filled by setText and read when drawing, to center the text vertically.
     */
    private Rect textRect = new Rect();
    private Drawable notificationIcon;

    private final AppThemeTinter tinter;

    private final @ColorInt int unreadBoxOutlineColor;
    private final @ColorInt int textColor;
    private final @ColorInt int backgroundColor;

    public NotificationCountDrawable(Context context, Optional<String> text, @DrawableRes int iconId,
                                     AppThemeTinter tinter) {

        this.tinter = tinter;
        // With an inverted tinter, the outline and text take the tint color on a white box.
        // Otherwise, a light grey outline and white text sit on a tint-colored box.
        if (tinter.isInverted()) {
            unreadBoxOutlineColor = tinter.getColor();
            textColor = tinter.getColor();
            backgroundColor = android.graphics.Color.WHITE;
        } else {
            unreadBoxOutlineColor = UNREAD_BOX_OUTLINE_COLOR;
            textColor = UNREAD_TEXT_COLOR;
            backgroundColor = tinter.getColor();
        }

        textPaint = new Paint();
        textPaint.setColor(UNREAD_TEXT_COLOR );
        // Twelve sp scales with both density and the user's font scale; at density 2 and scale 1
        // this is 24 px.
        int fontSize = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                        context.getResources().getDisplayMetrics());

        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // One dp truncated to an int, so at density 1.5 the padding is 1 px and at density 0.75 it
        // is 0.
        paddingX = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                        context.getResources().getDisplayMetrics());
        paddingY = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                        context.getResources().getDisplayMetrics());
        radius = TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                        context.getResources().getDisplayMetrics());
        // The badge is never narrower than 16 dp, so a single digit still gets a box of that
        // width.
        minWidth = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        context.getResources().getDisplayMetrics());
        density = context.getResources().getDisplayMetrics().density;

        // Calculate ActionBar height based on the theme
        TypedValue tv = new TypedValue();
        // If the theme has no action bar size, actionBarHeight stays 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        // This must come after tinter and the paint sizes are set: setIcon reads the tinter's
        // filter, and setText measures with textPaint, paddingX and minWidth.
        setIcon(context, iconId);
        setText(text);
    }

    @Override
    public int getIntrinsicWidth() {
        // notificationIcon is always assigned in the constructor before this can be called.
        return Math.max(notificationIcon.getIntrinsicWidth(), width);
    }

    @Override
    public int getIntrinsicHeight() {
        return  Math.max(notificationIcon.getIntrinsicHeight(), height);
    }

    @Override
    public void draw(Canvas canvas) {
        // draw the icon
        notificationIcon.setBounds(getBounds());
        notificationIcon.draw(canvas);

        // draw the text if there is any
        if (text.isPresent()) {
            String text = this.text.get();
            // The badge is placed from the canvas clip bounds, not from getBounds, with its
            // bottom-left corner at the clip center. For a 96×96 clip with a badge of width 32 and
            // height 40, the box spans (48,8) to (80,48).
            Rect clipBounds = canvas.getClipBounds();
            int centerX = clipBounds.left + (clipBounds.width() / 2);
            int centerY = clipBounds.top + (clipBounds.height() / 2);

            Rect textBounds = new Rect();
            textBounds.top = centerY - height;
            textBounds.bottom = centerY;
            textBounds.left = centerX;
            textBounds.right = centerX + width;
            drawTextWithinBounds(canvas, textBounds, text);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The outer rect extends 2·paddingY above the bounds. The inner rect is shifted right by
     * paddingX and up by paddingY, so the outline shows mainly along the top and left. The text
     * baseline is the inner center plus half the measured text height. Empty text draws nothing.
     */
    public void drawTextWithinBounds(Canvas canvas, Rect bounds, String text) {
        if (text.length() == 0) {
            return;
        }

        textPaint.setColor(unreadBoxOutlineColor);
        textPaint.setAlpha(alpha);
        RectF rect = new RectF(bounds.left, bounds.top - (paddingY * 2), bounds.right, bounds.bottom);
        canvas.drawRoundRect(rect, radius, radius, textPaint);

        textPaint.setColor(backgroundColor);
        textPaint.setAlpha(alpha);
        rect = new RectF(bounds.left + paddingX, bounds.top - paddingY, bounds.right + paddingX, bounds.bottom - paddingY);
        canvas.drawRoundRect(rect, radius, radius, textPaint);


        int textX = (int) rect.centerX();
        int textY = (int) rect.centerY() + (textRect.height()/2);

        textPaint.setColor(textColor);
        textPaint.setAlpha(alpha);
        canvas.drawText(text, textX, textY, textPaint);
    }

    /**
     * Extends the clip by a union with a band covering half the clip height plus half the action
     * bar height. It then fills a triangle on the new bounds, with its apex at 80% of the height
     * in the center and its base along the bottom from 35% to 65% of the width.
     */
    private void drawTriangle(Canvas canvas, int pixelsAbovenotch, int matchWidth){
        textPaint.setStyle(Paint.Style.FILL);

        Rect boundary = canvas.getClipBounds();
        int clipHeight = pctOf(boundary.height(), 0.5f) + pctOf(actionBarHeight, 0.5f);
        Rect clipRect = new Rect(boundary.left, boundary.top, boundary.right, boundary.top + clipHeight);
        canvas.clipRect(clipRect, Region.Op.UNION);

        boundary = canvas.getClipBounds();
        int topY = boundary.height();
        int topX = boundary.width();

        Point p1 = new Point(boundary.left + pctOf(topX, .50f), boundary.top + pctOf(topY, .80f));
        Point p2 = new Point(boundary.left + pctOf(topX, .65f), boundary.top + topY);
        Point p3 = new Point(boundary.left + pctOf(topX, .35f), boundary.top + topY);

        Path path = new Path();
        path.reset();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p1.x, p1.y);
        canvas.drawPath(path, textPaint);
    }

    /**
     * This rounds up, so pctOf(45, .5f) is ceil(22.5) = 23.
     */
    private int pctOf( int number, float pct ) {
        return (int)Math.ceil(number * pct);
    }

    public void setIcon(Context context, @DrawableRes int iconId) {
        this.notificationIcon = ContextCompat.getDrawable(context, iconId);
        // The icon gets the tinter's color filter, so the icon and the badge share one theme
        // color.
        notificationIcon.setColorFilter(tinter.invertibleColorFilter());
    }

    // The text
    // Pass an absent or blank value to remove the text
    public void setText(Optional<String> text) {
        if (text.isPresent()) {
            String trimmedText = text.get().trim();
            if (trimmedText.length() > 0) {
                this.text = Optional.of(trimmedText);
                // The badge width is the text width plus two paddingX, but at least minWidth; the
                // height is the text height plus 12 px. For example, "3" measuring 14 px with 2 px
                // padding gives 18, which is raised to a 32 px minWidth.
                textPaint.getTextBounds(trimmedText, 0, trimmedText.length(), textRect);
                width = textRect.width()+paddingX+paddingX;
                width = Math.max(width, minWidth);
                height = textRect.height()+paddingTop+paddingBottom;
            } else {
                this.text = Optional.absent();
            }
        } else {
            this.text = Optional.absent();
        }
    }
}
