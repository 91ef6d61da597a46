/*
 * Drives MainActivity under Robolectric only through its two buttons and the main looper, then
 * checks what the screen shows and which sound was loaded last. setUp registers a listener, so
 * each MediaPlayer the activity creates is recorded in players in creation order, and assertScreen
 * reads the newest one. Each test calls launch first, because the clicks and assertScreen use the
 * fields it fills. Timer values are seconds with two decimals, counting down from 5.00.
 */
package com.dalvimex.binmat;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance for each test, so this list starts empty in each one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private Button timerButton;
    private Button turnButton;

    @Before
    public void setUp() {
        // Frames are drawn at once and move no clock, so each tick comes on time.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // Each sound source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        timerButton = activity.findViewById(R.id.timerButton);
        turnButton = activity.findViewById(R.id.turnButton);
    }

    // The looper runs only what is due when the clock stops, so it moves a millisecond at a time.
    private void idle(long ms) {
        ShadowLooper.idleMainLooper();
        // The first drain runs work that is already due, then each step moves the clock 1 ms;
        // idle(5040) ends 40 ms past a full 5.00 turn.
        for (long t = 0; t < ms; t++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
    }

    private void assertScreen(String timer, String turns, int bgColor, int textColor, int sound) {
        assertEquals(timer, timerButton.getText().toString());
        assertEquals(turns, turnButton.getText().toString());
        int bg = ((ColorDrawable) activity.findViewById(R.id.bg).getBackground()).getColor();
        assertEquals(activity.getColor(bgColor), bg);
        assertEquals(activity.getColor(textColor), timerButton.getCurrentTextColor());
        // Fails if no player exists yet; it checks the resource that was loaded last, not whether
        // it is still playing.
        assertEquals(sound, players.get(players.size() - 1).getSourceResId());
    }

    @Test
    public void launchShowsAStoppedGame() {
        launch();
        assertScreen("5.00", "110", R.color.grey, R.color.blue, R.raw.start);
    }

    @Test
    public void tapOnTimerStartsTheCountdown() {
        launch();
        timerButton.performClick();
        idle(1400);
        // 1400 ms after the tap, 5.00 has dropped to 3.60.
        assertScreen("3.60", "110", R.color.blue, R.color.black, R.raw.def);
        activity.recreate();
        idle(5040);
        assertScreen("3.60", "110", R.color.blue, R.color.black, R.raw.start);
    }

    @Test
    public void tapAgainStopsAndTheNextStartIsAFullTurn() {
        launch();
        timerButton.performClick();
        idle(1400);
        timerButton.performClick();
        idle(1000);
        assertScreen("5.00", "110", R.color.grey, R.color.blue, R.raw.def);
        timerButton.performClick();
        idle(70);
        // After 70 ms the text reads 4.93, so the restart counts down from 5.00 rather than from
        // the earlier 3.60.
        assertEquals("4.93", timerButton.getText().toString());
    }

    @Test
    public void expiryPassesTheTurnAndKeepsTheOldTextUntilTheNextTick() {
        launch();
        timerButton.performClick();
        idle(5040);
        // The turn expires at 5000 ms, but the text stays on the last tick before expiry while
        // turns drop from 110 to 109.
        assertScreen("0.03", "109", R.color.orange, R.color.black, R.raw.atk);
        idle(70);
        assertEquals("4.93", timerButton.getText().toString());
        timerButton.performClick();
        assertScreen("5.00", "109", R.color.grey, R.color.orange, R.raw.atk);
    }

    @Test
    public void theLastExpiryEndsTheGame() {
        launch();
        timerButton.performClick();
        // 110 × 5040 ms is enough for all 110 turns to expire; the further 5040 ms shows that no
        // countdown keeps running.
        idle(110 * 5040);
        assertScreen("5.00", "0", R.color.grey, R.color.blue, R.raw.end);
        idle(5040);
        assertEquals("5.00", timerButton.getText().toString());
    }

    @Test
    public void tapOnTurnsStartsANewGameWithNoTickLeft() {
        launch();
        timerButton.performClick();
        idle(5040);
        // The tap comes right after one expiry, and the idle that follows shows that no tick
        // survives the reset.
        turnButton.performClick();
        idle(5040);
        assertScreen("5.00", "110", R.color.grey, R.color.blue, R.raw.start);
    }

    @Test
    public void aSoundThatCannotLoadIsSkipped() {
        String start = "android.resource://com.dalvimex.binmat/" + R.raw.start;
        // Loading the start sound now throws, yet the tap must still start the countdown with the
        // def sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(start), new IOException());
        launch();
        timerButton.performClick();
        assertScreen("5.00", "110", R.color.blue, R.color.black, R.raw.def);
    }
}
