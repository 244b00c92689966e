package com.telviren.idg.sdk.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The on-screen QR frame set through setRect, mapped onto the camera's preview. */
@RunWith(RobolectricTestRunner.class)
public class MyZXingScannerViewTest {

    @Test
    public void portraitViewRectMapsOntoTheLandscapePreview() {
        MyZXingScannerView view = new MyZXingScannerView(RuntimeEnvironment.getApplication());
        // A portrait view over a landscape preview: the view's left half is the preview's lower half.
        view.layout(0, 0, 480, 640);
        view.setRect(new Rect(0, 0, 240, 640));
        // Turned a quarter: view x 0..240 of 480 becomes preview y 240..480, and view y 0..640
        // spans preview x 0..640.
        assertEquals(new Rect(0, 240, 640, 480), view.getFramingRectInPreview(640, 480));
    }
}
