/*
 * Logs in as a student, starts the schedule screen and checks that its RecyclerView, the first
 * child of sets_root, fills with four cards; a swipe on card 0 must then remove it and bring the
 * next card to the top.
 */
package com.evsara.education.schedule;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleMainActivityTest extends AppTestBase {

    @Test
    public void scheduleShowsTheEnumCardsAndASwipedCardIsRemoved() throws Exception {
        login("student");
        ScheduleMainActivity activity = start(ScheduleMainActivity.class, new Intent());
        RecyclerView cards = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.sets_root)).getChildAt(0);
        waitFor(() -> cards.getAdapter().getItemCount() == 4 && cards.getChildCount() > 0);
        assertEquals("晨读", ((TextView) cards.getChildAt(0).findViewById(R.id.tv_caption)).getText().toString());
        screenshot(activity, "schedule");

        // Calls onSwipe directly with position 0 and an offset of -800; idling the main looper
        // lets the removal run before the count is checked.
        activity.onSwipe(cards, 0, -800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, cards.getAdapter().getItemCount());
        waitFor(() -> "课间操".equals(((TextView) cards.getChildAt(0).findViewById(R.id.tv_caption)).getText().toString()));
    }
}
