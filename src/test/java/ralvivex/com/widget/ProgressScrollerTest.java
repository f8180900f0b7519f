/*
 * Checks how ProgressScroller turns touches into progress fractions. With no listener it refuses
 * touches, and a down must land inside the padded bar. Values are fractions of the width between
 * the paddings, and reporting never moves the shown progress.
 */
package ralvivex.com.widget;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralvivex.com.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgressScrollerTest {

    private static MotionEvent touch(int action, float x) {
        // Down time, event time and meta state are 0; y is fixed at 5, inside the 20-pixel height.
        return MotionEvent.obtain(0, 0, action, x, 5, 0);
    }

    @Test
    public void touchesReportFractionsOfThePaddedWidthInsideTheBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressScroller scroller = new ProgressScroller(activity);
        scroller.setPadding(10, 0, 10, 0);
        activity.setContentView(scroller);
        Host.idle();
        // A width of 200 with padding 10 on each side leaves 180 pixels of bar, from x = 10 to x =
        // 190.
        scroller.layout(0, 0, 200, 20);
        // No listener is set yet, so even a down in the middle is refused.
        assertFalse(scroller.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));

        List<Float> reported = new ArrayList<Float>();
        scroller.setOnProgressScrollListener(reported::add);
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
        // x = 5 lies in the left padding, so this down is refused.
        assertFalse(scroller.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5)));
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 105)));
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150)));
        assertTrue(scroller.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250)));
        Host.idle();
        // Only two values arrive after idle: 0.5 from the down at x = 100, since (100 - 10) / 180
        // = 0.5, and 140/180 from the move to x = 150. So not every accepted move is delivered,
        // and getProgress stays 0.
        assertEquals(Arrays.asList(0.5f, 140f / 180f), reported);
        assertEquals(0f, scroller.getProgress(), 0f);
    }
}
