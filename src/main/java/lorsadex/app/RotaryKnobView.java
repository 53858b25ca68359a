/*
 * Turns an image into a knob. Each finger move around the view's center nudges a rotation angle up
 * or down. onDraw applies that angle to the canvas before the image is drawn. The angle moves in
 * fixed 4-degree steps, is clamped to ±140 and is reported to the optional KnobListener after each
 * move. Every constructor calls init, which sets the image and installs the touch handler.
 */
package lorsadex.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RotaryKnobView extends ImageView {
    private KnobListener knobListener;

    public interface KnobListener {
        void onAngleChanged(float angle);
    }

    private static final int BASE_VALUE = 0;
    private float angle = 0f;
    private float lastAngle = 0f;

    public void init() {
        setImageResource(R.drawable.rotoron);

        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                float x = e.getX(0);
                float y = e.getY(0);

                // Vector from the center of the view
                float cx = x - getWidth() / 2f;
                float cy = y - getHeight() / 2f;

                // Normalize the vector
                float m = (float) Math.sqrt(cx * cx + cy * cy);
                cx = cx / m;
                cy = cy / m;
                // Angle vector makes with east or west
                float ang = (float) Math.atan2(cy, cx);
                // Convert the angle from radians to degrees
                ang = ang * 57.29578f;

                // atan2 gives -180..180 degrees after conversion, so this shifts results into
                // 0..360, e.g. -90 becomes 270.
                if (ang < 0f)
                    ang += 360f;

                switch (e.getAction() & MotionEvent.ACTION_MASK) {
                    case (MotionEvent.ACTION_MOVE):
                        invalidate();

                        // take the change in angle
                        float da = ang - lastAngle;
                        // Only the sign of the change is used, so each move event turns the knob
                        // by exactly 4 degrees however far the finger went; a zero change counts
                        // as negative.
                        int sign = da > 0 ? 1 : -1;
                        // set this as last angle
                        lastAngle = ang;
                        // update the rotation of the knob
                        angle += 4 * sign;

                        // Keeps the knob within 140 degrees either side of rest, e.g. at 138 one
                        // more step stops at 140.
                        if (angle > 140f)
                            angle = 140f;
                        else if (angle < -140)
                            angle = -140f;

                        if (knobListener != null) {
                            knobListener.onAngleChanged(angle);
                        }
                        break;

                    // A new press only records the start direction, so the first move compares
                    // against it rather than an old value.
                    case (MotionEvent.ACTION_DOWN):
                    case (MotionEvent.ACTION_POINTER_DOWN):
                        lastAngle = ang;
                        break;
                }

                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating about the center before the image draws makes the bitmap itself appear turned.
        c.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(c);
    }

    public void setKnobListener(KnobListener listener) {
        this.knobListener = listener;
    }
    public RotaryKnobView(Context context) {
        super(context);

        init();
    }

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
