/*
 * An AWT frame that hands painting, stop, refresh and events to the tn3270 given to start, so
 * start must come first; update repaints without clearing.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class tnpop extends Frame
{
private tn3270 terminal;
public void stop()
{
	terminal.stop();
}
public void refresh()
{
	terminal.assertSecurityAndStop();
}

public void paint(Graphics g)
{
	terminal.paint(g);
}

public void resize(int width, int height)
{
	//  Ignore sizes too small to be usable.
	if (width > 50 && height > 50)
	{
		super.resize(width, height);
	}
}

public void update(Graphics g)
{
	paint(g);
}

public void start(tn3270 terminal)
{
    this.terminal = terminal;
}

public boolean handleEvent(Event evt)
{
	return terminal.handleEvent(evt);
}
}
