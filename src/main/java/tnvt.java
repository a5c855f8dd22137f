/*
 * Emulates a 3270 display terminal. processData parses host write, read and structured-field
 * commands into screenBuffer, and keyboard events either edit that buffer locally or produce an
 * inbound reply. Each screenBuffer cell is an int: the character code sits in the low byte, and
 * field-attribute, protection, modified, highlight and color bits sit above it. Field boundaries
 * are found by scanning for FIELD_START_BIT in either direction with wraparound. Replies are built
 * into outputBytes with outputReady set, and the session collects them through read(), which also
 * locks the keyboard. defineKey and defineCodeMapping fill the key table and the code tables,
 * while attach and allocateBuffer (or reset) must run before the data and key paths use session,
 * screen or the buffer.
 */
import java.awt.Event;

public class tnvt {

	/**
	 * AID code of the last key sent to the host; a Read Buffer reply starts with it.
	 */
	private int			currentAid			= 0x60;

	// key table slots for special keys
	private final int	HELP_KEY			= 0x30;

	private final int	ENTER_KEY			= 0x31;

	private final int	PUSH_KEY			= 0x32;

	private final int	PRINT_KEY			= 0x33;

	private final int	ERASE_SCREEN_KEY	= 0x34;

	private final int	REQUEST_KEY			= 0x35;

	private final int	SET_KEY				= 0x36;

	private final int	PA_KEY				= 0x37;

	// the key table defines mappings for 256 keys and functions
	private int[]		keyCodes			= new int[0x100];

	/**
	 * Parallel to keyCodes: the part of each definition from the function name on, shown as the
	 * status message when that key sends an AID.
	 */
	private String[]	keyNames			= new String[0x100];

	// local editing functions
	private final int	NULL_KEY			= 0x00;

	/**
	 * Codes 0x00..0x0b are local editing functions. handleEvent treats any key table value below
	 * 20 as local and anything larger as an AID for the host. A slot that was never defined holds
	 * 0 and does nothing.
	 */
	private final int	INSERT				= 0x01;

	private final int	ERASE_EOF_KEY		= 0x02;

	private final int	ERASE_INPUT_KEY		= 0x03;

	private final int	SYS_REQ_KEY			= 0x04;

	private final int	ENTER_CODE_KEY		= 0x05;

	private final int	BACKTAB_KEY			= 0x06;

	private final int	TAB_KEY				= 0x07;

	/**
	 * The only function accepted by handleEvent while inputEnabled is false.
	 */
	private final int	RESET_KEY			= 0x08;	// reset key unlocks keyboard

	private final int	DUP_KEY				= 0x09;

	private final int	FIELD_MARK_KEY		= 0x0a;

	private final int	NEWLINE_KEY			= 0x0b;

	// error information returned from 3270 write data stream analyzer
	private boolean		programError		= false;

	/**
	 * Index into the data stream reported with programError by statusLine; for an out-of-range EUA
	 * it is the decoded address instead.
	 */
	private int			errorPosition		= 0;

	private boolean		altScreen			= false;	// use alternate sized screen.

	/**
	 * Toggled by the INSERT function or key; buildOutbound turns it off whenever a reply is built.
	 */
	private boolean		insertMode			= false;

	private String		statusMessage		= null;	// status message appended to status line

	/**
	 * Keyboard unlock flag. It is cleared when read() hands out a reply or an AID key is sent, and
	 * set after every host message, by WCC bit 0x02, by RESET and by a pending clearRequested.
	 */
	public boolean		inputEnabled		= false;

	/**
	 * Shown as X - WRONG INPUT; handleEvent clears it at the next key event.
	 */
	private boolean		inputError			= false;

	/**
	 * Adds " (numeric) " to the status line once, then statusLine clears it.
	 */
	private boolean		numericError		= false;

	// dimensions
	private int			columns				= 80;

	/**
	 * Only rows changes, through setHeight; columns stays 80, so buffer addresses are row * 80 +
	 * column, counted from 0.
	 */
	private int			rows				= 24;

	// emulation elements
	private int			bufferSize			= columns * rows;

	/**
	 * 0-based buffer index of the cursor, kept within 0..bufferSize-1 by the code that moves it.
	 */
	private int			cursorAddress		= 0;

	/**
	 * Buffer index where processOrders and putChar store the next host character; it wraps to 0 at
	 * bufferSize.
	 */
	private int			writeAddress		= 0;

	/**
	 * Bits ORed into every cell written by putChar and RA. SA orders change them, SBA into a
	 * protected field adds PROTECTED, and processOrders resets them to 0 for each write.
	 */
	private int			currentAttributes	= 0;

	private int			STATE_TEXT			= 0;

	private int			STATE_ADDRESS		= 1;

	private int			STATE_END			= 2;

	private int			STATE_TAB			= 3;

	private boolean		highlightEnabled	= false;

	private boolean		colorEnabled		= false;

	/**
	 * Kind of the last order, which program tab uses to decide whether to clear the rest of a
	 * field; it is not reset between host messages.
	 */
	private int			lastState			= STATE_TEXT;

	// bits of a screen buffer cell
	private int			PROTECTED			= 8192;// 0x2000

	/**
	 * Bits 8..15 of an attribute cell hold the SF attribute byte shifted left by 8. Byte bit 0x20
	 * becomes PROTECTED, 0x10 NUMERIC, 0x0c the display bits and 0x01 MODIFIED_BIT. The low 8 bits
	 * of every cell hold the character code.
	 */
	private int			NUMERIC				= 4096;// 0x1000

	/**
	 * Equal to DISPLAY_MASK, so (cell & NON_DISPLAY) == NON_DISPLAY and (cell & DISPLAY_MASK) ==
	 * NON_DISPLAY are the same test.
	 */
	private int			NON_DISPLAY			= 3072;

	private int			DISPLAY_MASK		= 0x0c00;

	private int			INTENSIFIED			= 0x0800;

	private int			MODIFIED_BIT		= 256;

	/**
	 * Marks a cell as a field attribute rather than a character; every field-boundary search tests
	 * only this bit.
	 */
	private int			FIELD_START_BIT		= 65536;

	private int			HIGHLIGHT_BLINK_BIT	= 131072;

	private int			REVERSE_BIT			= 262144;

	private int			UNDERSCORE_BIT		= 524288;

	/**
	 * Set in currentAttributes by SA resets. redraw ends an underline or reverse run at a
	 * character carrying this bit.
	 */
	private int			DEFAULT				= 16777216;

	/**
	 * Bits 20..22 hold a color number 0..7, and each COLOR_ constant is its number shifted left by
	 * 20, e.g. COLOR_RED is 2 << 20. redraw passes the value shifted back by 20 to the screen.
	 */
	private int			COLOR_MASK			= 7340032;

	private int			COLOR_BLUE			= 1048576;

	private int			COLOR_RED			= 2097152;

	private int			COLOR_PINK			= 3145728;

	private int			COLOR_GREEN			= 4194304;

	private int			COLOR_TURQUOISE		= 5242880;

	private int			COLOR_YELLOW		= 6291456;

	private int			COLOR_WHITE			= 7340032;

	/**
	 * Set on attributes made by SFE; Read Buffer replies send such fields as SFE rather than SF
	 * when highlighting is enabled.
	 */
	private int			EXTENDED_FIELD_BIT	= 8388608;

	/**
	 * One int per cell, indexed row * columns + column; allocateBuffer creates it and setHeight
	 * recreates it.
	 */
	private int[]		screenBuffer;

	// constants for the READ type request
	private final int	READ_PLAIN				= 0;

	private final int	READ_BUFFER				= 1;

	private final int	READ_MODIFIED			= 2;

	private final int	READ_MODIFIED_ALL		= 3;

	/**
	 * Chosen by the host's read command and used once by buildOutbound, which sets it back to
	 * READ_PLAIN.
	 */
	private int			readMode				= READ_PLAIN;

	private tnvid		screen;

	/**
	 * 1-based screen position used by write(String), separate from writeAddress.
	 */
	private int			writeColumn				= 1;

	private int			writeRow				= 1;

	/**
	 * A reply waiting for read(); building a newer reply replaces an unread one.
	 */
	private boolean		outputReady				= false;

	private byte[]		outputBytes;

	private tn3270		session;

	// table for mapping between 8-bit hex codes and internal character set
	private int[]		codeToChar				= new int[0x100];

	/**
	 * Reverse of codeToChar for keyboard input; characters never mapped encode to 0, which
	 * markFieldModified and buildOutbound treat as null.
	 */
	private int[]		charToCode				= new int[0x100];

	// attribute from last field start/end search
	private int			lastFieldAttr			= 0;

	/**
	 * Accepted key definitions, each padded to at least 20 characters by logCommand.
	 */
	public String		commandLog				= "";

	public int			commandCount			= 0;

	// Set by Edit > Reset Terminal; taken back when the status line is built.
	public boolean		clearRequested			= false;

	// Decode two-byte buffer address from 3270 data stream.
	private int decodeAddress(int c1, int c2) {
		// If the top two bits of the first byte are clear, the two bytes form a 14-bit address
		// directly. Otherwise each byte contributes its low 6 bits, with the first byte high. For
		// example 0xC1 0x50 gives (0x01 << 6) | 0x10 = 80, the first cell of the second row, and
		// encodeAddress(80) produces those same two bytes.
		if ((c1 & 0xc0) == 0) {
			return ((c1 << 8)
					| (c2 & 0xff));			// 14 bit addressing
		}
		else {
			c1 = c1 & 0x3f;					// 12 bit addressing
			c1 = c1 << 6;
			c2 = c2 & 0x3f;
			return (
					c2 | c1);
		}
	}

	// Load reply to a query structured field.
	private void loadQueryReply()

	{
		// The reply is built as a String of chars 0..0xFF and copied to bytes at the end. The
		// getBytes(int, int, byte[], int) form keeps the low 8 bits of each char, so each char
		// becomes one byte.
		String replyStd, replyAlt;

		replyStd = "";

		replyStd += (char) 0x88;
		replyStd += (char) 0x00;
		replyStd += (char) 0x16;
		replyStd += (char) 0x81;
		replyStd += (char) 0x86;
		replyStd += (char) 0x00;
		replyStd += (char) 0x08;
		replyStd += (char) 0x00;
		replyStd += (char) 0xF4;
		replyStd += (char) 0xF1;
		replyStd += (char) 0xF1;
		replyStd += (char) 0xF2;
		replyStd += (char) 0xF2;
		replyStd += (char) 0xF3;
		replyStd += (char) 0xF3;
		replyStd += (char) 0xF4;
		replyStd += (char) 0xF4;
		replyStd += (char) 0xF5;
		replyStd += (char) 0xF5;
		replyStd += (char) 0xF6;
		replyStd += (char) 0xF6;
		replyStd += (char) 0xF7;
		replyStd += (char) 0xF7;

		replyStd += (char) 0x00;
		replyStd += (char) 0x0d;
		replyStd += (char) 0x81;
		replyStd += (char) 0x87;
		replyStd += (char) 0x04;
		replyStd += (char) 0x00;
		replyStd += (char) 0xF0;
		replyStd += (char) 0xF1;
		replyStd += (char) 0xF1;
		replyStd += (char) 0xF2;
		replyStd += (char) 0xF2;
		replyStd += (char) 0xF4;
		replyStd += (char) 0xF4;

		replyStd += (char) 0x00;
		replyStd += (char) 0x17;
		replyStd += (char) 0x81;
		replyStd += (char) 0x81;
		replyStd += (char) 0x01;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x50;
		replyStd += (char) 0x00;
		replyStd += (char) 0x18;
		replyStd += (char) 0x01;
		replyStd += (char) 0x00;
		replyStd += (char) 0x0A;
		replyStd += (char) 0x02;
		replyStd += (char) 0xE5;
		replyStd += (char) 0x00;
		replyStd += (char) 0x02;
		replyStd += (char) 0x00;
		replyStd += (char) 0x6F;
		replyStd += (char) 0x09;
		replyStd += (char) 0x0C;
		replyStd += (char) 0x07;
		replyStd += (char) 0x80;

		replyStd += (char) 0x00;
		replyStd += (char) 0x11;
		replyStd += (char) 0x81;
		replyStd += (char) 0xA6;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x0B;
		replyStd += (char) 0x01;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x50;
		replyStd += (char) 0x00;
		replyStd += (char) 0x18;
		replyStd += (char) 0x00;
		replyStd += (char) 0x50;
		replyStd += (char) 0x00;
		replyStd += (char) 0x18;

		replyStd += (char) 0x00;
		replyStd += (char) 0x07;
		replyStd += (char) 0x81;
		replyStd += (char) 0x88;
		replyStd += (char) 0x00;
		replyStd += (char) 0x01;
		replyStd += (char) 0x02;

		replyStd += (char) 0x00;
		replyStd += (char) 0x10;
		replyStd += (char) 0x81;
		replyStd += (char) 0x85;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x09;
		replyStd += (char) 0x10;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0x03;
		replyStd += (char) 0x00;
		replyStd += (char) 0x00;
		replyStd += (char) 0xFF;

		// reply for the alternate screen size
		replyAlt = "" + replyStd.substring(0, 45)
				+ (char) session.alternateRows
				+ replyStd.substring(46, 57)
				+ (char) ((80 * session.alternateRows) >> 8)
				+ (char) ((80 * session.alternateRows) & 0xff)
				+ replyStd.substring(59, 75)
				+ (char) session.alternateRows
				+ replyStd.substring(76);

		// replyAlt is replyStd with four positions replaced: positions 45 and 75 by
		// session.alternateRows, and positions 57 and 58 by the high and low bytes of 80 *
		// alternateRows. With 32 alternate rows that product is 2560, giving 0x0A and 0x00. When
		// alternateRows is 24 the standard reply is sent instead.
		if (session.alternateRows == 24) {
			outputBytes = new byte[replyStd.length()];
			replyStd.getBytes(0, replyStd.length(), outputBytes, 0);
			outputReady = true;
		}
		else {
			outputBytes = new byte[replyAlt.length()];
			replyAlt.getBytes(0, replyAlt.length(), outputBytes, 0);
			outputReady = true;
		}
	}

