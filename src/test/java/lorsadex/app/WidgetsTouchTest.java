/*
 * Tests the touch handling of two custom views, RotaryKnobView and VerticalSeekBar. Each view is
 * first laid out at a fixed size with size. Synthetic MotionEvents from touch and at are then fed
 * through dispatchTouchEvent, and the test checks the values the view reports to its listener. The
 * knob assertions depend on the order of the events, because each move is judged against the touch
 * before it.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WidgetsTouchTest extends AppTest {
    /**
     * Both times and the meta state are 0, so events differ from one another only in action and
     * position.
     */
    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Measures with EXACTLY specs and then lays the view out at the origin, so its width and
     * height are set before any touch is dispatched.
     */
    static void size(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** A point on the circle around the centre of a 100 x 100 knob, at degrees clockwise from east. */
    static MotionEvent at(int action, double degrees) {
        double r = Math.toRadians(degrees);
        // Screen y grows downward, so adding the sine turns the angle clockwise: 90 degrees gives
        // (50, 90), straight below the centre.
        return touch(action, (float) (50 + 40 * Math.cos(r)), (float) (50 + 40 * Math.sin(r)));
    }

    @Test
    public void knobTurnsFourDegreesAStepWithTheFingerWithinPlusMinus140() {
        RotaryKnobView knob = new RotaryKnobView(context());
        size(knob, 100, 100);
        List<Float> angles = new ArrayList<>();
        knob.setKnobListener(angles::add);

        // Each move reports one 4-degree step in the direction the finger turned, however far it
        // went: 90 to 180 adds 4, and 180 to 100 takes 4 back.
        assertTrue(knob.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, 90)));
        knob.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, 180));
        knob.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, 100));
        assertEquals(List.of(4f, 8f, 4f), angles);

        // a second finger only sets where the turn is measured from: 270 then 260 turns back
        knob.dispatchTouchEvent(at(MotionEvent.ACTION_POINTER_DOWN, 270));
        knob.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, 260));
        assertEquals(0f, angles.get(angles.size() - 1), 0);
        assertEquals("pointer down reports nothing", 4, angles.size());

        // round and round clockwise stops at 140, anticlockwise at -140
        for (int turn = 0; turn < 3; turn++) {
            // Each turn is 36 clockwise moves of 10 degrees, so three turns ask for 108 steps (432
            // degrees); from 0 the angle reaches 140 after 35 steps and stays there. A multiple of
            // 360 is sent as 1 degree.
            for (int d = 270; d < 630; d += 10) knob.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, d % 360 == 0 ? 1 : d % 360));
        }
        assertEquals(140f, angles.get(angles.size() - 1), 0);
        for (int turn = 0; turn < 3; turn++) {
            // The same count anticlockwise, with a multiple of 360 sent as 359: from 140 it takes
            // 70 steps of 4 to reach -140, and the remaining moves are clamped.
            for (int d = 630; d > 270; d -= 10) knob.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, d % 360 == 0 ? 359 : d % 360));
        }
        assertEquals(-140f, angles.get(angles.size() - 1), 0);
    }

    @Test
    public void verticalSeekBarPutsTheMaximumAtTheTopAndIgnoresTouchWhenDisabled() {
        VerticalSeekBar bar = new VerticalSeekBar(context());
        bar.setMax(40);
        size(bar, 48, 400);
        List<Integer> seen = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { seen.add(progress); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        // Progress follows max x (height - y) / height: y = 100 on a 400-high bar gives 40 x 300 /
        // 400 = 30, y = 0 gives 40, and y = 300 gives 10.
        assertTrue(bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 24, 100)));
        assertEquals(30, bar.getProgress());
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 24, 0));
        assertEquals(40, bar.getProgress());
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 24, 450));
        assertEquals("below the bottom stays at 0", 0, bar.getProgress());
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 24, 300));
        assertEquals(10, bar.getProgress());
        assertEquals(List.of(30, 40, 0, 10), seen);

        bar.setEnabled(false);
        // While disabled, the bar returns false for the touch and keeps its last progress.
        assertFalse(bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 24, 0)));
        assertEquals(10, bar.getProgress());
    }
}
