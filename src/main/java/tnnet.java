/*
 * Speaks telnet to a host over a socket: connect opens it, ingoing reads bytes and hands back host
 * data, and telnet_send and telnet_send_8bit write to the host. Received bytes pass through
 * processInput, which answers WILL, WONT, DO, DONT and subnegotiation requests through the
 * handlers and sendOption. It stores data in a growable ring buffer that drainBuffer empties. Once
 * EOR is agreed in either direction, drainBuffer hands out only whole records ending in IAC EOR;
 * otherwise it hands out all buffered bytes. Sends and reads consult the tn3270 object given to
 * init for tracing, demo mode and SOCKS state, and in demo mode ingoing returns a fixed screen
 * each time a send has scheduled one.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class tnnet
{
	/**
	 * Telnet codes are kept as signed bytes, so IAC 255 is -1 and SE 240 is -16, and received
	 * bytes compare against them with no conversion.
	 */
	private final static byte	TRANSMIT_BINARY		= 0;
	private final static byte	ECHO_OPTION			= 1;
	private final static byte	NOP					= -15;
	private final static byte	DM					= -14;
	private final static byte	EOR_COMMAND			= -17;
	private final static byte	IAC					= -1;
	private final static byte	SE					= -16;
	private final static byte	SB					= -6;
	private final static byte	WILL				= -5;
	private final static byte	WONT				= -4;
	private final static byte	DO					= -3;
	private final static byte	DONT				= -2;
	private final static byte	TERMTYPE_IS			= 0;
	private final static byte	TERMTYPE_SEND		= 1;
	private final static byte	SUPPRESS_GA			= 3;
	private final static byte	STATUS				= 5;
	private final static byte	TIMING_MARK			= 6;
	private final static byte	EOR_OPTION			= 25;
	/**
	 * Size of both option tables; option numbers 250 to 255 have no entry.
	 */
	private final static int	MAX_OPTIONS			= 250;
	private final static byte	TERMTYPE = 24;

	// Set when the demo screen should be returned by the next ingoing() call.
	private volatile boolean	pendingScreen = true;

	/**
	 * Starts at -1 and is raised before each demo screen is built, so the first screen sees 0.
	 */
	public int	sequence = -1;
	public boolean	eorMode = false;
	// True once connect() has opened the socket and its streams, false after disconnect().
	public boolean	ready = false;
	private Socket			socket = null;
	private BufferedInputStream	bufferedIn;
	private OutputStream		out;
	private DataInputStream		in;
	/**
	 * The SB, WILL, WONT, DO or DONT last seen after an IAC; the byte after it is taken as that
	 * command's option.
	 */
	private byte	currentCommand = 0;
	/**
	 * True after an IAC, so the next byte is read as a command rather than as data.
	 */
	private boolean		iacPending = false;
	/**
	 * Indexed by option number: options the host has agreed to use, and below, options this client
	 * has agreed to use.
	 */
	private boolean[]		hostOptions = new boolean[MAX_OPTIONS];
	private boolean[]		clientOptions = new boolean[MAX_OPTIONS];
	private boolean	negotiate = false;
	private boolean		inSubnegotiation = false;
	/**
	 * Holds the option byte in slot 0 and at most 79 more bytes of one subnegotiation; later bytes
	 * are dropped.
	 */
	private byte[]		subnegBuffer = new byte[81];
	private int				subnegLength = 0;
	private tnvt	debugOut;
	private tn3270	terminal;
	/**
	 * readIndex equal to writeIndex means empty; processInput grows the array before the ring
	 * could fill, so a full ring never looks empty.
	 */
	private int		bufferSize = 10000;
	private int		writeIndex = 0;
	private int		readIndex = 0;
	private byte[]	ringBuffer = new byte[bufferSize];

