/*
 * VideoEncoder callback whose constructor and onFinished are empty, so a finished encode triggers
 * nothing.
 */
package app.cardscan.ui;

import encoder.VideoEncoder;

public class NoOpCallback implements VideoEncoder.Callback {
            public NoOpCallback(CardCameraFragment fragment) {
            }

            @Override
            public void onFinished() {
            }
        }
