/*
 * Orders sizes by width, widest first: rhs minus lhs is negative when the left size is wider.
 */
package app.cardscan.ui;

import android.util.Size;

import java.util.Comparator;

public class WidthComparator implements Comparator<Size> {
    public WidthComparator(PortraitCameraFragment cameraFragment) {
    }

    @Override
        public int compare(Size lhs, Size rhs) {
           return rhs.getWidth() - lhs.getWidth();
        }
    }