//*****************************************************************************
//connect
//
//	Resets the negotiated telnet options and opens the socket to the host.
//
//*****************************************************************************
public void connect(String address, int port) throws IOException, UnknownHostException
{
    // Negotiation starts over on each connect. ECHO starts on for the client, so a DO ECHO gets no
    // reply and a WILL ECHO turns it off.
    eorMode = false;
    for (int i = 0; i < MAX_OPTIONS; i++)
    {
        hostOptions[i] = false;
        clientOptions[i] = false;
        clientOptions[ECHO_OPTION] = true;  //Default ECHO to on.
    }
    try
    {
        //  This actually throws UnknownHostException (a subclass), but let's
        //  be very safe in case they use java.io.IOException instead.
        if (InetAddress.getByName(address) == null)
        {
        	throw new IOException("Cannot connect to host " + address);
        }
    }
    catch (Exception e)
    {
        // any lookup failure is reported as a connection failure
        throw new IOException("Cannot connect to host " + address);
    }
    // The Socket constructor does its own lookup and connect, and any failure there propagates
    // unchanged.
    socket = new Socket(address, port);
    bufferedIn = new BufferedInputStream(socket.getInputStream());
    out = socket.getOutputStream();
    ready = true;
}

// Returns the buffered host data; in EOR mode only a complete record
// terminated by IAC EOR is returned.
private byte[] drainBuffer()
{
    int             c = 0;
    byte[]          result;
    // Outside EOR mode everything from readIndex to writeIndex is returned, including any stored
    // IAC EOR pair, and the ring is left empty.
    if (!eorMode && (readIndex != writeIndex))
    {
        int size = 0;
        // A first pass counts the bytes, wrapping at bufferSize, so the result array has the exact
        // size.
        for (int i = readIndex; i != writeIndex;)
        {
            size++;
            i++;
            if (i >= bufferSize)
            {
                i = 0;
            }
        }
        result = new byte[size];
        for (int i = readIndex; i != writeIndex;)
        {
            result[c++] = ringBuffer[i];
            i++;
            if (i >= bufferSize)
            {
                i = 0;
            }
        }
        readIndex = writeIndex;
        return result;
    }
    // Looks for an IAC directly followed by EOR; size counts bytes from readIndex up to and
    // including that IAC.
    int     size = 0;
    boolean cmdFound = false;
    int     cmdPos = 0;
    for (int i = readIndex; i != writeIndex;)
    {
        if (ringBuffer[i] == IAC)
        {
            cmdFound = true;
            cmdPos = i;
        }
        else if (cmdFound)
        {
            if (ringBuffer[i] == EOR_COMMAND)
            {
                // size includes the IAC, so size - 1 is the record length: A B IAC EOR gives size
                // 3 at the EOR and a result of A B, and readIndex then moves past the EOR.
                result = new byte[size - 1];
                int j = readIndex;
                while (j != cmdPos)
                {
                    result[c++] = ringBuffer[j];
                    j++;
                    if (j >= bufferSize)
                    {
                        j = 0;
                    }
                }
                i++;
                if (i >= bufferSize)
                {
                    i = 0;
                }
                readIndex = i;
                return result;
            }
            // An IAC followed by anything but EOR stays part of the data and the scan goes on.
            cmdFound = false;
        }
        size++;
        i++;
        if (i >= bufferSize)
        {
            i = 0;
        }
    }
    // No complete record yet, or nothing buffered: the partial record stays in the ring for a
    // later call.
    result = new byte[0];
    return result;
}

/**
 * Answers a host DO. ECHO, binary, suppress-go-ahead, terminal type and EOR get WILL the first
 * time and no reply when repeated, so the two sides do not keep answering each other; every other
 * option gets WONT each time.
 */
private void handleDo(byte option, int unsignedOption)
{
    if (negotiate)
    {
        debugOut.write("HOST: IAC DO " + optionName(option) + "\n\r");
    }

    //  Deny unless one of the following negotiated
    byte    answer = WONT;
    switch(option)
    {
        case ECHO_OPTION:
            if (clientOptions[option])
            {
                return;
            }
            clientOptions[option] = true;
            answer = WILL;
            break;
        case TRANSMIT_BINARY:
        case SUPPRESS_GA:
        case TERMTYPE:
            if (clientOptions[option])
            {
                return;
            }
            clientOptions[option] = true;
            answer = WILL;
            break;
        case EOR_OPTION:
            // Record mode is turned on even when EOR was already agreed.
            eorMode = true;
            if (clientOptions[option])
            {
                return;
            }
            clientOptions[option] = true;
            answer = WILL;
            break;
        default:
            break;
    }
    sendOption(answer, option);
}

