import java.awt.Frame;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Host records as the reader thread hands them to tnvt, and what tnvt answers. */
class DataStreamTest {
    static tn3270 t;

    @BeforeAll
    static void open() {
        t = Session.display(Session.open("alternate=43"));
    }

    /** A record as the reader thread passes it on: one char per byte. */
    static boolean host(int... bytes) {
        char[] c = new char[bytes.length];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) bytes[i];
        return t.vt.processData(new String(c));
    }

    /** What tnvt has for the host, as unsigned bytes. */
    static int[] out() {
        byte[] b = t.vt.read();
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[i] & 0xff;
        return r;
    }

    static int[] readBuffer() {
        assertTrue(host(0xf2));
        return out();
    }

    static int[] cells(int... groups) {
        return groups;
    }

    static int[] zeros(int n) {
        return new int[n];
    }

    static int[] join(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(IntStream::of).toArray();
    }

    @Test
    void ordersBuildTheBufferAndReadBufferReturnsIt() {
        host(0xf5, 0xc3,
            0x11, 0x40, 0x40, 0x1d, 0x60, 0xc1, 0xc2,           // SBA 0, SF protected, "AB"
            0x3c, 0x40, 0x46, 0xe7,                             // RA to 6 with "X"
            0x11, 0x40, 0x4a, 0x29, 2, 0xc0, 0x40, 0x42, 0xf2,  // SBA 10, SFE unprotected red
            0x13, 0xc3, 0xc4,                                   // IC, "CD"
            0x11, 0x40, 0x5e, 0x1d, 0x40,                       // SBA 30, SF unprotected
            0x11, 0x40, 0x54, 0x1d, 0x60, 0xc5, 0x05, 0xc6,     // SBA 20, SF, "E", PT, "F" at 31
            0x11, 0x40, 0x7c, 0x29, 1, 0xc0, 0x60);             // SBA 60, SFE ending the record
        int[] expected = join(cells(0x60, 0x40, 0x4b, 0x1d, 0x60, 0xc1, 0xc2, 0xe7, 0xe7, 0xe7), zeros(4),
            cells(0x1d, 0x40, 0xc3, 0xc4), zeros(7), cells(0x1d, 0x60, 0xc5), zeros(8),
            cells(0x1d, 0x40, 0xc6), zeros(28), cells(0x1d, 0x60));
        assertArrayEquals(expected, Arrays.copyOf(readBuffer(), expected.length));
        assertEquals('A', t.screen.read(1, 2) & 0xff);

        host(0xf1, 0xc3,
            0x11, 0x40, 0x4a, 0x2c, 1, 0xc0, 0x60,              // MF: field 10 protected
            0x11, 0x40, 0x5f, 0x12, 0x40, 0x61,                 // SBA 31, EUA to 33
            0x11, 0x40, 0x68, 0x08, 0xad);                      // SBA 40, GE
        int[] rb = readBuffer();
        assertArrayEquals(cells(0x1d, 0x60, 0xc3), Arrays.copyOfRange(rb, 14, 17));
        assertEquals(0, rb[38]);
        assertEquals(0x60, rb[47]);

        // Erase All Unprotected keeps the protected fields' text
        host(0x6f);
        rb = readBuffer();
        assertEquals(0xc1, rb[5]);
        assertEquals(0xc3, rb[16]);
    }

    @Test
    void readCommandsBuildTheInboundOfEachMode() {
        // Set Reply Mode (character, colour): Read Modified sends SA where the colour changes
        host(0xf5, 0xc3, 0x11, 0x40, 0x4a, 0x1d, 0xc1, 0x28, 0x42, 0xf2, 0xc1, 0xc2);
        host(0xf3, 0, 6, 9, 0, 2, 0x42);
        assertTrue(host(0xf6));
        int[] modified = {0x60, 0x40, 0x40, 0x11, 0x40, 0x4b, 0x28, 0x42, 0xf2, 0xc1, 0xc2, 0x28, 0x42, 0xf0};
        assertArrayEquals(modified, out());
        assertTrue(host(0x6e));
        assertArrayEquals(modified, out());

        // an unformatted screen sends the AID, the cursor and what was typed
        host(0xf5, 0xc3, 0xc8, 0xc9);
        t.vt.handleKey('A', false);
        t.vt.handleKey(0x7d, true);
        assertArrayEquals(new int[] {0x7d, 0x40, 0xc3, 0xc1}, out());
    }

    @Test
    void structuredFieldsQueryResetAndWrite() {
        assertTrue(host(0xf3, 0, 5, 1, 0xff, 2));
        int[] reply = out();
        assertEquals(0x88, reply[0]);
        assertEquals(99, reply.length);
        // usable area and implicit partition: 43 rows, buffer 80 x 43 = 0x0d70
        assertArrayEquals(new int[] {43, 0x0d, 0x70, 43}, new int[] {reply[45], reply[57], reply[58], reply[75]});

        // Outbound 3270DS carrying a Write
        assertFalse(host(0xf3, 0, 10, 0x40, 0, 0xf1, 0xc3, 0x11, 0x40, 0x45, 0xc1));
        assertEquals('A', t.screen.read(1, 6) & 0xff);

        // Erase/Reset to the alternate size, Erase/Write back to 24 rows
        host(0xf3, 0, 4, 3, 0x80);
        assertEquals(43, t.screen.HEIGHT);
        host(0xf5, 0xc3);
        assertEquals(24, t.screen.HEIGHT);

        // Erase/Write Alternate: 43 rows, the window resizes
        Frame pop = (Frame) Session.get(t, "pop");
        Session.waitFor(() -> (Integer) Session.get(t, "lastRows") == 24 && pop.getHeight() == (Integer) Session.get(t, "height"));
        int before = (Integer) Session.get(t, "height");
        host(0x7e, 0xc3, 0x11, 0xf5, 0x6f, 0xc1);                 // "A" at 43,80
        assertEquals(43, t.screen.HEIGHT);
        assertEquals('A', t.screen.read(43, 80) & 0xff);
        Session.waitFor(() -> (Integer) Session.get(t, "height") != before && pop.getHeight() == (Integer) Session.get(t, "height"));
        host(0xf5, 0xc3);
    }
}
