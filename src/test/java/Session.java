import java.awt.Event;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts terminals the way their users do, and reaches into them where the tests must look. */
class Session {
    /** The API's own start: parameters as config lines, then use_display(false, true). */
    static api_tn3270 open(String... params) {
        api_tn3270 api = new api_tn3270();
        for (String p : params)
            api.addParameter(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        api.use_display(false, true);
        api.set_exit_way(false);
        api.set_disconnect_way(false);
        return api;
    }

    static tn3270 display(api_tn3270 api) {
        return (tn3270) get(api, "display");
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** A key as AWT hands it on: KEY_PRESS, or KEY_ACTION for function keys. */
    static void key(tn3270 t, int key, int modifiers) {
        int id = key >= 1000 ? Event.KEY_ACTION : Event.KEY_PRESS;
        t.handleEvent(new Event(t, 0, id, 0, 0, key, modifiers, null));
    }

    static void type(tn3270 t, String s) {
        for (char c : s.toCharArray())
            key(t, c, 0);
    }

    /** Opens menu m of the painted menu bar and clicks its item i. */
    static void menu(tn3270 t, int m, int i) {
        int top = (Integer) get(t, "titleBarHeight");
        int row = (Integer) get(t, "rowHeight");
        int x = ((int[]) get(t, "menuXOffsets"))[m] + 6;
        t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), x, top + row / 2);
        waitFor(() -> (Integer) get(t, "dropdownLeft") == ((int[]) get(t, "menuXOffsets"))[m] + 4);
        t.mouseDown(new Event(t, Event.MOUSE_DOWN, null), x + 4, top + row * (i + 1) + row / 2);
    }

    /** The pixel point inside a screen cell, as the terminal's mouse handlers read it. */
    static int[] cell(tn3270 t, int row, int column) {
        // the frame passes through other sizes while it is fitted to the screen: wait for the layout
        int[] p = null;
        for (int i = 0; i < 50 && (p == null || !java.util.Arrays.equals(p, cellNow(t, row, column))); i++) {
            p = cellNow(t, row, column);
            sleep(100);
        }
        return p;
    }

    private static int[] cellNow(tn3270 t, int row, int column) {
        int cw = (Integer) get(t, "charWidth"), bw = (Integer) get(t, "borderWidth"), lh = (Integer) get(t, "lineHeight");
        return new int[] {bw / 2 + cw / 2 + (Integer) get(t, "leftMargin") + (column - 1) * cw + cw / 2,
            (Integer) get(t, "titleBarHeight") + bw / 2 + 1 + (Integer) get(t, "rowHeight") + (row - 1) * lh + lh / 2};
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
