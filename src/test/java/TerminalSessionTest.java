import java.awt.Event;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The terminal as a user runs it against a host: connect, screen, typing, keys, reset. */
class TerminalSessionTest {
    /** Erase/Write: "HI" protected at 1,2; an unprotected field at 2,2 holding the cursor. The WCC
     *  leaves the keyboard to be unlocked when the whole record is done. */
    static final int[] SCREEN = {0xf5, 0xc1, 0x11, 0x40, 0x40, 0x1d, 0x60, 0xc8, 0xc9,
        0x11, 0xc1, 0x50, 0x1d, 0x40, 0x13, 0x11, 0xc1, 0x5b, 0x1d, 0x60};

    @Test
    void typedFieldAndKeysGoToTheHostInEbcdic() throws Exception {
        try (TestHost host = new TestHost()) {
            api_tn3270 api = Session.open("host=localhost", "port=" + host.port(), "alive=true");
            tn3270 t = Session.display(api);
            host.accept().negotiate();
            assertEquals("IBM-3278-2-E", host.termType);
            host.record(SCREEN);
            Session.waitFor(() -> t.vt.inputEnabled && api.get_xy() == (2 << 8 | 2));
            assertEquals('H', api.do_read_all()[1][2]);
            assertEquals("TN     ONLINE", t.vt.statusLine(true, false).trim().substring(0, 13));

            Session.type(t, "AB");
            Session.key(t, '\n', 0);
            // ENTER, cursor 2,4, then SBA 2,2 and the field in EBCDIC
            assertArrayEquals(new int[] {0x7d, 0xc1, 0xd3, 0x11, 0xc1, 0xd1, 0xc1, 0xc2}, host.readRecord());
            assertFalse(t.vt.inputEnabled);

            // Edit > Reset Terminal unlocks the keyboard
            Session.menu(t, 1, 2);
            Session.waitFor(() -> t.vt.inputEnabled);

            Session.key(t, Event.F5, 0);
            assertEquals(0xf5, host.readRecord()[0]);
            host.record(SCREEN);
            Session.waitFor(() -> t.vt.inputEnabled);
            t.action(new Event(t, Event.ACTION_EVENT, "PA2"), "PA2");
            assertArrayEquals(new int[] {0x6e}, host.readRecord());

            assertTrue(api.do_goto(10, 5));
            assertEquals(10 << 8 | 5, api.get_xy());

            // alive=true: IAC NOP every 15 s
            host.until("NOP");
            // the host closing the connection is seen
            host.socket.close();
            Session.waitFor(() -> !api.get_connect_status());
        }
    }
}
