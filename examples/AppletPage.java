// Example: does a browser's part for the tn3270 applet, which Java 17 can no longer show in a page.
// A Frame holds the applet; its stub gives the parameters (name=value arguments) and the current
// directory as document base; init and start, stop when the window closes.
//   java -cp target/tn3270.jar examples/AppletPage.java host=localhost port=3270
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Properties;

public class AppletPage {
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        for (String a : args)
            params.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        URL base = Paths.get("").toAbsolutePath().toUri().toURL();
        tn3270 applet = new tn3270();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.getProperty(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        Frame page = new Frame("tn3270 applet");
        page.add(applet);
        page.setSize(760, 640);
        page.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                page.dispose();
            }
        });
        page.setVisible(true);
        applet.init();
        applet.start();
    }
}
