import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The window as AWT drives it: keys through the focus manager, menus painted on the surface. */
class TerminalWindowTest {
    /** Two unprotected fields, at 2,2 and 3,2, cursor in the first. */
    static final int[] TWO_FIELDS = {0xf5, 0xc3, 0x11, 0xc1, 0x50, 0x1d, 0x40, 0x13, 0x11, 0xc1, 0x5b, 0x1d, 0x60,
        0x11, 0xc2, 0x60, 0x1d, 0x40, 0x11, 0xc2, 0x6b, 0x1d, 0x60};

    @Test
    void tabMovesToTheNextFieldAndShiftTabBack() throws Exception {
        try (TestHost host = new TestHost()) {
            api_tn3270 api = Session.open("host=localhost", "port=" + host.port());
            tn3270 t = Session.display(api);
            host.accept().negotiate();
            host.record(TWO_FIELDS);
            Session.waitFor(() -> api.get_xy() == (2 << 8 | 2));
            Frame pop = (Frame) Session.get(t, "pop");
            pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
            Session.waitFor(() -> api.get_xy() == (2 << 8 | 3));
            pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t'));
            Session.waitFor(() -> api.get_xy() == (2 << 8 | 2));
            api.do_disconnect();
        }
    }

    @Test
    void dropdownBoxHoldsItsLastItem() {
        api_tn3270 api = Session.open();
        tn3270 t = Session.display(api);
        Session.waitFor(() -> (Boolean) Session.get(t, "started"));
        int top = (Integer) Session.get(t, "titleBarHeight");
        int row = (Integer) Session.get(t, "rowHeight");
        // File: Connect, Disconnect, Print..., separator, Exit
        t.mouseDown(new java.awt.Event(t, java.awt.Event.MOUSE_DOWN, null), ((int[]) Session.get(t, "menuXOffsets"))[0] + 6, top + row / 2);
        BufferedImage image = new BufferedImage(t.size().width, t.size().height, BufferedImage.TYPE_INT_RGB);
        t.paint(image.getGraphics());
        int right = (Integer) Session.get(t, "dropdownRight");
        assertEquals(Color.lightGray.getRGB(), image.getRGB(right - 5, top + 5 * row + row / 2));
        api.goto_hide();
    }
}
