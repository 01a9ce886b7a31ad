/*
 * Sends IGC file bytes for online validation on a background thread and reports the outcome to an
 * attached GpsDump activity. A validateOnline result of 0 counts as success; onPostExecute then
 * sets the activity's recording state with fileTimestamp, onCancelled instead sends a cancel
 * notice, and both release resources and finish the task. Progress text reaches the activity under
 * taskId.
 */
package com.dallaria.sorensen;

import android.app.Activity;

class ValidateIgcTask extends ProgressTask {
    private final byte[] igcBytes;
    private final String fileName;
    private final String version;
    private final long fileTimestamp;
    /**
     * Kept for attachActivity, which replays it as code 0 or 1, so the exact value of a nonzero
     * code is not kept.
     */
    private boolean succeeded;

    ValidateIgcTask(Activity activity, String desc, byte[] igcBytes, long newFileStamp, String fileName, String version) {
        super(activity, desc, null);
        this.igcBytes = igcBytes;
        this.fileName = fileName;
        this.version = version;
        this.fileTimestamp = newFileStamp;
        deviceName = "Validate IGC";
    }

    @Override
    protected Integer doInBackground(Integer... progress) {
        publishProgress(statusKey, "Online validation: Sending HTTP request");
        return validateOnline(igcBytes, fileName, version);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Both flags are set before the null check, so a result reached with no activity attached
        // can still be replayed later.
        succeeded = result == 0;
        finished = true;
        if (gpsDump != null) {
            if (!cancelled) {
                gpsDump.setRecording(result == 0, fileTimestamp);
            } else {
                gpsDump.setRecording(false, 0L);
            }
        }
        releaseResources();
        finishTask();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        String task = values[0];
        String msg = values[1];
        if (gpsDump != null) {
            gpsDump.dispatchMessage(taskId, task, msg);
        }
    }

    @Override
    protected void onCancelled() {
        finished = true;
        // Setting cancelled makes any later replay send false with timestamp 0.
        cancelled = true;
        if (gpsDump != null) {
            gpsDump.onCancelTask();
        }
        releaseResources();
        finishTask();
    }

    @Override
    protected void onPreExecute() {
        gpsDump.onNoOp();
    }

    @Override
    public void attachActivity(Activity activity) {
        // The cast throws ClassCastException for an activity that is not a GpsDump.
        gpsDump = (GpsDump) activity;
        // Once the task is finished, any newly attached activity is told the stored result through
        // onPostExecute, or false with timestamp 0 if the task was cancelled.
        if (finished && gpsDump != null) {
            onPostExecute(succeeded ? 0 : 1);
        }
    }
}
