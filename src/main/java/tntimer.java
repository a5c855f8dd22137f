/**
 * A daemon thread that sleeps interval seconds, then calls scrollTitle with 1, 2, 3 and so on at
 * 100 ms steps until it returns false, and repeats forever; interrupts are ignored.
 */
class tntimer extends Thread
{
private tn3270 terminal;
private int interval;

//******************************************************************
//tntimer
//
//Daemon thread that periodically steps the terminal's title scrolling.
//
//******************************************************************

public tntimer(tn3270 terminal, int interval)
{
	super();
	this.terminal = terminal;
	this.interval = interval;
	setDaemon(true);
}

public void run()
{
	while (true)
	{
		try
		{
			Thread.sleep(1000*interval);
		}
		catch(InterruptedException _e)
		{
		}
		for (int i = 1; terminal.scrollTitle(i); i++)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException _e)
			{
			}
		}
	}
}
}
