/*
 * Runs the terminal as a desktop program: the window doubles as the applet stub and applet context
 * of a tn3270 display, so the display's getParameter calls read this object's table. main checks
 * the argument count, and the constructor fills the table from the arguments and a config file
 * before it creates, inits and starts the display. Most AppletContext methods are empty or return
 * null.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

public class tn3270exe extends Frame implements AppletStub,
                                                    AppletContext {
  private final int maxParams = 40;
  /**
   * Same table rules as in api_tn3270: slot 40 is the overflow slot, and getParameter never
   * searches it.
   */
  private String[] paramNames = new String[maxParams+1];
  private String[] paramValues = new String[maxParams+1];
  private int paramCount=0;

  public boolean isActive() {
    return true;
  }

  public void appletResize(int width, int height) {
  }

  public Applet getApplet(String name) {
    return null;
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String str) {
  }

  /**
   * host and type are added before the file is read, and getParameter returns the first match, so
   * host or type lines in the file cannot override them.
   */
  tn3270exe(String[] args) {
    if(args.length > 0){
      addParameter("host",args[0]);
    }
    addParameter("type","frame");
    String param_file;
    // The config file comes from args[1] when it is given; otherwise tn3270.cfg is used.
    if(args.length >= 2){
      param_file = args[1];
    }
    else {
      param_file = "tn3270.cfg";
    }
    // load param_file
    loadConfig(param_file);
    tn3270 display = new tn3270();
    // args[2] is used only with exactly three arguments; main rejects more than three.
    if( args.length == 3){
      display.promptChars = args[2];
    }
    // start up the applet
    display.setStub(this);
    display.frameMode=true;
    display.standalone=true;
    display.init();
    display.start();
  }

  public URL getCodeBase() {
    return null;
  }

  public URL getDocumentBase() {
    return null;
  }

  public static void main(String[] args){
    // Prints usage and exits for more than three arguments or a lone argument starting with '?',
    // e.g. "?" or "?help".
    if(args.length > 3 ||
       (args.length == 1 && args[0].charAt(0) == '?')){
      System.out.println("Usage : telnetexe <host_name> "+
                         "[<configuration_file>] [input trace_file]");
      System.exit(0);
    }
    new tn3270exe(args);
  }

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  /**
   * Same line rules as api_tn3270.do_load_config, but every exception is swallowed, so a missing
   * file leaves only the command-line parameters and the display still starts.
   */
  public void loadConfig(String param_file) {
    FileInputStream param = null;
    DataInputStream in = null;
    String inputLine;
    try {
      param =
        new FileInputStream(param_file);
      in = new DataInputStream(param);
      while ((inputLine = in.readLine()) != null) {
        if ((inputLine.indexOf('=') > 0)&&(inputLine.charAt(0) != '#')) {
          StringTokenizer st =
            new StringTokenizer(inputLine, "=");
          String tagName = st.nextToken();
          inputLine = inputLine.substring(tagName.length()+1);
          int ix = inputLine.length() - 1;
          while (ix > 0 && inputLine.charAt(ix) == ' ')
            ix--;
          inputLine = inputLine.substring(0, ix+1);
          addParameter(tagName, inputLine);
        }
      }
    } catch (Exception e) {}
    // Closing the FileInputStream also releases the file read through the DataInputStream that
    // wraps it.
    try {
      if (param != null)
        param.close();
    } catch (Exception e) {}
  }
  public Enumeration getApplets() {
    return null;
  }

  public void showStatus(String str) {
  }

  public Image getImage(URL url) {
    return null;
  }

  public String getParameter(String name) {
    int ix;
    for (ix = 0; ix < paramCount; ix++)
      if (name.equals(paramNames[ix]))
        break;
    if (ix != paramCount)
      return paramValues[ix];
    else
      return null;
  }

  public void addParameter(String name, String value) {
    paramNames[paramCount] = name;
    paramValues[paramCount] = value;
    if (paramCount < maxParams)
      paramCount++;
  }

  public boolean handleEvent(Event evt) {
    // Closing the window ends the whole process, not just the frame.
    if (evt.id == Event.WINDOW_DESTROY)
      System.exit(0);
    return super.handleEvent(evt);
  }

  /**
   * The frame is its own context, so every context call from the display lands on the stubs above.
   */
  public AppletContext getAppletContext() { return this;  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator getStreamKeys() {
    return null;
  }

}
