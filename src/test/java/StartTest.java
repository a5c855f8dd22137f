/*
 * Covers the two ways a caller starts the program. tn3270exe reads a config file, but its
 * command-line host overrides the file's host line. api_tn3270 loads a config by URL and by path,
 * then connects, reads the screen, moves between fields, types, sends an AID key, changes the
 * window, and answers a Read Buffer while hidden.
 */
import java.awt.Color;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The standalone start with its config file, and the scripting API as a caller drives it. */
class StartTest {
    @Test
    void standaloneReadsItsConfigAndTheCommandLineHostWins() throws Exception {
        // a blank line in the config, and a third argument
        try (TestHost host = new TestHost()) {
            Path cfg = Files.createTempFile("tn3270", ".cfg");
            // The file has a comment line, an unreachable host, a port with trailing spaces, a
            // blank line, a terminal type and a background colour.
            Files.write(cfg, ("# a comment\nhost=elsewhere.invalid\nport=" + host.port() + "   \n\n"
                + "termtype=IBM-3279-2-E\ncolor_bg=#102030\n").getBytes());
            // The connection reaches the TestHost only because the first argument, localhost, wins
            // over host=elsewhere.invalid.
            new tn3270exe(new String[] {"localhost", cfg.toString(), "x"});
            host.accept().negotiate();
            assertEquals("IBM-3279-2-E", host.termType);
            Frame[] frames = Frame.getFrames();
            // The newest frame is the one this start created; its terminal field holds the tn3270.
            tn3270 t = (tn3270) Session.get(frames[frames.length - 1], "terminal");
            // color_bg=#102030 becomes colour index 1.
            assertEquals(new Color(0x10, 0x20, 0x30), t.getColorByIndex(1));
        }
    }

    @Test
    void apiConfigByUrlThenConnectReadWriteAndSend() throws Exception {
        try (TestHost host = new TestHost()) {
            Path dir = Files.createTempDirectory("tn3270");
            // The maps are copied beside api.cfg because use_display(false, false) below loads
            // them by URL from the config's base.
            Files.copy(Paths.get("tn3270.ebc"), dir.resolve("tn3270.ebc"));
            Files.copy(Paths.get("keys"), dir.resolve("keys"));
            Files.write(dir.resolve("api.cfg"), "#\n\nalive=false\nalive=true\n".getBytes());
            api_tn3270 api = new api_tn3270();
            assertTrue(api.do_load_config(dir.toUri().toURL(), "api.cfg"));
            assertTrue(api.do_load_config(dir.resolve("api.cfg").toString()));   // the blank line is skipped
            // alive appears twice, first as false, and the first entry is the one kept.
            assertEquals("false", api.getParameter("alive"));       // the first entry wins
            assertFalse(api.do_load_config(dir.resolve("missing.cfg").toString()));
            assertNull(api.getParameter("host"));

            api.use_display(false, false);      // the maps come by URL from the config's base
            api.set_disconnect_way(false);
            assertTrue(api.do_connect("localhost", host.port()));
            // A second connect while connected returns false.
            assertFalse(api.do_connect("localhost", host.port()));
            assertTrue(api.get_connect_status());
            host.accept().negotiate();
            host.record(TerminalWindowTest.TWO_FIELDS);
            assertTrue(api.do_wait_input(5000));
            byte[][] screen = api.do_read_all();
            assertTrue(api.do_search(screen[1], "HI"));
            // Screen size packs columns << 8 | rows: 80 columns, 24 rows.
            assertEquals(80 << 8 | 24, api.get_screen_size());

            assertTrue(api.do_goto_field(2));
            assertEquals(2, api.get_field_pos());
            api.do_wait_user_action(100, true, true);
            assertTrue(api.do_write_text("7"));
            int[] actions = api.do_wait_user_action(1000, false, true);
            // Each action is key << 16 | column << 8 | row.
            assertEquals('7' << 16 | 2 << 8 | 3, actions[0]);      // key, column 2, row 3
            assertTrue(api.do_aid_key(0x7d));
            // The cursor 0xc2 0xe2 is address 162, row 3 column 3, after typing. SBA 0xc2 0x61 is
            // address 161, row 3 column 2, where 7 (0xf7) was written.
            assertArrayEquals(new int[] {0x7d, 0xc2, 0xe2, 0x11, 0xc2, 0x61, 0xf7}, host.readRecord());

            api.goto_front();
            api.goto_back();
            api.goto_hide();
            assertFalse(((Frame) Session.get(Session.display(api), "pop")).isVisible());
            host.record(0xf2);                  // the hidden display answers a Read Buffer
            // Even while hidden, the display answers the Read Buffer, and the reply starts with
            // the last AID sent.
            assertEquals(0x7d, host.readRecord()[0]);  // the last AID
            api.do_disconnect();
            Session.waitFor(() -> !api.get_connect_status());
        }
    }
}
