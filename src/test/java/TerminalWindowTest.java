/*
 * Drives the terminal window through AWT: faked and Robot-generated key and mouse input, the
 * painted menus, the dialogs they open, and the system clipboard. Most tests connect to a TestHost
 * and wait until the two-field screen has arrived. Others open a window with no host and wait for
 * its started flag. State is read back through Session.get, through painted images and through the
 * records the host receives. Session.waitFor polls each asynchronous change, because the screen,
 * menus and dialogs update on their own threads.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The window as AWT drives it: keys, mouse, the painted menus and their dialogs. */
class TerminalWindowTest {
    /** "HI" protected at 1,2; unprotected fields at 2,2 (cursor) and 3,2. */
    static final int[] TWO_FIELDS = {0xf5, 0xc1, 0x11, 0x40, 0x40, 0x1d, 0x60, 0xc8, 0xc9,
        0x11, 0xc1, 0x50, 0x1d, 0x40, 0x13, 0x11, 0xc1, 0x5b, 0x1d, 0x60,
        0x11, 0xc2, 0x60, 0x1d, 0x40, 0x11, 0xc2, 0x6b, 0x1d, 0x60};

    /**
     * Opens a session to the test host, negotiates, and sends TWO_FIELDS. It returns only once the
     * keyboard is unlocked and the cursor sits at row 2, column 2.
     */
    static tn3270 connect(TestHost host) throws IOException {
        api_tn3270 api = Session.open("host=localhost", "port=" + host.port());
        tn3270 t = Session.display(api);
        host.accept().negotiate();
        host.record(TWO_FIELDS);
        // get_xy packs the row into the high byte and the column into the low byte, so 2 << 8 | 2
        // is 514.
        Session.waitFor(() -> t.vt.inputEnabled && api.get_xy() == (2 << 8 | 2));
        return t;
    }

    static Frame pop(tn3270 t) {
        return (Frame) Session.get(t, "pop");
    }

    /**
     * Renders the whole window into an off-screen RGB image so pixel colours can be checked
     * without a visible screen.
     */
    static BufferedImage paint(tn3270 t) {
        // the frame passes through small sizes while it is fitted to the screen
        Session.waitFor(() -> t.size().width > 300 && t.size().height > 300);
        BufferedImage image = new BufferedImage(t.size().width, t.size().height, BufferedImage.TYPE_INT_RGB);
        t.paint(image.getGraphics());
        return image;
    }