/**
 * Send data to the host, doing IAC escaping first and ending with IAC EOR.
 */
public void telnet_send_8bit(byte[] buffer, int len) throws IOException
{
// In demo mode nothing is written; the call only schedules the next fixed screen for ingoing.
if (terminal.demoWaived) {
    pendingScreen = true;
    return;
}
	// Leaves room for the trailing IAC EOR and for one extra byte per IAC doubled below: bytes 7D
	// FF with len 2 give cnt 5 and send 7D FF FF FF EF.
	int                  i, cnt = len + 2;
	byte[]               tmp;
    for (i = 0; i < len; i++)
    {
        if (buffer[i] == IAC)
        {
            cnt++;
        }
    }
    tmp = new byte[cnt];
    int j = 0;
    for (i = 0; i < len; i++)
    {
        if (buffer[i] == IAC)
        {
            tmp[j++] = IAC;
        }

        tmp[j++] = buffer[i];
    }

    // ...and don't forget to tack on the IAC EOR at the end!
    tmp[j++] = IAC;
    tmp[j++] = EOR_COMMAND;
    // Without a connection nothing is written, but the trace below still runs.
    if (out != null && socket != null)
    {
        out.write(tmp, 0, j);
        out.flush();
    }
    if (terminal.debugEnabled)
    {
        // The trace shows the caller's unescaped bytes, not the bytes on the wire.
        terminal.traceData(buffer, false);
    }
}

/**
 * The command state lives in fields (iacPending, currentCommand, inSubnegotiation), so a command
 * split across two reads carries on in the next call.
 */
private void processInput(byte[] buf, int len)
{
    int             unsignedByte;                   // the byte as 0..255
    // Each byte read stores at most one byte, so the ring grows before an unfinished record could
    // overrun its own start.
    int used = (writeIndex - readIndex + bufferSize) % bufferSize;
    if (used + len >= bufferSize)
    {
        // With bufferSize 10000, readIndex 9990 and writeIndex 10, used is 20; a len of 9985
        // brings the sum to 10005, so a 20010-byte array takes the 20 bytes in order at slots 0 to
        // 19.
        byte[] grown = new byte[2 * (used + len)];
        for (int i = 0; i < used; i++)
        {
            grown[i] = ringBuffer[(readIndex + i) % bufferSize];
        }
        ringBuffer = grown;
        bufferSize = grown.length;
        readIndex = 0;
        writeIndex = used;
    }
    for (int i = 0; i < len; i++)
    {
        byte value = buf[i];
        // unsignedByte is the byte as 0..255 and is used to index the option tables.
        if (value < 0)
        {
            // 0xFB arrives as -5 and becomes 251.
            unsignedByte = 256 + value;
        }
        else
        {
            unsignedByte = buf[i];
        }
        // Inside a subnegotiation every byte but SE is kept, including the IAC just before SE, so
        // subnegLength counts that IAC.
        if (inSubnegotiation)
        {
            if (value == SE)
            {
                inSubnegotiation = false;
                handleSubnegotiation();
            }
            else if (subnegLength < 80)
            {
                subnegBuffer[subnegLength++] = value;
            }
        }
        else if (value == IAC || iacPending)
        {
            // SB is -6 and IAC is -1, so the range -6 to -2 covers SB, WILL, WONT, DO and DONT;
            // iacPending stays set so the option byte comes back to this branch.
            if (value >= SB && value < IAC)
            {
                // sb/will/wont/do/dont -- remember command
                currentCommand = value;
            }
            else if (value == IAC)
            {
                if (iacPending)
                {
                    // IAC IAC is just an escaped IAC
                    iacPending = false;
                    ringBuffer[writeIndex] = value;
                    writeIndex++;
                    if (writeIndex >= bufferSize)
                    {
                        writeIndex = 0;
                    }
                }
                else
                {
                    iacPending = true;
                    // A fresh IAC drops any earlier command.
                    currentCommand = 0;
                }
            }
            else if (value == DM)
            { // ignore Data Mark
                if (negotiate)
                {
                    debugOut.write("HOST: IAC DM\n\r");
                }
                iacPending = false;
            }
            else if (value == NOP)
            { // ignore NOP
                iacPending = false;
            }
            else if (value == EOR_COMMAND)
            {
                // The record end is stored as the pair IAC EOR so that drainBuffer can split
                // records there.
                ringBuffer[writeIndex] = -1;
                writeIndex++;
                if (writeIndex >= bufferSize)
                {
                    writeIndex = 0;
                }
                ringBuffer[writeIndex] = value;
                writeIndex++;
                if (writeIndex >= bufferSize)
                {
                    writeIndex = 0;
                }
                iacPending = false;
            }
            else
            {
                // The byte after a remembered command is its option; each IAC clears the command, so
                // a command byte not handled above is dropped.
                iacPending = false;
                if (currentCommand == WILL)
                {
                    handleWill(value, unsignedByte);
                }
                else if (currentCommand == WONT)
                {
                    handleWont(value, unsignedByte);
                }
                else if (currentCommand == DO)
                {
                    handleDo(value, unsignedByte);
                }
                else if (currentCommand == DONT)
                {
                    handleDont(value, unsignedByte);
                }
                else if (currentCommand == SB)
                {
                    // The option goes into slot 0, and handleSubnegotiation reads the request code
                    // from slot 1.
                    subnegLength = 1;
                    subnegBuffer[0] = value;
                    inSubnegotiation = true;
                }
            }
        }
        else
        {
            // Plain data goes into the ring buffer.
            ringBuffer[writeIndex] = value;
            writeIndex++;
            if (writeIndex >= bufferSize)
            {
                writeIndex = 0;
            }
        }
    }
}

