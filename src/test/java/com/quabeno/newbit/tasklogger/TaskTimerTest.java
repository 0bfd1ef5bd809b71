/*
 * Runs TaskTimer end to end under Robolectric, starting each test from a list holding one task
 * "درس" at 135 minutes and a timer opened by tapping its row. Time moves only through pass, so
 * countdowns, phase-end dialogs and vibration all follow the simulated clock, and click answers
 * the latest dialog. storedDuration reads the saved total by title. The tests pin 25-minute work
 * sessions, 5-minute breaks and a 15-minute break after every fourth session.
 */
package com.quabeno.newbit.tasklogger;

import static com.quabeno.newbit.tasklogger.MainActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeno.newbit.tasklogger.db.TaskDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TaskTimerTest {

    /**
     * Kept so a test can pause and resume the list later, making it reload totals after the timer
     * saved.
     */
    private ActivityController<MainActivity> list;
    private ActivityController<TaskTimer> screen;
    private TaskTimer timer;

    /** Adds the task "درس" with 135 minutes on the list and opens its timer with a tap on its row. */
    @Before
    public void openTimerFromList() {
        list = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.addTask(list.get(), "درس");
        ContentValues values = new ContentValues();
        values.put("duration", 135);
        // No where clause, so every row is updated; the table holds only the task just added.
        new TaskDbHelper(list.get()).getWritableDatabase().update("tasks", values, null, null);
        // Pausing and resuming makes onResume reload, so the tapped row shows the 135-minute
        // total.
        list.pause().resume();
        ListView rows = list.get().findViewById(R.id.task_list);
        rows.performItemClick(row(list.get(), 0), 0, 0);
        // The timer is built from the very intent the tap started, so it receives the title and "2
        // h , 15 min".
        screen = Robolectric.buildActivity(TaskTimer.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        timer = screen.get();
    }

    private String text(int id) {
        return MainActivityTest.text(timer.getWindow().getDecorView(), id);
    }

    private int workColor() {
        return ((TextView) timer.findViewById(R.id.work_timer)).getCurrentTextColor();
    }

    /** Lets the given minutes and seconds pass on the host's clock, running the timers. */
    private void pass(int minutes, int seconds) {
        // idleFor moves the main looper's clock forward and runs every task due by then; pass(0,
        // 0) only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(minutes * 60 + seconds));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        pass(0, 0);
    }

    /** Lets a phase of the given minutes run out and answers its dialog with OK. */
    private void endPhase(int minutes) {
        pass(minutes, 0);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private void back() {
        timer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pass(0, 0);
    }

    private Integer storedDuration() {
        Cursor cursor = new TaskDbHelper(timer).getReadableDatabase()
                .rawQuery("SELECT duration FROM tasks WHERE title = ?", new String[]{"درس"});
        // null when no row has that title, which is how a delete shows up.
        Integer duration = cursor.moveToFirst() ? cursor.getInt(0) : null;
        cursor.close();
        return duration;
    }

    @Test
    public void startCountsWorkSessionDownInMagentaHoldingWakeLock() {
        assertEquals("درس", text(R.id.timer_title));

        timer.findViewById(R.id.actionButton).performClick();
        // 25:00 less 12:26 leaves 12:34 on the work countdown.
        pass(12, 26);

        assertEquals("12:34", text(R.id.work_timer));
        assertEquals(Color.MAGENTA, workColor());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void endOfWorkSessionAsksThenCountsItAndStartsShortBreak() {
        timer.findViewById(R.id.actionButton).performClick();
        pass(25, 0);

        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(800, shadowOf((Vibrator) timer.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        click(AlertDialog.BUTTON_POSITIVE);
        // One minute into the 5-minute short break: 04:00 remains, shown in black, and the next
        // work session is 25:00.
        pass(1, 0);
        assertEquals("1", text(R.id.worked_num));
        assertEquals("25:00", text(R.id.next_time));
        assertEquals("04:00", text(R.id.work_timer));
        assertEquals(Color.BLACK, workColor());
    }

    @Test
    public void endOfBreakCountsItShowsNextBreakAndEveryFourthBreakIsLong() {
        timer.findViewById(R.id.actionButton).performClick();
        // The next break after the first, second and third short breaks; the fourth break is the
        // long one.
        String[] nextBreak = {"05:00", "05:00", "15:00"};
        for (int i = 0; i < 3; i++) {
            endPhase(25);
            endPhase(5);
            assertEquals(String.valueOf(i + 1), text(R.id.rested_num));
            assertEquals(nextBreak[i], text(R.id.next_time));
            assertEquals(Color.MAGENTA, workColor());
        }
        endPhase(25);
        // One minute into the 15-minute long break leaves 14:00.
        pass(1, 0);
        assertEquals("14:00", text(R.id.work_timer));

        // Ending the long break after its remaining 14 minutes resets the next break to 05:00 and
        // starts work, 24:00 after one minute.
        endPhase(14);
        pass(1, 0);
        assertEquals("4", text(R.id.rested_num));
        assertEquals("05:00", text(R.id.next_time));
        assertEquals("24:00", text(R.id.work_timer));
        assertEquals(Color.MAGENTA, workColor());
    }

    @Test
    public void stopAndSaveAddsMinutesWorkedAndListShowsNewTotal() {
        timer.findViewById(R.id.actionButton).performClick();
        pass(5, 0);
        // A second tap here does not drop the next five minutes: both spans count, so 135 + 10 =
        // 145 are stored.
        timer.findViewById(R.id.actionButton).performClick();
        pass(5, 0);
        timer.findViewById(R.id.final_button).performClick();

        assertEquals(Integer.valueOf(145), storedDuration());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        back();
        assertTrue(timer.isFinishing());
        list.pause().resume();
        assertEquals("2 h , 25 min", MainActivityTest.text(row(list.get(), 0), R.id.total_time));
    }

    @Test
    public void stopDuringLongBreakAddsNoBreakMinutesAndStopsIt() {
        timer.findViewById(R.id.actionButton).performClick();
        for (int i = 0; i < 3; i++) {
            endPhase(25);
            endPhase(5);
        }
        endPhase(25);
        // Five minutes into the 15-minute long break; only the four 25-minute work sessions are
        // stored, 135 + 100 = 235.
        pass(5, 0);
        timer.findViewById(R.id.final_button).performClick();
        pass(1, 0);

        assertEquals(Integer.valueOf(135 + 4 * 25), storedDuration());
        // The countdown stays at 10:00 one minute after stopping, so the break is halted.
        assertEquals("10:00", text(R.id.work_timer));

        // Starting again after the stop begins a 25-minute work session that ends with the dialog.
        timer.findViewById(R.id.actionButton).performClick();
        pass(25, 0);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void backClosesBeforeStartAndAsksAfterIt() {
        back();
        assertTrue(timer.isFinishing());
        shadowOf(timer).resetIsFinishing();

        timer.findViewById(R.id.actionButton).performClick();
        for (int i = 0; i < 2; i++) {
            back();
            // A negative answer keeps the timer running and the wake lock held.
            click(AlertDialog.BUTTON_NEGATIVE);
        }
        assertFalse(timer.isFinishing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        back();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(timer).isTaskMovedToBack());
        pass(10, 0);

        back();
        // A positive answer saves the 10 minutes worked since start, 135 + 10 = 145, and finishes.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Integer.valueOf(145), storedDuration());
        assertTrue(timer.isFinishing());
    }

    @Test
    public void menuDeletesOrResetsTaskAfterConfirm() {
        timer.findViewById(R.id.actionButton).performClick();
        shadowOf(timer).clickMenuItem(R.id.resetThis);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Integer.valueOf(135), storedDuration());
        shadowOf(timer).clickMenuItem(R.id.resetThis);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Integer.valueOf(0), storedDuration());
        assertTrue(timer.isFinishing());
        // Destroying the timer releases its wake lock.
        screen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The menu still answers on the destroyed activity; confirming delete removes the row, so
        // storedDuration returns null.
        shadowOf(timer).clickMenuItem(R.id.deleteThis);
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(storedDuration());
    }
}
