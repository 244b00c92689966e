/*
 * Orders sizes by height, smallest first: lhs minus rhs is negative when the left size is shorter.
 */
package app.cardscan.ui;

import android.util.Size;

import java.util.Comparator;

public class HeightComparator implements Comparator<Size> {

    public HeightComparator(CardCameraFragment cameraFragment) {
        }

        @Override
        public int compare(Size lhs, Size rhs) {
            return lhs.getHeight() - rhs.getHeight();
        }
    }