/**
 * Callers pass WILL, WONT, DO or DONT, so the three bytes IAC, command, option are sent.
 */
private void sendOption(byte command, byte option)
{
    byte[]               buf = new byte[6];
    buf[0] = IAC;
    buf[1] = command;
    buf[2] = option;
    buf[3] = ' ';
    buf[4] = ' ';
    buf[5] = 0;
    try
    {
        if (command == TERMTYPE)
        {
            telnet_send(buf, 6);
        }
        else
        {
            telnet_send(buf, 3);
        }
    }
    catch (IOException e)
    {
    }
    // A failed send was swallowed above, so this log line is written either way.
    if (negotiate)
    {
        debugOut.write("CLIENT: IAC " + commandName(command) + " " + optionName(option) + "\n\r");
    }
}

public void sendNop()
{
    byte[]               buf = new byte[3];
    buf[0] = IAC;
    buf[1] = NOP;
    try
    {
        // Only the first two bytes, IAC NOP, are sent.
        telnet_send(buf, 2);
    }
    catch (IOException e)
    {
        // The negotiation line is written only when the send fails; 241 is NOP as an unsigned byte.
        if (negotiate)
        {
            debugOut.write("CLIENT: IAC 241\n\r");
        }
    }
}

public void disconnect() throws IOException
{
    ready = false;
    // Before any connect only ready is cleared.
    if (socket !=null)
    {
        socket.close();
    }
}

/**
 * Answers a host WILL. Terminal type, binary, suppress-go-ahead, EOR and ECHO get DO once and no
 * reply when repeated; every other option gets DONT.
 */
private void handleWill(byte option, int unsignedOption)
{
    if (negotiate)
    {
        debugOut.write("HOST: IAC WILL " + optionName(option) + "\n\r");
    }

    //  Deny unless one of the following negotiated
    byte    answer = DONT;
    switch (option)
    {
        case TERMTYPE:
        case TRANSMIT_BINARY:
        case SUPPRESS_GA:
            if (hostOptions[option])
            {
                return;
            }
            hostOptions[option] = true;
            answer = DO;
            break;
        case EOR_OPTION:
            eorMode = true;
            if (hostOptions[option])
            {
                return;
            }
            hostOptions[option] = true;
            answer = DO;
            break;
        case ECHO_OPTION:
            // The host echoing turns client echo off, even on a repeated WILL.
            clientOptions[option] = false;
            if (hostOptions[option])
            {
                return;
            }
            hostOptions[option] = true;
            answer = DO;
            break;
        default:
            break;
    }
    sendOption(answer, option);
}

