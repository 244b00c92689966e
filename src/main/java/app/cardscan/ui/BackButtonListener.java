/*
 * Click listener for the QR screen's back icon. It logs the click through the fragment, then calls
 * the host activity's onBackPressed when that activity is a BaseIdgActivity, and otherwise does
 * nothing.
 */
package app.cardscan.ui;

import android.view.View;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

public class BackButtonListener implements View.OnClickListener {
    public final QrScanFragment qrScanFragment;

    public BackButtonListener(QrScanFragment qrScanFragment) {
        this.qrScanFragment = qrScanFragment;
    }

    @Override
    public void onClick(View v) {
        qrScanFragment.logClick(v);
        if (qrScanFragment.getActivity()!=null && qrScanFragment.getActivity() instanceof BaseIdgActivity) {
            qrScanFragment.getActivity().onBackPressed();
        }
    }
}
