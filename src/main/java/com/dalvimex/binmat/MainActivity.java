/*
 * Runs a two-sided turn timer. Each turn counts down five seconds on the timer button, then passes
 * to the other side, until the turn counter reaches zero. While timerOn is set, a Handler reposts
 * timerRunnable every 70 ms. Each run, updateTimer compares uptime with start and calls changeTurn
 * once the countdown drops below zero. Tapping the timer button pauses or restarts the turn, and
 * tapping the turn button resets the game to totalTurns. Turn parity chooses the background, text
 * color and sound.
 */
package com.dalvimex.binmat;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private Button timerButton;
    private Button turnButton;
    private View bg;

    private int totalTurns = 110;
    /**
     * Stays -1 only until resetGame in onCreate sets it to totalTurns.
     */
    private int turnsRemain = -1;

    private boolean timerOn = false;

    private long start;

     Handler timerHandler = new Handler();
     Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimer();
            // the game may have ended inside updateTimer
            if (timerOn) {
                // A 70 ms delay gives roughly fourteen display refreshes a second.
                timerHandler.postDelayed(this, 70);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        timerButton = findViewById(R.id.timerButton);
        turnButton = findViewById(R.id.turnButton);
        bg = findViewById(R.id.bg);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/WhiteRabbit.ttf");
        timerButton.setTypeface(tf);
        timerButton.setTextSize(80.0f);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back on restarts the current turn at five seconds instead of resuming,
                // because setStartStop calls resetStart.
                timerOn = !timerOn;
                setStartStop();
            }
        });

        turnButton.setTypeface(tf);
        turnButton.setTextSize(80.0f);
        turnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGame();
            }
        });

        resetGame();
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending post could still update views after the activity is gone.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    void playSound(int id) {
        MediaPlayer mp = MediaPlayer.create (getApplicationContext(), id);
        // If create returns null, the sound is silently skipped, and each started player releases
        // itself when playback finishes.
        if (mp != null) {
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    void resetGame() {
        playSound(R.raw.start);
        timerOn = false;
        turnsRemain = totalTurns;
        setStartStop();
        setTurnsRemain();
    }

    void setStartStop() {
        if (timerOn) {
            // The post only runs on a later message-loop pass, so start is already set by
            // resetStart below.
            timerHandler.postDelayed(timerRunnable, 0);
            resetStart();
            bg.setBackgroundResource(getTurnColor());
        } else {
            timerHandler.removeCallbacks(timerRunnable);
            bg.setBackgroundResource(R.color.grey);
            timerButton.setText(String.format(Locale.getDefault(), "%.2f", 5.00));
        }
        setTextColors();
    }

    void resetStart() {
        start = SystemClock.uptimeMillis();
        playTurnSFX();
    }

    void updateTimer() {
        // Example: 1250 ms after start gives 5 - 1.25 = 3.75, shown as "3.75". Beyond 5000 ms the
        // value goes negative and the turn changes.
        double curr = 5.00 - (SystemClock.uptimeMillis() - start) / 1000.00 ;
        if (curr < 0.00) {
            changeTurn();
        } else {
            timerButton.setText(String.format(Locale.getDefault(), "%.2f", curr));
        }
    }

    void changeTurn() {
        --turnsRemain;
        // With one turn left, the decrement reaches 0 and ends the game. The clamp keeps the label
        // from showing a negative count.
        if (turnsRemain <= 0) {
            turnsRemain = 0;
            setTurnsRemain();
            playSound(R.raw.end );
            timerOn = false;
            setStartStop();
        } else {
            bg.setBackgroundResource(getTurnColor());
            setTurnsRemain();
            resetStart();
        }
    }

    void setTurnsRemain() {
        turnButton.setText(String.format(Locale.getDefault(), "%d", turnsRemain));
    }

    int getTurnColor() {
        // Even counts, including 0, give blue and odd counts give orange. For example, 110 is blue
        // and 109 is orange.
        return turnsRemain % 2 == 0 ? R.color.blue : R.color.orange;
    }

    void setTextColors() {
        if (timerOn) {
            turnButton.setTextColor(getResources().getColor(R.color.black));
            timerButton.setTextColor(getResources().getColor(R.color.black));
        } else {
            // When paused, the text takes the current side's color against the grey background.
            turnButton.setTextColor(getResources().getColor(getTurnColor()));
            timerButton.setTextColor(getResources().getColor(getTurnColor()));
        }
    }

    void playTurnSFX() {
        // Uses the same parity as getTurnColor, so blue turns play def and orange turns play atk.
        if (turnsRemain % 2 == 0 ) {
            playSound(R.raw.def);
        } else {
            playSound(R.raw.atk);
        }
    }
}
