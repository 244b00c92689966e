/*
 * Click listener shared by both help-screen buttons. When the fragment is attached to a
 * BaseIdgActivity, it pauses any help video and hands off to that activity's back handling.
 */
package app.facecapture;

import android.view.View;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

public class BackClickListener implements View.OnClickListener {
    public final HelpFragment fragment;

    public BackClickListener(HelpFragment helpFragment) {
        fragment = helpFragment;
    }

    @Override
    public void onClick(View view) {
        // A detached fragment or a different host activity type ends the click here, so the cast
        // below only runs on a BaseIdgActivity.
        if (fragment.getActivity() == null || !(fragment.getActivity() instanceof BaseIdgActivity)) {
            return;
        }
        if (fragment.videoView != null) {
            fragment.videoView.pause();
        }
        ((BaseIdgActivity) fragment.getActivity()).onBackPressed();
    }
}
