package app.cardscan.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import app.idcapture.EventType;
import app.idcapture.GlobalState;
import app.idcapture.ScreenPhase;

/**
 * Base of the SDK's fragments: the current screen phase, the host activity, click debounce and
 * logging, and a background thread for the fragment's own work.
 */
public abstract class BaseFragment extends Fragment {
    /** The current ScreenPhase value; the Camera1 picture callback routes its images by it. */
    public static int screenPhase = ScreenPhase.INIT.getValue();
    /**
     * Null until startBackgroundThread runs, and null again after a completed stop.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public long lastClickTime = 0;

    public BaseIdgActivity getIdgActivity() {
        // Null when the fragment is detached or the host is a different activity type.
        return getActivity() instanceof BaseIdgActivity ? (BaseIdgActivity) getActivity() : null;
    }

    /**
     * True when the previous accepted click was less than a second ago; otherwise the click is
     * accepted and its time kept.
     */
    public boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the debounce. A value
        // of 0 means no click has been accepted yet.
        if (lastClickTime != 0 && now - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Log line format as in DialogHelper: screen, millis, "OC", view entry name, joined by "_".
     */
    public void logClick(View v) {
        // Views with no id are skipped, because getResourceEntryName needs a real id.
        if (v == null || v.getId() == View.NO_ID) return;
        String eventLog = GlobalState.currentScreen + "_" + String.valueOf(System.currentTimeMillis()) + "_" + EventType.ON_CLICK.getValue() + "_" + getResources().getResourceEntryName(v.getId()) + "\n";
        GlobalState.eventLog.append(eventLog);
    }

    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("FragmentBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                // join waits for the thread to finish its remaining messages. If interrupted, the
                // fields keep their old values.
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
