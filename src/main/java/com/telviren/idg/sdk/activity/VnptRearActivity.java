/*
 * Runs a rear-only capture: a camera fragment with facing set to 1 and the card capture screen are
 * set up together. When the capture screen delivers the rear images, they are saved, the chosen
 * file is uploaded, card liveness is optionally checked, and the paths, hash, liveness result and
 * network status go back as a RESULT_OK intent. The background jobs share networkTimeout: once an
 * InterruptedIOException sets it, later requests are skipped and the result reports "timeout".
 * Permission handling follows the same dialogs as VnptOcrActivity but uses request code 20210.
 */
package com.telviren.idg.sdk.activity;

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
import androidx.fragment.app.FragmentTransaction;

import gb.LayoutIds;
import gb.StringIds;
import gb.ViewIds;

import app.idcapture.DialogHelper;
import app.idcapture.GlobalState;

import app.cardscan.ui.BaseFragment;
import app.cardscan.ui.CameraFragment;
import app.cardscan.ui.CardCameraFragment;
import app.cardscan.ui.CardCaptureFragment;

import sdk.result.IdgApi;

import util.FileUtils;
import util.ViewUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class VnptRearActivity extends BaseIdgActivity implements CardCaptureFragment.ResultListener {

  public FragmentTransaction fragmentTransaction;

  /**
   * Only the first element is checked, but a re-request sends back the permissions array from the
   * callback.
   */
  public String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
  /**
   * Written by the upload job and read by the liveness job; it keeps its initial value when the
   * upload is skipped or fails.
   */
  public String rearHash = "";
  /**
   * Set by any job that catches InterruptedIOException and cleared only when the result intent
   * reports the timeout.
   */
  public boolean networkTimeout = false;
  public String rearLivenessResult = "";

  public VnptRearActivity() {}

  @Override
  public int getLayoutId() {
    return LayoutIds.activityLayout;
  }

  /**
   * Requests camera permission the same way VnptOcrActivity does, then builds the camera and
   * capture fragments. Only the capture fragment gets this activity as its listener, and no guide,
   * QR or terms screen is shown.
   */
  @Override
  public void initialize() {
    if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
        DialogHelper.showConfirmDialog(this,
            getResources().getString(StringIds.permissionTitle),
            getResources().getString(StringIds.permissionRationale),
            new RearPermissionCallback(this));
      } else {
        // 20210 is the request code that onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, cameraPermissions, 20210);
      }
    }

    fragmentTransaction = getSupportFragmentManager().beginTransaction();

    cardCaptureFragment = CardCaptureFragment.newInstance();
    cardCaptureFragment.resultListener = this;

    BaseFragment fragment;
    if (ViewUtils.isCamera2Supported()) {
      ocrController = CardCameraFragment.newInstance();
      // facing is set to 1 before the fragment is attached, and set to 1 again after a
      // permission-driven restart.
      ocrController.facing = 1;
      fragment = ocrController;
    } else {
      cameraController = new CameraFragment();
      fragment = cameraController;
    }

    fragmentTransaction.add(ViewIds.cameraContainer, fragment, "CameraFragment");
    fragmentTransaction.add(ViewIds.uiContainer, cardCaptureFragment, "UIFragment");
    // Uses commit() here rather than the commitAllowingStateLoss() used in VnptOcrActivity.
    fragmentTransaction.commit();

    IdgApi.resetState();
  }

  /**
   * Unlike VnptOcrActivity, the camera is not paused here; cancel only closes the dialog, and
   * confirm ends the flow through finishWithResult.
   */
  @Override
  public void onBackPressed() {
    DialogHelper.showChoiceDialog(this, new DialogHelper.ConfirmListener() {
      @Override
      public void onCancel() {

      }

      @Override
      public void onConfirm() {
        finishWithResult();
      }
    });
  }

  /**
   * On a full grant it restarts the camera2 fragment if there is one and sets facing to 1 after
   * the restart call. On a denial, the first denied permission chooses between a re-request dialog
   * and a settings dialog, and cancel releases the card and finishes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == 20210) {
      Map<String, Integer> perms = new HashMap<>();
      int denied = 0;

      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          perms.put(permissions[i], grantResults[i]);
          denied += 1;
        }
      }

      if (denied == 0) {
        if (ocrController != null) {
          ocrController.restartCamera();
          ocrController.facing = 1;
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
                    ActivityCompat.requestPermissions(VnptRearActivity.this, permissions, 20210);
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
   * Uses the same job order as the rear path in VnptOcrActivity, minus the OCR request, the
   * flow-step update and the camera close. The final job moves to the UI thread with
   * runOnUiThread, then dismisses the dialog, builds the intent and finishes.
   */
  @Override
  public void onRearImagesReady(final Bitmap fullImage, final Bitmap previewImage) {
    if (ViewUtils.anyNullOrRecycled(fullImage, previewImage)) return;

    showLoadingDialog();

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        FileUtils.saveBitmap(VnptRearActivity.this, previewImage, "rear_preview");
        FileUtils.saveBitmap(VnptRearActivity.this, fullImage, "rear_full");
        previewImage.recycle();
        fullImage.recycle();
      }
    });

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        // With autoFocus on, the full image file is uploaded; otherwise the preview file is.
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
        // Liveness runs only when checkLivenessCard is set, and it reads the rearHash written by the
        // upload job.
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
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            dismissLoadingDialog();

            releaseCard();

            Intent data = new Intent();

            // Missing connectivity is reported in preference to a timeout, and the timeout flag is
            // cleared only when it is reported.
            if (!ViewUtils.isNetworkAvailable(VnptRearActivity.this)) {
              data.putExtra("NETWORK_PROBLEM", "no_connected");
            } else if (networkTimeout) {
              data.putExtra("NETWORK_PROBLEM", "timeout");
              networkTimeout = false;
            }

            data.putExtra("LIVENESS_CARD_REAR_RESULT", rearLivenessResult);
            data.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
            data.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
            data.putExtra("HASH_REAR", rearHash);
            data.putExtra("CLIENT_SESSION_RESULT", GlobalState.clientSession);

            setResult(Activity.RESULT_OK, data);
            finish();
          }
        });
      }
    });
  }
}
