/*
 * Checks MainActivity under Robolectric by acting through its own views: addTask types a title and
 * clicks add, row builds a row view from the list's adapter, and text reads a TextView's string.
 * The helpers are static because TaskTimerTest reuses them to set up its list and read totals.
 */
package com.quabeno.newbit.tasklogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeno.newbit.tasklogger.db.TaskDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void addTask(MainActivity main, String title) {
        ((EditText) main.findViewById(R.id.new_title)).setText(title);
        main.findViewById(R.id.add_button).performClick();
    }

    static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.task_list);
        // Asks the adapter for a fresh view instead of reading on-screen children, so it does not
        // depend on which rows are on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void addedTasksAreListedAndBlankTitleAddsNone() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        addTask(main, "درس");
        addTask(main, "ورزش");
        // Only spaces, so the add click is ignored and the count stays at 2.
        addTask(main, "   ");

        assertEquals(2, ((ListView) main.findViewById(R.id.task_list)).getAdapter().getCount());
        assertEquals("درس", text(row(main, 0), R.id.subject_title));
        assertEquals("ورزش", text(row(main, 1), R.id.subject_title));
        assertEquals("0 h , 0 min", text(row(main, 1), R.id.total_time));
    }

    @Test
    public void tapOnRowStartsTimerWithTitleAndTotal() {
        ContentValues values = new ContentValues();
        values.put("title", "درس");
        values.put("duration", 135);
        // Inserted before the activity is set up, so its first onResume load already lists this
        // row.
        new TaskDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("tasks", null, values);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        ListView list = main.findViewById(R.id.task_list);
        list.performItemClick(row(main, 0), 0, 0);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskTimer.class.getName(), started.getComponent().getClassName());
        assertEquals("درس", started.getStringExtra("item_title"));
        // 135 minutes reads as 2 h and 15 min; the row's text passes to the timer unchanged.
        assertEquals("2 h , 15 min", started.getStringExtra("total"));
    }
}