	// Find key table index for a named 3270 function.
	public int findKeyByName(Object key) {

		// Names are tried in a fixed order and the first exact match wins. The result is the key
		// table slot whose function equals that name's code, found by findKeyIndex; -1 means the
		// name is not listed here or no defined key carries the function. The octal PF literals
		// are the AID codes defineKey assigns, e.g. '\361' is 0xF1 for PF1 and '\172' is 0x7A for
		// PF10.
		int keyCode = -1;

		if ((keyCode = matchKeyName(key, "INSERT", INSERT)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "FM", FIELD_MARK_KEY)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "DUP", DUP_KEY)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "CLEAR", 0x6d)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PA1", 0x6c)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PA2", 0x6e)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PA3", 0x6b)) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF1", '\361')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF2", '\362')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF3", '\363')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF4", '\364')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF5", '\365')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF6", '\366')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF7", '\367')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF8", '\370')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF9", '\371')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF10", '\172')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF11", '\173')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF12", '\174')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF13", '\301')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF14", '\302')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF15", '\303')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF16", '\304')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF17", '\305')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF18", '\306')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF19", '\307')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF20", '\310')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF21", '\311')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF22", '\112')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF23", '\113')) != -1) {
			return keyCode;
		}

		if ((keyCode = matchKeyName(key, "PF24", '\114')) != -1) {
			return keyCode;
		}

		return keyCode;
	}

	public void attach(tn3270 session, tnvid screen) {
		// Must run before processData, redraw or key handling, since those paths go through
		// session and screen. Every host code starts out displayed as '?' until defineCodeMapping
		// maps it, while charToCode stays 0 for characters never mapped.
		this.session = session;

		this.screen = screen;

		// initialize code table with '?'
		for (int i = 0; i < 0x100; i++) {
			codeToChar[i] = '?';
		}

	}

	// Look for keyCode in KeyCodes table.
	private int findKeyIndex(int keyCode) {
		// Linear search returning the lowest slot whose function equals keyCode. Undefined slots
		// hold 0, so only nonzero codes give a meaningful answer; every caller in this class
		// passes a nonzero code.
		int index = 0;

		while (index < keyCodes.length && keyCodes[index] != keyCode)
			index++;

		if (index < keyCodes.length)
			return index;

		return -1;
	}

	// Return accumulated message to transmit to host.
	public synchronized byte[] read() {
		// Hands over a pending reply once: the flag is cleared, so a second call returns an empty
		// array, and the keyboard stays locked until a host message, the WCC or RESET unlocks it.
		// The method is synchronized, like handleEvent, which also writes outputBytes and
		// outputReady.
		if (outputReady) {
			inputEnabled = false;
			session.needsStatusRedraw = true;
			outputReady = false;
			return outputBytes;
		}
		else {
			return (new byte[0]);
		}
	}

	// Allocate screen buffer for the current screen size.
	public void allocateBuffer() {

		// Sized from bufferSize, so setHeight updates bufferSize before calling this; earlier
		// contents are discarded.
		screenBuffer = new int[bufferSize];

		// also blank the data buffer
		for (int i = 0; i < bufferSize; i++)
			screenBuffer[i] = 0;
	}

	// Apply one attribute pair of an SFE or MF order to current position.
	private void setExtendedAttr(int type, int value, boolean clearAll) {

		// clearAll is passed only for the first pair of an SFE order. It wipes the cell and drops
		// DEFAULT from currentAttributes, so later SFE pairs and all MF pairs add to what is
		// already there.
		if (clearAll) {
			screenBuffer[writeAddress] = 0;
			currentAttributes &= ~DEFAULT;
		}

		switch (type) {
		// Field attribute: replaces bits 8..15 with the attribute byte and marks the cell as a
		// field start, e.g. value 0x30 sets PROTECTED and NUMERIC.
		case 0xc0:
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					& (~0xff00);
			value = (value << 8) + FIELD_START_BIT;
			screenBuffer[writeAddress] = screenBuffer[writeAddress] | value;
			break;
		// Color: the low three bits of value go to bits 20..22, e.g. 0xF2 gives 2 << 20, which is
		// COLOR_RED.
		case 0x42:
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					& (~COLOR_MASK);
			value = (value & 0x07) << 20;
			screenBuffer[writeAddress] = screenBuffer[writeAddress] | value;
			break;
		// This case only adds bits, so blink, reverse and underscore accumulate across pairs.
		// Other values are ORed into the cell as they stand, and 0x00 leaves it unchanged.
		case 0x41:
			switch (value) {

			case 0xF1:
				value = HIGHLIGHT_BLINK_BIT;
				screenBuffer[writeAddress] = screenBuffer[writeAddress] | value;
				break;
			case 0xf2:
				value = REVERSE_BIT;
				screenBuffer[writeAddress] = screenBuffer[writeAddress] | value;
				break;
			case 0xf4:
				value = UNDERSCORE_BIT;
				screenBuffer[writeAddress] = screenBuffer[writeAddress] | value;
				break;

			default:
				screenBuffer[writeAddress] = screenBuffer[writeAddress] | value;
				break;
			}
		}
	}

	// Process data stream from host.
	public boolean processData(String data) {
		// Returns outputReady, so true tells the caller that a read command or query left a reply
		// waiting for read().
		boolean running = true;
		int dataLength = data.length();
		int endIndex = dataLength - 1;
		int dataIndex = 0;
		int commandCode;

		// Reset for each message; statusLine reports a set flag once and clears it.
		programError = false;

		// Loop to allow more than one command to be included in message.
		while (dataIndex < dataLength && running) {
			// Write-type commands hand the rest of the message to processOrders or processWsf and
			// end the loop. Read commands consume one byte and loop again, so a further command
			// byte may follow them.
			commandCode = data.charAt(dataIndex);

			switch (commandCode) {
			case 0x01:
			// Orders start right after the command byte; processOrders reads the WCC there.
			case 0xf1: // Write
				processOrders(data, dataIndex + 1, endIndex);
				running = false;
				break;

			case 0x02:
			case 0xf2: // Read Buffer
				// The Read Buffer reply is built immediately from the current buffer.
				readMode = READ_BUFFER;
				buildOutbound(0x60);
				dataIndex++;
				break;

			case 0x05:
			case 0xf5: // Erase/Write
				// Erase/Write returns to the 24-row size if the alternate size is active.
				// setHeight allocates a blank buffer, and clearBuffer then also homes cursor and
				// write address.
				if (altScreen) {
					altScreen = false;
					setHeight(24);
				}
				clearBuffer(true, bufferSize);

				// The byte after the command is the WCC. If its bit 0x40 is set, color and
				// highlighting replies stay off until a Set Reply Mode structured field turns them
				// on again.
				if ((dataIndex + 1) <= (dataLength - 1)) {
					if ((data.charAt(dataIndex + 1) & 0x40) == 0x40) {
						colorEnabled = false;
						highlightEnabled = false;
					}
				}

				processOrders(data, dataIndex + 1, endIndex);
				running = false;
				break;

			case 0x06:
			case 0xf6: // Read Modified
				readMode = READ_MODIFIED;
				buildOutbound(0x60);
				inputEnabled = true;
				dataIndex++;
				break;

			case 0x0d:
			case 0x7e: // Erase/Write Alternate
				// The alternate size is used only when session.alternateRows differs from 24;
				// otherwise this behaves like Erase/Write without changing size.
				if (!altScreen && session.alternateRows != 24) {
					altScreen = true;
					setHeight(session.alternateRows);
				}
				clearBuffer(true, bufferSize);

				if ((dataIndex + 1) <= (dataLength - 1)) {
					if ((data.charAt(dataIndex + 1) & 0x40) == 0x40) {
						colorEnabled = false;
						highlightEnabled = false;
					}
				}

				processOrders(data, dataIndex + 1, endIndex);
				running = false;
				break;

			case 0x0f:
			case 0x6f: // Erase All Unprotected
				// Erases unprotected characters only, keeping attributes and protected fields;
				// nothing after this byte is processed.
				clearBuffer(false, bufferSize);
				cursorAddress = 0;
				running = false;
				break;

			case 0x11:
			case 0xf3: // Write Structured Field
				// processWsf is given the command's own index and starts reading at the byte after
				// it.
				processWsf(data, dataIndex);
				running = false;
				break;

			case 0x6E: // Read Modified All
				readMode = READ_MODIFIED_ALL;
				buildOutbound(0x60);
				inputEnabled = true;
				dataIndex++;
				break;

			default: //ordinary data
				// Anything that is not a command byte writes the whole rest of the message, from
				// this byte on, as characters at writeAddress; this also ends the outer loop.
				while (dataIndex < dataLength) {
					int ch = data.charAt(dataIndex);
					putChar(ch);
					dataIndex++;
				}
				break;
			}
		}
		// Every message, whatever it held, ends with a redraw and an unlocked keyboard.
		redraw();
		inputEnabled = true;

		// Without any field the cursor follows the written data.
		int i = 0;
		// For example, plain data of 85 characters written from address 0 leaves writeAddress, and
		// so the cursor, at 85.
		while ((i < bufferSize) && ((screenBuffer[i] & FIELD_START_BIT) == 0))
			i++;
		if (i == bufferSize)
			cursorAddress = writeAddress;

		return outputReady;
	}

	private int nextUnprotected(int address) {
		// Scans forward from address itself, without wrapping, for an unprotected field attribute
		// and returns the cell after it, as computed by findFieldStart (which wraps past the last
		// cell to 0). Returns 0 when no unprotected attribute lies at or after address.
		int i = address;

		do {
			if ((screenBuffer[i] & FIELD_START_BIT) != 0
					&& (screenBuffer[i] & PROTECTED) == 0) {
				return findFieldStart(i);
			}
			i++;
		}
		while (i < bufferSize);

		return 0;
	}

	// Parse keyboard definition: key name, blanks, 3270 function name.
	public void defineKey(String definition) {
		// Works in three steps: the key name chooses a key table slot, the first word after the
		// blanks chooses a function code, and both are then stored and logged. Unknown key or
		// function names, lines over 60 characters and lines starting with a blank or control
		// character are ignored without logging.
		int internal_keycode = -1;
		int index;
		int length;
		// Two appended blanks let lookahead such as charAt(3) after a short name like "c1" read a
		// blank instead of running off the string. An empty definition becomes "  " and is
		// rejected by the next check.
		definition += "  ";
		length = definition.length();

		if (definition.charAt(0) <= ' ' || length > 60)
			return;

		// Key table slot for the key name; f, F, c and C are function keys
		// plain, with shift, with control and with both.
		switch (definition.charAt(0)) {

		// 'C' slots start at 36 and the digits sit at positions 2 and 3: "CF12" gives 36 + 1 * 10
		// + 2 - 1 = 47, and "CF1 " gives 36.
		case 'C':
			if (definition.charAt(3) == ' ')
				internal_keycode = 36 + (definition.charAt(2) - '1');
			else
				internal_keycode = 36 + (definition.charAt(2) - '0') * 10 + (definition.charAt(3) - '0') - 1;
			break;

		// Only the second letter is checked: 'S' selects the ERASE_SCREEN_KEY slot, and anything
		// else the ENTER_KEY slot.
		case 'E':
			if (definition.charAt(1) == 'S')
				internal_keycode = ERASE_SCREEN_KEY;
			else
				internal_keycode = ENTER_KEY;
			break;

		// 'F' digits sit at positions 1 and 2: "F10" gives 12 + 10 + 0 - 1 = 21, and "F1 " gives
		// 12.
		case 'F':
			if (definition.charAt(2) == ' ')
				internal_keycode = 12 + (definition.charAt(1) - '1');
			else
				internal_keycode = 12 + (definition.charAt(1) - '0') * 10 + (definition.charAt(2) - '0') - 1;
			break;

		case 'H':
			internal_keycode = HELP_KEY;
			break;

		// A second letter 'A' picks PA_KEY, a third letter 'U' picks PUSH_KEY, and anything else
		// picks PRINT_KEY.
		case 'P':
			if (definition.charAt(1) == 'A')
				internal_keycode = PA_KEY;
			else if (definition.charAt(2) == 'U')
				internal_keycode = PUSH_KEY;
			else
				internal_keycode = PRINT_KEY;
			break;

		case 'R':
			internal_keycode = REQUEST_KEY;
			break;

		case 'S':
			internal_keycode = SET_KEY;
			break;

		// 'c' slots start at 24, e.g. "cF5 " gives 24 + 4 = 28.
		case 'c':
			if (definition.charAt(3) == ' ')
				internal_keycode = 24 + (definition.charAt(2) - '1');
			else
				internal_keycode = 24 + (definition.charAt(2) - '0') * 10 + (definition.charAt(3) - '0') - 1;
			break;

		// 'f' slots start at 0: "f12" gives 10 + 2 - 1 = 11, and "f1 " gives 0.
		case 'f':
			if (definition.charAt(2) == ' ')
				internal_keycode = definition.charAt(1) - '1';
			else
				internal_keycode = (definition.charAt(1) - '0') * 10 + (definition.charAt(2) - '0') - 1;
			break;

		default:
			return;
		}

		// Skip key name and following blanks.
		index = 0;
		// Leaves index on the function name. Because the definition ends in blanks, reaching the
		// end means no function name was given, as for "f1".
		while (index < length && definition.charAt(index) != ' ')
			index++;
		while (index < length && definition.charAt(index) == ' ')
			index++;

		if (index >= length)
			return;

		int function_code;

		// Function names are told apart by their leading letters only, e.g. any name starting with
		// 'T' means TAB_KEY.
		switch (definition.charAt(index)) {
		case 'B':
			function_code = BACKTAB_KEY;
			break;

		case 'C':
			function_code = 0x6d;
			break;

		case 'D':
			function_code = DUP_KEY;
			break;

		// For names starting with "EN", a third letter 'T' gives 0x7d and anything else gives
		// ENTER_CODE_KEY. For other 'E' names the sixth letter decides: 'F' gives ERASE_EOF_KEY,
		// and anything else gives ERASE_INPUT_KEY.
		case 'E':
			if (definition.charAt(index + 1) == 'N') {
				if (definition.charAt(index + 2) == 'T')
					function_code = 0x7d;
				else
					function_code = ENTER_CODE_KEY;
			}
			else if (definition.charAt(index + 5) == 'F')
				function_code = ERASE_EOF_KEY;
			else
				function_code = ERASE_INPUT_KEY;
			break;

		case 'F':
			function_code = FIELD_MARK_KEY;
			break;

		case 'I':
			function_code = INSERT;
			break;

		case 'N':
			function_code = NEWLINE_KEY;
			break;

		case 'P':
			// PA1 and PA2 give 0x6c and 0x6e, and any other PA name gives 0x6b. These are the same
			// codes findKeyByName lists for PA1, PA2 and PA3.
			if (definition.charAt(index + 1) == 'A') {
				switch (definition.charAt(index + 2)) {
				case '1':
					function_code = 0x6c;
					break;
				case '2':
					function_code = 0x6e;
					break;
				default:
					function_code = 0x6b;
					break;
				}
				break;
			}
			int pfNumber;
			// The PF number has one or two digits: "PF7 " gives 7 and "PF22" gives 22. Numbers
			// outside 1..23 fall to the default and get the PF24 code 0x4c.
			if (definition.charAt(index + 3) == ' ')
				pfNumber = definition.charAt(index + 2) - '0';
			else
				pfNumber = (definition.charAt(index + 2) - '0') * 10
						+ (definition.charAt(index + 3) - '0');

			// AID code of the PF key
			switch (pfNumber) {
			case 1: function_code = 0xf1; break;
			case 2: function_code = 0xf2; break;
			case 3: function_code = 0xf3; break;
			case 4: function_code = 0xf4; break;
			case 5: function_code = 0xf5; break;
			case 6: function_code = 0xf6; break;
			case 7: function_code = 0xf7; break;
			case 8: function_code = 0xf8; break;
			case 9: function_code = 0xf9; break;
			case 10: function_code = 0x7a; break;
			case 11: function_code = 0x7b; break;
			case 12: function_code = 0x7c; break;
			case 13: function_code = 0xc1; break;
			case 14: function_code = 0xc2; break;
			case 15: function_code = 0xc3; break;
			case 16: function_code = 0xc4; break;
			case 17: function_code = 0xc5; break;
			case 18: function_code = 0xc6; break;
			case 19: function_code = 0xc7; break;
			case 20: function_code = 0xc8; break;
			case 21: function_code = 0xc9; break;
			case 22: function_code = 0x4a; break;
			case 23: function_code = 0x4b; break;
			default: function_code = 0x4c; break;
			}
			break;

		case 'R':
			function_code = RESET_KEY;
			break;

		case 'S':
			function_code = SYS_REQ_KEY;
			break;

		case 'T':
			function_code = TAB_KEY;
			break;

		default:
			return; // invalid 3270 key def
		}

		// Only accepted definitions reach the log. A later definition for the same key overwrites
		// the slot, but both stay logged.
		logCommand(definition);
		keyCodes[internal_keycode] = function_code;
		// Keeps the text from the function name on, including the padding blanks, e.g. "PF22  ".
		keyNames[internal_keycode] = new String(definition
				.substring(index));
	}

	/**
	 * Packs bits 0..5 into the low byte and bits 6..11 into the high byte, each through
	 * encodeBufferChar; bits above 11 are not encoded. For address 80, the low 6 bits (16) give
	 * 0x50 and 80 >> 6 = 1 gives 0xC1, so the result is 0xC150, which decodeAddress turns back
	 * into 80.
	 */
	private int encodeAddress(int address) {
		int c1, c2;

		c1 = encodeBufferChar(address);

		c2 = encodeBufferChar(address >> 6);

		return (
				(c2 << 8) + c1);
	}

	// Write chars at current cursor position, scrolling screen if required.
	public void write(String dataString) {
		// Draws text straight onto the screen at writeRow and writeColumn without touching
		// screenBuffer. Carriage return and line feed move the position independently, so "\r\n"
		// is needed to start a fresh line at column 1.
		int dataLength = dataString.length();

		for (int i = 0; i < dataLength; i++) {
			char ch = dataString.charAt(i);
			switch (ch) {
			case '\r':
				writeColumn = 1;
				break;
			case '\n':
				writeRow++;
				break;
			default:
				screen.write(ch, writeRow, writeColumn);
				if (++writeColumn > screen.WIDTH) {
					writeRow++;
					writeColumn = 1;
				}
				break;
			}
			// If off end of screen, scroll up.
			if (writeRow > screen.HEIGHT) {
				screen.scrollUp();
				writeRow = screen.HEIGHT;
			}
		}
		// Converts the 1-based write position to a buffer index using the buffer width, e.g. row
		// 3, column 10 gives 9 + 2 * 80 = 169; a position past the buffer puts the cursor at 0.
		cursorAddress = writeColumn - 1 + (writeRow - 1) * columns;

		if (cursorAddress >= bufferSize)
			cursorAddress = 0;
	}

	private void markFieldModified(int startAddress) {
		// Sets MODIFIED_BIT on the cell and on the field attribute found by walking backwards with
		// wraparound; buildOutbound reads the bit on attributes to pick the fields to send. If
		// startAddress is itself an attribute, only that cell is marked. On a screen without
		// attributes, the walk ends after one full circle with just the cell marked.
		int position = startAddress;
		boolean lookAhead = true;

		if (startAddress > bufferSize)
			return;

		// A null character does not mark the field modified.
		if ((screenBuffer[startAddress] & 0xff) == 0)
			return;

		screenBuffer[startAddress] = screenBuffer[startAddress] | MODIFIED_BIT;

		// look back to find start of field, mark it
		while (lookAhead) {
			if ((screenBuffer[position] & FIELD_START_BIT) != 0) {
				lookAhead = false;
				screenBuffer[position] = screenBuffer[position] | MODIFIED_BIT;
			}
			position--;
			if (position < 0)
				position = bufferSize - 1;
			if (position == startAddress)
				lookAhead = false;
		}
	}

	// Process mapping line 'xx c' or 'xx yy': host code xx (hex) maps to
	// character c or to the character with hex code yy.
	public void defineCodeMapping(String codes) {
		// Lines shorter than 4 are ignored, and the host code comes from the first two characters
		// read as hex. "C1 A" maps host code 0xC1 to 'A', while "C1 41" maps it to the character
		// 0x41; the two-digit form is chosen when a non-blank fifth character follows. Both tables
		// are updated, so the latest line for a character decides its encoding, and that character
		// must be below 0x100 to index charToCode.
		int length = codes.length();
		int argument;
		int code;

		if (length < 4)
			return;
		code = hexValue(codes.charAt(0)) * 16 + hexValue(codes.charAt(1));

		if (length <= 4 || codes.charAt(4) == ' ')
			argument = codes.charAt(3);
		else {
			argument = hexValue(codes.charAt(3)) * 16
					+ hexValue(codes.charAt(4));
		}

		codeToChar[code] = argument;
		charToCode[argument] = code;
	}

	// Clear screen buffer (all or unprotected).
	private void clearBuffer(boolean clearAll, int limit) {
		// limit is the number of cells to clear from address 0, and every caller here passes
		// bufferSize. The partial form keeps attributes and any cell inside a protected field,
		// testing each cell with isProtectedAt.
		if (clearAll) {
			for (int i = 0; i < limit; i++) {
				screenBuffer[i] = 0;
			}
		} else {
			for (int i = 0; i < limit; i++)
				if ((screenBuffer[i] & FIELD_START_BIT) == 0 && !isProtectedAt(i))
					screenBuffer[i] = 0;
		}

		// initialize cursor and next buffer address
		cursorAddress = 0;
		writeAddress = 0;
	}

	// Return number of the unprotected field holding the cursor.
	public int get_field_pos() {
		// Counts how many nextUnprotected steps from address 0 reach the data start of the
		// cursor's field, giving up after 100. With unprotected fields starting at 81 and 161 and
		// the cursor at 170, the steps go 0, 81, 161 and the result is 2. A cursor in a protected
		// field or on a screen without fields is never matched and gives 0.
		int field = findFieldStart(cursorAddress);
		int i = 0;

		for (int start = 0; i < 100 && field != start; start = nextUnprotected(start), i++)
			;

		if (i == 100)
			return 0;
		else
			return i;
	}

	public boolean do_goto_field(int field) {
		int i, start;

		// Steps through unprotected field starts from address 0 the given number of times, so 0 or
		// a negative count leaves the cursor at 0. After the last field, nextUnprotected returns 0
		// and the count starts over: with two fields, 3 gives 0 and 4 gives the first field again.
		for (start = 0, i = 0; i < field; i++)
			start = nextUnprotected(start);

		cursorAddress = start;

		return true;
	}

	// Apply Set Attribute order to current position.
	private void setAttribute(int type, int value) {
		// SA orders change currentAttributes, which putChar and RA then OR into every following
		// character, and they also update the cell at writeAddress. Type 0x00 keeps only the
		// character byte in that cell and resets currentAttributes to DEFAULT, dropping color and
		// highlighting.
		switch (type) {
		case 0x00: //all+default
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					& 0xff;
			currentAttributes = DEFAULT;
			break;

		// Color number from the low three bits, as in setExtendedAttr; e.g. 0xF4 stores 4 << 20,
		// which is COLOR_GREEN.
		case 0x42: // color
			currentAttributes &= ~(COLOR_MASK);
			currentAttributes |= (value & 0x07) << 20;
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					& (~COLOR_MASK);
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					| currentAttributes;
			break;

		case 0x41: // highlighting

			// Highlight values add up: F1 then F4 leaves blink and underscore both on until a 0x00
			// value clears all three and sets DEFAULT. Unknown values change nothing in
			// currentAttributes, but the cell's highlight bits are still rewritten from it.
			switch (value) {
			case 0x00:
				currentAttributes &= ~(HIGHLIGHT_BLINK_BIT | REVERSE_BIT | UNDERSCORE_BIT);
				currentAttributes |= DEFAULT;
				break;

			case 0xF1:
				currentAttributes |= HIGHLIGHT_BLINK_BIT;
				currentAttributes &= ~DEFAULT;
				break;
			case 0xf2:
				currentAttributes |= REVERSE_BIT;
				currentAttributes &= ~DEFAULT;
				break;
			case 0xf4:
				currentAttributes |= UNDERSCORE_BIT;
				currentAttributes &= ~DEFAULT;
				break;

			default:
				break;
			}
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					& (~(HIGHLIGHT_BLINK_BIT | REVERSE_BIT | UNDERSCORE_BIT));
			screenBuffer[writeAddress] = screenBuffer[writeAddress]
					| currentAttributes;
			break;

		// Unlike SFE, this replaces the whole cell, so any color or character stored there is
		// lost.
		case 0xc0: //field start
			screenBuffer[writeAddress] = (value << 8) + FIELD_START_BIT;
			break;

		default:
			break;

		}

	}

	private int encodeBufferChar(int address) {
		// Maps a 6-bit value to a one-byte code: values whose low nibble is 1..9 get 0xC0 added,
		// 0x21 and 0x30 are special-cased, and the rest get 0x40. For example, 0x10 gives 0x50 and
		// 0x01 gives 0xC1. Each result keeps its input in the low 6 bits and has bit 0x40 or 0xC0
		// set, so decodeAddress takes its 12-bit path and recovers the input.
		int c1 = address & 0x3f;

		if (c1 == 0x21)
			c1 = 0x61;
		else if (c1 == 0x30)
			c1 = '\360';
		else if ((c1 & 0xf) >= 1 && (c1 & 0xf) <= 9)
			c1 = c1 | 0xc0;
		else
			c1 = c1 | 0x40;

		return c1;
	}

	// Append keyboard definition to command log.
	private void logCommand(String definition) {
		// Pad all commands to be same length
		for (int i = definition.length(); i < 20; i++)
			definition = definition + " ";
		// Definitions of 20 characters or more go in whole, so such an entry shifts the ones after
		// it in commandLog.
		commandLog += definition;
		commandCount++;
	}

	// Return cursor position as (column << 8) | row, as the API gives positions.
	public int getCursorPosition() {
		// For example, address 85 gives column 6 and row 2, returned as 0x0602.
		return encodeCursor(cursorAddress);
	}

	// Bring the emulation back to its start: default size, blank buffer and
	// display, cursor and write position home.
	public void reset() {
		// Resets only altScreen, the buffer, the cursor, the write position and the displayed
		// rows. Key definitions, code mappings, insertMode, inputEnabled and any pending reply are
		// left as they are.
		if (altScreen) {
			altScreen = false;
			setHeight(24);	// allocates a blank buffer
		}
		else
			allocateBuffer();
		cursorAddress = 0;
		writeAddress = 0;
		writeRow = 1;
		writeColumn = 1;
		// Blanks every display row from 1 to screen.HEIGHT, which setHeight has already set to 24
		// when leaving the alternate size.
		for (int row = 1; row <= screen.HEIGHT; row++)
			screen.fillRow(row, ' ', true);
	}

	// Return cursor position as column + (row << 8), both starting at 1.
	public int getCursorAddressCode() {
		// Same position as encodeCursor but with the row in the high byte: address 85 gives 6 + (2
		// << 8) = 0x0206.
		int row = cursorAddress / columns;
		int column = cursorAddress - (row * columns);
		return column + 1 + ((row + 1) << 8);
	}

	// Clear current buffer field.
	private void clearFrom(int startAddress, boolean clearAll) {
		// Clears from startAddress up to the next field attribute or the end of the buffer,
		// whichever comes first, without wrapping. Without clearAll, cells whose own PROTECTED bit
		// is set are kept; the field's attribute is not consulted. The only caller passes
		// clearAll.
		int clearPointer = startAddress;
		while (clearPointer < bufferSize
				&& (screenBuffer[clearPointer] & FIELD_START_BIT) == 0) {
			if (clearAll) {
				screenBuffer[clearPointer] = 0;
			}
			else if ((screenBuffer[clearPointer] & PROTECTED) == 0) {
				screenBuffer[clearPointer] = 0;
			}
			clearPointer++;
		}
	}

	// Return true if current address is in protected field.
	private boolean isProtectedAt(int address) {
		// Walks back from address, inclusive and with wraparound, to the nearest field attribute
		// and reports its PROTECTED bit, so an attribute cell is judged by itself. With no
		// attribute anywhere, the walk ends after a full circle and the position counts as
		// unprotected.
		int position = address;
		boolean analyzing = true;
		if (address > bufferSize)
			return false;

		// Look back character by character to start of field.
		while (analyzing) {
			// Was field start character found?
			if ((screenBuffer[position] & FIELD_START_BIT) != 0) {
				if ((screenBuffer[position] & PROTECTED) == 0)
					return false;
				else
					return true;
			}
			position--;
			if (position < 0)
				position = bufferSize - 1;
			if (position == address)
				analyzing = false;
		}
		return false;
	}

	// Return status line text.
	public String statusLine(boolean connected, boolean connecting) {
		// Builds the line from fixed-width pieces so indicators keep their columns: REQUEST and
		// ONLINE both take 10 characters, and the WRONG INPUT and WAIT texts both take 15. Offline
		// returns right after its piece. Calling this has side effects: it consumes
		// clearRequested, numericError and programError, so each is shown once.
		String lineString = "";

		// A pending Reset Terminal unlocks the keyboard, as RESET does.
		if (clearRequested) {
			clearRequested = false;
			inputEnabled = true;
			inputError = false;
		}

		// handleEvent uses the same session.net.eorMode flag to choose between 3270 editing and
		// passing keys through unchanged.
		if (session.net.eorMode)
			lineString = lineString + "TN     ";
		else
			lineString = lineString + "       ";

		if (connecting)
			lineString = lineString + "REQUEST   ";
		else if (connected || session.demoWaived)
			lineString = lineString + "ONLINE    ";
		else {
			lineString = lineString + "OFFLINE                              ";
			return lineString;

		}

		// The final else belongs to if (inputEnabled): a locked keyboard shows WAIT, and an
		// unlocked one shows either the input error or blanks.
		if (inputEnabled)
			if (inputError) {
				lineString += "X - WRONG INPUT";
				if (numericError) {
					numericError = false;
					lineString += " (numeric) ";
				}
			}

			else
				lineString += "               ";
		else
			lineString = lineString + "X - WAIT       ";
		if (insertMode)
			lineString = lineString + "  INSERT   ";
		else
			lineString += "           ";

		// The name of the last AID key sent appears only while the keyboard is locked and waiting
		// for the host.
		if (!inputEnabled && statusMessage != null)
			lineString += ("        " + statusMessage);

		if (programError) {
			lineString += "X-PROG ERROR";

			programError = false;

			session.traceError("3270 stream bug" + " at position "
					+ errorPosition);
		}

		return lineString;

	}

	// Translate code received from host to display char.
	public int  translateCode(int code) {
		// code must be 0..255; every caller in this class masks it with 0xff first.
		return codeToChar[code];
	}

	private String toHex(int value) {
		// Two uppercase hex digits for a value 0..255: 0x3C gives "3C" and 10 gives "0A".
		char[] hexChars;
		hexChars = new char[2];

		int x = value >> 4;

		if (x <= 9)
			hexChars[0] = (char) ('0' + x);
		else
			hexChars[0] = (char) ('A' + (x - 10));

		x = value & 0xf;

		if (x <= 9)
			hexChars[1] = (char) ('0' + x);
		else
			hexChars[1] = (char) ('A' + (x - 10));

		return new String(hexChars);
	}

	// Update a single cell of the terminal screen.
	private void paintCell(int address) {
		// Writes only the character; unlike redraw, it applies no color or highlighting from the
		// cell's bits.
		int row = address / columns;
		int column = address - (row * columns);
		// get char from codeToChar table
		char ch = (char) translateCode(screenBuffer[address] & 0xff);

		screen.writeChar(ch, row + 1, column + 1);
	}

	private void setHeight(int rows) {
		// bufferSize must change before allocateBuffer sizes the new buffer. The old contents are
		// dropped, so every caller here clears or rewrites the buffer afterwards.
		screen.HEIGHT = rows;
		this.rows = rows;
		bufferSize = columns * rows;

		allocateBuffer();

		session.recalcLayout();
	}

	// Set cursor address based on display column/row.
	public boolean do_goto(int column, int row) {
		int target;

		// Takes a 1-based column and row; zero or negative values and positions past the buffer
		// return false without moving the cursor. The column is not checked against the line
		// width, so (85, 1) gives 84, column 5 of row 2.
		if (column > 0 && row > 0) {
			target = (row - 1) * columns + column - 1;
			if (target >= bufferSize)
				return false;

			cursorAddress = target;
			return true;
		}

		return false;
	}

	// Find last position of field containing address; sets lastFieldAttr.
	private int findFieldEnd(int address) {
		// Scans forward from address, inclusive and with wraparound, for the next field attribute
		// and returns the cell before it. lastFieldAttr then holds that following attribute, not
		// the attribute of the field containing address, so a caller needing the latter must copy
		// it first. No attribute anywhere gives -1 with lastFieldAttr 0, and an address on an
		// attribute returns address - 1.
		int position = address;

		lastFieldAttr = 0;
		while (true) {
			if ((screenBuffer[position] & FIELD_START_BIT) != 0) {
				lastFieldAttr = screenBuffer[position];
				position--;
				if (position < 0)
					position = bufferSize - 1;
				return position;
			}
			else
				position++;
			if (position >= bufferSize)
				position = 0;
			if (position == address)
				return -1;
		}
	}

	// Process a write command inside an outbound 3270DS structured field.
	private void processWriteControl(String data, int startIndex, int endIndex) {
		int dataIndex;

		// The same write handling as processData, bounded by the structured field's last index
		// instead of the end of the message; read commands and unknown codes are ignored here.
		dataIndex = startIndex;
		int action = data.charAt(dataIndex);
		switch (action) {
		case 0x01:
		case 0xf1:
			processOrders(data, dataIndex + 1, endIndex);
			return;

		case 0x05:
		case 0xf5:
			if (altScreen) {
				altScreen = false;
				setHeight(24);
			}
			clearBuffer(true, bufferSize);

			// The WCC is checked only if it lies inside the structured field.
			if ((dataIndex + 1) <= endIndex) {
				if ((data.charAt(dataIndex + 1) & 0x40) == 0x40) {
					colorEnabled = false;
					highlightEnabled = false;
				}
			}

			processOrders(data, dataIndex + 1, endIndex);
			return;

		case 0x0d:
		case 0x7e:
			if (!altScreen && session.alternateRows != 24) {
				altScreen = true;
				setHeight(session.alternateRows);
			}
			clearBuffer(true, bufferSize);

			if ((dataIndex + 1) <= endIndex) {
				if ((data.charAt(dataIndex + 1) & 0x40) == 0x40) {
					colorEnabled = false;
					highlightEnabled = false;
				}
			}

			processOrders(data, dataIndex + 1, endIndex);
			return;

		case 0x0f:
		case 0x6f:
			clearBuffer(false, bufferSize);
			cursorAddress = 0;
			return;

		default:
			return;
		}
	}

	// Process a key: either a 3270 function key or a field editing key.
	public boolean handleKey(int key, boolean functionKey) {
		if (functionKey) {
			// Keys 1..3 select INSERT, ERASE_INPUT_KEY and ERASE_EOF_KEY through whichever slot
			// defines them, and keys 0 and below keep index 1. The slot travels in the event as
			// 0x1000 * (index + 1), which handleEvent decodes: slot 21 becomes 0x16000, and
			// 0x16000 / 0x1000 - 1 = 21.
			if (key <= 3) {
				int index = 1;
				switch (key) {
				case 1:
					index = findKeyIndex(INSERT);
					break;
				case 2:
					index = findKeyIndex(ERASE_INPUT_KEY);
					break;
				case 3:
					index = findKeyIndex(ERASE_EOF_KEY);
					break;
				}

				// Event carrying the key table index; nothing when no key maps the function
				if (index < 0)
					return false;
				handleEvent(new Event(this, 0, Event.KEY_PRESS, 0, 0,
						0x1000 * (index + 1), 0, this));
			}
			else {
				// Larger keys are AID codes passed straight to buildOutbound, even while the
				// keyboard is locked; the keyboard locks when read() hands the reply over.
				int index = findKeyIndex(key);

				// Display user-supplied name (e.g PA1) in status line
				if (index >= 0 && keyNames[index] != null)
					statusMessage = keyNames[index];

				// Read Buffer replies also start with currentAid.
				currentAid = key;
				buildOutbound(currentAid);

				// CLEAR blanks the screen
				if (key == 0x6d) {

					cursorAddress = 0;
					writeAddress = 0;
					for (index = 0; index < bufferSize; index++) {
						screenBuffer[index] = 0;
					}

					redraw();
				}
				session.needsStatusRedraw = true;
			}
		}
		else
			handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, key, 0,
					this));

		// Reached on every path except an undefined local function, which returned false above.
		return true;
	}

	// Process an editing key at the cursor position.
	public void handleEditKey(Event evt) {
		// Edits screenBuffer at cursorAddress for one key: backspace or delete, tab, an arrow, or
		// a character to store. offScreenKey marks the paths that changed the buffer and need a
		// repaint at the end, and char_pos narrows that repaint to one cell.
		boolean offScreenKey = false;
		int row = cursorAddress / columns;
		int column = cursorAddress - (row * columns);
		int char_pos = -1;
		int position;
		int next;
		int stop;
		boolean searching;

		switch (evt.key) {
		case Event.BACK_SPACE:
		case Event.DELETE:

			// recordSample gets the encoded cursor in the low 16 bits plus 524288, which is 8 <<
			// 16; the character paths below put the key in those bits instead.
			session.recordSample(
					(encodeCursor(cursorAddress) & 0xffff) + 524288);

			// Move to start of current field.
			position = findFieldStart(cursorAddress);
			int newPosition = position;
			if ((screenBuffer[cursorAddress] & FIELD_START_BIT) != 0) {
				return; // Cursor on attribute character.
			}
			// lastFieldAttr was just set by findFieldStart; on a screen without fields it is 0,
			// and the key goes on.
			if ((lastFieldAttr & PROTECTED) != 0) {
				return; // Field is protected.
			}

			// Non-display field: erase all of it.
			if ((position != -1)
					&& ((lastFieldAttr & NON_DISPLAY) == NON_DISPLAY)) {
				// The whole non-display field loses its characters and modified bits, from its
				// first data cell to its last, and the cursor goes to the first data cell.
				int end = findFieldEnd(position);

				while (true) {
					if (position == end) {
						screenBuffer[position] = screenBuffer[position]
								& ~(0xff | MODIFIED_BIT);
						cursorAddress = newPosition;
						redraw();
						return;
					}
					else {
						screenBuffer[position] = screenBuffer[position]
								& ~(0xff | MODIFIED_BIT);
					}
					position++;
					if (position >= bufferSize)
						position = 0;
				}
			}

			if (isProtectedAt(cursorAddress))
				return;

			// Step back one position unless that is an attribute.
			position = cursorAddress;
			position--;
			if (position < 0)
				position = bufferSize - 1;
			// At the first cell of a field the cursor stays put, and the shift removes the
			// character under it instead.
			if ((screenBuffer[position] & FIELD_START_BIT) == 0)
				cursorAddress = position;

			stop = findFieldEnd(cursorAddress);
			// Without fields, the shift stops at the end of the cursor's row: for cursor 85, cells
			// 84..158 take their right neighbour and 159 is cleared.
			if (stop == -1)
				stop = (row + 1) * columns - 1;

			// Shift rest of field one position to the left.
			for (position = cursorAddress; position != stop; position = next) {
				next = position + 1;
				if (next >= bufferSize)
					next = 0;
				// markFieldModified runs before the copy, so it tests the old character, and a
				// cell that was null stays unmarked.
				markFieldModified(position);
				screenBuffer[position] &= ~(0xff);
				screenBuffer[position] |= (screenBuffer[next] & 0xff);
			}
			markFieldModified(stop);
			screenBuffer[stop] &= ~(0xff);
			redraw();
			return;

		case Event.TAB:

			// Move to next (with shift previous) unprotected field
			boolean advance = true;
			// With shift, the scan runs backwards and skips the first unprotected attribute it
			// meets, which for a cursor inside an unprotected field is that field's own. An
			// attribute directly followed by another does not stop the search. The loop ends when
			// index comes round to cursorAddress, so with no unprotected field the cursor stays
			// where it was.
			int index = cursorAddress;
			boolean atCursor = true;

			while (advance) {
				if ((screenBuffer[index] & FIELD_START_BIT) != 0
						&& (screenBuffer[index] & PROTECTED) == 0) {
					cursorAddress = index;

					if (evt.shiftDown() && atCursor) {
						// Skip the field holding the cursor.
						atCursor = false;
					}
					else {
						// Start of field data follows attribute byte.
						cursorAddress++;
						if (cursorAddress >= bufferSize)
							cursorAddress = 0;
						if ((screenBuffer[cursorAddress] & FIELD_START_BIT) == 0) {
							advance = false;
						}
					}
				}
				if (evt.shiftDown()) {
					index--;
					if (index < 0)
						index = bufferSize - 1;
				}
				else {
					index++;
					if (index >= bufferSize)
						index = 0;
				}

				if (index == cursorAddress) {
					advance = false;
				}
			}

			// Do not pass this key to the remote host
			return;

		case Event.UP:
			// Arrow keys wrap on their own axis: LEFT at column 0 goes to the last column of the
			// same row, and UP at row 0 goes to the last row.
			row--;
			if (row < 0)
				row = rows - 1;
			cursorAddress = column + (row * columns);
			break;
		case Event.DOWN:
			row++;
			if (row >= rows)
				row = 0;
			cursorAddress = column + (row * columns);
			break;
		case Event.LEFT:
			column--;
			if (column < 0)
				column = columns - 1;
			cursorAddress = column + (row * columns);
			break;
		case Event.RIGHT:
			column++;
			if (column >= columns)
				column = 0;
			cursorAddress = column + (row * columns);
			break;

		default:
			// Any other key is a character to store. A cursor on an attribute, a non-numeric key
			// in a numeric field and a protected position all set inputError instead.
			if (!isProtectedAt(cursorAddress)) {

				// Indicate input error if on an attribute character.
				if ((screenBuffer[cursorAddress] & FIELD_START_BIT) != 0) {
					inputError = true;
					session.needsStatusRedraw = true;
					return;
				}
				offScreenKey = true;

				// Fetch attribute of current field.
				findFieldStart(cursorAddress);

				// Fail if non-numeric data entered into numeric field.
				if (evt.key >= 'A' && (lastFieldAttr & NUMERIC) == NUMERIC) {
					// Any key code from 'A' up counts as non-numeric, lower-case letters included,
					// while characters below 'A' such as digits, '.' and '-' pass.
					inputError = true;
					numericError = true;
					session.needsStatusRedraw = true;
					return;
				}

				// Overwriting a displayed field repaints just this cell.
				if (!insertMode && (lastFieldAttr & DISPLAY_MASK) != NON_DISPLAY)
					char_pos = cursorAddress;

				// Insert mode in a displayed field shifts the rest of the field right by one, from
				// its last cell back to the cursor. The last cell must be null, 0x40 or the cursor
				// cell itself, otherwise inputError is set. On a screen without fields nothing is
				// shifted. In a non-display field, insert mode falls through to overwriting.
				if (insertMode
						&& (lastFieldAttr & NON_DISPLAY) != NON_DISPLAY) {

					session.recordSample(
							(encodeCursor(cursorAddress) & 0xffff)
							+ ((evt.key & 0xff) << 16));

					int fieldLast = findFieldEnd(cursorAddress);

					if (fieldLast != -1) {
						// No room if last position of field is in use.
						if (fieldLast != cursorAddress
								&& (screenBuffer[fieldLast] & 0xff) != 0
								&& (screenBuffer[fieldLast] & 0xff) != 0x40) {
							inputError = true;
							return;
						}

						int position2 = fieldLast;

						// Insert by moving remainder of field right.
						while (position2 != cursorAddress) {
							int source = position2;
							source--;
							if (source < 0)
								source = bufferSize - 1;
							markFieldModified(position2);
							screenBuffer[position2] &= ~(0xff);
							screenBuffer[position2] |= (screenBuffer[source] & 0xff);
							position2--;
							if (position2 < 0)
								position2 = bufferSize - 1;
						}
					}

					// The character goes in at the cursor, and the cursor advances unless the next
					// cell is an attribute. The break then leads to a full redraw, because
					// char_pos is never set in insert mode.
					screenBuffer[cursorAddress] &= ~(0xff);
					screenBuffer[cursorAddress] |= encodeCode(evt.key);
					markFieldModified(cursorAddress);

					next = cursorAddress + 1;
					if (next >= bufferSize)
						next = 0;
					if ((screenBuffer[next] & FIELD_START_BIT) == 0)
						cursorAddress = next;
					break;
				}

				// Overwrite replaces only the character byte, keeping the attribute bits on the
				// cell.
				screenBuffer[cursorAddress] = screenBuffer[cursorAddress] & ~(0xff);

				session.recordSample(
						(encodeCursor(cursorAddress) & 0xffff)
						+ ((evt.key & 0xff) << 16));

				screenBuffer[cursorAddress] = screenBuffer[cursorAddress]
						| encodeCode(evt.key);
				markFieldModified(cursorAddress);

				// Advance to next position.
				cursorAddress++;

				if (cursorAddress >= bufferSize)
					cursorAddress = 0;

				if ((screenBuffer[cursorAddress] & FIELD_START_BIT) == 0)
					break;

				// Field is full: advance to next input field.
				searching = true;
				// The field is full once the cursor reaches an attribute. An attribute with both
				// PROTECTED and NUMERIC set is skipped with a TAB, while any other attribute,
				// protected or not, puts the cursor right after it, and the scan continues only
				// while that cell is another attribute. This path returns after a full redraw and
				// skips the final sample.
				position = cursorAddress;
				while (searching) {
					if ((screenBuffer[position] & FIELD_START_BIT) != 0
							&& (screenBuffer[position] & (PROTECTED + NUMERIC)) == (PROTECTED + NUMERIC)) {
						// autoskip field: tab beyond it
						cursorAddress = position;
						searching = false;
						this.handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, Event.TAB, 0, this));
					}
					else if ((screenBuffer[position] & FIELD_START_BIT) != 0
							&& (screenBuffer[position] & (PROTECTED + NUMERIC)) != (PROTECTED + NUMERIC)) {
						cursorAddress = position;
						cursorAddress++;
						if (cursorAddress >= bufferSize)
							cursorAddress = 0;
						if ((screenBuffer[cursorAddress] & FIELD_START_BIT) == 0) {
							searching = false;
						}
					}

					position++;
					if (position >= bufferSize)
						position = 0;

					if (position == cursorAddress) {
						searching = false;
					}
				}
				redraw();
				return;
			}
			// Indicate protected field.
			inputError = true;
			session.needsStatusRedraw = true;
			break;
		}
		// The final sample carries only the cursor position.
		session.recordSample((encodeCursor(cursorAddress) & 0xffff));

		// Only character input repaints here: a single cell after a plain overwrite in a displayed
		// field, and the whole screen otherwise. Arrow keys and rejected keys repaint nothing.
		if (offScreenKey) {
			if (char_pos != -1)
				paintCell(char_pos);
			else
				redraw();
		}
	}

	// Process write control character and orders.
	private void processOrders(String data, int processIndex,
			int endIndex) {

		int position;
		int fillAddress;
		// Orders run from processIndex to endIndex inclusive, starting with the WCC byte.
		// currentAttributes starts empty for every write, while lastState starts from wherever the
		// previous write left it.
		currentAttributes = 0;

		if (processIndex > endIndex || processIndex >= data.length())
			return;

		int wcc = data.charAt(processIndex);

		// WCC 0x02 restores the keyboard.
		if ((wcc & 2) == 2)
			inputEnabled = true;

		// WCC 0x01 resets modified bits.
		if ((wcc & 1) == 1) {

			// Clearing the bit on attributes is enough, because buildOutbound decides field by
			// field from the attribute's MODIFIED_BIT.
			for (position = 0; position < bufferSize; position++) {

				if ((screenBuffer[position] & FIELD_START_BIT) != 0)
					screenBuffer[position] &= ~MODIFIED_BIT;
			}
		}

		if (processIndex + 1 > endIndex)
			return;

		// Without leading SBA writing starts at the cursor.
		if (data.charAt(processIndex + 1) != 0x11)
			writeAddress = cursorAddress;
		processIndex++;

		int dataChar;

		// Process character by character to implement SBA, SF, MF, etc.
		while (processIndex <= endIndex) {
			// Each case moves processIndex past its own operands. Orders whose operands run past
			// endIndex set programError and stop, except SFE and MF, which stop without it.
			dataChar = data.charAt(processIndex);

			switch (dataChar) {
			case 0x05: // Program tab
				// Directly after an address-setting order or another tab, or with writeAddress on
				// an unprotected attribute, a program tab only moves to the next unprotected
				// field's first data cell. After text, it first clears the rest of the current
				// field up to the next attribute. A result of 0 from nextUnprotected is recorded
				// as STATE_END.
				position = writeAddress;

				if (((screenBuffer[position] & FIELD_START_BIT) == FIELD_START_BIT && (screenBuffer[position] & PROTECTED) == 0) || lastState == STATE_ADDRESS
						|| lastState == STATE_TAB) {
					writeAddress = nextUnprotected(writeAddress);
					lastState = STATE_TAB;
				}
				else {
					lastState = STATE_TAB;
					clearFrom(writeAddress, true);
					writeAddress = nextUnprotected(writeAddress);
					if (writeAddress == 0)
						lastState = STATE_END;
				}

				processIndex++;
				break;

			case 0x08: // Graphic escape
				// The escaped byte is not stored; the cell gets 0x60 with no attribute bits, and
				// both bytes are skipped.
				screenBuffer[writeAddress] = 0x60;
				advanceWriteAddress(1);
				processIndex += 2;
				break;

			case 0x11: // SBA order, set buffer address

				if (processIndex + 2 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}

				// An address at or past bufferSize stops processing with programError, and
				// errorPosition is then the index after the three order bytes. A PROTECTED bit
				// added here stays in currentAttributes until an SA type 0x00 or the next write.
				int newAddress = decodeAddress(data.charAt(processIndex + 1),
						data.charAt(processIndex + 2));
				processIndex += 3;

				if (newAddress < bufferSize) {
					writeAddress = newAddress;

					// If at a protected field, use protected characteristics.
					if (isProtectedAt(newAddress))
						currentAttributes |= PROTECTED;
					lastState = STATE_ADDRESS;
					break;
				}
				programError = true;
				errorPosition = processIndex;
				return;

			case 0x12: // Erase unprotected to address

				if (processIndex + 2 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}
				newAddress = decodeAddress(data.charAt(processIndex + 1),
						data.charAt(processIndex + 2));
				// For this order, errorPosition is the decoded address, not a data index.
				if (newAddress >= bufferSize) {
					programError = true;
					errorPosition = newAddress;
					return;
				}
				// An EUA to the current address erases every unprotected character cell in the
				// buffer. Otherwise it erases from writeAddress up to, but not including, the
				// target, wrapping: from 1900 to 10 on a 1920-cell buffer it clears 1900..1919 and
				// 0..9. Attributes and protected fields are kept.
				if (newAddress == writeAddress) {
					for (position = 0; position < bufferSize; position++) {
						if ((screenBuffer[position] & FIELD_START_BIT) == 0 && !isProtectedAt(position))
							screenBuffer[position] = 0;
					}
				}
				else {
					fillAddress = writeAddress;
					while (newAddress != fillAddress) {
						if ((screenBuffer[fillAddress] & FIELD_START_BIT) == 0 && !isProtectedAt(fillAddress))
							screenBuffer[fillAddress] = 0;
						fillAddress++;
						if (fillAddress >= bufferSize)
							fillAddress = 0;
					}
					writeAddress = newAddress;
				}
				processIndex += 3;
				lastState = STATE_ADDRESS;
				break;

			case 0x13: // Insert cursor
				lastState = STATE_ADDRESS;
				cursorAddress = writeAddress;
				processIndex++;
				break;

			case 0x1d: // Field start order.

				if (processIndex + 1 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}
				// The attribute byte fills bits 8..15 and replaces the whole cell, dropping color
				// and highlight. For example, 0x30 gives PROTECTED plus NUMERIC, a field that
				// typing skips with a TAB when the field before it fills up.
				int fieldAttribute = data.charAt(processIndex + 1);
				screenBuffer[writeAddress] = (fieldAttribute << 8) | FIELD_START_BIT;
				advanceWriteAddress(1);
				lastState = STATE_ADDRESS;
				processIndex += 2;
				break;

			case 0x28:// Handle Set Attribute.

				if (processIndex + 2 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}
				setAttribute(data.charAt(processIndex + 1), data.charAt(processIndex + 2));
				processIndex += 3;
				lastState = STATE_ADDRESS;
				break;

			case 0x29: //extended FS

				if (processIndex + 1 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}
				// The byte after the order counts type/value pairs, and pair x sits at
				// processIndex + 2 + 2x. With a count of 2 and pairs (0xC0, 0x20) and (0x42,
				// 0xF2), the cell becomes attribute 0x20 with color 2, marked as extended, and
				// processIndex moves on by 6. A count of 0 makes a plain attribute with value 0.
				int length = data.charAt(processIndex + 1);

				if ((processIndex + 1 + (2 * length)) > endIndex)
					return;

				if (length == 0)
					setExtendedAttr(0xc0, 0, true);
				else
					setExtendedAttr(data.charAt(processIndex + 2),
							data.charAt(processIndex + 2 + 1), true);

				for (int x = 1; x < length; x++) {
					setExtendedAttr(data.charAt(processIndex + 2 + 2 * x),
							data.charAt(processIndex + 2 + 2 * x + 1), false);
				}

				processIndex += (2 + length * 2);
				screenBuffer[writeAddress] = screenBuffer[writeAddress]
						| (FIELD_START_BIT | EXTENDED_FIELD_BIT);

				advanceWriteAddress(1);
				lastState = STATE_ADDRESS;
				break;

			case 0x2c:               //MF  modify field

				if (processIndex + 1 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}
				// Uses the same pair layout as SFE but applies each pair to the existing attribute
				// without clearing it. If writeAddress is not on an attribute, order processing
				// ends here.
				length = data.charAt(processIndex + 1);

				if ((processIndex + 1 + (2 * length)) > endIndex)
					return;

				// must be positioned on a field attribute
				if ((screenBuffer[writeAddress] & FIELD_START_BIT) == 0)
					return;

				for (int x = 0; x < length; x++)
					setExtendedAttr(data.charAt(processIndex + 1 + 2 * x + 1),
							data.charAt(processIndex + 1 + 2 * x + 1 + 1), false);

				processIndex += (2 + length * 2);

				lastState = STATE_ADDRESS;
				advanceWriteAddress(1);
				break;

			case 0x3c:   // Handle RA

				// Needs two address bytes and a fill byte. The fill is ORed with currentAttributes
				// into each cell from writeAddress up to, but not including, the target. A target
				// equal to writeAddress fills all cells and leaves writeAddress unchanged.
				if (processIndex + 3 > endIndex) {
					programError = true;
					errorPosition = processIndex;
					return;
				}
				newAddress = decodeAddress(data.charAt(processIndex + 1),
						data.charAt(processIndex + 2));
				if (newAddress >= bufferSize) {
					programError = true;
					errorPosition = processIndex;
					return;
				}

				// Get fill character to repeat.
				int fillCode = data.charAt(processIndex + 3);

				// A fill byte of 0x08 is stored as 0x60, as in the graphic escape, without reading
				// a further byte.
				if ((fillCode & 0x0ff) == 0x08)
					fillCode = 0x60;

				// Handle special case- repeat entire buffer.
				if (newAddress == writeAddress) {
					session.traceError("RA all");

					for (int x = 0; x < bufferSize; x++)
						screenBuffer[x] = fillCode | currentAttributes;
				}
				else {
					fillAddress = writeAddress;
					while (newAddress != fillAddress) {
						screenBuffer[fillAddress] = fillCode | currentAttributes;
						fillAddress++;
						if (fillAddress >= bufferSize)
							fillAddress = 0;
					}
					writeAddress = newAddress;
				}
				processIndex += 4;
				lastState = STATE_ADDRESS;
				break;

			default:
				// Anything else is a character for putChar. lastState records text, so a following
				// program tab clears the rest of the field.
				lastState = STATE_TEXT;
				putChar(dataChar);
				processIndex++;
				break;
			}
		}
	}

	// Convert a single char to hex digit.
	private int hexValue(char hexChar) {
		// Characters that are not hex digits count as 0, so a malformed mapping line still maps
		// something instead of failing.
		if (hexChar >= '0' && hexChar <= '9')
			return (hexChar - '0');
		else if (hexChar >= 'A' && hexChar <= 'F')
			return (
					10 + (hexChar - 'A'));
		else if (hexChar >= 'a' && hexChar <= 'f')
			return (
					10 + (hexChar - 'a'));
		else
			return 0;
	}

	// Find first position after the attribute of the field containing
	// address; sets lastFieldAttr.
	private int findFieldStart(int address) {
		// Scans backwards from address, inclusive and with wraparound, to the nearest attribute,
		// returns the cell after it and leaves that attribute in lastFieldAttr. With an attribute
		// at 79, both address 100 and address 79 return 80. No attribute anywhere gives -1 with
		// lastFieldAttr 0.
		int position = address;

		lastFieldAttr = 0;

		while (true) {
			if ((screenBuffer[position] & FIELD_START_BIT) != 0) {
				lastFieldAttr = screenBuffer[position];
				position++;
				if (position >= bufferSize)
					position = 0;
				return position;
			}
			else
				position--;
			if (position < 0)
				position = bufferSize - 1;
			if (position == address)
				return -1;
		}
	}

	/**
	 * Maps one keyboard event to a key table slot and acts on it. Returns true only when a reply
	 * is left in outputBytes for read(): a passed-through character or an AID key. Local editing
	 * and rejected keys return false.
	 */
	public synchronized boolean handleEvent(Event evt) {

		int keyCode = -1;
		boolean control = evt.controlDown();
		boolean shift = evt.shiftDown();

		// Any key clears a shown input error and asks for a status redraw.
		if (inputError) {
			session.needsStatusRedraw = true;
			inputError = false;
		}

		// Keys from handleKey carry the key table index.
		if (evt.key >= 4096) {
			// For example, 0x16000 decodes to slot 21.
			keyCode = (evt.key / 0x1000 - 1);

		}

		else {
			// Event.F1 to F12 are 1008 to 1019 in AWT. Shift adds 12 and control adds 24, matching
			// the f, F, c and C slot ranges that defineKey fills, so F5 with both gives 4 + 36 =
			// 40.
			if (evt.key >= 1008 && evt.key <= 1019) { // F1-F12
				keyCode = evt.key - 1008;

				if (shift) keyCode += 12;
				if (control) keyCode += 24;
			}
			else
				switch (evt.key) {
				// Enter and Escape use the key table only in eorMode; otherwise they are passed
				// through unchanged like ordinary characters.
				case Event.ENTER:
					if (session.net.eorMode)
						keyCode = REQUEST_KEY;
					break;

				case Event.ESCAPE:
					if (session.net.eorMode)
						keyCode = ERASE_SCREEN_KEY;
					break;

				case Event.HOME:
					keyCode = HELP_KEY;
					break;

				case Event.END:
					keyCode = ENTER_KEY;
					break;

				case Event.PGUP:
					keyCode = PUSH_KEY;
					break;

				case Event.PGDN:
					keyCode = PRINT_KEY;
					break;

				case Event.SCROLL_LOCK:
					keyCode = SET_KEY;
					break;

				case Event.PAUSE:
					keyCode = PA_KEY;
					break;

				case Event.INSERT:
					// Insert toggles locally here, even while the keyboard is locked, without
					// consulting the key table.
					session.recordSample(16777216 + (
							encodeCursor(cursorAddress)
							& 0xffff) + 65536);
					insertMode = !insertMode;
					session.needsStatusRedraw = true;
					return false;

				default:
					break;
				}

			// For a key with no slot: outside eorMode its low byte becomes the whole reply. In
			// eorMode it is a character for handleEditKey, and it is rejected while the keyboard
			// is locked.
			if (keyCode == -1) {
				if (!session.net.eorMode) {
					// pass character through unchanged
					outputBytes = new byte[1];
					outputBytes[0] = (byte) evt.key;
					outputReady = true;
					return true;
				}
				else {
					if (!inputEnabled) {
						inputError = true;
						session.needsStatusRedraw = true;
						numericError = false;
						return false;
					}
					else {
						handleEditKey(evt);
						return false;
					}
				}
			}
		}

		if (keyCode != -1) {

			// Keyboard locked: only reset is accepted.
			if (!inputEnabled) {
				// While locked, only a slot defined as RESET_KEY gets through, and it unlocks
				// without sending anything. Every other key, AID keys included, only sets
				// inputError.
				if (keyCodes[keyCode] < 20) {
					if (keyCodes[keyCode] == RESET_KEY) {
						session.needsStatusRedraw = true;
						inputEnabled = true;
						return false;
					}
				}
				inputError = true;
				session.needsStatusRedraw = true;
				return false;
			}

			// Local editing functions
			if (keyCodes[keyCode] < 20) {
				boolean searching;
				int position, newPosition;
				switch (keyCodes[keyCode]) {
				case INSERT:
					// Samples for local functions add 16777216 and a function number times 65536
					// to the encoded cursor: 1 for insert, 2 for erase input and 3 for erase EOF.
					session.recordSample(16777216 + (
							encodeCursor(cursorAddress)
							& 0xffff) + 65536);
					insertMode = !insertMode;
					session.needsStatusRedraw = true;
					break;

				case ERASE_EOF_KEY:
					session.recordSample
					(16777216 +
							(encodeCursor(cursorAddress) & 0xffff) + 65536 * 3);

					// Nothing happens on an attribute or in a protected field. On a screen without
					// fields, position becomes -1 and the case only breaks.
					if ((screenBuffer[cursorAddress] & FIELD_START_BIT) != 0)
						return false;
					position = findFieldStart(cursorAddress);
					newPosition = position;
					if ((lastFieldAttr & PROTECTED) != 0)
						return false;
					// Copied because findFieldEnd below replaces lastFieldAttr with the next
					// field's attribute.
					int fieldAttr = lastFieldAttr;

					// Erase the current field and move cursor to its start.
					if (position != -1) {
						int end = findFieldEnd(position);
						while (true) {
							// In a displayed field, the last cell is marked modified before it is
							// cleared, so the erase itself marks the field only if that cell held
							// a character. A non-display field also loses its modified bits.
							if (position == end) {
								if ((fieldAttr & NON_DISPLAY) == NON_DISPLAY)
									screenBuffer[position] &= ~(0xff | MODIFIED_BIT);
								else {
									markFieldModified(position);
									screenBuffer[position] &= ~(0xff);
								}
								cursorAddress = newPosition;
								redraw();
								return false;
							}
							if ((fieldAttr & NON_DISPLAY) == NON_DISPLAY)
								screenBuffer[position] &= ~(0xff | MODIFIED_BIT);
							else
								screenBuffer[position] &= ~(0xff);
							position++;
							if (position >= bufferSize)
								position = 0;
						}
					}
					break;

				case ERASE_INPUT_KEY:
					session.recordSample
					(16777216 +
							(encodeCursor(cursorAddress) & 0xffff) + 65536 * 2);

					// On a screen without fields, every cell loses its character and modified bit
					// and the cursor goes home.
					position = findFieldStart(cursorAddress);
					if (position == -1) {
						// No fields: erase entire buffer.
						for (position = 0; position < bufferSize; position++) {
							screenBuffer[position] &= ~(0xff | MODIFIED_BIT);
						}
						cursorAddress = 0;
						redraw();
						return false;
					}

					// Erase unprotected fields, starting with the current one,
					// until back at the start.
					newPosition = position;
					// Every exit from this loop is a return, so control never falls into the
					// SYS_REQ_KEY case. Characters are cleared only while lastFieldAttr, refreshed
					// by findFieldStart for each field, is unprotected; protected fields are
					// walked through unchanged.
					while (true) {
						searching = true;
						while (searching) {
							if ((screenBuffer[position] & FIELD_START_BIT) != 0) {
								searching = false;
							}
							else if ((lastFieldAttr & PROTECTED) == 0) {
								if ((lastFieldAttr & NON_DISPLAY) == NON_DISPLAY)
									screenBuffer[position] &= ~(0xff | MODIFIED_BIT);
								else
									screenBuffer[position] &= ~(0xff);
							}
							position++;
							if (position >= bufferSize)
								position = 0;
							if (position == newPosition) {
								redraw();
								return false;
							}
						}

						// Move into the next field.
						position++;
						if (position >= bufferSize)
							position = 0;
						if (position == newPosition) {
							redraw();
							return false;
						}
						position = findFieldStart(position);
						if (position == newPosition || position == -1) {
							redraw();
							return false;
						}
					}

				case SYS_REQ_KEY:
					// Move to start of current or previous unprotected field.
					searching = true;
					// The scan includes the cursor cell and runs backwards with wraparound, so a
					// cursor inside an unprotected field moves to that field's first data cell. If
					// the scan comes round without finding an unprotected attribute, the cursor
					// goes to 0.
					position = cursorAddress;
					while (searching) {
						if ((screenBuffer[position] & FIELD_START_BIT) != 0
								&& (screenBuffer[position] & PROTECTED) == 0) {
							cursorAddress = position;

							// Start of field data follows attribute byte.
							cursorAddress++;

							if (cursorAddress >= bufferSize)
								cursorAddress = 0;
							searching = false;
						}

						position--;
						if (position < 0)
							position = bufferSize - 1;

						if (position == cursorAddress) {
							searching = false;
						}
					}

					if (position == cursorAddress)
						cursorAddress = 0;
					session.recordSample
					(encodeCursor(cursorAddress)
							& 0xffff);
					break;

				case ENTER_CODE_KEY:
					// Move to last position before the next field attribute.
					searching = true;
					// The scan starts at the cursor cell itself, so a cursor on an attribute moves
					// to the cell just before it. With no attribute anywhere, the cursor goes to
					// 0.
					position = cursorAddress;
					while (searching) {
						if ((screenBuffer[position] & FIELD_START_BIT) != 0) {
							cursorAddress = position;

							cursorAddress--;
							if (cursorAddress < 0)
								cursorAddress = bufferSize - 1;
							searching = false;
						}

						position++;
						if (position >= bufferSize)
							position = 0;
						if (position == cursorAddress)
							searching = false;
					}

					if (position == cursorAddress)
						cursorAddress = 0;
					session.recordSample
					(encodeCursor(cursorAddress)
							& 0xffff);
					break;

				case BACKTAB_KEY:
					// SHIFT_MASK as the modifiers makes shiftDown() true, so handleEditKey tabs
					// backwards.
					handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, Event.TAB, Event.SHIFT_MASK, this));
					break;

				case TAB_KEY:
					handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, Event.TAB, 0, this));
					break;

				case DUP_KEY:
					// DUP and field mark are typed as the raw codes 0x1c and 0x1e, which
					// encodeCode stores unmapped; DUP then tabs to the next field.
					handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, 0x1c, 0, this));
					handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, Event.TAB, 0, this));
					break;

				case FIELD_MARK_KEY:
					handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, 0x1e, 0, this));
					break;

				case NEWLINE_KEY:
					// Move to the end of the current line, then into the next field.
					cursorAddress /= columns;
					// Cursor 85 becomes 1, then 160, then 159, the last cell of row 1. If 160 is
					// an attribute, the cursor steps onto it, and if 161 is then not protected the
					// cursor ends at 161; otherwise a TAB finds the next unprotected field.
					cursorAddress = (cursorAddress + 1) * columns;
					if (cursorAddress > 0)
						cursorAddress--;
					if (cursorAddress >= bufferSize)
						cursorAddress = 0;
					if (cursorAddress + 1 < bufferSize
							&& (screenBuffer[cursorAddress + 1] & FIELD_START_BIT) == FIELD_START_BIT)
						cursorAddress++;
					if (cursorAddress + 1 < bufferSize && !isProtectedAt(cursorAddress + 1)) {
						cursorAddress++;
						break;
					}
					handleEditKey(new Event(this, 0, Event.KEY_PRESS, 0, 0, Event.TAB, 0, this));
					break;

				default:
					break;
				}
				return false;
			}
			// From here on the slot holds an AID code: its name becomes the status message, and a
			// reply is built for the host.
			if (keyNames[keyCode] != null)
				statusMessage = keyNames[keyCode];

			// CLEAR blanks the screen
			if (keyCodes[keyCode] == 0x6d) {

				cursorAddress = 0;
				writeAddress = 0;
				// Unlike CLEAR from handleKey, this path also sets session.net.sequence to -1.
				session.net.sequence = -1;
				for (int i = 0; i < bufferSize; i++) {
					screenBuffer[i] = 0;
				}

				redraw();
			}

			currentAid = keyCodes[keyCode];

			int cursor = encodeCursor(cursorAddress);

			// The sample is 16777216 plus the AID in bits 16..23 plus the encoded cursor.
			session.recordSample
			(16777216 +
					(currentAid << 16) + cursor);
			// Locked before the reply is built, so further keys are rejected until a host message
			// unlocks the keyboard or RESET is pressed.
			inputEnabled = false;

			buildOutbound(currentAid);

			session.needsStatusRedraw = true;

			return true;
		}

		return false;
	}

	// Process structured fields received from host.
	private void processWsf(String data, int wsfIndex) {
		int fieldSize;

		// Each structured field starts with a two-byte big-endian length that counts from its
		// first length byte, followed by a type byte. A field of length 7 at index 1 is followed
		// by the next field at index 8. The loop needs at least three bytes left for a header.
		int dataIndex = wsfIndex + 1;
		int dataLength = data.length();
		int endIndex = dataLength - 1;

		// Process structured fields one at a time.
		while (dataIndex < dataLength - 2) {

			fieldSize = data.charAt(dataIndex) * 256
					+ data.charAt(dataIndex + 1);

			int wsfType = data.charAt(dataIndex + 2);

			switch (wsfType) {
			case 0x01:   // Read partition (query)

				// Answers the query whatever the rest of the field holds; the reply makes
				// processData return true.
				loadQueryReply();
				break;

			case 0x03:   // Erase reset
				if (dataIndex + 3 > endIndex) {
					programError = true;
					errorPosition = dataIndex;
					return;
				}
				// Bit 0x80 of the flag byte selects the alternate size. Either way, the buffer
				// ends up blank with cursor and write address at 0.
				if ((data.charAt(dataIndex + 3) & 0x80) == 0x80) {
					// alternate size
					if (!altScreen && session.alternateRows != 24) {
						altScreen = true;
						setHeight(session.alternateRows);
					}
				}
				else {
					// default size
					if (altScreen) {
						altScreen = false;
						setHeight(24);
					}
				}

				clearBuffer(true, bufferSize);
				break;

			case 0x09: // Set reply mode
				if (dataIndex + 4 > endIndex) {
					programError = true;
					errorPosition = dataIndex;
					return;
				}
				// The mode byte is at offset 4. Mode 0 turns color and highlight replies off and
				// mode 1 turns both on. Mode 2 takes a list of type bytes from offset 5 to the end
				// of the field and switches on only those listed. Other modes change nothing.
				switch (data.charAt(dataIndex + 4)) {
				case 0x00:
					colorEnabled = false;
					highlightEnabled = false;
					break;
				case 0x01:
					colorEnabled = true;
					highlightEnabled = true;
					break;
				case 0x02:
					// list of attribute types follows
					for (int q = 5; q < fieldSize && q + dataIndex <= endIndex; q++) {
						setQueryFlag(data.charAt(q + dataIndex));
					}
					break;
				default:
					break;
				}
				break;

			case 0x40:   // Outbound 3270DS

				if (dataIndex + 5 > endIndex) {
					programError = true;
					errorPosition = dataIndex;
					return;
				}
				// The field must lie entirely inside the message; its write command starts at
				// offset 4 and runs to the field's last byte.
				if (dataIndex + fieldSize - 1 > endIndex) {
					session.traceError("wrong do_wsf " + dataIndex + " " + fieldSize + " " + endIndex);
					programError = true;
					errorPosition = dataIndex;
					return;
				}
				processWriteControl(data, dataIndex + 4, dataIndex + fieldSize - 1);
				break;

			default:
				session.traceError("ignored 3270DS " + wsfType);
				break;
			}

			// A zero length would leave dataIndex in place and repeat the same field forever, so
			// it ends processing.
			if (fieldSize == 0)
				return;
			dataIndex += fieldSize;
		}
	}

	private int matchKeyName(Object key, String name, int code) {
		// key is compared with equals, so only an equal String matches. The result is the slot
		// holding code, or -1.
		if (key.equals(name))
			return findKeyIndex(code);
		return -1;
	}

	// Build response to 'read' command from host.
	private void buildOutbound(int aidUsed) {
		// Fills outputBytes with a reply shaped by readMode and the AID. The PA and CLEAR codes
		// 0x6b, 0x6c, 0x6d and 0x6e send only the AID unless all fields are requested. dest holds
		// int values that are cut to bytes at the end.
		int position;
		int cell;
		int addr;
		int highlight = 0;
		int color = 0;
		// dest has room for two bytes per cell plus one, and the guarded increments below never
		// move outputOffset past maximumLength.
		int maximumLength = 2 * bufferSize;

		int[] dest = new int[maximumLength + 1];

		int outputOffset = 0;

		// Any reply ends insert mode.
		insertMode = false;

		// A formatted screen or a PA/CLEAR key sends modified fields.
		if (readMode == READ_PLAIN) {
			// An AID not requested by a host read is answered as Read Modified when the screen has
			// at least one field attribute, or when it is a PA or CLEAR code.
			if (aidUsed != 0x6b && aidUsed != 0x6c && aidUsed != 0x6d && aidUsed != 0x6e) {
				position = 0;

				while (position < bufferSize
						&& (screenBuffer[position] & FIELD_START_BIT) == 0)
					position++;
				if (position != bufferSize)
					readMode = READ_MODIFIED;
			}
			else
				readMode = READ_MODIFIED;
		}

		switch (readMode) {
		case READ_PLAIN:
			// Unformatted screen: send modified characters.
			dest[0] = aidUsed;
			// The unformatted reply is the AID, the two-byte cursor address, then the characters
			// of modified, non-null cells in buffer order with no addresses between them.
			addr = encodeAddress(cursorAddress);
			dest[1] = addr >> 8;
			dest[2] = addr & 0xff;
			outputOffset = 3;
			for (position = 0; position < bufferSize; position++) {
				cell = screenBuffer[position];
				if ((cell & MODIFIED_BIT) != 0 && (cell & 0xff) != 0)
					dest[outputOffset++] = cell & 0xff;
			}
			break;

		case READ_BUFFER:
			// Read buffer: whole screen including field attributes.
			dest[0] = currentAid;
			// Starts with currentAid rather than aidUsed, and the cells follow in order from
			// address 0 without SBA orders.
			addr = encodeAddress(cursorAddress);
			dest[1] = addr >> 8;
			dest[2] = addr & 0xff;
			outputOffset = 3;

			for (int index = 0; index < bufferSize; index++) {
				cell = screenBuffer[index];
				if ((cell & FIELD_START_BIT) != 0) {
					// SFE form with three pairs: attribute byte, highlighting and color.
					// Highlighting is 0xF0 plus 1 for blink, 2 for reverse and 4 for underscore,
					// or 0 when none is set, so reverse plus underscore gives 0xF6. Color is 0xF0
					// plus the color number, so red (2) gives 0xF2.
					if ((cell & EXTENDED_FIELD_BIT) != 0 && highlightEnabled) {
						// SFE order with field, highlight and color attributes
						dest[outputOffset] = 0x29;
						if (outputOffset < maximumLength)
							outputOffset++;
						dest[outputOffset] = 3;
						if (outputOffset < maximumLength)
							outputOffset++;
						dest[outputOffset] = 0xc0;
						if (outputOffset < maximumLength)
							outputOffset++;
						dest[outputOffset] = (cell >> 8) & 0xff;
						if (outputOffset < maximumLength)
							outputOffset++;

						dest[outputOffset] = 0x41;
						if (outputOffset < maximumLength)
							outputOffset++;

						int extFlag = 0;

						if ((cell & HIGHLIGHT_BLINK_BIT) != 0)
							extFlag |= 0x01;
						if ((cell & REVERSE_BIT) != 0)
							extFlag |= 0x02;
						if ((cell & UNDERSCORE_BIT) != 0)
							extFlag |= 0x04;

						if (extFlag > 0)
							extFlag = 0xF0 + extFlag;

						dest[outputOffset] = extFlag;
						if (outputOffset < maximumLength)
							outputOffset++;

						dest[outputOffset] = 0x42;
						if (outputOffset < maximumLength)
							outputOffset++;
						dest[outputOffset] = 0xf0 + ((cell >> 20) & 0x07);
						if (outputOffset < maximumLength)
							outputOffset++;
					}
					else {
						// SF order
						dest[outputOffset] = 0x1d;
						if (outputOffset < maximumLength)
							outputOffset++;
						dest[outputOffset] = (cell >> 8) & 0xff;
						if (outputOffset < maximumLength)
							outputOffset++;
					}
				}
				else {
					// Character cells send only their character byte.
					dest[outputOffset] = screenBuffer[index] & 0xff;
					if (outputOffset < maximumLength)
						outputOffset++;
				}
			}
			break;

		// Default: read modified fields.
		default:
			dest[0] = aidUsed;
			outputOffset = 1;

			// PA and CLEAR keys send the AID only, unless all is requested.
			if (aidUsed != 0x6b && aidUsed != 0x6c && aidUsed != 0x6d && aidUsed != 0x6e
					|| readMode == READ_MODIFIED_ALL) {
				// The Read Modified reply is the AID, the cursor address, then for each modified
				// field an SBA to its first data cell followed by its characters.
				addr = encodeAddress(cursorAddress);
				dest[1] = addr >> 8;
				dest[2] = addr & 0xff;
				outputOffset = 3;

				for (position = 0; position < bufferSize
						&& (screenBuffer[position] & FIELD_START_BIT) == 0; position++)
					;
				// With no attributes, every non-null cell is sent; its attribute bits disappear in
				// the byte conversion at the end.
				if (position == bufferSize) {
					// No fields: send all non-null characters.
					for (position = 0; position < bufferSize; position++) {
						cell = screenBuffer[position];
						if ((cell & 0xff) != 0) {
							dest[outputOffset++] = cell;
						}
					}
					break;
				}

				// The walk starts at the first attribute and stops when it comes back to it,
				// visiting each field once. Fields whose attribute lacks MODIFIED_BIT are skipped
				// whole.
				int fieldAddress = position;
				boolean lookAhead = true;
				while (lookAhead) {

					// Beginning of modified field?
					if ((screenBuffer[position] & MODIFIED_BIT) != 0) {
						// SBA order with address of field data
						dest[outputOffset] = 0x11;
						if (outputOffset < maximumLength)
							outputOffset++;

						position++;
						if (position >= bufferSize)
							position = 0;
						addr = encodeAddress(position);
						dest[outputOffset] = addr >> 8;
						if (outputOffset < maximumLength)
							outputOffset++;
						dest[outputOffset] = addr & 0xff;
						if (outputOffset < maximumLength)
							outputOffset++;

						// Add field contents.
						while (position != fieldAddress
								&& (screenBuffer[position] & FIELD_START_BIT) == 0) {
							cell = screenBuffer[position];

							// SA orders are emitted only when color or highlighting replies are
							// enabled and the value differs from the one last sent. Both tracked
							// values start at 0 for the whole reply and carry over between fields.
							if (colorEnabled
									&& (cell & COLOR_MASK) != color) {
								color = cell & COLOR_MASK;
								dest[outputOffset] = 0x28;
								if (outputOffset < maximumLength)
									outputOffset++;
								dest[outputOffset] = 0x42;
								if (outputOffset < maximumLength)
									outputOffset++;

								dest[outputOffset] = ((color >> 20) & 0x07)
										+ 0xf0;
								if (outputOffset < maximumLength)
									outputOffset++;
							}

							if (highlightEnabled
									&& (cell
									& (HIGHLIGHT_BLINK_BIT | REVERSE_BIT | UNDERSCORE_BIT)) != highlight) {
								highlight = cell
										& (HIGHLIGHT_BLINK_BIT | REVERSE_BIT | UNDERSCORE_BIT);
								dest[outputOffset] = 0x28;
								if (outputOffset < maximumLength)
									outputOffset++;
								dest[outputOffset] = 0x41;
								if (outputOffset < maximumLength)
									outputOffset++;
								// Shifting right by 17 turns blink, reverse and underscore into 1,
								// 2 and 4. A nonzero result gets 0xF0 added, e.g. underscore alone
								// becomes 0xF4, and no highlighting is sent as 0.
								dest[outputOffset] = highlight >> 17;
								if (dest[outputOffset] > 0)
									dest[outputOffset] = 0xf0 + dest[outputOffset];

								if (outputOffset < maximumLength)
									outputOffset++;
							}

							if ((cell & 0xff) != 0) {	// Null characters avoided.
								dest[outputOffset] = cell;
								if (outputOffset < maximumLength)
									outputOffset++;
							}

							position++;
							if (position >= bufferSize)
								position = 0;
						}
					}

					// Skip to next field attribute.
					else {
						position++;
						if (position >= bufferSize)
							position = 0;
						while ((screenBuffer[position] & FIELD_START_BIT) == 0) {
							position++;
							if (position >= bufferSize)
								position = 0;
						}
					}

					if (fieldAddress == position) {
						lookAhead = false;
					}
				}
			}
			break;
		}

		// Only the filled part of dest is copied; casting each int to byte keeps its low 8 bits.
		outputBytes = new byte[outputOffset];
		for (int i = 0; i < outputOffset; i++) {
			outputBytes[i] = (byte) dest[i];
		}

		outputReady = true;
		// readMode returns to plain, so a host read command shapes just one reply.
		readMode = READ_PLAIN;
	}

	// Map a single char to host code. DUP and field mark characters are stored unmapped.
	private int encodeCode(int keyCode) {
		// Codes outside 0..255 become 0. Others go through charToCode, which is also 0 for a
		// character never mapped, so both cases store a null that markFieldModified ignores.
		if (keyCode == 0x1c || keyCode == 0x1e)
			return keyCode;
		if (keyCode < 0 || keyCode > 0x0ff)
			return 0;	// Return null char
		else
			return charToCode[keyCode];
	}

	private void setQueryFlag(int flag) {
		// Used for the type list of Set Reply Mode. Only 0x41 and 0x42 switch anything on, and
		// nothing here switches them off.
		switch (flag) {
		case 0x41: // highlighting
			highlightEnabled = true;
			break;
		case 0x42: // color
			colorEnabled = true;
			break;
		default:
			break;
		}
	}

	// Encode cursor position as (column << 8) | row, both starting at 1.
	private int encodeCursor(int currentAddress) {
		// For example, address 0 gives column 1 and row 1, i.e. 0x0101.
		int row = currentAddress / columns;
		int column = currentAddress - (row * columns);
		column++;
		row++;
		return ((column << 8) | row);	// Column in most significant byte
	}

	// Increment write address by specified number of characters, wrapping as necessary.
	private void advanceWriteAddress(int count) {
		// Steps one cell at a time, so wraparound at bufferSize is applied for any count.
		for (int index = 0; index < count; index++) {
			writeAddress++;
			if (writeAddress >= bufferSize)
				writeAddress = 0;
		}
	}

	// Write single character to current buffer address.
	private void putChar(int value) {
		// 0x15 moves writeAddress to the start of the next row without storing anything: 85
		// becomes 165, rounded down to 160. From the last row it wraps to 0.
		switch (value) {
		case 0x15: // new line
			writeAddress += columns;
			writeAddress = (writeAddress / columns) * columns;
			if (writeAddress >= bufferSize)
				writeAddress = 0;
			break;

		case 0x08:
			// Stored as 0x60, the same substitution as the graphic escape order.
			value = 0x60;
			// fall through
		default:
			// Characters carry currentAttributes, so SA color and highlighting and the PROTECTED
			// bit from SBA reach each cell.
			screenBuffer[writeAddress] = value | currentAttributes;
			writeAddress++;
			if (writeAddress >= bufferSize)
				writeAddress = 0;
			break;
		}
	}

	// Redraw the terminal screen.
	private void redraw() {
		// Repaints all bufferSize cells in one pass. The screen's color, underline and reverse
		// state carries from cell to cell and changes only when a cell asks for something
		// different. Attribute cells set the state for the field after them and are not written
		// themselves.
		int currentColor = 0;
		boolean nonDisplay = false;
		boolean running = true;
		boolean unprotected = false;
		boolean underscore = false;
		boolean reverse = false;
		screen.setUnderline(false);
		screen.reverse(false);
		session.needsStatusRedraw = true;
		screen.reset();

		// Start drawing at the first field attribute.
		int index = 0;
		// Starting at the first attribute means every character is drawn after the attribute that
		// governs it. Cells before the first attribute belong to the field that wraps round from
		// the end, so they are drawn last. A screen without fields is drawn from 0 in green.
		while (index < bufferSize && (screenBuffer[index] & FIELD_START_BIT) == 0) {
			index++;
		}
		if (index == bufferSize) {
			index = 0;
			screen.setUnprotected(false);
			currentColor = COLOR_GREEN;
			screen.setColor(currentColor >> 20);
		}

		int boundingIndex = index;
		int row = boundingIndex / columns;
		int column = boundingIndex - (row * columns);

		while (running) {
			int cell = screenBuffer[index];

			// Found field attribute?
			if ((cell & FIELD_START_BIT) != 0) {
				screen.setUnprotected(false);
				// This test picks out only the intensified display value; the non-display value,
				// with both bits set, is handled further down.
				if ((cell & DISPLAY_MASK) == INTENSIFIED) {
					screen.setIntensified(true);
				}
				else {
					screen.setIntensified(false);
				}

				boolean underline = (cell & UNDERSCORE_BIT) == UNDERSCORE_BIT;
				if (underline != underscore) {
					underscore = underline;
					screen.setUnderline(underline);
				}

				boolean rev = (cell & REVERSE_BIT) == REVERSE_BIT;
				if (rev != reverse) {
					reverse = rev;
					screen.reverse(rev);
				}

				// The unprotected setting reaches the screen at the first character after the
				// attribute, and the next attribute turns it off.
				if ((cell & PROTECTED) == 0)
					unprotected = true;

				// Default colors by protection and intensity.
				if ((cell & COLOR_MASK) == 0) {
					// Without its own color, a field gets one from protection and intensity:
					// unprotected intensified is red, unprotected is green, protected intensified
					// is white, and protected is blue. Only the local copy of cell changes, not
					// the buffer.
					if ((cell & PROTECTED) == 0) {
						if ((cell & DISPLAY_MASK) == INTENSIFIED)
							cell = cell | COLOR_RED;
						else
							cell = cell | COLOR_GREEN;
					}
					else {
						if ((cell & DISPLAY_MASK) == INTENSIFIED)
							cell = cell | COLOR_WHITE;
						else
							cell = cell | COLOR_BLUE;
					}
				}
				if ((currentColor & COLOR_MASK) != (cell & COLOR_MASK)) {
					currentColor = cell & COLOR_MASK;
					screen.setColor(currentColor >> 20);
				}

				// Non-display field?
				if ((cell & DISPLAY_MASK) == NON_DISPLAY)
					nonDisplay = true;
				else
					nonDisplay = false;
			}
			else {
				// Handle non attribute byte.
				if (unprotected) {
					unprotected = false;
					screen.setUnprotected(true);
				}
				// A character with its own color bits changes the color from here on, while one
				// without keeps the current color.
				if ((cell & COLOR_MASK) != 0 && (cell & COLOR_MASK) != currentColor) {
					currentColor = cell & COLOR_MASK;
					screen.setColor(currentColor >> 20);
				}

				if ((cell & UNDERSCORE_BIT) == UNDERSCORE_BIT && !underscore) {
					underscore = true;
					screen.setUnderline(true);
				}

				// An underline or reverse run started by a character ends at the next attribute
				// that differs, or at a character that lacks the bit and carries DEFAULT, which SA
				// resets produce.
				if (underscore
						&& (cell & UNDERSCORE_BIT) == 0
						&& (cell & DEFAULT) == DEFAULT) {
					underscore = false;
					screen.setUnderline(false);
				}

				if ((cell & REVERSE_BIT) == REVERSE_BIT && !reverse) {
					reverse = true;
					screen.reverse(true);
				}

				if (reverse
						&& (cell & REVERSE_BIT) == 0
						&& (cell & DEFAULT) == DEFAULT) {
					reverse = false;
					screen.reverse(false);
				}

				// Non-display fields show '*' for entered characters.
				if (nonDisplay) {
					// Modified cells show '*' and others show whatever code 0 maps to. The '*'
					// goes through encodeCode and back through translateCode, so it relies on both
					// mapping tables.
					if ((cell & MODIFIED_BIT) != 0) {
						cell = encodeCode('*');
					}
					else
						cell = 0;
				}
				char ch = (char) translateCode(cell & 0x0ff);

				screen.write(ch, row + 1, column + 1);

			}

			// Wrap on line to left margin.
			column += 1;
			if (column >= columns) {
				column = 0;
				row++;
				if (row >= rows)
					row = 0;
			}
			index++;
			if (index >= bufferSize)
				index = 0;

			// Coming back to the starting cell ends the pass after exactly one full circle.
			if (index == boundingIndex)
				running = false;
		}
	}

}
