/*
 * Chooses the menu's exit item, then waits up to three seconds until no thread is inside
 * MansionCanvas.run.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheGameThread() {
        MansionCanvas canvas = Phone.start();
        assertNotNull(Phone.gameThread());
        Phone.choose(canvas, 6);
        Phone.waitFor(() -> Phone.gameThread() == null, 3000);
    }
}
