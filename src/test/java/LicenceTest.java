/*
 * Checks three licence paths. Without a key, the unregistered notice must scroll into the window
 * title. With a key that fails its check, loaded through the applet page, the connection drops and
 * the program reports an unauthorized copy. With key W and host demo, an offline demo screen
 * answers Enter and Escape without any socket, and File > Exit leaves the window open.
 */
import java.awt.Frame;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The licence paths as the program has them; no key is made and none passes the check. */
class LicenceTest {
    /**
     * Reads every cell's low byte as a character, row by row, so a test can search the whole
     * screen for text.
     */
    static String screenText(tn3270 t) {
        StringBuilder b = new StringBuilder();
        for (int r = 1; r <= t.screen.HEIGHT; r++)
            for (int c = 1; c <= t.screen.WIDTH; c++)
                b.append((char) (t.screen.read(r, c) & 0xff));
        return b.toString();
    }

    @Test
    void withoutKeyTheNoticeScrollsInTheTitle() {
        tn3270 t = Session.display(Session.open());
        assertTrue(t.demoMode);
        Frame pop = (Frame) Session.get(t, "pop");
        // Polls up to 300 times every 50 ms, about 15 seconds, because the notice appears in the
        // title only as it scrolls.
        for (int i = 0; i < 300 && !pop.getTitle().contains("UNREGISTERED"); i++)
            Session.sleep(50);
        assertTrue(pop.getTitle().contains("* * * UNREGISTERED VERSION"));
        pop.dispose();
    }

    @Test
    void aKeyThatFailsItsCheckStopsTheProgram() throws Exception {
        try (TestHost host = new TestHost()) {
            Properties params = new Properties();
            params.setProperty("port", "" + host.port());
            params.setProperty("license_key", "B1");
            tn3270 t = AppletModeTest.page(params);
            host.accept();
            // A failed key check ends the connection before any record arrives, so the host's wait
            // for EOR fails with IOException.
            assertThrows(IOException.class, () -> host.until("EOR"));
            Session.waitFor(() -> "Unauthorized Copy".equals(Session.get(t, "dialogMessage")));
            assertFalse(t.connected);
        }
    }

    @Test
    void keyWRunsTheOfflineDemo() {
        api_tn3270 api = Session.open("host=demo", "license_key=W");
        tn3270 t = Session.display(api);
        Session.waitFor(() -> screenText(t).contains("Welcome to Wintermute"));
        // With host demo and key W no socket is opened; the screens come from the program itself.
        assertFalse(t.net.ready);       // no socket
        Session.key(t, '\n', 0);
        Session.waitFor(() -> screenText(t).contains("WRONG INPUT NO 1"));
        Session.key(t, 27, 0);          // Escape: CLEAR starts over
        Session.waitFor(() -> screenText(t).contains("Welcome") && !screenText(t).contains("WRONG"));
        Session.menu(t, 0, 4);          // File > Exit does nothing here
        // The window is still displayable 700 ms after the Exit click.
        Session.sleep(700);
        assertTrue(((Frame) Session.get(t, "pop")).isDisplayable());
    }
}
