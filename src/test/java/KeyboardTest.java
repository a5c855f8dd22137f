/*
 * Checks typing and key-map functions through tn3270.handleEvent against one local TestHost that
 * all tests share. connect opens the API on the host's port and negotiates once. Before each test,
 * form locks input, resends FORM and waits for the unlock with the cursor at 2,2, so every test
 * starts on a fresh screen. The tests type, press keys with Session.key, then compare the record
 * sent on Enter or an AID key with host.readRecord.
 */
import java.awt.Event;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Typing into fields and the key map's functions, with keys as AWT hands them to the terminal. */
class KeyboardTest {
    /** "HI" protected; field A at 2,2 (cursor), numeric field N at 3,2, field B at 4,2. */
    static final int[] FORM = {0xf5, 0xc1, 0x11, 0x40, 0x40, 0x1d, 0x60, 0xc8, 0xc9,
        0x11, 0x41, 0x50, 0x1d, 0x40, 0x13, 0x11, 0x41, 0x5b, 0x1d, 0x60,
        0x11, 0x42, 0x60, 0x1d, 0x50, 0x11, 0x42, 0x66, 0x1d, 0x60,
        0x11, 0x43, 0x70, 0x1d, 0x40, 0x11, 0x43, 0x7b, 0x1d, 0x60};
    /**
     * AWT's control modifier; in this key map Ctrl with a function key selects the 3270 functions
     * named beside each call.
     */
    static final int CTRL = Event.CTRL_MASK;

    static TestHost host;
    static api_tn3270 api;
    static tn3270 t;

    @BeforeAll
    static void connect() throws Exception {
        host = new TestHost();
        api = Session.open("host=localhost", "port=" + host.port());
        t = Session.display(api);
        host.accept().negotiate();
    }

    @AfterAll
    static void close() throws Exception {
        api.do_disconnect();
        host.close();
    }

    @BeforeEach
    void form() throws Exception {
        // Clearing the flag first makes the wait below see the unlock caused by this FORM record,
        // not the state left by the previous test.
        t.vt.inputEnabled = false;
        host.record(FORM);
        Session.waitFor(() -> t.vt.inputEnabled && cursor() == (2 << 8 | 2));
    }

    /** Cursor as row << 8 | column. */
    static int cursor() {
        return t.vt.getCursorAddressCode();
    }

    static String status() {
        return t.vt.statusLine(true, false);
    }

    @Test
    void protectedAndNumericFieldsRefuseInputAndTheKeyboardLocksUntilTheHostAnswers() throws Exception {
        Session.type(t, "AB");
        Session.key(t, '\t', 0);
        // Tab passes the protected attribute and lands at row 3, column 2, the first cell of
        // numeric field N.
        assertEquals(3 << 8 | 2, cursor());
        Session.type(t, "Q");
        // Q is refused in the numeric field and sets inputError; the digits 12 typed next are
        // accepted and show up in the Enter record.
        assertTrue((Boolean) Session.get(t.vt, "inputError"));
        Session.type(t, "12");
        t.vt.do_goto(2, 1);
        Session.type(t, "Z");
        assertTrue((Boolean) Session.get(t.vt, "inputError"));
        // The Enter record reports the cursor as 0x40 0xc1, address 1, which is row 1 column 2:
        // the protected H. So Z was refused there and H stays.
        assertEquals('H', t.screen.read(1, 2) & 0xff);

        Session.key(t, '\n', 0);
        // AID, cursor, then each modified field: SBA 0xc1 0xd1 with "AB", SBA 0xc2 0x61 with "12"
        // as 0xf1 0xf2.
        assertArrayEquals(new int[] {0x7d, 0x40, 0xc1, 0x11, 0xc1, 0xd1, 0xc1, 0xc2, 0x11, 0xc2, 0x61, 0xf1, 0xf2},
            host.readRecord());
        Session.type(t, "X");
        // The keyboard stays locked until the host answers, so X is refused and the status line
        // shows X - WAIT; Ctrl+F4 unlocks it.
        assertTrue(status().contains("X - WAIT"));
        Session.key(t, Event.F4, CTRL);       // RESET
        assertTrue(t.vt.inputEnabled);
    }

