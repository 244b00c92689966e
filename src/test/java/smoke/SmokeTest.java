package smoke;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() { assertEquals("Mobile Sale", RuntimeEnvironment.getApplication().getString(com.zenmenia.mobilesale.R.string.app_name)); }
}
