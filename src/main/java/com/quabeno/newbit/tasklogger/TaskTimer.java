/*
 * Runs a work and rest interval timer for one task whose title arrives in the launching intent,
 * then adds the minutes worked to that task's stored duration. Three CountDownTimers hand over to
 * each other through confirmation dialogs: the 25-minute work timer leads to a 5-minute rest, or
 * to a 15-minute rest after every fourth finished work session, and each rest leads back to work.
 * All three timers write the seconds left into the shared field remained and show the countdown in
 * the same view, while isStarted, isWorking and isActive track the session. finalizeTimer stops
 * the timers, releases the wake lock and writes the new total to the tasks table, and the menu can
 * instead delete the task row or zero its duration.
 */
package com.quabeno.newbit.tasklogger;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quabeno.newbit.tasklogger.db.TaskDbHelper;

public class TaskTimer extends AppCompatActivity {

    private TextView worker ;
    private TextView free ;
    private TextView workedCount ;
    private TextView restCount ;
    /**
     * True from the start tap until finalizeTimer runs; it blocks a second start and decides
     * whether the back key asks before leaving.
     */
    private Boolean isStarted = false ;
    /**
     * False while a rest timer runs; finalizeTimer credits the unfinished part of a session only
     * while this is true.
     */
    private Boolean isWorking = true ;
    /**
     * Seconds left in the current countdown as of the last tick; 1500 is the 25-minute work length
     * that finalizeTimer subtracts from.
     */
    private long remained = 1500 ;
    /**
     * Finished work sessions, counted when the user confirms the end-of-work dialog; finalizeTimer
     * credits 25 minutes for each. As a byte it wraps to -128 after 127.
     */
    private byte worked = 0;
    /**
     * Finished rests, counted when the user confirms the end-of-rest dialog; only shown on screen.
     */
    private byte rested = 0;
    /**
     * finalizeTimer clears this, so a timer that still finishes afterwards raises no sound,
     * vibration or dialog. The start button sets it again.
     */
    private Boolean isActive= true ;

    /**
     * Built once in onCreate, so every start() runs the full work length again rather than
     * resuming from remained.
     */
    private CountDownTimer default_timer ;
    private CountDownTimer rest_timer;
    private CountDownTimer rest2_timer;

