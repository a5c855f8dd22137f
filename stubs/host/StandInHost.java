// Stand-in TN3270 host, for trying the terminal where no mainframe is to be had.
// It is not part of the terminal: it listens on the loopback address, negotiates
// TERMTYPE, EOR and BINARY, asks for the query reply and answers each 3270 record.
// Start: java stubs/host/StandInHost.java <port>
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;

/**
 * Plays a TN3270 host on the loopback address, with one daemon thread per accepted terminal. Each
 * connection negotiates TERMTYPE, EOR and BINARY, sends a Read Partition Query and keeps any
 * alternate size from the reply. It then sends a first screen and answers each record by its AID
 * until PF3 or end of stream. The Screen builder shares rows and columns with the host, so
 * position() uses the size of the last screen built. It is a helper for trying the terminal, not a
 * copy of any library class.
 */
public class StandInHost implements Runnable
{
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250,
			SE = 240, EOR = 239;
	private static final int BINARY = 0, TERMTYPE = 24, EOR_OPTION = 25;
	private static final Charset EBCDIC = Charset.forName("IBM037");

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final ByteArrayOutputStream record = new ByteArrayOutputStream();
	// Answers of the terminal per option: 0 none yet, 1 agreed, -1 refused.
	private final int[] hisWill = new int[256];
	private final int[] hisDo = new int[256];
	private String termName = null;
	private int altRows = 24;
	private int altColumns = 80;
	private int rows = 24;
	private int columns = 80;

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		System.out.println("Stand-in TN3270 host listening on " + server.getLocalSocketAddress());
		while (true)
		{
			Thread t = new Thread(new StandInHost(server.accept()));
			t.setDaemon(true);
			t.start();
		}
	}

	StandInHost(Socket socket) throws IOException
	{
		this.socket = socket;
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	public void run()
	{
		log("connected");
		try
		{
			if (negotiate())
			{
				queryPartition();
				firstScreen();
				while (answer(read(() -> false)))
					;
			}
		}
		catch (IOException e)
		{
			log("ended: " + e);
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
		log("closed");
	}

	private void log(String s)
	{
		System.out.println(socket.getRemoteSocketAddress() + " " + s);
	}

	// TERMTYPE from the terminal, then EOR and BINARY in both directions.
	private boolean negotiate() throws IOException
	{
		command(DO, TERMTYPE);
		read(() -> hisWill[TERMTYPE] != 0);
		if (hisWill[TERMTYPE] == 1)
		{
			out.write(new byte[] {(byte) IAC, (byte) SB, TERMTYPE, 1, (byte) IAC, (byte) SE});
			read(() -> termName != null);
		}
		command(DO, EOR_OPTION);
		command(WILL, EOR_OPTION);
		command(DO, BINARY);
		command(WILL, BINARY);
		read(() -> hisWill[EOR_OPTION] != 0 && hisDo[EOR_OPTION] != 0
				&& hisWill[BINARY] != 0 && hisDo[BINARY] != 0);
		log("terminal " + termName + ", EOR " + hisWill[EOR_OPTION] + "/" + hisDo[EOR_OPTION]
				+ ", BINARY " + hisWill[BINARY] + "/" + hisDo[BINARY]);
		return hisWill[EOR_OPTION] == 1 && hisDo[EOR_OPTION] == 1;
	}

	private void command(int command, int option) throws IOException
	{
		out.write(new byte[] {(byte) IAC, (byte) command, (byte) option});
		out.flush();
	}

	// Reads until a record ends (it is returned) or the condition holds (null is returned).
	private byte[] read(BooleanSupplier until) throws IOException
	{
		while (!until.getAsBoolean())
		{
			int b = next();
			if (b != IAC)
			{
				record.write(b);
				continue;
			}
			int c = next();
			if (c == IAC)
				record.write(IAC);
			else if (c == EOR)
			{
				byte[] r = record.toByteArray();
				record.reset();
				return r;
			}
			else if (c == SB)
				subnegotiation();
			else if (c >= WILL && c <= DONT)
				option(c, next());
		}
		return null;
	}

	private int next() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("connection closed by the terminal");
		return b;
	}

	private void option(int command, int option) throws IOException
	{
		boolean asked = option == TERMTYPE || option == EOR_OPTION || option == BINARY;
		if (command == WILL || command == WONT)
		{
			hisWill[option] = command == WILL ? 1 : -1;
			if (!asked && command == WILL)
				command(DONT, option);
		}
		else
		{
			hisDo[option] = command == DO ? 1 : -1;
			if (!asked && command == DO)
				command(WONT, option);
		}
	}

	// Only TERMTYPE IS <name> is read; the name ends at IAC SE.
	private void subnegotiation() throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b;
		while ((b = next()) != SE)
			if (b != IAC)
				data.write(b);
		byte[] d = data.toByteArray();
		if (d.length >= 2 && d[0] == TERMTYPE && d[1] == 0)
			termName = new String(d, 2, d.length - 2, "US-ASCII");
	}

	private void send(byte[] data) throws IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte b : data)
		{
			o.write(b);
			if (b == (byte) IAC)
				o.write(b);
		}
		o.write(IAC);
		o.write(EOR);
		out.write(o.toByteArray());
		out.flush();
	}

	// Write Structured Field, Read Partition Query; the reply may offer an alternate size.
	private void queryPartition() throws IOException
	{
		send(new byte[] {(byte) 0xf3, 0, 5, 1, (byte) 0xff, 2});
		byte[] reply = read(() -> false);
		if (reply.length == 0 || (reply[0] & 0xff) != 0x88)
			return;
		for (int i = 1; i + 3 < reply.length; )
		{
			int length = u(reply[i]) * 256 + u(reply[i + 1]);
			if (length < 4)
				break;
			// Implicit partition: default width and height, then alternate width and height.
			if (u(reply[i + 2]) == 0x81 && u(reply[i + 3]) == 0xa6 && i + 16 < reply.length)
			{
				altColumns = u(reply[i + 13]) * 256 + u(reply[i + 14]);
				altRows = u(reply[i + 15]) * 256 + u(reply[i + 16]);
			}
			i += length;
		}
		log("query reply: " + reply.length + " bytes, alternate " + altRows + "x" + altColumns);
	}

	private static int u(byte b)
	{
		return b & 0xff;
	}

	// Decodes the AID and the modified fields of a record and answers it.
	private boolean answer(byte[] r) throws IOException
	{
		if (r.length == 0)
			return true;
		int aid = u(r[0]);
		log("AID " + aidName(aid) + ", " + r.length + " bytes");
		switch (aid)
		{
			case 0x6d:
				firstScreen();
				return true;
			case 0xf1:
				send(new byte[] {(byte) 0xf2});
				byte[] buffer = read(() -> false);
				showReadBuffer(buffer);
				return true;
			case 0xf2:
				alternateScreen();
				return true;
			case 0xf3:
				return false;
			default:
				showInput(r);
				return true;
		}
	}

	private static String aidName(int aid)
	{
		if (aid == 0x7d) return "ENTER";
		if (aid == 0x6d) return "CLEAR";
		if (aid == 0x6c) return "PA1";
		if (aid == 0x6e) return "PA2";
		if (aid == 0x6b) return "PA3";
		if (aid == 0x60) return "NO AID";
		String codes = "f1f2f3f4f5f6f7f8f97a7b7cc1c2c3c4c5c6c7c8c94a4b4c";
		for (int i = 0; i < codes.length(); i += 2)
			if (Integer.parseInt(codes.substring(i, i + 2), 16) == aid)
				return "PF" + (i / 2 + 1);
		return String.format("X'%02X'", aid);
	}

	private int decodeAddress(byte b1, byte b2)
	{
		if ((b1 & 0xc0) == 0)
			return (u(b1) & 0x3f) << 8 | u(b2);
		return (u(b1) & 0x3f) << 6 | (u(b2) & 0x3f);
	}

	private String position(int address)
	{
		return "ROW " + (address / columns + 1) + " COL " + (address % columns + 1);
	}

	private void showInput(byte[] r) throws IOException
	{
		Screen s = new Screen(0xf5, 24, 80);
		s.at(1, 2).field(0xe8, 0xf7).text("STAND-IN HOST: WHAT ARRIVED");
		s.at(3, 2).field(0x60, 0xf5).text("AID " + aidName(u(r[0])));
		if (r.length >= 3)
			s.text("   CURSOR " + position(decodeAddress(r[1], r[2])));
		int row = 5;
		for (int i = 3; i + 2 < r.length && row <= 20; row++)
		{
			int address = decodeAddress(r[i + 1], r[i + 2]);
			int end = i + 3;
			while (end < r.length && r[end] != 0x11)
				end++;
			String text = new String(r, i + 3, end - i - 3, EBCDIC);
			s.at(row, 2).field(0x60, 0xf4).text("FIELD AT " + address + " (" + position(address) + "): " + text);
			i = end;
		}
		if (row == 5)
			s.at(row, 2).field(0x60, 0xf4).text("NO MODIFIED FIELDS");
		s.at(22, 2).field(0x60, 0xf1).text("CLEAR: FIRST SCREEN   PF3: CLOSE");
		send(s.bytes());
	}

	private void showReadBuffer(byte[] b) throws IOException
	{
		int fields = 0;
		for (int i = 3; i < b.length; i++)
		{
			if (b[i] == 0x1d)
			{
				fields++;
				i++;
			}
			else if (b[i] == 0x29 && i + 1 < b.length)
			{
				fields++;
				i += 1 + 2 * u(b[i + 1]);
			}
		}
		Screen s = new Screen(0xf5, 24, 80);
		s.at(1, 2).field(0xe8, 0xf7).text("STAND-IN HOST: READ BUFFER");
		s.at(3, 2).field(0x60, 0xf5).text("READ BUFFER RETURNED " + b.length + " BYTES AND " + fields + " FIELDS");
		s.at(22, 2).field(0x60, 0xf1).text("CLEAR: FIRST SCREEN   PF3: CLOSE");
		send(s.bytes());
	}

	private void alternateScreen() throws IOException
	{
		Screen s = new Screen(0x7e, altRows, altColumns);
		s.at(1, 2).field(0xe8, 0xf7).text("STAND-IN HOST: ERASE/WRITE ALTERNATE");
		s.at(3, 2).field(0x60, 0xf5).text("ALTERNATE SIZE FROM THE QUERY REPLY: " + altRows + " ROWS, " + altColumns + " COLUMNS");
		s.at(altRows, 2).field(0x60, 0xf1).text("LAST ROW " + altRows + "   CLEAR: FIRST SCREEN");
		send(s.bytes());
	}

	private void firstScreen() throws IOException
	{
		Screen s = new Screen(0xf5, 24, 80);
		s.at(1, 2).field(0xe8, 0xf7).text("STAND-IN TN3270 HOST - TERMINAL " + termName);
		s.at(4, 2).field(0x60, 0xf5).text("NAME     :").field(0x40, 0xf4).cursor().text("                    ").field(0x60, 0);
		s.at(6, 2).field(0x60, 0xf5).text("PASSWORD :").field(0x4c, 0).text("        ").field(0x60, 0);
		s.at(8, 2).field(0x60, 0xf5).text("COUNT    :").field(0x50, 0xf6).text("     ").field(0x60, 0);
		s.at(22, 2).field(0x60, 0xf2).text("ENTER: SEND  CLEAR: RESTART  PF1: READ BUFFER  PF2: ALTERNATE  PF3: CLOSE");
		send(s.bytes());
	}

	// A write command with its WCC (reset modified, restore keyboard) and orders.
	private class Screen
	{
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();
		private final int width;

		Screen(int command, int height, int width)
		{
			this.width = width;
			rows = height;
			columns = width;
			b.write(command);
			b.write(0xc3);
		}

		// SBA: 12-bit address in the 3270 code table.
		Screen at(int row, int column)
		{
			int address = (row - 1) * width + column - 1;
			b.write(0x11);
			b.write(code(address >> 6));
			b.write(code(address));
			return this;
		}

		private int code(int v)
		{
			v &= 0x3f;
			if (v == 0x21) return 0x61;
			if (v == 0x30) return 0xf0;
			if ((v & 0xf) >= 1 && (v & 0xf) <= 9) return v | 0xc0;
			return v | 0x40;
		}

		// SF, or SFE with a colour when one is given.
		Screen field(int attribute, int color)
		{
			if (color == 0)
			{
				b.write(0x1d);
				b.write(attribute);
			}
			else
			{
				b.write(0x29);
				b.write(2);
				b.write(0xc0);
				b.write(attribute);
				b.write(0x42);
				b.write(color);
			}
			return this;
		}

		Screen cursor()
		{
			b.write(0x13);
			return this;
		}

		Screen text(String s)
		{
			b.writeBytes(s.getBytes(EBCDIC));
			return this;
		}

		byte[] bytes()
		{
			return b.toByteArray();
		}
	}
}
