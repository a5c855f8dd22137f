// Example: a program that drives the terminal through api_tn3270.
// The config file names the host and port (lines host=... and port=...).
//   java -cp target/tn3270.jar examples/ApiExample.java standin.cfg
import java.nio.charset.StandardCharsets;

public class ApiExample {
    public static void main(String[] args) {
        api_tn3270 api = new api_tn3270();
        if (!api.do_load_config(args.length > 0 ? args[0] : "tn3270.cfg")) {
            System.err.println("cannot read the config file");
            return;
        }
        // A visible window; use_display(true, ...) is the hidden display, which needs a licence.
        api.use_display(false, true);
        if (!waitFor(api, "NAME")) {
            System.err.println("no screen from the host");
            System.exit(1);
        }
        print(api);
        api.do_goto_field(1);
        api.do_write_text("JOHN");
        api.do_goto_field(3);
        api.do_write_text("42");
        System.out.println("cursor (column<<8|row): " + Integer.toHexString(api.get_xy())
            + ", field " + api.get_field_pos());
        api.do_aid_key(0x7d);
        waitFor(api, "ARRIVED");
        print(api);
        api.do_disconnect();
        System.exit(0);
    }

    // Waits for data from the host until the text shows on the screen.
    static boolean waitFor(api_tn3270 api, String text) {
        for (int i = 0; i < 50; i++) {
            api.do_wait_input(200);
            for (byte[] row : api.do_read_all())
                if (api.do_search(row, text))
                    return true;
        }
        return false;
    }

    static void print(api_tn3270 api) {
        int rows = api.get_screen_size() & 0xff;
        byte[][] screen = api.do_read_all();
        for (int r = 1; r <= rows; r++)
            System.out.println(new String(screen[r], 1, 80, StandardCharsets.ISO_8859_1));
    }
}
