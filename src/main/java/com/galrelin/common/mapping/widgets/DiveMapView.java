/*
 * Square image view for a map. Until an image is set, it shows a filled placeholder with a centred
 * not-available message, and any of the four image setters turns the placeholder off for good.
 * When the view is attached, the message style defaults to white 35 sp text on black, unless
 * setMessageStyle changed the fill colour first.
 */
package com.galrelin.common.mapping.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.galrelin.common.mapping.R;

/**
 * Map view
 */
public class DiveMapView extends ImageView {
    private boolean showPlaceholder;
    private int placeholderColor;
    private TextPaint textPaint;
    private StaticLayout textLayout;

    public DiveMapView(Context context) {
        super(context);
        init();
    }

    public DiveMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiveMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        showPlaceholder = true;
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // White here doubles as the marker that onAttachedToWindow checks before applying the
        // default style.
        placeholderColor = 0xffffffff;
    }

    /**
     * Built lazily on the first placeholder draw, using the view's width at that moment, and then
     * reused.
     */
    private void buildTextLayout() {
        String text = getContext().getString(R.string.label_dcc_map_not_available);
        textLayout = new StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
    }

    /**
     * Needs the view attached to a window, because it reads metrics from getDisplay(). textSize is
     * in sp, so 35 becomes 70 px at a scaled density of 2.
     */
    public void setMessageStyle(int textColor, int textSize, int placeholderColor) {
        this.placeholderColor = placeholderColor;
        textPaint.setColor(textColor);
        DisplayMetrics dm = new DisplayMetrics();
        getDisplay().getMetrics(dm);
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, textSize, dm));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the default colour set in init is replaced, so a style set earlier is kept.
        if (placeholderColor == 0xffffffff) {
            setMessageStyle(0xffffffff, 35, 0xff000000);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showPlaceholder) {
            canvas.drawColor(placeholderColor);
            if (textLayout == null) {
                buildTextLayout();
            }
            textLayout.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is always square. The side is the smaller size when both are non-zero,
        // otherwise the non-zero one: 300 by 500 and 500 by 300 both measure 300 by 300, and 0 by
        // 400 gives 400 by 400.
        int hm = MeasureSpec.getSize(heightMeasureSpec);
        int wm = MeasureSpec.getSize(widthMeasureSpec);

        int width = wm;
        int height = hm;

        if (wm != 0) {
            if (hm == 0)
                height = width;
            else if (wm <= hm)
                height = width;
        }
        setMeasuredDimension(height, height);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        showPlaceholder = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        showPlaceholder = false;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        showPlaceholder = false;
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        showPlaceholder = false;
    }
}
