public class tnvid
{
	/**
	 * Visible size. It must not exceed MAX_ROWS and WIDE_COLUMNS, which fix the array sizes in
	 * init.
	 */
	public int	HEIGHT = 24;
	public int	WIDTH = 80;
	/**
	 * The widest supported row.
	 */
	private final int WIDE_COLUMNS = 132;

	/**
	 * The current screen.  Rows and columns start at 1; entry [0] of a
	 * row is not a display cell.
	 */
	private int[][]			screen;          //  For total display

	/**
	 * The blank line. The same [0] caveat applies here, too.
	 */
	private int[] blankLine;

	/**
	 * Stores the row before going to the screen. 
	 */
	private int[]				rowBuffer;       //  For one row at a time

	/**
	 * The maximum number if rows of data.
	 */
	private int					MAX_ROWS = 43;

	private tn3270 terminal;

	/**
	 * The color bits applied to characters written next.
	 */
	private int	colorAttr = 0;

	/**
	 * Cell flag bits: 0x800 marks a cell of an unprotected field, 0x2000 underline, 0x4000 reverse
	 * and 0x8000 intensified.
	 */
	private int	attrFlags = 0;

	/**
	 * The dirty array.  A row set to "true" has changed and needs to be
	 * redrawn.
	 */
	public boolean[]		dirty = new boolean[MAX_ROWS + 1];

//******************************************************************
//setUnderline
//
//Toggle the underline display status of the next characters.
//
//******************************************************************
public void setUnderline(boolean underline)
{
    if (underline)
    {
        attrFlags |= 0x2000;
    }
    else
    {
        attrFlags &= ~ 0x2000;
    }
}

public void reset()
{
for (int r=1; r<=HEIGHT; r++)
   System.arraycopy(blankLine, 1, screen[r], 1, WIDTH);
}

public void writeChar(char input, int row, int col)
{
// Replaces the low 8 bits with the character and keeps bits 8 to 27, the attributes.
screen[row][col] &= 0xfffff00;
screen[row][col] |= input;
dirty[row] = true;
}

//******************************************************************
//setIntensified
//
//Toggle the intensified status of the next characters.
//
//******************************************************************
public void setIntensified(boolean intensified)
{
    if (intensified)
    {
        attrFlags |= 0x8000;
    }
    else
    {
        attrFlags &= ~ 0x8000;
    }
}

public int read(int row, int col)
{
return screen[row][col];
}

//******************************************************************
//setColor
//
//Set the color for the next characters.
//
//******************************************************************
public void setColor(int i)
{
// Colour goes in bits 8 and up, e.g. 3 becomes 0x300; the character occupies the low 8 bits.
colorAttr = i<<8;
}

//******************************************************************
//setUnprotected
//
//Toggle the unprotected field status of the next characters.
//
//******************************************************************
public void setUnprotected(boolean unprotected)
{
    if (unprotected)
    {
        attrFlags |= 0x800;
    }
    else
    {
        attrFlags &= ~ 0x800;
    }
}

//******************************************************************
//reverse
//
//Toggle reverse display of the next characters.
//
// ARGUMENTS :
//		boolean reverse    : True if the background is to be reversed.
//
//******************************************************************
public void reverse(boolean reverse)
{
    if (reverse)
    {
        attrFlags |= 0x4000;
    }
    else
    {
        attrFlags &= ~ 0x4000;
    }
}

//******************************************************************
//write
//
//Write one character with the current attributes to the screen.
//
// ARGUMENTS :
//		char input : Character to write to the screen.
//		int row    : Row to print the character.
//		int col    : Column to print the character.
//
//******************************************************************
public void write(char input, int row, int col)
{
    // Replaces the whole cell, so the cell's earlier attributes are lost.
    screen[row][col] = input | (colorAttr | attrFlags);
    dirty[row] = true;
}

public int[] getRowForDisplay(int row)
{
    if (terminal.selecting)
    {
        // Orders the selection ends so start comes first: by row, and by column.
        int selStartRow = Math.min(terminal.selStartRow, terminal.selEndRow);
        int selStopRow = Math.max(terminal.selStartRow, terminal.selEndRow);
        int selStartCol = Math.min(terminal.selStartCol, terminal.selEndCol);
        int selStopCol = Math.max(terminal.selStartCol, terminal.selEndCol);

        // Works on a copy so the highlight never reaches the stored screen; the returned array is
        // reused on the next call.
        for (int i = 0; i <= WIDE_COLUMNS; i++)
        {
            rowBuffer[i] = screen[row][i];
        }
        if (row >= selStartRow && row <= selStopRow)
        {
            // Every row inside the selection gets the same column span.
            for (int i = selStartCol; i <= selStopCol; i++)
            {
                rowBuffer[i] |= terminal.ATTR_CURSOR;
            }
        }
        return rowBuffer;
    }
    // Without a selection the live row is returned, not a copy.
    return screen[row];
}

public void fillRow(int row, char c, boolean dirty)
{
    if (c != ' ')
    {
        // A non-space fill writes the bare character with no attributes.
        for (int i = 1; i <= WIDTH; i++)
        {
            this.screen[row][i] = c;
        }
    }
    else
    {
        System.arraycopy(blankLine, 1, screen[row], 1, WIDTH);
    }
    // The dirty argument only clears entry [0]; the row is marked changed either way.
    if (dirty)
    {
        this.screen[row][0] = 0;
    }
    this.dirty[row] = true;
}

public void init(tn3270 terminal)
{
    this.terminal = terminal;

    // Blank every row and mark all rows as changed.
    this.screen = new int[MAX_ROWS + 1][WIDE_COLUMNS + 1];
    // The arrays carry one extra row and column so indexes run 1..43 and 1..132; entry [0] stays
    // 0.
    for (int row = 1; row <= MAX_ROWS; row++)
    {
        for (int col = 1; col <= WIDE_COLUMNS; col++)
        {
            this.screen[row][col] = ' ';
        }
    }
    this.blankLine = new int[WIDE_COLUMNS + 1];
    for (int i = 1; i <= WIDE_COLUMNS; i++)
    {
        this.blankLine[i] = ' ';
    }
    for (int row = 1; row <= MAX_ROWS; row++)
    {
        this.dirty[row] = true;
    }
    this.rowBuffer = new int[WIDE_COLUMNS + 1];
}

public void scrollUp()
{
    // Each row takes the next row's first WIDTH cells, and the bottom row is then blanked.
    for (int r = 1; r < HEIGHT; r++)
    {
        System.arraycopy(screen[r + 1], 1, screen[r], 1, WIDTH);
        dirty[r] = true;
    }
    fillRow(HEIGHT, ' ', true);
}
}
