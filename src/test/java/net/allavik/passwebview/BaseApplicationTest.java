/*
 * Checks under Robolectric that the application the manifest starts is exactly BaseApplication,
 * compared by class identity, so a subclass or any other Application fails.
 */
package net.allavik.passwebview;

import static org.junit.Assert.assertEquals;

import com.igaworks.v2.unity.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    @Test
    public void manifestStartsBaseApplication() {
        assertEquals(BaseApplication.class, RuntimeEnvironment.getApplication().getClass());
    }
}
