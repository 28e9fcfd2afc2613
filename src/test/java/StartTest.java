/*
 * Checks that Phone.start returns a canvas already in its menu, after the splash sequence stopped
 * in phase 0, state 1, with its progress bar full.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void keyOnFirstLogoSkipsToLoadingAndTheCanvasComesUpAfterIt() {
        MansionCanvas canvas = Phone.start();
        // The key cut the logos short on the first one.
        assertEquals(0, Phone.splash.phase);
        assertEquals(1, Phone.splash.state);
        assertEquals(SplashCanvas.maxFill, SplashCanvas.progressFill);
        // Without this check, the equality above would also pass if both values were zero.
        assertTrue(SplashCanvas.maxFill > 0);
        assertTrue(canvas.inMenu);
    }
}