/**
 * Answers DONT with WONT only when the client had the option on, then marks it off, so a repeat
 * gets no reply; an option of 250 or more has no table entry and is answered every time.
 */
private void handleDont(byte option, int unsignedOption)
{
    if (negotiate)
    {
        debugOut.write("HOST: IAC DONT " + optionName(option) + "\n\r");
    }
    // Records need EOR both ways, so refusing it either way ends record mode.
    if (option == EOR_OPTION)
    {
        eorMode = false;
    }

    //  Check if this option is negotiated
    switch (option)
    {
        case ECHO_OPTION:
            if (!clientOptions[option])
            {
                return;
            }
            clientOptions[option] = false;
            break;
        default:
            // The unsigned number indexes the table because options of 128 and up arrive negative:
            // 200 arrives as -56.
            if (unsignedOption < MAX_OPTIONS)
            {
                if (!clientOptions[unsignedOption])
                {
                    return;
                }

                clientOptions[unsignedOption] = false;
            }
            break;
    }

    sendOption(WONT, option);
}

/**
 * Sends data to the host.
 *
 * @param  buffer  An array of bytes to be sent.
 * @param  len     The number of bytes to send.
 */
public void telnet_send(byte[] buffer, int len) throws IOException
{
    // Exactly len bytes are copied for the trace, because callers such as sendOption pass a longer
    // array.
    if (terminal.debugEnabled)
    {
        byte[]               tmp = new byte[len];
        for (int i = 0; i < len; i++)
        {
            tmp[i] = buffer[i];
        }
        terminal.traceData(tmp, false);
    }
    // Before connect nothing is written.
    if (out != null && socket != null)
    {
        out.write(buffer, 0, len);
        out.flush();
    }
}

/**
 * Answers a host terminal type request with IAC SB TERMTYPE IS, the name taken from
 * terminal.termType, and IAC SE.
 */
private void handleSubnegotiation()
{
    int i;
    if (negotiate)
    {
        debugOut.write("HOST: IAC SB " + optionName(subnegBuffer[0]));
        // The last stored byte is the IAC before SE, so the loop stops short of it.
        for (i = 1; i < subnegLength - 1; i++)
        {
            debugOut.write(" " + subnegBuffer[i]);
        }
        debugOut.write(" SE\n\r");
    }
    // Only a TERMTYPE SEND request is answered; any other subnegotiation is ignored.
    if (subnegBuffer[1] == TERMTYPE_SEND)
    {
        switch (subnegBuffer[0])
        {
            //  Respond to sending terminal name.
            case TERMTYPE:
                // Four header bytes, one byte per character and the closing IAC SE: a
                // four-character name makes 10 bytes.
                byte[] b = new byte[4 + terminal.termType.length() + 2];
                b[0] = IAC;
                b[1] = SB;
                b[2] = TERMTYPE;
                b[3] = TERMTYPE_IS;
                for (i = 0; i < terminal.termType.length(); i++)
                {
                    // Each char keeps only its low 8 bits.
                    b[4 + i] = (byte) terminal.termType.charAt(i);
                }

                b[4 + terminal.termType.length()] = IAC;
                b[4 + terminal.termType.length() + 1] = SE;
                // A failed reply is ignored.
                try
                {
                    telnet_send(b, 6 + terminal.termType.length());
                }
                catch (IOException _e)
                {
                }
                if (negotiate)
                {
                    debugOut.write("CLIENT: IAC SB TERMTYPE IS " + terminal.termType + " IAC SE\n\r");

                }
                break;
        }
    }
}

/**
 * Returns host data, taking buffered data first; otherwise it does one read of up to 500 bytes and
 * runs it through processInput. In EOR mode the result can be empty while a record is incomplete,
 * so callers have to call again.
 */
