/*
 * Checks that FlowLayout places children left to right, moves a child that does not fit to a new
 * row, and counts margins in both position and height.
 */
package com.evsara.education.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

    @Test
    public void wrapsChildrenThatDoNotFitAndHonoursMargins() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), null);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(40, 20);
        params.setMargins(5, 5, 5, 5);
        for (int i = 0; i < 3; i++) flow.addView(new View(flow.getContext()), params);
        // Each child needs 5 + 40 + 5 = 50 px across, so two fill the 100 px width (lefts 5 and
        // 55) and the third wraps.
        flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        // Each row is 5 + 20 + 5 = 30 px high, so two rows give 60, and the third child's top is
        // 30 + 5 = 35.
        assertEquals(60, flow.getMeasuredHeight());
        int[][] expected = {{5, 5}, {55, 5}, {5, 35}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], flow.getChildAt(i).getLeft());
            assertEquals(expected[i][1], flow.getChildAt(i).getTop());
        }
    }
}