    @Test
    void insertBackspaceArrowsAndMouseClick() throws Exception {
        Session.type(t, "ABCD");
        Session.key(t, Event.LEFT, 0);
        Session.key(t, Event.LEFT, 0);
        Session.key(t, Event.INSERT, 0);
        assertTrue(status().contains("INSERT"));
        Session.type(t, "X");
        Session.key(t, Event.INSERT, 0);
        Session.key(t, Event.DOWN, 0);
        Session.key(t, Event.UP, 0);
        Session.key(t, Event.RIGHT, 0);
        // Trace: ABCD leaves the cursor at column 6. Two LEFTs reach 4, and X is inserted there,
        // giving ABXCD with the cursor at 5. DOWN and UP return to 5, and RIGHT moves to 6.
        assertEquals(2 << 8 | 6, cursor());
        Session.key(t, Event.BACK_SPACE, 0);    // removes the C after X
        assertEquals(2 << 8 | 5, cursor());

        // a click moves the cursor to the cell
        int[] p = Session.cell(t, 4, 5);
        // cell waits until the layout stops changing before it gives the pixel; a press and a
        // release at that point make one click.
        t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), p[0], p[1]);
        t.mouseUp(new Event(t, Event.MOUSE_UP, null), p[0], p[1]);
        assertEquals(4 << 8 | 5, cursor());

        Session.key(t, '\n', 0);
        // The cursor 0xc3 0xf4 is address 244, row 4 column 5, and the field now holds ABXD (0xc1
        // 0xc2 0xe7 0xc4).
        assertArrayEquals(new int[] {0x7d, 0xc3, 0xf4, 0x11, 0xc1, 0xd1, 0xc1, 0xc2, 0xe7, 0xc4}, host.readRecord());
    }

    @Test
    void keyMapFunctionsEditAndMove() throws Exception {
        Session.type(t, "ABC");
        Session.key(t, Event.F5, CTRL);       // ERASE EOF: the field is erased
        // Erasing also moves the cursor from 2,5 back to the field's first cell.
        assertEquals(2 << 8 | 2, cursor());
        assertEquals(' ', t.screen.read(2, 2) & 0xff);

        Session.type(t, "AB");
        Session.key(t, '\t', 0);
        Session.type(t, "12");
        Session.key(t, Event.F6, CTRL);       // ERASE INPUT: every unprotected field
        assertEquals(' ', t.screen.read(2, 2) & 0xff);
        assertEquals(' ', t.screen.read(3, 2) & 0xff);

        Session.key(t, Event.F11, CTRL);      // BACKTAB to field A
        assertEquals(2 << 8 | 2, cursor());
        Session.key(t, Event.INSERT, 0);      // DUP and FM are kept in insert mode too
        Session.key(t, Event.F7, CTRL);       // DUP, then on to the next field
        assertEquals(3 << 8 | 2, cursor());
        Session.key(t, Event.F8, CTRL);       // FM
        Session.key(t, Event.INSERT, 0);
        Session.key(t, Event.END, 0);         // end of the field
        // END stops at 3,6, the last cell before field B's attribute at 3,7.
        assertEquals(3 << 8 | 6, cursor());
        Session.key(t, Event.HOME, 0);        // start of the field
        assertEquals(3 << 8 | 2, cursor());
        Session.key(t, Event.F10, CTRL);      // NEWLINE: into the field on the next row
        assertEquals(4 << 8 | 2, cursor());

        Session.key(t, '\n', 0);
        // Field A holds the DUP code 0x1c and field N holds the FM code 0x1e. The cursor 0xc3 0xf1
        // is address 241, row 4 column 2.
        assertArrayEquals(new int[] {0x7d, 0xc3, 0xf1, 0x11, 0xc1, 0xd1, 0x1c, 0x11, 0xc2, 0x61, 0x1e}, host.readRecord());
    }

    @Test
    void mapFilesAndTheirLineForms() throws Exception {
        // The loaded key map gives 39 commands; the three defineKey lines below raise the count by
        // only two.
        assertEquals(39, t.vt.commandCount);
        assertEquals('A', t.vt.translateCode(0xc1));
        assertEquals(' ', t.vt.translateCode(0x00));
        assertEquals('?', t.vt.translateCode(0x4a));
        t.vt.defineCodeMapping("4A [");
        assertEquals('[', t.vt.translateCode(0x4a));

        t.vt.defineKey("CF12 PF24");
        t.vt.defineKey("PAUSE PA3");
        t.vt.defineKey("ScrollLock junk");
        assertEquals(41, t.vt.commandCount);
        Session.key(t, Event.F12, CTRL | Event.SHIFT_MASK);
        // Ctrl+Shift+F12 now sends AID 0x4c with only the cursor address 0xc1 0xd1, because no
        // field was modified.
        assertArrayEquals(new int[] {0x4c, 0xc1, 0xd1}, host.readRecord());
        form();
        Session.key(t, Event.PAUSE, 0);
        // PAUSE, bound to PA3, sends its AID 0x6b alone, with no cursor or field data, and still
        // locks the keyboard.
        assertArrayEquals(new int[] {0x6b}, host.readRecord());
        assertFalse(t.vt.inputEnabled);
    }
}
