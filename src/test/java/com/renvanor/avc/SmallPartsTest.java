/*
 * Tests three small views on their own: the column count of ColumnGridLayoutManager, how
 * CustomCheckboxPreference binds its row, and how SlidingPanel reads its duration and hides
 * itself. Each test builds its view by hand, from the Host's application or a bare Activity, with
 * attributes from Robolectric's builder, and reads the result straight from the views.
 */
package com.renvanor.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Host host = new Host();

    /** Lays out a 720 pixel wide grid whose manager starts with two columns and returns its count. */
    private int columnsOfAGrid(boolean adaptive) {
        // The Activity is only created here; it is started, resumed and shown once the grid is in
        // place.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // A context without the app's theme has no grid settings.
        Context context = adaptive ? controller.get()
                : controller.get().createConfigurationContext(controller.get().getResources().getConfiguration());
        // The grid takes the chosen context while the frame always uses the activity, so the two
        // cases differ only in the grid's theme.
        RecyclerView grid = new RecyclerView(context);
        FrameLayout frame = new FrameLayout(controller.get());
        frame.addView(grid, new FrameLayout.LayoutParams(720, 400));
        controller.get().setContentView(frame);
        // 2 is the column count passed in, which the non-adaptive case must keep.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        grid.setLayoutManager(manager);
        // The grid is attached while its width is still 0, so the count is worked out after the layout.
        controller.start().resume().visible();
        host.idle(100);
        // Attached again, the grid works its count out from the two columns it was given.
        frame.removeView(grid);
        // The count returned reflects this second attach; idling 100 ms lets its layout pass run.
        frame.addView(grid, new FrameLayout.LayoutParams(720, 400));
        host.idle(100);
        return manager.getSpanCount();
    }

    @Test
    public void theGridFitsItsColumnsToTheWidthOnlyWhenAdaptive() {
        // 720 pixels and a preferred width of 360 over two columns: 4 columns of 180 fit best.
        assertEquals(4, columnsOfAGrid(true));
        // Without the app's theme the manager keeps the 2 columns it was built with.
        assertEquals(2, columnsOfAGrid(false));
    }

    @Test
    public void theCheckboxPreferenceBindsItsRowAndWrapsItsTitle() {
        // The title is long enough to need more than one line, and defaultValue true should check
        // the box.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "A title long enough to wrap")
                .addAttribute(android.R.attr.defaultValue, "true").build();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(host.app, attrs);
        // The hand-built row holds only the two views the binding finds by android's title and
        // checkbox ids; the title starts single-line, so the binding must lift that limit.
        LinearLayout row = new LinearLayout(host.app);
        TextView title = new TextView(host.app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        CheckBox checkbox = new CheckBox(host.app);
        checkbox.setId(android.R.id.checkbox);
        row.addView(title);
        row.addView(checkbox);
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        assertEquals("A title long enough to wrap", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
        // The checkbox takes the default value, true.
        assertTrue(checkbox.isChecked());
    }

    @Test
    public void theSlidingPanelReadsItsDurationAndHidesWhenItsAnimationEnds() {
        // duration is private, so it is read by reflection: 500 from the attribute, 300 when none
        // is given.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(host.app, attrs);
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        SlidingPanel plain = new SlidingPanel(host.app, Robolectric.buildAttributeSet().build());
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));

        // The fade is driven by hand: its first frame at time 0 sets the start, and at 1000 ms it
        // is past its end, so the listener has set the panel to GONE.
        Animation fade = AnimationUtils.loadAnimation(host.app, R.anim.fade);
        fade.setAnimationListener(panel.hideAnimationListener);
        fade.start();
        Transformation frame = new Transformation();
        fade.getTransformation(0, frame);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1000, frame);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
