/*
 * Starts the face wrapper, encrypts a twenty-line log, checks the shape of the report, then
 * releases the wrapper.
 */
package ai.icenter.face3d.native_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The face wrapper's report, built over the native library (the stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class NativeWrappersTest {

    @Test
    public void faceReportIsOneLineOfCipherTextThenTheWrappedKey() {
        Face3DWrapper.start(RuntimeEnvironment.getApplication(), new Face3DConfig(120));
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 20; i++) log.append("event ").append(i).append('\n');

        // Splitting on a blank line must give exactly two parts, and the first must hold no
        // newline although the input had twenty.
        String[] parts = Face3DWrapper.encryptReport(log).split("\n\n");
        assertEquals(2, parts.length);
        assertFalse(parts[0].contains("\n"));
        Face3DWrapper.release();
    }
}
