package app.facecapture;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares {@link Size} instances based on their height.
 */
public class HeightComparator implements Comparator<Size> {
    /**
     * The CameraFragment argument is not used.
     */
    public HeightComparator(CameraFragment cameraFragment) {
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        // Orders sizes by ascending height. The subtraction cannot overflow for real image
        // heights.
        return lhs.getHeight() - rhs.getHeight();
    }
}
