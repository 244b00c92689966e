package app.imaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message whose OK button closes the activity; posted to the UI thread when the screen
 * cannot go on, e.g. no camera was found.
 */
public class ExitDialogTask implements Runnable {

    public final Activity activity;
    public final String message;

    public ExitDialogTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Needs a live activity window; showing it on a finished activity throws a
        // BadTokenException.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK finishes the activity; back or an outside touch dismisses the
                        // dialog and leaves the activity open.
                        activity.finish();
                    }
                })
                .show();
    }
}
