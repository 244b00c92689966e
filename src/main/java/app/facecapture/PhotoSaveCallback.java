/*
 * Handles the JPEG from the camera's takePicture. It rotates the image by the fragment's
 * rotationDegrees, writes it to a new file, optionally sets the EXIF Make tag and adds the path to
 * savedFilePaths. At capture step 1 it also writes the encrypted GlobalState.eventLog to a
 * ".3dobj" file. It then advances captureStep on the UI thread: from 0 it restarts preview and
 * frame processing, and from 1 it either feeds recorded frames to the video encoder or finishes
 * capture. If the JPEG write fails, a toast is shown and the step does not change.
 */
package app.facecapture;

import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import app.idcapture.GlobalState;
import app.callback.ResultListener;
import util.CameraUtils;
import app.util.ExifEditor;

public class PhotoSaveCallback implements Camera.PictureCallback {
    public final FaceCaptureFragment fragment;

    public PhotoSaveCallback(FaceCaptureFragment captureFragment) {
        fragment = captureFragment;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        int rotation = CameraUtils.computeExifOrientation((int) fragment.rotationDegrees, true);

        File pictureFile = null;
        Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        // The orientation code is turned into a Matrix, and createBitmap with filtering applies it
        // to produce the rotated copy that gets saved.
        Matrix matrix = CameraUtils.decodeExifOrientation(rotation);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        try {
            File outputFile = fragment.createOutputFile("jpg");
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                // Quality 100 is the maximum JPEG quality. The finally block closes the stream
                // even if compress or flush throws.
                rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            // The Make EXIF tag is written only when the global addMetadataImage flag is set and the
            // activity is attached.
            if (GlobalState.addMetadataImage && fragment.getActivity() != null) {
                ExifEditor exifEditor = new ExifEditor(fragment.getActivity(), outputFile.getAbsoluteFile());
                exifEditor.setAttribute("Make", "ExampleVendor");
                exifEditor.saveAttributes();
            }

            // Set only after the JPEG and any EXIF edit succeed; an IOException leaves it null and
            // sends the flow to the toast branch.
            pictureFile = outputFile;
        } catch (IOException e) {
            Log.e(fragment.logTag, "Unable to write JPEG image to file", e);
            e.printStackTrace();
        }

        if (pictureFile != null) {
            fragment.savedFilePaths.add(pictureFile.getAbsolutePath());
            Log.d(fragment.logTag, "Image saved: " + pictureFile.getAbsolutePath());

            // Only the second photo, taken at step 1, gets the encrypted report file saved next to
            // it.
            if (fragment.captureStep == 1) {
                String content = Face3DWrapper.encryptReport(GlobalState.eventLog);

                boolean is3DObjectSaved = false;

                File file = fragment.createOutputFile("3dobj");
                try {
                    FileWriter writer = new FileWriter(file);
                    try {
                        writer.append(content);
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                    // Reached only when writing and closing both succeeded, so a failed report
                    // write is never added to savedFilePaths.
                    is3DObjectSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (is3DObjectSaved) {
                    fragment.savedFilePaths.add(file.getAbsolutePath());
                    Log.d(fragment.logTag, "3DObject saved: " + file.getAbsolutePath());
                }
            }

            // Step changes and listener calls run on the UI thread, and they are skipped entirely
            // if the fragment has been detached.
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // takePicture stops the camera preview, so step 0 restarts it, moves to
                        // step 1, reports it and resumes frame analysis for the second photo.
                        if (fragment.captureStep == 0) {
                            fragment.camera.startPreview();
                            fragment.captureStep = 1;
                            ResultListener listener = fragment.resultListener;
                            if (listener != null) {
                                listener.onProgress(fragment.captureStep);
                            }
                            FaceCaptureFragment.setFrameProcessing(fragment, true);
                        } else if (fragment.captureStep == 1) {
                            fragment.captureStep = 2;
                            ResultListener listener = fragment.resultListener;
                            if (listener != null) {
                                listener.onProgress(fragment.captureStep);
                            }

                            // All stored frames are handed to the video encoder in order. Its
                            // state is set to 2 just before the last frame so it can tell when the
                            // sequence ends.
                            if (GlobalState.enableRecordingVideo) {
                                for (int i = 0; i < fragment.capturedFrames.size(); i++) {
                                    if (i == fragment.capturedFrames.size() - 1) {
                                        fragment.videoEncoder.state = 2;
                                    }

                                    Bitmap bitmap = fragment.capturedFrames.get(i);
                                    fragment.videoEncoder.encodeFrame(bitmap);
                                }
                            } else {
                                FaceCaptureFragment.finishCapture(fragment);
                            }
                        }
                    }
                });
            }
        } else {
            // The photo could not be saved, so the user is asked to retry and captureStep stays
            // where it was.
            Toast.makeText(fragment.getContext(), "Please try again!", Toast.LENGTH_SHORT).show();
        }
    }
}
