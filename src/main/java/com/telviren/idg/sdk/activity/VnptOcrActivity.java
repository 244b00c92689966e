/*
 * Runs a card capture flow in which camera and UI fragments are swapped in one container pair, and
 * an optional guide, QR or scan screen comes first. Front and rear images arrive through fragment
 * callbacks. Each image pair is saved to files and uploaded on the background handler, optionally
 * checked for card liveness, and followed by an OCR info request. The resulting hashes, results,
 * file paths and network status go back to the caller as a RESULT_OK intent. Background jobs share
 * the networkTimeout flag: once one request throws InterruptedIOException, later requests that
 * check the flag are skipped and the result reports "timeout". Screen changes go through
 * showFragment, which uses the "UIFragment" and "CameraFragment" tags and the one-shot
 * showCameraFragment flag that callers set before calling it.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import gb.LayoutIds;
import gb.StringIds;
import gb.ViewIds;

import app.idcapture.DialogHelper;
import app.idcapture.DocumentType;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.GuideMode;
import app.idcapture.ScreenPhase;

import app.cardscan.ui.BaseFragment;
import app.cardscan.ui.CameraFragment;
import app.cardscan.ui.CardCameraFragment;
import app.cardscan.ui.CardCaptureFragment;
import app.cardscan.ui.CardScanFragment;
import app.cardscan.ui.HelpCardGuideFragment;
import app.cardscan.ui.QrScanFragment;

import listener.ResultListener;

import sdk.result.IdgApi;

import util.FileUtils;
import util.ViewUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class VnptOcrActivity extends BaseIdgActivity implements
    CardScanFragment.CardImagesCallback,
    CardCaptureFragment.ResultListener,
    HelpCardGuideFragment.DoneCallback,
    QrScanFragment.RetryListener,
    ResultListener {

  /**
   * Set in initialize and cleared in onDestroy; showFragment fetches it again when it is null.
   */
  public FragmentManager fragmentManager;
  public FragmentTransaction fragmentTransaction;

  /**
   * Only the first element is checked, but requestPermissions asks for the whole array.
   */
  public String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
  /**
   * Filled by fetchInfoResult on a background job and returned as INFO_RESULT; it keeps its
   * initial value when the request is skipped or fails.
   */
  public String infoResult = "";
  /**
   * Front and rear hashes are stored by the upload jobs and passed to cardLiveness by the jobs
   * queued after them.
   */
  public String frontHash = "";
  public String rearHash = "";
  public String frontLivenessResult = "";
  public String rearLivenessResult = "";
  /**
   * Written from background jobs and read by later jobs and by returnResult; it is reset only when
   * returnResult reports the timeout.
   */
  public boolean networkTimeout = false;
  /**
   * One-shot request for showFragment to attach the camera fragment in the same transaction;
   * showFragment clears it after use.
   */
  public boolean showCameraFragment = false;
  public boolean termsDialogShown = false;

  // Requests the OCR info result unless a previous request already timed out.
  public static void fetchInfoResult(VnptOcrActivity activity) {
    try {
      if (!activity.networkTimeout) {
        activity.infoResult = IdgApi.ocrId();
      }
    }
    catch (InterruptedIOException e) {
      activity.networkTimeout = true;
      e.printStackTrace();
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.activityLayout;
  }

  @Override
  public void initialize() {
    // A missing camera permission either opens a rationale dialog whose answer goes to
    // OcrPermissionCallback or is requested directly. Setup continues in both cases, so the
    // fragments exist when onRequestPermissionsResult restarts the camera.
    if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
        DialogHelper.showConfirmDialog(this,
            getResources().getString(StringIds.permissionTitle),
            getResources().getString(StringIds.permissionRationale),
            new OcrPermissionCallback(this));
      } else {
        // 20190 is the request code that onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, cameraPermissions, 20190);
      }
    }

    fragmentManager = getSupportFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();

    // Every screen fragment is created here with this activity as its listener, so later
    // showFragment calls reuse these instances.
    cardScanFragment = CardScanFragment.newInstance();
    cardScanFragment.imagesCallback = this;

    cardCaptureFragment = CardCaptureFragment.newInstance();
    cardCaptureFragment.resultListener = this;

    qrScanFragment = QrScanFragment.newInstance();
    qrScanFragment.retryListener = this;

    cardGuideFragment = HelpCardGuideFragment.newInstance();
    cardGuideFragment.callback = this;

    // The camera2 check picks one camera controller; only one of ocrController and
    // cameraController is assigned here, which is why later code null-checks ocrController.
    if (ViewUtils.isCamera2Supported()) {
      ocrController = CardCameraFragment.newInstance();
      ocrController.resultListener = this;
    } else {
      cameraController = new CameraFragment();
    }

    // With showTutorial on, only the guide UI is added and no camera fragment is attached. For a
    // chip ID card with tracking on, the QR screen is shown first, also without a camera.
    if (GlobalState.showTutorial) {
      fragmentTransaction.add(ViewIds.uiContainer, cardGuideFragment, "UIFragment");
    } else {
      if (GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() && GlobalState.enableScanQr) {
        fragmentTransaction.add(ViewIds.uiContainer, qrScanFragment, "UIFragment");
      } else {
        if (ViewUtils.isCamera2Supported()) {
          fragmentTransaction.add(ViewIds.cameraContainer, ocrController, "CameraFragment");
        } else {
          fragmentTransaction.add(ViewIds.cameraContainer, cameraController, "CameraFragment");
        }
        fragmentTransaction.add(ViewIds.uiContainer, cardScanFragment, "UIFragment");
      }
      // The terms dialog is offered only off the tutorial path here; after the guide, onDone
      // offers it.
      showTermsDialog();
    }

    // commitAllowingStateLoss lets the transaction commit even after the activity state has been
    // saved, at the cost that these changes may be lost on restore.
    fragmentTransaction.commitAllowingStateLoss();

    IdgApi.resetState();
  }

  /**
   * Puts the given fragment into the UI container. It replaces any fragment tagged UIFragment or
   * adds one if none exists, and it first attaches the camera fragment when showCameraFragment is
   * set. Example: onRetry sets the flag, so one transaction adds the camera and replaces the QR
   * screen with cardScanFragment, and clearing the flag keeps a later call from adding the camera
   * twice.
   */
  public final void showFragment(BaseFragment fragment) {
    if (fragmentManager == null) {
      fragmentManager = getSupportFragmentManager();
    }

    FragmentTransaction transaction = fragmentManager.beginTransaction();

    Fragment UIFragment = fragmentManager.findFragmentByTag("UIFragment");
    if (showCameraFragment) {
      if (ViewUtils.isCamera2Supported()) {
        transaction.add(ViewIds.cameraContainer, ocrController, "CameraFragment");
      } else {
        transaction.add(ViewIds.cameraContainer, cameraController, "CameraFragment");
      }
      showCameraFragment = false;
    }

    if (UIFragment != null) {
      transaction.replace(ViewIds.uiContainer, fragment, "UIFragment");
    } else {
      transaction.add(ViewIds.uiContainer, fragment, "UIFragment");
    }

    transaction.commitAllowingStateLoss();
  }

  /**
   * Called when liveness reports TIME_EXCEED. It removes the current camera fragment and creates a
   * fresh one that is not yet attached, then shows the guide. The new camera is attached only when
   * onDone or onRetry later sets showCameraFragment.
   */
  public void onTimeExceeded() {
    if (ViewUtils.isCamera2Supported()) {
      fragmentManager.beginTransaction().remove(ocrController).commitAllowingStateLoss();
      ocrController = CardCameraFragment.newInstance();
      ocrController.resultListener = this;
    } else {
      fragmentManager.beginTransaction().remove(cameraController).commitAllowingStateLoss();
      cameraController = new CameraFragment();
    }

    // A QR fragment whose retryListener is null is replaced by a new one wired to this activity.
    if (GlobalState.enableScanQr && qrScanFragment != null) {
      if (qrScanFragment.retryListener == null) {
        qrScanFragment = QrScanFragment.newInstance();
        qrScanFragment.retryListener = this;
      }
    }

    showFragment(cardGuideFragment);
  }

  /**
   * Builds the result intent from the fields filled by the background jobs, then finishes. The
   * missing-connection check comes first, so with no connection the result says no_connected even
   * if a timeout also happened.
   */
  public final void returnResult() {
    releaseCard();

    Intent data = new Intent();
    data.putExtra("INFO_RESULT", infoResult);
    if (!ViewUtils.isNetworkAvailable(this)) {
      data.putExtra("NETWORK_PROBLEM", "no_connected");
    } else if (networkTimeout) {
      data.putExtra("NETWORK_PROBLEM", "timeout");
      networkTimeout = false;
    }

    data.putExtra("LIVENESS_CARD_FRONT_RESULT", frontLivenessResult);
    data.putExtra("LIVENESS_CARD_REAR_RESULT", rearLivenessResult);
    data.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
    data.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
    data.putExtra("HASH_FRONT", frontHash);

    // Rear paths and hash are added only for the same three two-sided types that
    // onFrontImagesReady routes to rear capture.
    if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue() || GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() || GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
      data.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
      data.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
      data.putExtra("HASH_REAR", rearHash);
    }

    // The first two crop values are joined as "a,b".
    data.putExtra("CROP_PARAM", cropParams[0] + "," + cropParams[1]);

    if (GlobalState.enableRecordingOcr) {
      String path = FileUtils.getVideoPath(this, "video_ocr.mp4");
      data.putExtra("VIDEO_RECORDING_OCR_PATH", path);
    }

    data.putExtra("CLIENT_SESSION_RESULT", GlobalState.clientSession);
    if (!ViewUtils.isEmpty(GlobalState.qrCode)) {
      data.putExtra("QR_CODE_RESULT", GlobalState.qrCode);
    }
    // The flow step is set to Done before it is copied into LAST_STEP.
    GlobalState.flowStep = FlowStep.Done.getValue();
    data.putExtra("LAST_STEP", GlobalState.flowStep);

    if (GlobalState.enableWatermark) {
      data.putExtra("TOKEN_WATERMARK_RESULT", GlobalState.watermarkToken);
    }

    setResult(Activity.RESULT_OK, data);
    finish();
  }

  /**
   * Shows nothing until camera permission is granted; onRequestPermissionsResult calls this again
   * after a grant when ocrController exists and showTutorial is off. Cancel ends the flow through
   * finishWithResult, and confirm resumes the camera2 fragment if there is one.
   */
  public final void showTermsDialog() {
    if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
      // termsDialogShown makes sure the terms dialog appears at most once for each activity
      // instance.
      if (GlobalState.showRequiredPermissionDecree && !termsDialogShown) {
        termsDialogShown = true;
        DialogHelper.showTermsDialog(this, getString(StringIds.termsMessage), new DialogHelper.ConfirmListener() {
          @Override
          public void onCancel() {
            finishWithResult();
          }

          @Override
          public void onConfirm() {
            CardCameraFragment fragment = ocrController;
            if (fragment != null) fragment.setResumed(true);
          }
        });
      }
    }
  }

  /**
   * Handles the front side and returns early if either bitmap is null or recycled. It then queues
   * the save, upload and optional liveness jobs in that order: the upload reads the file the save
   * wrote, and liveness reads the frontHash the upload stored.
   */
  @Override
  public void onFrontImagesReady(final Bitmap fullImage, final Bitmap previewImage) {
    if (ViewUtils.anyNullOrRecycled(fullImage, previewImage)) return;

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        FileUtils.saveBitmap(VnptOcrActivity.this, previewImage, "front_preview");
        FileUtils.saveBitmap(VnptOcrActivity.this, fullImage, "front_full");
        // Both bitmaps are recycled in the same job right after saving, so callers must not use
        // them after this callback.
        previewImage.recycle();
        fullImage.recycle();
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        // With autoFocus on, the full image file is uploaded; otherwise the preview file is.
        String fileName = GlobalState.autoFocus ? "front_full" : "front_preview";
        try {
          frontHash = IdgApi.uploadFrontImage(getApplicationContext(), fileName);
        } catch (InterruptedIOException e) {
          networkTimeout = true;
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        // Card liveness runs only when checkLivenessCard is set. Otherwise frontLivenessResult stays
        // "".
        if (GlobalState.checkLivenessCard) {
          try {
            if (!networkTimeout) {
              frontLivenessResult = IdgApi.cardLiveness(frontHash);
            }
          } catch (InterruptedIOException e) {
            networkTimeout = true;
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });

    // Two-sided documents move on to rear capture, while passport and driver license finish after
    // the front. Any other document type only queues the front jobs and stays on the current
    // screen.
    if (GlobalState.documentType == DocumentType.IDENTITY_CARD.getValue() || GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() || GlobalState.documentType == DocumentType.MILITARY_CARD.getValue()) {
      showFragment(cardCaptureFragment);
    } else if (GlobalState.documentType == DocumentType.PASSPORT.getValue() || GlobalState.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
      // Single-sided documents finish right after the front side.
      if (ocrController != null) {
        ocrController.closeCamera();
      }
      GlobalState.flowStep = FlowStep.Processing.getValue();
      showLoadingDialog();

      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          fetchInfoResult(VnptOcrActivity.this);
        }
      });

      // Queued after the OCR job, so the result is built once infoResult has been set.
      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          dismissLoadingDialog();
          returnResult();
        }
      });
    }
  }

  /**
   * Called when the guide finishes. Chip ID cards with QR scanning go to the QR screen. Other
   * documents get the camera attached through showCameraFragment together with the scan screen,
   * and the terms dialog is offered afterward.
   */
  @Override
  public void onDone() {
    BaseFragment fragment;
    if (GlobalState.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() && GlobalState.enableScanQr) {
      fragment = qrScanFragment;
    } else {
      showCameraFragment = true;
      fragment = cardScanFragment;
    }

    showFragment(fragment);
    showTermsDialog();
  }

  /**
   * Called when the QR screen asks to retry; it attaches the camera and shows the scan screen in
   * one transaction.
   */
  @Override
  public void onRetry() {
    showCameraFragment = true;
    showFragment(cardScanFragment);
  }

  /**
   * On the result screen, back returns the collected result at once. Elsewhere the camera2 preview
   * pauses while the choice dialog is open, resumes on cancel, and the flow ends through
   * finishWithResult on confirm.
   */
  @Override
  public void onBackPressed() {
    if (BaseFragment.screenPhase == ScreenPhase.RESULT.getValue()) {
      returnResult();
      return;
    }
    if (ocrController != null) ocrController.setResumed(false);
    DialogHelper.showChoiceDialog(this, new DialogHelper.ConfirmListener() {
      @Override
      public void onCancel() {
        if (ocrController != null) ocrController.setResumed(true);
      }

      @Override
      public void onConfirm() {
        finishWithResult();
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the fragment references, so a later showFragment call fetches the manager again.
    fragmentManager = null;
    fragmentTransaction = null;
  }

  /**
   * Handles only request code 20190. Denied permissions are collected into a map, and only the
   * first entry from its iterator drives the dialog. If a rationale should be shown, confirm
   * requests the same permissions array again; otherwise confirm opens the app's details page in
   * system settings. Cancel in either dialog releases the card and calls finish directly instead
   * of finishWithResult.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == 20190) {
      Map<String, Integer> perms = new HashMap<>();
      int denied = 0;

      // Example: when CAMERA alone is denied, denied becomes 1 and the map holds only the CAMERA
      // entry.
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          perms.put(permissions[i], grantResults[i]);
          denied += 1;
        }
      }

      // When everything is granted, the camera restarts only in manual capture mode, because
      // showTutorial attaches no camera fragment.
      if (denied == 0) {
        if (ocrController != null) {
          if (!GlobalState.showTutorial) {
            ocrController.restartCamera();
            showTermsDialog();
          }
        }
      } else {
        Iterator<Map.Entry<String, Integer>> iterator = perms.entrySet().iterator();
        if (iterator.hasNext()) {
          String permission = iterator.next().getKey();

          if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            DialogHelper.showConfirmDialog(this,
                getResources().getString(StringIds.permissionTitle),
                getResources().getString(StringIds.permissionRationale),
                new DialogHelper.ConfirmListener() {
                  @Override
                  public void onCancel() {
                    releaseCard();
                    finish();
                  }

                  @Override
                  public void onConfirm() {
                    ActivityCompat.requestPermissions(VnptOcrActivity.this, permissions, 20190);
                  }
                });

          } else {
            DialogHelper.showConfirmDialog(this,
                getResources().getString(StringIds.permissionTitle),
                getResources().getString(StringIds.permissionSettings),
                new DialogHelper.ConfirmListener() {
                  @Override
                  public void onCancel() {
                    releaseCard();
                    finish();
                  }

                  @Override
                  public void onConfirm() {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                  }
                });
          }
        }
      }
    }
  }

  /**
   * Routes camera status updates. TIME_EXCEED resets the flow through onTimeExceeded for either
   * side. Otherwise, in Advance mode side 0 goes to the scan screen and side 1 to the capture
   * screen, and in MediumFlip mode only side 0 updates the flip hint. Any other mode ignores the
   * update.
   */
  @Override
  public void onLivenessResult(Utils.Status state, boolean passed, int side) {
    if (state == Utils.Status.TIME_EXCEED) {
      onTimeExceeded();
      return;
    }
    if (GlobalState.guideMode == GuideMode.Advance.getValue()) {
      if (side == 0) {
        cardScanFragment.handleCardResult(state, passed);
      } else if (side == 1) {
        cardCaptureFragment.onCardStateChanged(state, passed);
      }
    } else if (GlobalState.guideMode == GuideMode.MediumFlip.getValue() && side == 0) {
      cardScanFragment.updateFlipHint(state);
    }
  }

  /**
   * Handles the rear side. It shows the loading dialog and closes the camera at once, then queues
   * the save, upload, liveness, OCR and result jobs. Each network job skips its request once
   * networkTimeout is set, yet the result job still runs, so the caller gets a result marked
   * timeout.
   */
  @Override
  public void onRearImagesReady(final Bitmap fullImage, final Bitmap previewImage) {
    if (ViewUtils.anyNullOrRecycled(fullImage, previewImage)) return;

    GlobalState.flowStep = FlowStep.Processing.getValue();
    showLoadingDialog();
    if (ocrController != null) ocrController.closeCamera();

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        FileUtils.saveBitmap(VnptOcrActivity.this, previewImage, "rear_preview");
        FileUtils.saveBitmap(VnptOcrActivity.this, fullImage, "rear_full");
        previewImage.recycle();
        fullImage.recycle();
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        String fileName = GlobalState.autoFocus ? "rear_full" : "rear_preview";
        try {
          if (!networkTimeout) {
            rearHash = IdgApi.uploadBackImage(getApplicationContext(), fileName);
          }
        } catch (InterruptedIOException e) {
          networkTimeout = true;
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        if (GlobalState.checkLivenessCard) {
          try {
            if (!networkTimeout) {
              rearLivenessResult = IdgApi.cardLiveness(rearHash);
            }
          } catch (InterruptedIOException e) {
            networkTimeout = true;
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        fetchInfoResult(VnptOcrActivity.this);
      }
    });

    // Posted last, so returnResult runs only after the OCR request above has finished.
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        dismissLoadingDialog();
        returnResult();
      }
    });
  }
}
