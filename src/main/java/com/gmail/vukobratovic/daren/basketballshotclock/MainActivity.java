/*
 * Runs a basketball shot clock that counts down from 24 or 14 seconds on a java.util.Timer ticking
 * every 10 ms. A tap on the clock text starts it, or restarts it at 24 while it runs. While it
 * runs, the stop, 14 and 24 controls only set flags, and the next tick of the running TimerTask
 * acts on them, cancels itself and resets the fields. The listeners and the task share the time
 * fields, the isRunning count and those flags, and displayText sends every text change made from
 * the timer thread to the UI thread. onSaveInstanceState keeps those fields, and onCreate rebuilds
 * either the display or a fresh timer from them.
 */
package com.gmail.vukobratovic.daren.basketballshotclock;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private static final String SCREEN_TIME_KEY = "screen-time";
    private static final String COUNTER_TIME_KEY = "counter-time";
    private static final String IS_RUNNING_KEY = "running";
    private static final String LAST_SCREEN_TIME_KEY = "last-screen-time";
    private static final String IS_ZERO_KEY = "zero-on-sreen";

    /**
     * Milliseconds: counterTime is the time left, and screenTime is the next whole second still to
     * be shown.
     */
    int screenTime = 24000;
    int counterTime = 24000;
    /**
     * Counts live tasks rather than acting as a flag: 0 when idle, 1 while counting, and 2 briefly
     * after a tap on a running clock, until a task sets it back to 1.
     */
    int isRunning = 0;
    /**
     * The second last put on screen, shown again on restore when the clock was stopped mid-count.
     */
    int lastScreenTime = 0;

    /**
     * Requests set on the UI thread, then read and cleared by the next tick of the running task.
     */
    boolean clickedStop = false;
    boolean clicked14 = false;
    boolean clicked24 = false;
    boolean zeroOnScreen = false;

    TextView counterTextView;
    private ImageView buttonStop;

    TimerTask task;
    Timer timer;
    /**
     * Tick period in milliseconds, used both for scheduling and for each decrement.
     */
    static final long INTERVAL = 10;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        counterTextView = findViewById(R.id.counter_text_view);
        buttonStop = findViewById(R.id.button_stop);
        Button button14 = findViewById(R.id.button_14);
        Button button24 = findViewById(R.id.button_24);

        if(savedInstanceState != null) {
            screenTime = savedInstanceState.getInt(SCREEN_TIME_KEY);
            counterTime = savedInstanceState.getInt(COUNTER_TIME_KEY);
            isRunning = savedInstanceState.getInt(IS_RUNNING_KEY);
            lastScreenTime = savedInstanceState.getInt(LAST_SCREEN_TIME_KEY);
            zeroOnScreen = savedInstanceState.getBoolean(IS_ZERO_KEY);
            // A running clock gets a new task and Timer, because onDestroy cancelled the old
            // activity's Timer; counting resumes from the saved counterTime.
            if(isRunning == 1) {
                createTimerTask();
                timer = new Timer();
                timer.scheduleAtFixedRate(task, 0, INTERVAL);
            } else {
                // A stopped clock shows 0 after expiry, the reset value when idle at 24000 or
                // 14000 ms, and otherwise the second it stopped on.
                if(zeroOnScreen) {
                    displayText("0");
                } else if(counterTime == 24000 && isRunning == 0) {
                        displayText("24");
                } else if(counterTime == 14000 && isRunning == 0) {
                    displayText("14");
                } else {
                    counterTextView.setText(lastScreenTime + "");
                }
            }
        } else {
            counterTextView.setText(R.string.defaultTime);
        }

        counterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                zeroOnScreen = false;
                // On an idle clock this goes from 0 to 1 and starts counting; on a running one it
                // goes to 2, and the added task resets the times to 24000.
                isRunning++;
                createTimerTask();
                // All of the activity's tasks run on one Timer, so a tap starts no new thread.
                if (timer == null) {
                    timer = new Timer();
                }
                timer.scheduleAtFixedRate(task, 0, INTERVAL);

            }
        });

        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnimation(v);
                // Only a running clock gets the flag, so a stop tap while idle leaves nothing
                // pending for the next start.
                if(isRunning != 0) {
                    clickedStop = true;
                }

            }
        });

        button14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                zeroOnScreen = false;
                counterTextView.setText(R.string.resetOn14);
                // When idle, the times are set directly so the next tap counts from 14; when
                // running, the task applies the reset on its next tick and then stops.
                if (isRunning == 0) {
                    screenTime = 14000;
                    counterTime = 14000;
                } else if (isRunning == 1) {
                    clicked14 = true;
                }

            }
        });

        button24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                zeroOnScreen = false;
                counterTextView.setText(R.string.resetOn24);
                if (isRunning == 0) {
                    screenTime = 24000;
                    counterTime = 24000;
                } else if (isRunning == 1) {
                    clicked24 = true;
                }

            }
        });

    }

    /**
     * Timer callbacks run on the Timer's own thread, so the view update is posted to the UI
     * thread.
     */
    private void displayText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                counterTextView.setText(text);
            }
        });

    }

    public void showAnimation(View view) {
        // Spins the stop control one full turn in 150 ms as tap feedback.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(buttonStop, "rotation", 0f, 360f);
        rotate.setDuration(150);
        rotate.start();
    }

    public void createTimerTask() {

        task = new TimerTask() {

            @Override
            public void run() {
                // Each tick removes 10 ms; the compound assignment narrows the long result back to
                // int.
                counterTime -= INTERVAL;

                // Tapping the clock while it runs restarts it at 24; the older task stops itself
                if (counterTime >= 0 && isRunning > 1) {
                    screenTime = 24000;
                    counterTime = 24000;
                    if (isRunning == 2) {
                        cancel();
                        timer.purge();
                        isRunning = 1;
                    }

                } else if (clickedStop) {
                    // cancel() ends only this task and purge() drops it from the queue, so the
                    // shared Timer still accepts new tasks.
                    cancel();
                    timer.purge();
                    clickedStop = false;
                    isRunning = 0;

                } else if (clicked14) {
                    cancel();
                    timer.purge();
                    screenTime = 14000;
                    counterTime = 14000;
                    lastScreenTime = screenTime / 1000;
                    clicked14 = false;
                    isRunning = 0;

                } else if (clicked24) {
                    cancel();
                    timer.purge();
                    screenTime = 24000;
                    counterTime = 24000;
                    lastScreenTime = screenTime / 1000;
                    clicked24 = false;
                    isRunning = 0;

                } else if (counterTime < 0) {

                    // Reached on the tick after counterTime hits 0, at -10; the times reset to
                    // 24000 so the next tap counts from 24 while 0 stays on screen.
                    displayText("0");
                    zeroOnScreen = true;
                    lastScreenTime = 0;
                    isRunning = 0;
                    screenTime = 24000;
                    counterTime = 24000;

                    cancel();
                    timer.purge();

                } else if (counterTime < screenTime) {

                    // A second is shown once the time falls below it: from 24000 the first tick
                    // reaches 23990 and shows 24, then 22990 shows 23, down to 990, which shows 1
                    // and leaves screenTime at 0.
                    lastScreenTime = screenTime / 1000;
                    displayText(lastScreenTime + "");
                    screenTime -= 1000;
                }
            }
        };

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves exactly the fields onCreate reads back, under the same keys.
        outState.putInt(SCREEN_TIME_KEY, screenTime);
        outState.putInt(COUNTER_TIME_KEY, counterTime);
        outState.putInt(IS_RUNNING_KEY, isRunning);
        outState.putInt(LAST_SCREEN_TIME_KEY, lastScreenTime);
        outState.putBoolean(IS_ZERO_KEY, zeroOnScreen);
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroy() {
        // Stops the Timer thread so no task outlives the activity; a recreated activity builds its
        // own Timer from the saved state.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
