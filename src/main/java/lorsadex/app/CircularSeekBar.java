package lorsadex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial set by touch: the arc runs clockwise over 300 degrees with its middle at the top and the
 * gap at the bottom, from 0 at its start to max at its end. The angle of the finger around the
 * centre sets the progress; a finger in the gap holds the nearer end.
 */
public class CircularSeekBar extends View {
    /** Degrees the dial covers. */
    public static final float SWEEP = 300f;
    /** Where the arc starts, in canvas degrees (0 at three o'clock, clockwise). */
    public static final float START = 90f + (360f - SWEEP) / 2;

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar circularSeekBar);

        void onStopTrackingTouch(CircularSeekBar circularSeekBar);
    }

    public int max = 100;
    public int progress = 0;
    public OnCircularSeekBarChangeListener listener;

    public Paint trackPaint;
    public Paint progressPaint;
    public Paint thumbPaint;
    public RectF oval = new RectF();

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        int color = getResources().getColor(R.color.colorPrimary_80);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.LTGRAY);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(color);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(color);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Not held to max: a progress set before setMax keeps its value for the larger range.
     */
    public void setProgress(int progress) {
        updateProgress(Math.max(progress, 0), false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        if (this.progress != progress) {
            this.progress = progress;
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a parent such as a ViewPager from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(event.getX(), event.getY()), true);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * The progress for a touch at (x, y): e.g. straight above the centre gives max / 2, and a
     * quarter turn to the right of that gives max * 240 / 300.
     */
    private int progressAt(float x, float y) {
        // Degrees clockwise from the top, -180..180
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        double fromStart = angle + SWEEP / 2;
        if (fromStart < 0) {
            fromStart = 0;
        } else if (fromStart > SWEEP) {
            fromStart = SWEEP;
        }
        return (int) Math.round(fromStart / SWEEP * max);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float thumbRadius = progressPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + thumbRadius;
        float top = (getHeight() - size) / 2 + thumbRadius;
        oval.set(left, top, left + size - 2 * thumbRadius, top + size - 2 * thumbRadius);

        float sweep = max > 0 ? SWEEP * Math.min(progress, max) / max : 0;
        canvas.drawArc(oval, START, SWEEP, false, trackPaint);
        canvas.drawArc(oval, START, sweep, false, progressPaint);

        // The thumb at the end of the progress arc
        double end = Math.toRadians(START + sweep);
        float radius = oval.width() / 2;
        canvas.drawCircle((float) (oval.centerX() + radius * Math.cos(end)),
                (float) (oval.centerY() + radius * Math.sin(end)), thumbRadius, thumbPaint);
    }
}
