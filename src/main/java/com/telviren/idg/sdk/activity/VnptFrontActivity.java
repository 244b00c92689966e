/*
 * Runs the front-side card capture screen. It asks for the camera permission and stacks a camera
 * fragment under either a help guide or the scan UI. Once the scan fragment hands back a full and
 * a cropped bitmap, background tasks save them, upload one, optionally check card liveness and run
 * front OCR. These tasks share the hash, is_network_timeout, livenessResult and infoResult fields,
 * each reading what earlier ones wrote, so they are posted in that order. A last task moves to the
 * UI thread and returns every result in an Intent with RESULT_OK before finishing.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cardscan.ui.BaseFragment;
import app.cardscan.ui.CameraFragment;
import app.cardscan.ui.CardCameraFragment;
import app.cardscan.ui.CardScanFragment;
import app.cardscan.ui.HelpCardGuideFragment;
import app.idcapture.DialogHelper;
import app.idcapture.DocumentType;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.FileUtils;
import util.ViewUtils;

import sdk.result.IdgApi;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VnptFrontActivity extends BaseIdgActivity implements CardScanFragment.CardImagesCallback, HelpCardGuideFragment.DoneCallback {
	public static final int DEFAULT_STATUS = 0;
	public FragmentManager fragmentManager;
	public FragmentTransaction fragmentTransaction;
	public String[] permissions = {Manifest.permission.CAMERA};
	/**
	 * infoResult, hash and livenessResult start empty, so a skipped or failed network step leaves
	 * "" in the returned extras rather than null.
	 */
	public String infoResult = "";
	public String hash = "";
	public String livenessResult = "";
	/**
	 * Set by any background task that catches InterruptedIOException. Later tasks skip their
	 * network call while it is true, and returnResult reports it as a timeout and then clears it.
	 */
	public boolean is_network_timeout = false;
	/**
	 * The OCR task overwrites this from GlobalState.documentType before each call. It keeps its
	 * last value when documentType matches none of the five listed types.
	 */
	public int expectedDocType = -1;
	/**
	 * Once set to true, nothing in this class resets it for the life of the activity.
	 */
	public boolean termsDialogShown = false;

    @Override
    public int getLayoutId() {
        return LayoutIds.frontActivity;
    }

    @Override
	public void initialize() {
		// Request for camera permission.
		if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
			// If the user has denied before, a rationale dialog is shown first; otherwise the
			// system prompt is raised directly. Setup continues either way, so the camera fragment
			// is added before any grant arrives.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
				DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.permissionTitle), getResources().getString(StringIds.permissionRationale), new FrontPermissionCallback(this));
			} else {
				// Request code 20190 is the one onRequestPermissionsResult matches.
				ActivityCompat.requestPermissions(this, permissions, 20190);
			}
		}

		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		(cardGuideFragment = HelpCardGuideFragment.newInstance()).callback = this;
		(cardScanFragment = CardScanFragment.newInstance()).imagesCallback = this;
		BaseFragment fragment = null;
		// Only one of ocrController and cameraController is set here, which is why showTermsDialog
		// and the permission result check ocrController for null.
		if (ViewUtils.isCamera2Supported()) {
			fragment = CardCameraFragment.newInstance();
			ocrController = (CardCameraFragment) fragment;
		} else {
			fragment = new CameraFragment();
			cameraController = (CameraFragment) fragment;
		}
		fragmentTransaction.add(ViewIds.cameraContainer, fragment, "CameraFragment");
		// With autoFocus set, the help guide is shown first and the scan UI arrives later through
		// onDone. Otherwise the scan UI is shown right away.
		if (GlobalState.autoFocus) {
			fragmentTransaction.add(ViewIds.uiContainer, cardGuideFragment, "UIFragment");
		} else {
			fragmentTransaction.add(ViewIds.uiContainer, cardScanFragment, "UIFragment");
			// If the camera is not yet granted, this call does nothing, and it is retried from the
			// permission result.
			showTermsDialog();
		}
		fragmentTransaction.commit();
		IdgApi.resetState();
	}

	public final void returnResult() {
		releaseCard();
		Intent output = new Intent();
		output.putExtra("INFO_RESULT", infoResult);
		// When there is no connection, that is reported and takes priority over a timeout. The
		// timeout flag is only cleared when it is the problem reported. With a working network and
		// no timeout, NETWORK_PROBLEM is left out.
		if (!ViewUtils.isNetworkAvailable(this)) {
			output.putExtra("NETWORK_PROBLEM", "no_connected");
		} else if (is_network_timeout) {
			output.putExtra("NETWORK_PROBLEM", "timeout");
			is_network_timeout = false;
		}
		output.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessResult);
		// These paths use the same names the save task wrote, front_preview and front_full.
		output.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
		output.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
		output.putExtra("HASH_FRONT", hash);
		// CROP_PARAM is sent as "a,b" from the first two cropParams entries.
		output.putExtra("CROP_PARAM", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
		// flowStep is set to Done while building the extra, so global state and the returned
		// LAST_STEP agree.
		output.putExtra("LAST_STEP", GlobalState.flowStep = FlowStep.Done.getValue());
		output.putExtra("CLIENT_SESSION_RESULT", GlobalState.clientSession);
		if (GlobalState.enableWatermark) {
			output.putExtra("TOKEN_WATERMARK_RESULT", GlobalState.watermarkToken);
		}
		setResult(Activity.RESULT_OK, output);
		finish();
	}

	/**
	 * Runs only when the camera is granted and an upload is in progress. The termsDialogShown
	 * guard shows the terms dialog at most once per activity, even though this is called from
	 * initialize, onDone and the permission result.
	 */
	public final void showTermsDialog() {
		if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			// If the camera is not granted or showRequiredPermissionDecree is false, the method
			// returns without setting termsDialogShown, so a later call can still show the dialog.
			if (GlobalState.showRequiredPermissionDecree) {
				if (!termsDialogShown) {
					termsDialogShown = true;
					DialogHelper.showTermsDialog(this, getString(StringIds.termsMessage), new DialogHelper.ConfirmListener() {
						@Override
						public void onConfirm() {
							// Confirming resumes the Camera2 fragment. With the older camera
							// fragment, ocrController is null and confirming does nothing else.
							if (ocrController != null) {
								ocrController.setResumed(true);
							}
						}

						@Override
						public void onCancel() {
							// Declining the terms ends the activity through finishWithResult.
							finishWithResult();
						}
					});
				}
			}
		}
	}

	@Override
	public void onFrontImagesReady(final Bitmap full, final Bitmap cropped) {
		// A missing or recycled picture is ignored, so the pipeline starts only with both images.
		if (ViewUtils.anyNullOrRecycled(full, cropped)) {
			return;
		}
		// The loading dialog stays up until the last posted task dismisses it on the UI thread.
		showLoadingDialog();
		GlobalState.flowStep = FlowStep.Processing.getValue();
		// Save captured images to internal storage
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				FileUtils.saveBitmap(VnptFrontActivity.this, cropped, "front_preview");
				FileUtils.saveBitmap(VnptFrontActivity.this, full, "front_full");
				// Both bitmaps are recycled right after saving. The following tasks use the saved
				// files by name, not the bitmaps.
				cropped.recycle();
				full.recycle();
			}
		});
		// Upload front face image to SDK server.
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// autoFocus mode uploads the full image, otherwise the cropped preview. On any
					// failure hash keeps its previous value, and only a timeout sets the flag.
					hash = IdgApi.uploadFrontImage(getApplicationContext(), GlobalState.autoFocus ? "front_full" : "front_preview");
				} catch (InterruptedIOException e) {
					is_network_timeout = true;
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
		// Call liveness card detection api
		backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (GlobalState.checkLivenessCard) {
					try {
						// Liveness uses the hash from the upload task and is skipped once a
						// timeout has been recorded.
						if (!is_network_timeout) {
							livenessResult = IdgApi.cardLiveness(hash);
						}
					} catch (InterruptedIOException e) {
						is_network_timeout = true;
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
        });
		// Call front ocr api
		backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
				try {
					// Maps the document type to the value passed to ocrFrontId: passport 5,
					// military card 7, driver licence 6, chip identity card 9, plain identity card
					// -1.
					if(GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue()){
						expectedDocType = -1;
					}
					if(GlobalState.documentType == DocumentType.PASSPORT.getValue()){
						expectedDocType = 5;
					}
					if(GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()){
						expectedDocType = 7;
					}
					if(GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()){
						expectedDocType = 6;
					}
					if(GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()){
						expectedDocType = 9;
					}
					// Each branch compares expectedDocType with the value assigned for the same
					// type above. On a mismatch infoResult gets the mismatch text and OCR is
					// skipped; the return leaves only this task.
					if(GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue()){
						if (expectedDocType == -1) {
						}else{
							infoResult = getResources().getString(StringIds.documentTypeMismatch) ;
							// The final UI post below returns the result.
							return;
						}
					}else if(GlobalState.documentType == DocumentType.PASSPORT.getValue()){
						if (expectedDocType == 5) {
						}else{
							infoResult = getResources().getString(StringIds.documentTypeMismatch) ;
							return;
						}
					}else if(GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()){
						if (expectedDocType == 7) {
						}else{
							infoResult = getResources().getString(StringIds.documentTypeMismatch) ;
							return;
						}
					}else if(GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()){
						if (expectedDocType == 6) {
						}else{
							infoResult = getResources().getString(StringIds.documentTypeMismatch) ;
							return;
						}
					}
					else if(GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()){
						if (expectedDocType == 9) {
						}else{
							infoResult = getResources().getString(StringIds.documentTypeMismatch) ;
							return;
						}
					}
					// After a timeout OCR is skipped, so infoResult stays as it was and
					// returnResult reports a timeout.
					if (!is_network_timeout) {
						infoResult = IdgApi.ocrFrontId(expectedDocType);
					}
				} catch (InterruptedIOException e) {
					is_network_timeout = true;
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        });
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted last so it runs after the OCR task. It runs even when earlier tasks
				// failed, so a result is always returned once both images arrive.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						returnResult();
					}
				});
			}
		});
	}

    @Override
    public void onDone() {
        // Called when the help guide is finished. It swaps the scan fragment into the UI
        // container, and commitAllowingStateLoss lets the swap go through even after the activity
        // state was saved.
        CardScanFragment fragment = cardScanFragment;
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(ViewIds.uiContainer, fragment);
        fragmentTransaction.commitAllowingStateLoss();

        // The autoFocus path skipped the terms dialog in initialize, so it is tried here.
        showTermsDialog();
    }

    @Override
    public void onBackPressed() {
        // Only a confirmed choice leaves the screen; cancelling keeps the capture running.
        DialogHelper.showChoiceDialog(this, new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                finishWithResult();
            }

            @Override
            public void onCancel() {
            }
        });
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 20190) {
			// Zero denied entries means every requested
			// permission was granted.
			Map<String, Integer> perms = new HashMap<>();
			int denied = 0;
			// perms collects only denied entries. An empty grantResults array also gives zero
			// denials and takes the granted path.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					perms.put(permissions[i], grantResults[i]);
					denied++;
				}
			}
			if (denied == 0) {
				// With the older camera fragment ocrController is null, so neither the restart nor
				// the terms dialog happens here.
				if (ocrController != null) {
					// The camera fragment is added in both modes, so it opens now. In autoFocus mode
					// the guide is still in front and the pipeline starts from onDone.
					ocrController.restartCamera();
					if (!GlobalState.autoFocus) {
						showTermsDialog();
					}
				}
			} else {
				// If user don't allow to use camera, show alert dialog
				for (Map.Entry<String, Integer> entry : perms.entrySet()) {
					// With a rationale allowed, confirming asks again with the same permission
					// array. The loop breaks after the first denied entry, so at most one dialog
					// is shown.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
						DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.permissionTitle), getResources().getString(StringIds.permissionRationale), new DialogHelper.ConfirmListener() {
							@Override
							public void onConfirm() {
								ActivityCompat.requestPermissions(VnptFrontActivity.this, permissions, 20190);
							}

							@Override
							public void onCancel() {
								// Cancelling finishes without calling setResult here.
								releaseCard();
								finish();
							}
						});
					} else {
						// Without a rationale, confirming opens this app's details screen in
						// Settings. The activity stays open behind it and does not ask again here.
						DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.permissionTitle), getResources().getString(StringIds.permissionSettings), new DialogHelper.ConfirmListener() {
							@Override
							public void onConfirm() {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}

							@Override
							public void onCancel() {
								releaseCard();
								finish();
							}
						});
					}
					break;
				}
			}
		}
	}
}
