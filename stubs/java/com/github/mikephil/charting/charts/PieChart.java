// A small stand-in for MPAndroidChart's PieChart, which can't be had here.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Draws a pie of the data set's values, one slice per entry in the set's colours, around a white
 * hole holding the centre text. The legend is only a setting here.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * The legend is only an enabled flag that nothing here reads, so this stub never draws a
     * legend, unlike MPAndroidChart, whose PieChart draws one from the entry labels and slice
     * colours while the legend is enabled, as it is by default.
     */
    private final Legend legend = new Legend();
    private PieData data;
    private String centerText = "";
    private float centerTextSize = 12f;
    private Typeface centerTextTypeface;
    private String description = "";
    private float phase = 1f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Grows the slices from nothing to their full sweep over the given time. */
    public void animateY(int millis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(millis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setCenterText(String text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public String getCenterText() {
        return centerText;
    }

    /** Size of the centre text, in sp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
        invalidate();
    }

    /** A note drawn in the bottom right corner; empty draws nothing. */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    public String getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * This view handles no touches, unlike MPAndroidChart, whose PieChart by default turns when
     * dragged and highlights a tapped slice.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set == null) return;
        List<Entry> entries = set.getEntries();
        float total = 0;
        for (Entry e : entries) total += Math.max(0f, e.getVal());
        if (total <= 0) return;

        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float radius = Math.min(width, height) / 2f * 0.9f;
        if (radius <= 0) return;
        float cx = left + width / 2f, cy = top + height / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Slices, starting at the top and going clockwise.
        paint.setStyle(Paint.Style.FILL);
        float angle = -90f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.max(0f, entries.get(i).getVal()) / total * 360f * phase;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }

        // The white hole with the centre text.
        float hole = radius * 0.5f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, hole, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        if (centerText.length() > 0) {
            textPaint.setTypeface(centerTextTypeface);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, centerTextSize,
                    getResources().getDisplayMetrics()));
            canvas.drawText(centerText, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }

        // Each non-empty slice's value, midway between the hole and the edge.
        textPaint.setTypeface(set.getValueTypeface());
        textPaint.setTextSize(dp(set.getValueTextSize()));
        angle = -90f;
        for (Entry e : entries) {
            float sweep = Math.max(0f, e.getVal()) / total * 360f * phase;
            if (sweep > 0) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float r = (radius + hole) / 2f;
                canvas.drawText(format(e.getVal()), cx + r * (float) Math.cos(mid),
                        cy + r * (float) Math.sin(mid) - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
            }
            angle += sweep;
        }

        textPaint.setTypeface(null);
        textPaint.setTextSize(dp(10));
        if (description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, left + width, top + height - textPaint.descent(), textPaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static String format(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }
}
