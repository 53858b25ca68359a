/*
 * Draws a progress ring: a faint full ring with an arc from the top, clockwise, covering progress
 * out of max. Setters store a value and call invalidate(), and onDraw reads the fields at the next
 * draw. Each constructor calls init() so the paints exist before any setter or draw uses them.
 */
package lorsadex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to progress / max, over a faint ring of the same colour.
 */
public class CircleProgressBar extends View {
    public int color = Color.DKGRAY;
    public int max = 100;
    public int progress = 0;

    public Paint trackPaint;
    public Paint progressPaint;
    public RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // The stroke is 8 density-independent pixels, e.g. 16 px at density 2.
        float strokeWidth = 8 * getResources().getDisplayMetrics().density;

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        // Runs last, because setColor colours both paints and needs them built.
        setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        // For DKGRAY, 0xFF444444, the track gets alpha 255 / 4 = 63, giving 0x3F444444.
        progressPaint.setColor(color);
        // The same colour at a quarter of its alpha
        trackPaint.setColor((color & 0x00FFFFFF) | ((Color.alpha(color) / 4) << 24));
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring sits inside the view, half a stroke from its smaller side.
        float inset = progressPaint.getStrokeWidth() / 2;
        // E.g. a 200 by 300 view with a 16 px stroke gives size 200, inset 8 and an oval from (8,
        // 58) to (192, 242), keeping the stroke inside.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);

        canvas.drawOval(oval, trackPaint);
        // A max at or below zero, or no progress, draws only the track, and progress above max is
        // held to a full ring.
        if (max > 0 && progress > 0) {
            float sweep = 360f * Math.min(progress, max) / max;
            // -90 degrees is the top, so progress 25 of 100 sweeps 90 degrees to three o'clock.
            canvas.drawArc(oval, -90, sweep, false, progressPaint);
        }
    }
}
