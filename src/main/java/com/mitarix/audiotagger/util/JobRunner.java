package com.mitarix.audiotagger.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mitarix.audiotagger.BaseActivity;

import timber.log.Timber;

/**
 * Runs a Job: doUIBefore on the calling (UI) thread before run/runBackground return, doWork on a
 * worker thread, then doUIAfter on the UI thread once doWork has returned.
 *
 * Cancel rule: cancelling the progress dialog calls onCancelled on the UI thread right away. The
 * worker is not interrupted (a job stops its own loop from onCancelled), and the runner does not
 * call doUIAfter for a cancelled job: its onCancelled decides whether to call it.
 */
public class JobRunner {

    private final BaseActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JobRunner(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * No dialog; the activity's indeterminate progress indicator is shown while doWork runs.
     */
    public void runBackground(Job job) {
        activity.showProgress();
        start(job);
    }

    /**
     * Shows a cancellable progress dialog with the given message while doWork runs.
     */
    public void run(int messageResId, boolean indeterminate, final Job job) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(messageResId));
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                (d, which) -> d.cancel());
        dialog.setOnCancelListener(d -> {
            job.cancelled = true;
            job.onCancelled();
        });
        job.dialog = dialog;
        dialog.show();
        start(job);
    }

    private void start(final Job job) {
        job.handler = handler;
        job.doUIBefore();
        new Thread(() -> {
            try {
                job.doWork();
            } catch (Exception e) {
                Timber.e(e, "ztagger - job doWork failed");
            }
            handler.post(() -> finish(job));
        }, "JobRunner").start();
    }

    private void finish(Job job) {
        try {
            if (job.dialog != null && job.dialog.isShowing()) job.dialog.dismiss();
        } catch (Exception e) {
            Timber.d("ztagger - EXCEPTION %s ", e.getLocalizedMessage());
        }
        if (job.dialog == null) activity.hideProgress();
        if (job.cancelled) return;
        try {
            job.doUIAfter();
        } catch (Exception e) {
            Timber.e(e, "ztagger - job doUIAfter failed");
        }
    }

    public static abstract class Job {

        private ProgressDialog dialog;
        private Handler handler;
        private boolean cancelled;

        public void doUIBefore() {
        }

        public abstract void doWork();

        public void doUIAfter() {
        }

        public void onCancelled() {
        }

        /**
         * Called from doWork: formats the text and shows it in the progress dialog on the UI thread.
         */
        public void updateMessage(String format, Object... args) {
            final ProgressDialog progressDialog = dialog;
            if (progressDialog == null || handler == null) return;
            final String message = String.format(format, args);
            handler.post(() -> progressDialog.setMessage(message));
        }
    }
}
