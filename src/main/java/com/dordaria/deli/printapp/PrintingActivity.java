/*
 * Shows a progress bar for the print job being sent. A Timer reads CupsPrintService's static page
 * counters every three seconds and posts each update to the main thread. Once UsbHelper reports
 * that no job is being sent, the timer stops, waits two seconds and closes the screen. Stopping
 * the screen also sets Const.fromPrintingActivity.
 */
package com.dordaria.deli.printapp;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;

import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.UsbHelper;

import java.util.Timer;
import java.util.TimerTask;

public class PrintingActivity extends AppCompatActivity {

    private ProgressBar progress;
    private Timer timer = null;
    /**
     * Bound to the main looper so the timer thread can post progress updates to the UI.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printing);
        setTitle(R.string.title_printing);
        progress = findViewById(R.id.progressBar);
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopping first means a repeated resume never adds a second timer.
        stopTimer();
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
        // Set on every stop; nothing here resets it.
        Const.fromPrintingActivity = true;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        // The maximum is read from totalPages on each resume, and progress restarts from 0 until
        // the next tick.
        progress.setMax(CupsPrintService.totalPages);
        progress.setProgress(0);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.d("DELI", "Check printing end");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The animated setProgress overload exists only from API 24 (N).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                progress.setProgress(CupsPrintService.currentPageNo, true);
                            } else {
                                progress.setProgress(CupsPrintService.currentPageNo);
                            }
                        }
                    });
                    // The sleep runs on the timer thread, so the UI keeps showing the last
                    // progress for two seconds before finish.
                    if (!UsbHelper.getInstance().getSendingJobStatus()) {
                        stopTimer();
                        Thread.sleep(2000);
                        finish();
                    }
                } catch (Exception e) {
                    Log.d("DELI", e.getMessage(), e);
                }
            }

        },0, 3000);
    }
}
