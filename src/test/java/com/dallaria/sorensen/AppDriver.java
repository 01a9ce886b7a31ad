package com.dallaria.sorensen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Drives GpsDump in tests as a user and the system would: launcher start, tabs, dialogs, pickers. */
final class AppDriver {

    private AppDriver() {
    }

    /** Starts GpsDump from the launcher intent (MAIN/LAUNCHER, no extras). */
    static GpsDump start() {
        // A launch is a new process: the waypoint tab's static mode starts in GPS mode again,
        // whatever an earlier test in this JVM left in it.
        try {
            java.lang.reflect.Field mode = WaypointFragment.class.getDeclaredField("fileMode");
            mode.setAccessible(true);
            mode.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dallaria.sorensen");
        return Robolectric.buildActivity(GpsDump.class, launch).setup().get();
    }

    /** Selects tab {@code index} as a tap on it would and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(GpsDump app, int index) {
        app.getActionBar().setSelectedNavigationItem(index);
        idle();
        return (T) app.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the background tasks run to their end, handing their progress and results to the main
     * thread as it goes, until no AsyncTask is running or queued.
     */
    static void finishTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3) {
            idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                quiet++;
            } else {
                quiet = 0;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background task still running");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the main thread run until a background task has shown the fragment (a dialog) under
     * {@code tag}, and returns it; for dialogs a task opens while it runs, such as a track list.
     */
    static Fragment await(Activity app, String tag) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Fragment shown = app.getFragmentManager().findFragmentByTag(tag);
            if (shown != null) {
                return shown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + tag);
    }

    /**
     * As {@link #finishTasks()}, until GpsDump's active task has handed in its result (a pool
     * thread that has not yet started its task looks idle to finishTasks).
     */
    static void finishActiveTask(GpsDump app) {
        long end = System.currentTimeMillis() + 30000;
        do {
            finishTasks();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("task still active");
            }
        } while (app.getTaskFragment().hasActiveTask());
    }

    /** The dialog that a DialogFragment under {@code tag} shows. */
    static AlertDialog dialog(Activity app, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) app.getFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return (AlertDialog) fragment.getDialog();
    }

    /** Taps item {@code index} of the list dialog under {@code tag}. */
    static void pick(Activity app, String tag, int index) {
        shadowOf(dialog(app, tag)).clickOnItem(index);
        idle();
    }

    /** The system's documents provider, as a picker hands it out: content Uris over plain files. */
    static class Documents extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        private static File file(Uri uri) {
            return new File(uri.getPath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A document Uri for {@code file}, as the picker returns it. */
    static Uri document(File file) {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        return new Uri.Builder().scheme("content").authority(Documents.AUTHORITY).path(file.getAbsolutePath()).build();
    }

    /**
     * Plays the system's document picker: answers the newest OPEN_DOCUMENT, CREATE_DOCUMENT or
     * OPEN_DOCUMENT_TREE request with {@code uri} and returns the request.
     */
    static Intent answerDocument(Activity app, Uri uri) {
        idle();
        ShadowActivity shadow = shadowOf(app);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) {
            throw new AssertionError("no document request");
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return request.intent;
    }
}