    /**
     * Counts pixels whose RGB exactly matches c. Blended edge pixels of another shade are not
     * counted, so only areas filled with that exact colour register.
     */
    static int count(BufferedImage image, Color c) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (image.getRGB(x, y) == c.getRGB())
                    n++;
        return n;
    }

    @Test
    void tabMovesToTheNextFieldAndShiftTabBack() throws Exception {
        try (TestHost host = new TestHost()) {
            tn3270 t = connect(host);
            Frame pop = pop(t);
            // The key events go straight to the frame with dispatchEvent, not through the event
            // queue. The second one differs only by SHIFT_DOWN_MASK.
            pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
            Session.waitFor(() -> t.vt.getCursorAddressCode() == (3 << 8 | 2));
            pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t'));
            Session.waitFor(() -> t.vt.getCursorAddressCode() == (2 << 8 | 2));
        }
    }

    @Test
    void dropdownBoxHoldsItsLastItem() {
        tn3270 t = Session.display(Session.open());
        Session.waitFor(() -> (Boolean) Session.get(t, "started"));
        int top = (Integer) Session.get(t, "titleBarHeight");
        int row = (Integer) Session.get(t, "rowHeight");
        // File: Connect, Disconnect, Print..., separator, Exit
        t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), ((int[]) Session.get(t, "menuXOffsets"))[0] + 6, top + row / 2);
        BufferedImage image = paint(t);
        int right = (Integer) Session.get(t, "dropdownRight");
        // The y value is the middle of the fifth row below the title bar, where the last of the
        // five entries listed above falls. The pixel five left of dropdownRight must still be
        // light gray, so the box is drawn down to and across that entry.
        assertEquals(Color.lightGray.getRGB(), image.getRGB(right - 5, top + 5 * row + row / 2));
        pop(t).dispose();
    }

    @Test
    void keyboardBarAndShowUnprotected() throws Exception {
        try (TestHost host = new TestHost()) {
            tn3270 t = connect(host);
            // No gray appears until show unprotected is turned on. After that, the two unprotected
            // fields are painted with it.
            assertEquals(0, count(paint(t), Color.gray));
            Session.menu(t, 2, 1);                  // View > show unprotected
            Session.waitFor(() -> count(paint(t), Color.gray) > 0);

            Session.menu(t, 2, 0);                  // View > Keyboard Bar
            // The window holds 31 components once the keyboard bar is shown, and the button at
            // index 2 is labelled PF3.
            Session.waitFor(() -> pop(t).getComponentCount() == 31);
            Button pf3 = (Button) pop(t).getComponent(2);
            assertEquals("PF3", pf3.getLabel());
            // This is an AWT 1.0 style event posted to the button. The first byte the host then
            // reads is the AID for PF3.
            pf3.postEvent(new Event(pf3, Event.ACTION_EVENT, "PF3"));
            assertEquals(0xf3, host.readRecord()[0]);
        }
    }

    @Test
    void copyAndPasteThroughTheSystemClipboard() throws Exception {
        try (TestHost host = new TestHost()) {
            tn3270 t = connect(host);
            int[] from = Session.cell(t, 1, 2), to = Session.cell(t, 1, 3);
            t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), from[0], from[1]);
            t.mouseDrag(new Event(t, Event.MOUSE_DRAG, null), to[0], to[1]);
            // Character code 3 with CTRL_MASK is Ctrl+C. The copy must reach the system clipboard,
            // not only the window.
            Session.key(t, 3, Event.CTRL_MASK);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            assertEquals("HI", clipboard.getData(DataFlavor.stringFlavor));
            // down and to the left: the same columns on every row
            from = Session.cell(t, 1, 3);
            to = Session.cell(t, 3, 2);
            t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), from[0], from[1]);
            t.mouseDrag(new Event(t, Event.MOUSE_DRAG, null), to[0], to[1]);
            // Dragging the selection leaves ATTR_CURSOR set on that display cell, so selecting
            // does not disturb the cursor.
            assertTrue((t.screen.getRowForDisplay(2)[2] & t.ATTR_CURSOR) != 0);
            Session.key(t, 3, Event.CTRL_MASK);
            // The selection is a rectangle, not a run of text. Each of the three rows gives the
            // same two columns: "HI" from the protected field, then blanks from the two empty
            // unprotected rows.
            assertEquals("HI\n  \n  ", clipboard.getData(DataFlavor.stringFlavor));

            clipboard.setContents(new StringSelection("AB\nC"), null);
            Session.key(t, 22, Event.CTRL_MASK);    // a newline is typed as Tab
            Session.key(t, '\n', 0);
            // The expected bytes are the whole record the host reads after Enter: the pasted text
            // split across the two unprotected fields.
            assertArrayEquals(new int[] {0x7d, 0xc2, 0xe2, 0x11, 0xc1, 0xd1, 0xc1, 0xc2, 0x11, 0xc2, 0x61, 0xc3},
                host.readRecord());
        }
    }

    @Test
    void colourDialogPreviewsAndApplies() {
        tn3270 t = Session.display(Session.open());
        Session.waitFor(() -> (Boolean) Session.get(t, "started"));
        Session.menu(t, 3, 0);                      // Setup > Background Colour
        Session.waitFor(() -> Session.get(t, "blueScroll") != null);
        Scrollbar blue = (Scrollbar) Session.get(t, "blueScroll");
        // Scrollbar.setValue alone posts no event, so a SCROLL_ABSOLUTE event is posted by hand
        // for the dialog to see the change.
        blue.setValue(0xff);
        blue.postEvent(new Event(blue, Event.SCROLL_ABSOLUTE, 0xff));
        // The picked colour is pure blue, which means red and green start at zero when the dialog
        // opens.
        assertEquals(new Color(0, 0, 0xff), Session.get(t, "pickedColor"));
        Button ok = (Button) Session.get(t, "okButton");
        ok.postEvent(new Event(ok, Event.ACTION_EVENT, "Ok"));
        // Ok stores the colour at index 1, and the next paint uses it.
        assertEquals(new Color(0, 0, 0xff), t.getColorByIndex(1));
        assertTrue(count(paint(t), new Color(0, 0, 0xff)) > 0);

        Session.menu(t, 3, 0);                      // Cancel leaves the colour as it was
        // Each opening of the dialog creates new scrollbars. Waiting for a different instance than
        // blue ensures the second dialog is up before redScroll is read.
        Session.waitFor(() -> Session.get(t, "blueScroll") != blue);
        Scrollbar red = (Scrollbar) Session.get(t, "redScroll");
        red.setValue(0x60);
        red.postEvent(new Event(red, Event.SCROLL_ABSOLUTE, 0x60));
        Button cancel = (Button) Session.get(t, "cancelButton");
        cancel.postEvent(new Event(cancel, Event.ACTION_EVENT, "Cancel"));
        // After Cancel, index 1 still holds the blue applied earlier, not the red moved in the
        // dialog.
        assertEquals(new Color(0, 0, 0xff), t.getColorByIndex(1));
        pop(t).dispose();
    }

    @Test
    void helpDialogsOpenAndClose() {
        tn3270 t = Session.display(Session.open());
        Session.waitFor(() -> (Boolean) Session.get(t, "started"));
        for (int item = 0; item < 3; item++) {      // About, License, Keyboard Mapping
            Session.menu(t, 4, item);
            assertTrue((Boolean) Session.get(t, "dialogOpen"));
            Button ok = (Button) Session.get(t, "okButton");
            ok.postEvent(new Event(ok, Event.ACTION_EVENT, "Ok"));
            assertFalse((Boolean) Session.get(t, "dialogOpen"));
        }
        pop(t).dispose();
    }

    /** Real clicks and keys through X: a dialog's text field must not leave the window deaf. */
    @Test
    void connectDialogGivesItsMessagesAndTheWindowKeepsItsInput() throws Exception {
        tn3270 t = Session.display(Session.open());
        Session.waitFor(() -> (Boolean) Session.get(t, "started"));
        // Robot moves the real pointer, so this test needs a live display and a window brought to
        // the front.
        Robot robot = new Robot();
        pop(t).toFront();
        // The ephemeral port is bound and released at once, so connecting to it is expected to be
        // refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Each pair is the text typed into the port field and the message the dialog must then
        // show: a non-numeric port, then a refused connection.
        String[][] tries = {{"12x", "Wrong port number"}, {"" + closedPort, "Failed to connect"}};
        for (String[] attempt : tries) {
            Session.menu(t, 0, 0);                  // File > Connect
            Session.waitFor(() -> (Boolean) Session.get(t, "dialogOpen"));
            TextField host = (TextField) Session.get(t, "hostField");
            TextField port = (TextField) Session.get(t, "portField");
            // A real click gives the port field keyboard focus. This is the situation whose
            // aftermath is checked at the end of the test.
            click(robot, port);
            host.setText("localhost");
            port.setText(attempt[0]);
            click(robot, (Button) Session.get(t, "okButton"));
            // The same okButton first submits the dialog and then acknowledges the message. The
            // wait also requires it to be showing again before it is clicked.
            Session.waitFor(() -> attempt[1].equals(Session.get(t, "dialogMessage")) && ((Button) Session.get(t, "okButton")).isShowing());
            click(robot, (Button) Session.get(t, "okButton"));
            Session.waitFor(() -> !(Boolean) Session.get(t, "dialogOpen"));
        }
        // This socket is listening, so Cancel could have connected. The assertion below shows that
        // it did not.
        try (ServerSocket listening = new ServerSocket(0)) {    // Cancel does not connect
            Session.menu(t, 0, 0);
            Session.waitFor(() -> (Boolean) Session.get(t, "dialogOpen"));
            ((TextField) Session.get(t, "hostField")).setText("localhost");
            ((TextField) Session.get(t, "portField")).setText("" + listening.getLocalPort());
            click(robot, (Button) Session.get(t, "cancelButton"));
            Session.waitFor(() -> !(Boolean) Session.get(t, "dialogOpen"));
            assertFalse(t.connected);
        }
        // Once every dialog has closed, focus must return to the frame, or later keys would go
        // nowhere.
        Session.waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == pop(t));
        // This is a point inside the second menu title, eight pixels below the title bar. The
        // press is dispatched to the frame and must open a menu.
        int x = ((int[]) Session.get(t, "menuXOffsets"))[1] + 8, y = (Integer) Session.get(t, "titleBarHeight") + 8;
        pop(t).dispatchEvent(new java.awt.event.MouseEvent(pop(t), java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
        Session.waitFor(() -> (Boolean) Session.get(t, "menuOpen"));
        pop(t).dispose();
    }

    /**
     * The test waits until the component is showing, because getLocationOnScreen throws for a
     * component that is not on screen. It then clicks at the component's centre.
     */
    static void click(Robot robot, java.awt.Component c) {
        Session.waitFor(c::isShowing);
        Point p = c.getLocationOnScreen();
        robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    @Test
    void autoStopDisconnectExitAndClose() throws Exception {
        try (TestHost host = new TestHost()) {
            tn3270 t = connect(host);
            Session.menu(t, 2, 2);                  // View > Auto Stop off
            // With Auto Stop off, the applet's stop() leaves the connection open.
            t.stop();
            assertTrue(t.connected);
            Session.menu(t, 0, 1);                  // File > Disconnect
            // Disconnect closes the socket, so the host's read hits end of stream. It throws
            // IOException before any EOR arrives.
            assertThrows(IOException.class, () -> host.until("EOR"));
            Session.waitFor(() -> !t.connected);
            Session.menu(t, 0, 4);                  // File > Exit: with set_exit_way(false), disposed
            Session.waitFor(() -> !pop(t).isDisplayable());
        }
        // A second window, with no host, checks that closing still disposes the frame while the
        // About dialog is open.
        tn3270 t = Session.display(Session.open());
        Session.waitFor(() -> (Boolean) Session.get(t, "started"));
        Session.menu(t, 4, 0);                      // closing works with Help > About open
        assertTrue((Boolean) Session.get(t, "dialogOpen"));
        // WINDOW_CLOSING is dispatched directly, as the window manager's close button would send
        // it.
        pop(t).dispatchEvent(new WindowEvent(pop(t), WindowEvent.WINDOW_CLOSING));
        Session.waitFor(() -> !pop(t).isDisplayable());
    }
}
