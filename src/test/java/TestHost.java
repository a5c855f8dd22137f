import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A local ServerSocket that plays the host (or the proxy) for the tests: telnet negotiation,
 * records ended by IAC EOR, and the commands that arrive on the way.
 */
class TestHost implements AutoCloseable {
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240,
            EOR = 239, NOP = 241, TERMTYPE = 24, EOR_OPTION = 25, BINARY = 0;

    final ServerSocket server;
    Socket socket;
    InputStream in;
    OutputStream out;
    /** Telnet commands received, as "WILL 25", "NOP" or "TERMTYPE" (its name in termType). */
    final List<String> commands = new ArrayList<>();
    String termType;

    TestHost() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
    }

    int port() {
        return server.getLocalPort();
    }

    TestHost accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(20000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        return this;
    }

    /** TERMTYPE asked for and read, then EOR (and BINARY) in both directions. */
    TestHost negotiate() throws IOException {
        raw(IAC, DO, TERMTYPE);
        until("WILL 24");
        raw(IAC, SB, TERMTYPE, 1, IAC, SE);
        until("TERMTYPE");
        raw(IAC, DO, EOR_OPTION, IAC, WILL, EOR_OPTION, IAC, DO, BINARY, IAC, WILL, BINARY);
        until("DO 0");
        return this;
    }

    void raw(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        out.write(b);
        out.flush();
    }

    /** Sends a 3270 record: IAC doubled, IAC EOR at the end. */
    void record(int... bytes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int x : bytes) {
            b.write(x);
            if ((x & 0xff) == IAC)
                b.write(x);
        }
        b.write(IAC);
        b.write(EOR);
        out.write(b.toByteArray());
        out.flush();
    }

    /** Reads until the command arrives; data bytes met on the way are returned. */
    byte[] until(String command) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (!commands.contains(command)) {
            int b = next();
            if (b != IAC) {
                data.write(b);
                continue;
            }
            int c = next();
            if (c == IAC)
                data.write(IAC);
            else if (c == EOR)
                commands.add("EOR");
            else if (c == NOP)
                commands.add("NOP");
            else if (c == SB) {
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                while ((c = next()) != SE)
                    sb.write(c);
                byte[] s = sb.toByteArray();
                termType = new String(s, 2, s.length - 3, "ISO-8859-1");
                commands.add("TERMTYPE");
            } else
                commands.add((c == WILL ? "WILL " : c == WONT ? "WONT " : c == DO ? "DO " : "DONT ") + next());
        }
        commands.remove(command);
        return data.toByteArray();
    }

    /** The next record the terminal sends, without its IAC EOR. */
    int[] readRecord() throws IOException {
        byte[] b = until("EOR");
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[i] & 0xff;
        return r;
    }

    /** The next n bytes as they come, telnet commands included. */
    byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) next();
        return b;
    }

    private int next() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new IOException("closed");
        return b;
    }

    public void close() throws IOException {
        if (socket != null)
            socket.close();
        server.close();
    }
}
