/*
 * Hosts the tn3270 applet the way a browser page does and checks it against a local TestHost.
 * page() gives the applet a stub whose parameters come from a Properties object and whose document
 * and code base are the working directory. It adds the applet to a shown Frame, then calls init
 * and start in that order. The test negotiates, sends a screen, types and presses Enter, then
 * stops the applet and expects the session to be gone.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The applet as a page holds it: parameters and document base from its stub, init, start, stop. */
class AppletModeTest {
    static tn3270 page(Properties params) throws Exception {
        // the page's host is localhost; the data files come by URL from the document base
        URL base = new URL("file://localhost" + new File("").getAbsoluteFile().toURI().getPath());
        tn3270 applet = new tn3270();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.getProperty(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // The applet sits in a visible frame before init runs, the same order a page uses, so it
        // has a parent and a size when it starts.
        Frame frame = new Frame();
        frame.add(applet);
        frame.setSize(760, 640);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    @Test
    void appletConnectsToThePageHostAndStopsWithThePage() throws Exception {
        try (TestHost host = new TestHost()) {
            Properties params = new Properties();
            params.setProperty("port", "" + host.port());
            tn3270 t = page(params);
            host.accept().negotiate();
            host.record(TerminalSessionTest.SCREEN);
            // The cursor code is row << 8 | column, so 2 << 8 | 2 is 0x0202, row 2 column 2, where
            // the screen's unprotected field begins.
            Session.waitFor(() -> t.vt.inputEnabled && t.vt.getCursorAddressCode() == (2 << 8 | 2));
            assertEquals('H', t.screen.read(1, 2) & 0xff);
            Session.type(t, "A");
            Session.key(t, '\n', 0);
            // AID 0x7d, then cursor address 0xc1 0xd2, then SBA 0xc1 0xd1 to the modified field
            // and its text, the EBCDIC "A" 0xc1.
            assertArrayEquals(new int[] {0x7d, 0xc1, 0xd2, 0x11, 0xc1, 0xd1, 0xc1}, host.readRecord());

            // leaving the page with Auto Stop on ends the session
            t.stop();
            // After stop the host's wait for another EOR record fails with IOException, which
            // shows the connection was closed.
            assertThrows(IOException.class, () -> host.until("EOR"));
            assertTrue(((String) Session.get(t, "dialogMessage")).endsWith(" has been Stopped"));
        }
    }
}
