/*
 * Exposes a tn3270 display to scripts as simple calls: connect and disconnect, wait for keystroke
 * samples or new host data, send keys and text, read the screen, and move the cursor. use_display
 * must run first, because it creates the display that every other call goes through. do_read_all
 * and do_wait_input share the display's dataReceived flag, which do_read_all clears and
 * do_wait_input polls. The two do_load_config methods parse name=value lines into a fixed-size
 * table that getParameter searches.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class api_tn3270  {

    private URL base_url=null;
    /**
     * Sized 33 by 81 so rows 1..32 and columns 1..80 index directly, while row 0 and column 0 stay
     * zero; do_read_all returns this same array each time, so a later read overwrites what an
     * earlier caller holds.
     */
    private byte [][] buf=new byte[33][81];
	private tn3270 display;
    private final int maxParams =40;
    /**
     * One slot beyond maxParams: once paramCount reaches 40 it stops rising, so later addParameter
     * calls keep overwriting slot 40, which getParameter never searches.
     */
    private String[] paramNames = new String[maxParams+1];
    private String[] paramValues = new String[maxParams+1];
    private int paramCount = 0;


    public boolean get_connect_status()//return is connect to server or dis-connect
    {
        return display.connected;
    }

    /**
     * Returns false when already connected, when the host is empty or when the port is zero;
     * otherwise it calls display.do_connect and returns true without using any result from it, so
     * get_connect_status is the way to check the link.
     */
    public boolean do_connect(String host_name,int port_id)
    {

        if(display.connected)
              return false;
        else
        {
            if((host_name.length()>0) && port_id!=0)
            {
            	display.do_connect(host_name,port_id);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Packs width above the low 8 bits and height into them, e.g. 80 by 24 gives (80<<8)+24 =
     * 20504; decoding with size>>8 and size&0xFF holds only while HEIGHT is below 256.
     */
    public int get_screen_size() {
        int size;
        size=display.screen.WIDTH<<8;
        size+=display.screen.HEIGHT;
        return size;
    }

    /**
     * Polls every 100 ms; a max_waittime of zero or less waits until a sample arrives, and a
     * halted display returns an empty array at once.
     */
    public int[] do_wait_user_action(int max_waittime, boolean fresh, boolean clear) {
        //fresh is clear the old input or not
        //failed or timeout return zero-length array
        boolean wait = true;
        int i, start, j;
        int[] s;

        if (display.halted)
            return new int[0];
        if (fresh)
            display.sampleCount = 0;
        while (wait) {
            //fish for samples
            if (display.sampleCount > 0) {
                wait = false;
                // Walks back from sampleIndex, wrapping below 0, and fills s from its end, so s
                // holds the last sampleCount samples with the oldest first.
                start = display.sampleIndex;
                j = display.sampleCount;
                s = new int[j];
                for (i = j - 1; i >= 0; --i) {
                    --start;
                    if (start < 0)
                        start = display.sampleBufferSize;
                    s[i] = display.samples[start];
                }
                if (clear)
                    display.sampleCount = 0;
                return s;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {            }
            // Example: 250 becomes 150, then 50, then -50, so the wait ends after three sleeps,
            // about 300 ms.
            if (max_waittime > 0) {
                max_waittime -= 100;
                if (max_waittime <= 0)
                    wait = false;
            }
        }
        return new int[0];
    }

    public boolean do_aid_key(int key_aid) {
        return display.handleKey(key_aid, true);
    }

    public void goto_hide() {
        display.goto_hide();
    }

    public boolean do_search(byte[] ba, String s) {
        // The hibyte-0 String constructor turns each byte into a char from 0 to 255; lastIndexOf
        // only tests whether s occurs anywhere in the text.
        String text = new String(ba, 0);
        if (text.lastIndexOf(s) != -1)
            return true;
        else
            return false;
    }

    public URL getBaseUrl() {
        return base_url;
    }

    /**
     * Smode halts the display, which makes do_wait_user_action return empty at once; setApi links
     * the display back to this object before init and start, and with Smode a display in demoMode
     * ends the process.
     */
    public boolean use_display(boolean Smode, boolean standalone) //use display only when connect
    {
        display = new tn3270();
        if (Smode)
            display.halted = true;
        if (standalone)
            display.standalone = true;
        display.frameMode = true;
        display.setApi(this);
        display.init();
        display.start();
        if (Smode && display.demoMode)
            System.exit(0);
        return true;
    }

    public boolean do_goto(int x, int y)
    {
        boolean moved = display.vt.do_goto(x, y);
        display.requestRedraw();
        return moved;
    }

    /**
     * Checks the connection before each 100 ms sleep; since only do_read_all clears dataReceived,
     * a second call without a read in between returns true after one sleep.
     */
    public boolean do_wait_input(int maxWaitTime) {
        //returns true when new data arrived, false on time out or closed connection
        boolean wait = true;
        while (wait) {
            if (!display.connected)
                return false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (maxWaitTime > 0) {
                maxWaitTime -= 100;
                if (maxWaitTime <= 0)
                    wait = false;
            }
            if (display.dataReceived)
                wait = false;
        }
        return display.dataReceived;
    }


    public void goto_front()
    {
    	display.goto_front();
    }

    /**
     * Any exception, including a missing file, gives false, and the parameters added before the
     * failure stay in the table.
     */
    public boolean do_load_config(String paramfile)
    {
        FileInputStream param = null;
        DataInputStream in = null;
        String inputLine;
        try {
            param =
                new FileInputStream(paramfile);
            in = new DataInputStream(param);
            // Empty lines, lines starting with '#' and lines without a name before '=' are
            // skipped; the name is the text before the first '=' and the value is the rest with
            // trailing spaces cut, so "host=abc  " stores ("host", "abc").
            while ((inputLine = in.readLine()) != null) {
                if ((inputLine.indexOf('=') > 0)&&(inputLine.charAt(0) != '#'))	{
                    StringTokenizer st =
                        new StringTokenizer(inputLine, "=");
                    // The name is the first token; the value keeps any later '=' characters, so
                    // "a=b=c" stores ("a", "b=c").
                    String tagName = st.nextToken();
                    inputLine = inputLine.substring(tagName.length() +
                                         1);
                    int ix = inputLine.length() - 1;
                    // Stops at index 0, so the first character is never cut: a value of a single
                    // space stays " ", and "host=" yields an empty value.
                    while (ix > 0 && inputLine.charAt(ix) == ' ')
                        ix--;
                    inputLine = inputLine.substring(0, ix+1);
                    addParameter(tagName, inputLine);
                }
            }
        } catch (Exception e)
        {
            return false;
        } finally {
            try {
                if (param != null)
                    param.close();
            } catch (Exception e){}
        }
        return true;
    }


    public boolean do_load_config(URL base_url,String paramfile)
    {
        // base_url is kept for getBaseUrl even when loading then fails; paramfile is resolved
        // against it, so a relative name is read beside that base.
        this.base_url=base_url;
        String inputLine;
        DataInputStream in = null;
        try {
            URL params = new URL(base_url, paramfile);
            in = new DataInputStream(params.openStream());
            while ((inputLine = in.readLine()) != null) {
                if ((inputLine.indexOf('=') > 0)&&(inputLine.charAt(0) != '#'))	{
                    StringTokenizer st =
                        new StringTokenizer(inputLine, "=");
                    String tagName = st.nextToken();
                    inputLine = inputLine.substring(tagName.length() +
                                         1);
                    int ix = inputLine.length() - 1;
                    while (ix > 0 && inputLine.charAt(ix) == ' ')
                        ix--;
                    inputLine = inputLine.substring(0, ix+1);
                    addParameter(tagName, inputLine);
                }
            }
        } catch (Exception e)
        {
            return false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e){}
        }
        return true;
    }


    public int get_field_pos()
    {
        return display.vt.get_field_pos();
    }


	public boolean do_write_text(byte[] str) //won't check for field
	{
		if (!display.connected) 
		return false; 
		else {
		// Each byte is passed to handleKey with false, where do_aid_key passes true; handleKey's
		// results are ignored, so false means only that the display was disconnected.
		for (int ix=0; ix<str.length; ix++) {
			display.handleKey(str[ix],false);
			}
		return true;
		}
	}
    public boolean do_write_text(String str) //the same as right write char by char
    {
        byte[] strbyte=new byte[str.length()];
        // This getBytes overload keeps the low 8 bits of each char, giving exactly one byte per
        // char.
        str.getBytes(0,str.length(),strbyte,0);
        return do_write_text(strbyte);
    }

    public byte[][] do_read_all()//is return will lose the 0 row char
    {
        int i,j;
        int[] line;
        // Cleared before copying so a later do_wait_input waits for data that arrives after this
        // read.
        display.dataReceived=false;
        for (i = 1; i <= 32; i++) {
            line = display.screen.getRowForDisplay(i);
            for (j = 1; j <= 80; j++) {
                // Each int from getRowForDisplay is cut to its low byte.
                buf[i][j] = (byte) line[j];
            }
        }
        return buf;
    }

    public boolean do_goto_field(int field_num){
        boolean moved = display.vt.do_goto_field(field_num);
        // The redraw is requested whether or not the cursor moved.
        display.requestRedraw();
        return moved;
    }

    public void do_disconnect(){
        if(display.connected)
            display.disconnectFromHost();
    }

  /**
   * Duplicates are stored again, but getParameter returns the first match, so the earliest value
   * for a name wins.
   */
  public void addParameter(String name, String value) {
    paramNames[paramCount] = name;
    paramValues[paramCount] = value;
    if (paramCount < maxParams)
      paramCount++;
  }

  public String getParameter(String name) {
    int ix;
    for (ix = 0; ix < paramCount; ix++)
      if (name.equals(paramNames[ix]))
        break;
    // ix equals paramCount only when the loop ran to the end without a match, so an absent name
    // gives null.
    if (ix != paramCount)
      return paramValues[ix];
    else
      return null;
  }

public void set_exit_way(boolean way)
{
    display.exitOnClose = way;
}

public void set_disconnect_way(boolean way)
{
    display.showDisconnectMessage = way;
}

public void goto_back()
{
	display.goto_back();
}

public int get_xy()
{
	return display.vt.getCursorPosition();
}


}
