/*
 * Robolectric tests that drive the shot clock's main screen through real clicks and judge it only
 * by the counter text. Each test gets a fresh activity, launched from the package's launch intent.
 * A helper sleeps on the test thread so the clock's timer runs in real time, then idles the main
 * looper so the timer's posts reach the view. Reads therefore follow an `after` call, and
 * `tapAndRun` waits 1500 ms so that a clock started at 24 is read at 23.
 */
package com.gmail.vukobratovic.daren.basketballshotclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    /** Launches the activity that the manifest's launcher entry names, as Android does. */
    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails before setup if the launcher entry names an activity other than `MainActivity`.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity activity() {
        // `controller.get()` is read on each call, so after `recreate` the helpers reach the new
        // instance.
        return controller.get();
    }

    private void click(int id) {
        activity().findViewById(id).performClick();
    }

    private String shown() {
        return ((TextView) activity().findViewById(R.id.counter_text_view)).getText().toString();
    }

    private int number() {
        return Integer.parseInt(shown());
    }

    /** Lets the clock's timer run for real, then shows what it posted to the screen. */
    private static void after(long millis) throws InterruptedException {
        // Without the idle, the timer's posts would wait in the main looper's queue and the view
        // would not change.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the clock and lets it run a little over one second. */
    private void tapAndRun() throws InterruptedException {
        click(R.id.counter_text_view);
        // For example, 1.5 s after a tap at 24, 22.5 s remain, and the test expects this to be
        // shown rounded up as 23.
        after(1500);
    }

    /** Starts the clock one second before its end and lets it run out. */
    private void runToTheEnd() throws InterruptedException {
        // Both fields are set directly on the live activity, so the next tap starts from them and
        // not from 24.
        activity().screenTime = 1000;
        activity().counterTime = 1000;
        tapAndRun();
    }

    private void stop() throws InterruptedException {
        click(R.id.button_stop);
        // The 100 ms wait lets whatever the stop posts reach the view before it is read.
        after(100);
    }

    /** The live threads of java.util.Timer, which are named Timer-N. */
    private static Set<Thread> timerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The prefix can match threads from other tests, so callers compare against a snapshot
            // taken earlier.
            if (thread.getName().startsWith("Timer-")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private void recreate() {
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShows24() {
        assertEquals("24", shown());
    }

    @Test
    public void tapStartsTheClockRoundingUpToWholeSeconds() throws InterruptedException {
        tapAndRun();
        assertEquals("23", shown());
    }

    @Test
    public void tapOnARunningClockRestartsAt24() throws InterruptedException {
        Set<Thread> before = timerThreads();
        tapAndRun();
        click(R.id.counter_text_view);
        Set<Thread> started = timerThreads();
        // Subtracting the earlier snapshot leaves only the threads started during this test.
        started.removeAll(before);
        assertEquals("one timer thread for both taps", 1, started.size());
        // The display shows 24 200 ms after the second tap and 23 at 1.5 s.
        after(200);
        assertEquals("24", shown());
        after(1300);
        assertEquals("23", shown());
    }

    @Test
    public void stopHoldsTheNumberAndATapGoesOnFromThere() throws InterruptedException {
        tapAndRun();
        stop();
        int stopped = number();
        after(1000);
        assertEquals(stopped, number());
        tapAndRun();
        // Only a decrease is checked, since the stopped value depends on real timing.
        assertTrue(number() < stopped);
    }

    @Test
    public void stopOnAStoppedClockLeavesNoStopBehind() throws InterruptedException {
        stop();
        assertEquals("24", shown());
        tapAndRun();
        assertEquals("23", shown());
    }

    private void checkReset(int button, int seconds) throws InterruptedException {
        tapAndRun();
        stop();
        click(button);
        assertEquals(seconds, number());
        tapAndRun();
        assertEquals(seconds - 1, number());
        click(button);
        assertEquals(seconds, number());
        // This 1.5 s wait shows that the button also halted the running clock.
        after(1500);
        assertEquals(seconds, number());
    }

    @Test
    public void button14ResetsAStoppedClockAndStopsARunningOneAt14() throws InterruptedException {
        checkReset(R.id.button_14, 14);
    }

    @Test
    public void button24ResetsAStoppedClockAndStopsARunningOneAt24() throws InterruptedException {
        checkReset(R.id.button_24, 24);
    }

    @Test
    public void theClockEndsOn0AndTheNextTapStartsAt24() throws InterruptedException {
        runToTheEnd();
        assertEquals("0", shown());
        tapAndRun();
        assertEquals("23", shown());
    }

    @Test
    public void recreationKeepsAStoppedNumber() throws InterruptedException {
        click(R.id.button_14);
        recreate();
        assertEquals("14", shown());
        tapAndRun();
        stop();
        recreate();
        assertEquals("13", shown());
        runToTheEnd();
        recreate();
        assertEquals("0", shown());
    }

    @Test
    public void recreationKeepsARunningClockCounting() throws InterruptedException {
        click(R.id.counter_text_view);
        // Recreating 200 ms into a run, the test checks only for a value below 24, not an exact
        // one.
        after(200);
        recreate();
        after(1500);
        assertTrue(number() < 24);
    }
}