public byte[] ingoing() throws IOException
{
    // In demo mode a fixed screen is returned whenever one is pending.
    if (terminal.demoWaived)
    {
        // Blocks, checking every 3 seconds, until a send schedules the next screen; an interrupt
        // ends the read.
        while (true)
        {
            if (pendingScreen)
            {
                pendingScreen = false;
                String text = "";
                text += (char)0xf5+""+(char)0+""+(char)0x11+""+(char)0xc5+""+(char)0xd4+""+(char)41+""+(char)2+""+(char)0xc0+""+(char)32+""+(char)0x42+""+(char)0xf1+""+(char)0x3c+""+(char)0xc5+""+(char)0x7d+""+(char)0x7e+""+(char)0x11+""+(char)0xc7+""+(char)0x7e+""+(char)41+""+(char)2+""+(char)0xc0+""+(char)32+""+(char)0x42+""+(char)0xf2+""+(char)0xe6+""+(char)0x85+""+(char)0x93+""+(char)0x83+""+(char)0x96+""+(char)0x94+""+(char)0x85+""+(char)64+""+(char)0xa3+""+(char)0x96+""+(char)64+""+(char)0xe6+""+(char)0x89+""+(char)0x95+""+(char)0xa3+""+(char)0x85+""+(char)0x99+""+(char)0x94+""+(char)0xa4+""+(char)0xa3+""+(char)0x85+""+(char)0x11+""+(char)74+""+(char)0xd4+""+(char)41+""+(char)2+""+(char)0xc0+""+(char)32+""+(char)0x42+""+(char)0xf1+""+(char)0x3c+""+(char)74+""+(char)0x7d+""+(char)0x7e+""+(char)0x11+""+(char)0x5d+""+(char)0xe2+""+(char)41+""+(char)2+""+(char)0xc0+""+(char)32+""+(char)0x42+""+(char)0xf1+""+(char)0xd3+""+(char)0xd6+""+(char)0xc7+""+(char)0xc9+""+(char)0xd5+""+(char)64+""+(char)0x7a+""+(char)64+""+(char)41+""+(char)2+""+(char)0xc0+""+(char)0+""+(char)0x42+""+(char)0xf4+""+(char)19+""+(char)64+""+(char)64+""+(char)64+""+(char)64+""+(char)29+""+(char)32;
                // The first screen (sequence 0) gets only the base text; each later screen also
                // gets a block whose last data byte takes one of eight values from the low three
                // bits of sequence.
                if (++sequence>0)
                {
                    text += (char)17+""+(char)92+""+(char)112+""+(char)41+""+(char)3+""+(char)0xc0+""+(char)32+""+(char)0x42+""+(char)0xf2+""+(char)65+""+(char)0xf2+""+(char)0xe6+""+(char)0xd9+""+(char)0xd6+""+(char)0xd5+""+(char)0xc7+""+(char)64+""+(char)0xc9+""+(char)0xd5+""+(char)0xd7+""+(char)0xe4+""+(char)0xe3+""+(char)64+""+(char)0xd5+""+(char)0xd6+""+(char)64+""+(char)(240 + (sequence & 7))+""+(char)29+""+(char)32;
                }
                byte[] buf = new byte[text.length()];
                // This String.getBytes form keeps the low 8 bits of each char, and every char here
                // is below 256, so each char becomes one byte unchanged.
                text.getBytes(0, text.length(), buf, 0);
                return buf;
            }
            try
            {
                Thread.sleep(3000);
            }
            catch(InterruptedException _e)
            {
                throw new InterruptedIOException();
            }
        }
    }
    // Records buffered by an earlier read are returned without touching the socket.
    byte[] buf = drainBuffer();
    if (buf.length > 0)
    {
        return buf;
    }
    // Reads at most 500 bytes and never more than are ready; with nothing ready it waits for data,
    // so a connection closed by the host is seen.
    if (bufferedIn.available() == 0)
    {
        bufferedIn.mark(1);
        if (bufferedIn.read() < 0)
        {
            throw new IOException("Connection closed from host side.");
        }
        // reset puts the probe byte back so the read below sees it.
        bufferedIn.reset();
    }
    int available = bufferedIn.available();
    if (available > 500)
    {
        available = 500;
    }
    buf = new byte[available];
    // read may return fewer bytes than asked, so the array is trimmed and the trace and
    // processInput see only bytes that came in.
    int requested = available;
    if (bufferedIn !=null && socket != null)
    {
        available = bufferedIn.read(buf, 0, available);
        if (available < 0)
        {
            throw new IOException("Connection closed from host side.");
        }
        if (requested != available)
        {
            byte[] inputBuf = new byte[available];
            System.arraycopy(buf,0,inputBuf,0,available);
            buf = inputBuf;
        }
        if (terminal.debugEnabled)
        {
            terminal.traceData(buf,true);
        }
        // While a SOCKS connect is pending, a reply starting with 0 is the proxy's 8-byte answer.
        // A second byte other than 0x5a aborts, and proxyConnected is cleared so later reads skip
        // this check.
        if (available > 1 && terminal.socksProxy && terminal.proxyConnected)
        {
            if (buf[0] == 0)
            {
                terminal.proxyConnected = false;
                if (buf[1] != 0x5a)
                {
                    throw new IOException("Connection closed from SOCKS host");
                }
                if (available <= 8)
                {
                    return new byte[0];
                }
                // Host data that came in the same read follows the 8-byte reply.
                available -= 8;
                System.arraycopy(buf, 8, buf, 0, available);
            }
        }
        // available is passed rather than buf.length, since buf keeps its length after the SOCKS
        // reply is shifted out.
        processInput(buf, available);
    }
    else
    {
        throw new IOException("Connection closed from host side.");
    }

    // In EOR mode this stays empty until the IAC EOR arrives.
    buf = drainBuffer();
    return buf;
}