    /**
     * Partial wake lock, held from the start tap until finalizeTimer or onDestroy, so the CPU
     * keeps counting down while the screen is off.
     */
    private PowerManager.WakeLock mWakeLock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_timer);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Only created here; the start button acquires it.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");


        worker = findViewById(R.id.work_timer);
        free = findViewById(R.id.next_time);

        workedCount = findViewById(R.id.worked_num);
        restCount = findViewById(R.id.rested_num);


        // remained still holds 1500 at this point, so the work countdown lasts 1,500,000 ms, 25
        // minutes, ticking once a second.
        default_timer = new CountDownTimer(remained*1000, 1000) {


            public void onTick(long millisUntilFinished) {

                // Example: 754,321 ms left gives 754 seconds, which the next lines show as 12:34.
                long seconds = millisUntilFinished/1000;

                String res =String.format("%02d", (seconds /60))+
                        ":" +String.format("%02d", (seconds %60));

                worker.setText(res);

                // Kept so that finalizeTimer can credit the unfinished part of a work session.
                remained = seconds;

            }

            public void onFinish() {

                if (isActive) {

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    // The sound plays only when a default notification ringtone resolves to a
                    // Ringtone.
                    if (r != null) r.play();

                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(800);

                    if (worked % 4 == 0) {
                        remained = 900000;
                    } else {
                        remained = 300000;
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(TaskTimer.this);
                    // The dialog cannot be cancelled and has a single button, so the rest begins
                    // only once the user confirms it.
                    builder.setMessage("کار بسه! استراحت رو شروع می کنی؟")
                            .setCancelable(false)
                            .setPositiveButton("باشه", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    isWorking = false;
                                    // After this increment, the 4th, 8th and later multiples of
                                    // four start the 15-minute rest, and all other sessions start
                                    // the 5-minute one.
                                    worked++;
                                    workedCount.setText(String.valueOf(worked));
                                    // The side view previews the interval that follows this rest,
                                    // which is always work.
                                    free.setText("25:00");
                                    worker.setTextColor(Color.BLACK);

                                    if (worked % 4 == 0) {
                                        rest2_timer.start();
                                    } else {
                                        rest_timer.start();
                                    }

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }

        };


        // Short rest of 300,000 ms, five minutes, run after each work session whose count is not a
        // multiple of four.
        rest_timer = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {

                long seconds = millisUntilFinished/1000;

                String res =String.format("%02d", (seconds /60))+
                        ":" +String.format("%02d", (seconds %60));

                worker.setText(res);

                remained = seconds;

            }

            public void onFinish() {
                if(isActive) {

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    if (r != null) r.play();
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(800);


                    AlertDialog.Builder builder = new AlertDialog.Builder(TaskTimer.this);
                    builder.setMessage("استراحت بسه! بریم سر کار!")
                            .setCancelable(false)
                            .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isWorking = true;
                                    // Resets the work length so that finalizeTimer's partial
                                    // credit starts from a full session.
                                    remained = 1500;
                                    rested++;
                                    restCount.setText(String.valueOf(rested));

                                    // Previews the rest that follows the coming work session:
                                    // worked + 1 is the count after it, so worked = 3 shows 15:00
                                    // and worked = 4 shows 05:00.
                                    if ((worked + 1) % 4 == 0) {
                                        free.setText("15:00");
                                    } else {
                                        free.setText("05:00");
                                    }
                                    worker.setTextColor(Color.MAGENTA);
                                    default_timer.start();

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }

            }

        };


        // Long rest of 900,000 ms, fifteen minutes; its dialog always previews the short rest,
        // because the next long one is four sessions away.
        rest2_timer = new CountDownTimer(900000, 1000) {

            public void onTick(long millisUntilFinished) {

                long seconds =millisUntilFinished/1000;

                String res =String.format("%02d", (seconds /60))+
                        ":" +String.format("%02d", (seconds %60));

                worker.setText(res);

                remained = seconds;

            }

            public void onFinish() {
                if(isActive) {

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    if (r != null) r.play();
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(800);


                    AlertDialog.Builder builder = new AlertDialog.Builder(TaskTimer.this);
                    builder.setMessage("استراحت بسه! بریم سر کار!")
                            .setCancelable(false)
                            .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isWorking = true;
                                    remained = 1500;
                                    rested++;
                                    restCount.setText(String.valueOf(rested));
                                    free.setText("05:00");
                                    worker.setTextColor(Color.MAGENTA);
                                    default_timer.start();

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        };


        TextView item_title_textView = findViewById(R.id.timer_title);

        // The title is also the key that finalizeTimer and the menu actions use to find the task's
        // row.
        String selected_title = getIntent().getStringExtra("item_title");
        item_title_textView.setText(selected_title);

        Button clickButton = findViewById(R.id.actionButton);
        clickButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                // Once started, another tap would restart the session and take the lock twice.
                if (isStarted) {
                    return;
                }
                // Set again so that the timers' finish handlers alert once more after an earlier
                // finalizeTimer.
                isActive = true;
                worker.setTextColor(Color.MAGENTA);
                default_timer.start();

                // Acquired with no timeout; finalizeTimer or onDestroy releases it.
                mWakeLock.acquire();
                isStarted = true;
            }

        });


        Button finalizeButton = findViewById(R.id.final_button);
        finalizeButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                finalizeTimer();

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu supplies the deleteThis and resetThis items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.task_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The menu's delete and reset close the screen while the timers may run; they stop here.
        default_timer.cancel();
        rest_timer.cancel();
        rest2_timer.cancel();
        // The lock is held only between start and finalize, and releasing a lock that is not held
        // throws, so the check is needed.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        if  (keyCode == KeyEvent.KEYCODE_BACK)  {


            exitByBackKey();


            // Returning true consumes the key, so the default back action does not close the
            // screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


    /**
     * While a session runs, this asks whether to stop (save and close), carry on, or hide the app;
     * with no session running it closes at once.
     */
    protected void exitByBackKey() {


        if (isStarted){
            new AlertDialog.Builder(this)
                    .setMessage("مطمئنی می خوای زمان سنج رو متوقف کنی؟")
                    .setPositiveButton("بله", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {


                            // Saves before finish(), so the minutes worked reach the database
                            // before the screen closes.
                            finalizeTimer();


                            finish();
                        }
                    })
                    .setNegativeButton("نه", new DialogInterface.OnClickListener() {


                        public void onClick(DialogInterface arg0, int arg1) {
                        }


                    }).setNeutralButton("مخفی شو", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                            // Sends the whole task to the background, and the timers and wake lock
                            // keep running.
                            moveTaskToBack(true);
                        }


                    }).show();


        } else {finish();}
    }


    /**
     * Stops the session and saves it: it releases the lock, cancels all three timers and clears
     * isActive so that no alert or dialog follows, then adds the session's minutes to the previous
     * total and writes that sum.
     */
    private void finalizeTimer(){


        isStarted = false;
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        String selected_title = getIntent().getStringExtra("item_title");
        // Extra holding the task's previous total as text.
        String dur = getIntent().getStringExtra("total");


        default_timer.cancel();
        rest_timer.cancel();
        rest2_timer.cancel();



        isStarted = false;
        isActive = false;

        worker.setTextColor(Color.BLACK);
        free.setTextColor(Color.BLACK);


        TaskDbHelper mHelper = new TaskDbHelper(TaskTimer.this);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();



        // Worked minutes are 25 for each finished session plus the elapsed part of the current
        // one. For example, worked = 2 and remained = 600 give 50 + (1500 - 600)/60 = 65; integer
        // division drops partial minutes.
        int toSave = (worked * 25) ;

        if (isWorking){
            toSave += (int) ((1500 - remained)/60);
        }
        int duration;

        // previous total comes as "H h , M min"; convert it to minutes
        String hours =dur.substring(0,dur.indexOf(','));
        // Example: "2 h , 15 min" splits into "2 h " and ", 15 min", which reduce to 2 and 15,
        // giving 135. A total without a comma makes substring throw, and a part with no digits
        // makes parseInt throw.
        hours = hours.replaceAll("[\\D]", "");


        String minutes =dur.substring(dur.indexOf(','));
        minutes = minutes.replaceAll("[\\D]", "");

        duration = (Integer.parseInt(hours) * 60) + Integer.parseInt(minutes);

        values.put("duration", (toSave + duration));

        // Writes to each row whose title equals the intent's title.
        db.update("tasks",values,"title=?",new String[]{selected_title});

        db.close();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each item only shows a confirmation dialog, and the method returns right after show();
        // the database change happens later, on the button press.
        switch (item.getItemId()) {

            case R.id.deleteThis:

                new AlertDialog.Builder(this)
                        .setMessage("مطمئنی می خوای این کار رو حذف کنی؟")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {


                                String selected_title = getIntent().getStringExtra("item_title");




                                TaskDbHelper mHelper = new TaskDbHelper(TaskTimer.this);
                                SQLiteDatabase db = mHelper.getWritableDatabase();

                                // Removes every row with this title; the screen then closes, and
                                // onDestroy stops the timers without saving the session's minutes.
                                db.delete("tasks","title=?",new String[]{selected_title});

                                db.close();

                                finish();

                            }
                        })
                        .setNegativeButton("نه", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();

                return super.onOptionsItemSelected(item);


            case R.id.resetThis:

                new AlertDialog.Builder(this)
                        .setMessage(" مطمئنی می خوای زمان این کار رو صفر کنی؟")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {

                                String selected_title = getIntent().getStringExtra("item_title");

                                TaskDbHelper mHelper = new TaskDbHelper(TaskTimer.this);
                                SQLiteDatabase db = mHelper.getWritableDatabase();

                                ContentValues values = new ContentValues();

                                // Sets the stored total to zero, and the running session's minutes
                                // are not added, since finalizeTimer is not called.
                                values.put("duration",0);

                                db.update("tasks",values,"title=?",new String[]{selected_title});

                                db.close();

                                finish();



                            }
                        })
                        .setNegativeButton("نه", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();

                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }


    }
}
