/*
 * Scans a QR code through a ZXing scanner view and checks it before accepting it. onCreateView
 * records the QR step in GlobalState, wires the close and back icons, tints the animation, and
 * sizes the overlay and guidelines from resources. onResume starts the scanner with this fragment
 * as result handler, and onPause stops it. A code passes if it has seven pipe-separated fields, a
 * 12-digit first field and an 8-digit last field. A passing code is saved to GlobalState.qrCode
 * and shown in a success dialog; anything else gets a failure dialog and scanning resumes.
 */
package app.cardscan.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.idcapture.CaptureOrder;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.ScreenCode;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.google.zxing.Result;
import com.telviren.idg.sdk.view.MyZXingScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import res.BoolRes;
import res.DrawableIds;
import res.IntegerIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import util.ViewUtils;

public class QrScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    /**
     * True while the next decoded result should be checked; handleResult clears it and the result
     * dialog's OK sets it again.
     */
    public boolean firstScan = true;
    public AlertDialog resultDialog;
    public ImageView firstIcon;
    public ImageView secondIcon;
    public MyZXingScannerView scannerView;
    public TextView instructionText;
    public TextView hintText;
    public LinearLayout guideFrame;
    public LottieAnimationView animationView;
    /**
     * Called from the success dialog's OK button when set; cleared in onDestroyView.
     */
    public RetryListener retryListener;
    /**
     * Raw text of the latest decoded result, overwritten on every handleResult call even when the
     * result is not checked.
     */
    public String lastCode = "";

    public static QrScanFragment newInstance() {
        Bundle args = new Bundle();

        QrScanFragment fragment = new QrScanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_qr_scan, container, false);
        // set current screen
        GlobalState.currentScreen = ScreenCode.QR_SCREEN.getValue();
        GlobalState.flowStep = FlowStep.Scan_QR.getValue();

        scannerView = view.findViewById(ViewIds.scanner);

        firstIcon = view.findViewById(ViewIds.imgCloseBtn);
        secondIcon = view.findViewById(ViewIds.imgBackBtn);
        instructionText = view.findViewById(ViewIds.txvNote);
        TextView textHint = view.findViewById(ViewIds.txvSolo);
        hintText = view.findViewById(ViewIds.txvSolo2);
        guideFrame = view.findViewById(ViewIds.frameIdentity);
        animationView = view.findViewById(ViewIds.icQr);
        // The "**" key path matches every layer, so QrTintFilterProvider's color filter applies to
        // the whole animation.
        animationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new QrTintFilterProvider(this));

        final View vCameraQrLayout = view.findViewById(ViewIds.frameCamera);
        // Posting defers the read until after layout, so HitRectUpdater passes the frame's
        // measured bounds to scannerView.
        vCameraQrLayout.post(new HitRectUpdater(this, vCameraQrLayout));

        // Raises the overlays above the scanner view in their parent's drawing order.
        firstIcon.bringToFront();
        secondIcon.bringToFront();
        instructionText.bringToFront();
        hintText.bringToFront();
        guideFrame.bringToFront();
        animationView.bringToFront();


        // set texts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The fromHtml overload with flags exists only from API 24; older versions use the
            // single-argument form.
            instructionText.setText(Html.fromHtml(getString(StringIds.heading_qr_scan), Html.FROM_HTML_MODE_COMPACT));
        } else {
            instructionText.setText(Html.fromHtml(getString(StringIds.heading_qr_scan)));
        }

        // on close button click
        firstIcon.setOnClickListener(new CloseButtonListener(this));
        // Both icons log the click and trigger the activity's back press when it is a
        // BaseIdgActivity.
        secondIcon.setOnClickListener(new BackButtonListener(this));

        // auto focus
        scannerView.setAutoFocus(true);

        // With the overlay enabled, the guide frame is sized in dp from integer resources and
        // shows GlobalState.logo when that is non-empty.
        if (!getResources().getBoolean(BoolRes.enable_qr_overlay)) {
            guideFrame.setVisibility(View.INVISIBLE);
        } else {
            guideFrame.setVisibility(View.VISIBLE);
            guideFrame.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.qr_width));
            guideFrame.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.qr_height));
            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(guideFrame, getActivity(), GlobalState.logo);
            }
        }


        // Capture order FIRST shows only the close icon and SECOND only the back icon; any other
        // value keeps the layout's visibility.
        if (requireContext().getResources().getInteger(IntegerIds.capture_order) == CaptureOrder.FIRST.getValue()) {
            // first
            secondIcon.setVisibility(View.GONE);
            firstIcon.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.capture_order) == CaptureOrder.SECOND.getValue()) {
            // second
            secondIcon.setVisibility(View.VISIBLE);
            firstIcon.setVisibility(View.GONE);
        }


        /*
         * guidelines, placed wider apart on tablets
         */
        View guideTop = view.findViewById(ViewIds.guideTop);
        View guideBottom = view.findViewById(ViewIds.guideBottom);
        // Tablets get guide percents of 0.3 and 0.7, other devices 0.2 and 0.8, as fractions of
        // the parent.
        float guideTopPercent = ViewUtils.isTablet(requireContext()) ? 0.3f : 0.2f;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideTop.getLayoutParams();
        params.guidePercent = guideTopPercent;
        guideTop.setLayoutParams(params);
        float endLinePer = ViewUtils.isTablet(requireContext()) ? 0.7f : 0.8f;
        params = (ConstraintLayout.LayoutParams) guideBottom.getLayoutParams();
        params.guidePercent = endLinePer;
        guideBottom.setLayoutParams(params);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references and dismisses any open dialog so nothing outlives the view.
        // onPause, which uses scannerView, runs before this.
        retryListener = null;
        scannerView = null;
        firstIcon = null;
        secondIcon = null;
        instructionText = null;
        hintText = null;
        guideFrame = null;
        animationView = null;
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
        resultDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment for decoded results before the camera starts on each resume.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        lastCode = rawResult.getText();
        // Results that arrive while a dialog is pending skip validation and only resume the
        // preview.
        if (firstScan) {
            firstScan = false;
            boolean valid = false;
            if (!ViewUtils.isEmpty(lastCode)) {
                // The pipe is escaped because split takes a regex. Example:
                // "123456789012|A|B|C|D|E|12345678" has seven fields with 12 and 8 digits, so it
                // passes. In "123456789012|A|B|C|D|E|", split drops the trailing empty field and
                // leaves six, so it fails.
                String[] fields = lastCode.split("\\|");
                if (fields != null) {
                    if (fields.length == 7) {
                        if (!ViewUtils.isEmpty(fields[0]) && fields[0].length() == 12 && ViewUtils.isNumeric(fields[0]) && !ViewUtils.isEmpty(fields[6]) && fields[6].length() == 8 && ViewUtils.isNumeric(fields[6])) {
                            valid = true;
                        }
                    }
                }
            }
            if (valid) {
                GlobalState.qrCode = lastCode;
                if (animationView != null) {
                    animationView.cancelAnimation();
                    animationView.clearAnimation();
                }
                // On success the preview is not resumed, so scanning stays paused after the
                // dialog.
                showResultDialog(false);
                return;
            } else {
                // Falls through to resume the preview, so a new code is checked once OK resets
                // firstScan.
                showResultDialog(true);

            }
        }
        // resume scanning for the next result
        scannerView.resumeCameraPreview(this);
    }

    /**
     * Builds a non-cancelable dialog from a custom layout, so only its OK button closes it;
     * nothing is shown when the activity is unavailable.
     */
    public final void showResultDialog(boolean isError) {
        if (getIdgActivity() == null) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getIdgActivity(), StyleIds.IDG_Date_Picker_Style);
        View view = LayoutInflater.from(getIdgActivity()).inflate(LayoutIds.idg_dialog_menu, null);
        TextView tvBtnOk = view.findViewById(ViewIds.txvOK);
        TextView tvHeadMsg = view.findViewById(ViewIds.txvHead);
        ImageView icon = view.findViewById(ViewIds.imvIcon);
        TextView tvBodyMsg = view.findViewById(ViewIds.txvBody);
        if (!isError) {
            icon.setImageResource(DrawableIds.ic_qr_success);
            tvHeadMsg.setText(StringIds.qr_success);
            // The success body shows the accepted code's text.
            tvBodyMsg.setText(GlobalState.qrCode);
        } else {
            icon.setImageResource(DrawableIds.ic_qr_fail);
            tvHeadMsg.setText(StringIds.qr_fail);
            tvBodyMsg.setText(StringIds.qr_fail_description);
        }
        tvBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables validation; on success retryListener also runs before the dialog
                // closes.
                firstScan = true;
                if (!isError && retryListener != null) {
                    retryListener.onRetry();
                }
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
            }
        });
        alert.setView(view);
        alert.setCancelable(false);

        resultDialog = alert.create();
        // A transparent window background lets the custom layout's own shape show.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();
    }

    /**
     * Callback for the success dialog's OK button, reached through retryListener.
     */
    public interface RetryListener {
        void onRetry();
    }
}