/**
 * Returns a readable name of a telnet option for the negotiation shown on screen.
 */
private String optionName(byte option)
{
    // An unknown option prints as a space and its signed byte value, so option 200 prints as "
    // -56"; option 250 equals SB and prints as TELNET_NOPTIONS.
    switch(option)
    {
        case TRANSMIT_BINARY:
            return "TN_TRANSBIT_BINARY";
        case ECHO_OPTION:
            return "TN_ECHO";
        case SUPPRESS_GA:
            return "TN_SUPPRESS_GA";
        case STATUS:
            return "TN_STATUS";
        case TIMING_MARK:
            return "TN_TIMING_MARK";
        case TERMTYPE:
            return "TN_TERMTYPE";
        case EOR_OPTION:
            return "TN_EOR";
        case SB:
            return "TELNET_NOPTIONS";
        default:
            return " " + option;
    }
}

private String commandName(byte command)
{
    // Each name starts with a space.
    if (command == WILL) return " WILL";
    if (command == WONT) return " WONT";
    if (command == DO) return " DO";
    if (command == DONT) return " DONT";
    return " BUG";
}

/**
 * Must run before any send or read, since those dereference terminal; debugOut is only used while
 * negotiate is true.
 */
public void init(tnvt debugOut, tn3270 terminal, boolean negotiate)
{
    this.debugOut = debugOut;
    this.terminal = terminal;
    this.negotiate = negotiate;
}

/**
 * Handles host WONT the same way handleDont handles the client table: DONT only when the host had
 * the option on, and an option of 250 or more is answered every time.
 */
private void handleWont(byte option, int unsignedOption)
{
    if (negotiate)
    {
        debugOut.write("HOST: IAC WONT " + optionName(option) + "\n\r");
    }
    if (option == EOR_OPTION)
    {
        eorMode = false;
    }

    switch (option)
    {
        case ECHO_OPTION:
            if (!hostOptions[option])
            {
                return;
            }

            hostOptions[option] = false;
            break;
        default:
            if (unsignedOption < MAX_OPTIONS)
            {
                if (!hostOptions[unsignedOption])
                {
                    return;
                }

                hostOptions[unsignedOption] = false;
            }
            break;
    }
    sendOption(DONT, option);
}
}
