/*
 * Checks tnnet against a raw TestHost. It covers answers to DO/DONT/WILL/WONT, records split
 * across writes or joined in one write, 0xff data doubled as IAC IAC in both directions, and a
 * fallback to line-by-line telnet when EOR is never agreed. It also checks that negotiation shows
 * on screen and a UTF-16BE trace file is written when negotiate and debug are set.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** tnnet on the wire: option answers, EOR records, IAC doubling, plain telnet, tracing. */
class TelnetTest {
    static final int IAC = 255;

    /**
     * Trimming drops the blank cells around the text, so rows compare as plain strings.
     */
    static String row(tn3270 t, int r) {
        StringBuilder b = new StringBuilder();
        for (int c = 1; c <= 80; c++)
            b.append((char) (t.screen.read(r, c) & 0xff));
        return b.toString().trim();
    }

    @Test
    void optionsAreAnsweredOrRefused() throws Exception {
        try (TestHost host = new TestHost()) {
            api_tn3270 api = Session.open("host=localhost", "port=" + host.port());
            host.accept();
            // Sequence: DONT ECHO, WILL ECHO, DO STATUS, WILL TIMING-MARK, WONT TIMING-MARK, and
            // then DO ECHO twice.
            host.raw(IAC, TestHost.DONT, 1, IAC, TestHost.WILL, 1, IAC, TestHost.DO, 5, IAC, TestHost.WILL, 6,
                IAC, TestHost.WONT, 6, IAC, TestHost.DO, 1, IAC, TestHost.DO, 1);
            host.until("WONT 1");     // DONT ECHO: local echo was on
            host.until("DO 1");       // WILL ECHO agreed
            host.until("WONT 5");     // DO STATUS refused
            host.until("DONT 6");     // WILL TIMING-MARK refused; its WONT needs no answer
            host.until("WILL 1");     // DO ECHO agreed, once
            host.negotiate();
            // The repeated DO ECHO and the WONT TIMING-MARK must draw no further answer.
            assertFalse(host.commands.contains("WILL 1") || host.commands.contains("DONT 6"));
            api.do_disconnect();
        }
    }

    @Test
    void recordsSplitOrJoinedAndIacDoubledBothWays() throws Exception {
        try (TestHost host = new TestHost()) {
            api_tn3270 api = Session.open("host=localhost", "port=" + host.port());
            tn3270 t = Session.display(api);
            host.accept().negotiate();
            // Erase/Write with a 0xff cell, sent in two pieces; then two records in one write
            host.raw(0xf5, 0xc3, 0x11, 0x40, 0x45, 0xc8);
            Session.sleep(200);
            // IAC IAC stands for one 0xff data byte. IAC EOR ends the first record, and two more
            // whole records follow in the same write.
            host.raw(IAC, IAC, 0xc9, IAC, TestHost.EOR, 0xf1, 0xc3, 0x11, 0x40, 0x48, 0xc1, IAC, TestHost.EOR,
                0xf1, 0xc3, 0x11, 0x40, 0x49, 0xc2, IAC, TestHost.EOR);
            Session.waitFor(() -> (t.screen.read(1, 10) & 0xff) == 'B');
            // H at column 6, the 0xff cell shown as ?, I, then A at column 9 and B at column 10
            // from the joined records.
            assertEquals("H?IAB", row(t, 1));
            host.record(0xf2);      // Read Buffer: the 0xff goes back doubled
            int[] rb = host.readRecord();
            // The reply is the AID and two cursor bytes, then cells from address 0, so offsets 8
            // to 10 are addresses 5 to 7: H, a doubled 0xff, then I.
            assertArrayEquals(new int[] {0xc8, 0xff, 0xc9}, java.util.Arrays.copyOfRange(rb, 8, 11));
            api.do_disconnect();
        }
    }

    @Test
    void plainTelnetWhenTheHostDoesNotAgreeToEor() throws Exception {
        try (TestHost host = new TestHost()) {
            api_tn3270 api = Session.open("host=localhost", "port=" + host.port());
            tn3270 t = Session.display(api);
            host.accept();
            StringBuilder lines = new StringBuilder();
            for (int i = 1; i <= 25; i++)
                lines.append(String.format("L%02d\r\n", i));
            host.out.write(lines.toString().getBytes(StandardCharsets.US_ASCII));
            // Without EOR, the 25 CR LF lines are shown as plain text on the 24-row screen.
            Session.waitFor(() -> row(t, 23).equals("L25"));
            assertEquals("L03", row(t, 1));     // scrolled up by two
            // The status line reads ONLINE in this line mode.
            assertTrue(t.vt.statusLine(true, false).startsWith("       ONLINE"));
            Session.type(t, "ls\n");
            assertArrayEquals("ls\n".getBytes(), host.read(3));     // keys go out as typed
            api.do_disconnect();
        }
    }

    @Test
    void negotiationShownAndTraceWrittenWhenAsked() throws Exception {
        // Deleting the old trace first means the checks below see only this session's output.
        Files.deleteIfExists(Paths.get("trace"));
        try (TestHost host = new TestHost()) {
            api_tn3270 api = Session.open("host=localhost", "port=" + host.port(), "negotiate=true", "debug=true");
            tn3270 t = Session.display(api);
            host.accept().negotiate();
            Session.waitFor(() -> row(t, 1).contains("HOST: IAC DO TN_TERMTYPE"));
            host.record(0xf5, 0xc3, 0x13);
            Session.waitFor(() -> t.vt.inputEnabled);
            Session.key(t, '\n', 0);
            host.readRecord();
            // The trace file is read as UTF-16BE text.
            String trace = new String(Files.readAllBytes(Paths.get("trace")), StandardCharsets.UTF_16BE);
            assertTrue(trace.contains("IBM size 3"));     // IAC DO TERMTYPE from the host
            assertTrue(trace.contains("PC  3"));          // the ENTER record to it
            api.do_disconnect();
        }
    }
}
