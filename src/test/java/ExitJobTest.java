/*
 * Drives the running MIDlet from screen 5 with the soft keys: right opens 19 and right again
 * returns; right then left reaches 18, after which the emulator's current MIDlet must change
 * within 8 s.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitJobTest {

    @Test
    public void exitAsksShowsTheExitScreenAndEndsTheMidlet() throws Exception {
        Phone.start(null);
        Phone.show(5);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(19, Phone.canvas.screenId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no goes back", 5, Phone.canvas.screenId);
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(18, Phone.canvas.screenId);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 8000);
    }
}
