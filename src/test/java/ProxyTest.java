/*
 * Connects through a local TestHost that acts as the proxy. As a SOCKS4 proxy, it must receive an
 * exact request, and it either grants it with telnet data in the same write or refuses it. As a
 * telnet gateway, it must receive the proxy_syntax string expanded with the host, port and octal
 * escapes.
 */
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Connecting through a SOCKS4 proxy or a telnet gateway, which a local ServerSocket plays. */
class ProxyTest {
    /**
     * Fixed parameters first: port 23 and the proxy at localhost on the TestHost's port. The
     * caller's extra name=value strings follow.
     */
    static api_tn3270 open(TestHost proxy, String... more) {
        String[] params = new String[more.length + 3];
        params[0] = "port=23";
        params[1] = "proxy_host=localhost";
        params[2] = "proxy_port=" + proxy.port();
        System.arraycopy(more, 0, params, 3, more.length);
        return Session.open(params);
    }

    @Test
    void socks4RequestGrantedThenTheHostSession() throws Exception {
        try (TestHost proxy = new TestHost()) {
            api_tn3270 api = open(proxy, "host=localhost", "proxy_socks=true", "proxy_syntax=me");
            tn3270 t = Session.display(api);
            proxy.accept();
            // version 4, connect, port 23, 127.0.0.1, user id "me", 0
            assertArrayEquals(new byte[] {4, 1, 0, 23, 127, 0, 0, 1, 'm', 'e', 0}, proxy.read(11));
            // 0x5a grants the request. The IAC DO 5 that follows in the same write must still
            // reach telnet handling after the 8-byte reply, which the WONT 5 answer proves.
            proxy.raw(0, 0x5a, 0, 0, 0, 0, 0, 0, TestHost.IAC, TestHost.DO, 5);    // host data in the same read
            proxy.until("WONT 5");
            proxy.negotiate();
            proxy.record(TerminalSessionTest.SCREEN);
            Session.waitFor(() -> t.vt.inputEnabled && api.get_xy() == (2 << 8 | 2));
            assertEquals('H', api.do_read_all()[1][2]);
            api.do_disconnect();
        }
        try (TestHost proxy = new TestHost()) {
            api_tn3270 api = open(proxy, "host=localhost", "proxy_socks=true");
            // Reads the whole request, 8 + 5 + 1 = 14 bytes, before it answers.
            proxy.accept().read(8 + "$1 \r\n".length() + 1);
            // 0x5b refuses the request, so the connection status must turn false.
            proxy.raw(0, 0x5b, 0, 0, 0, 0, 0, 0);     // refused
            Session.waitFor(() -> !api.get_connect_status());
        }
    }

    @Test
    void gatewayGetsTheExpandedSyntaxInPieces() throws Exception {
        try (TestHost proxy = new TestHost()) {
            // $1 the host, other $ codes the port, \ooo octal; a piece ends at each control character
            api_tn3270 api = open(proxy, "host=mvs", "proxy_syntax=$1 \\101$9\\15x\\012");
            proxy.accept();
            // Expansion trace: "$1 " gives "mvs ", \101 gives A, $9 gives the port 23, \15 gives
            // CR, then x, and \012 gives LF. That makes 10 bytes in all.
            assertEquals("mvs A23\rx\n", new String(proxy.read(10), StandardCharsets.US_ASCII));
            proxy.negotiate();
            assertTrue(api.get_connect_status());
            api.do_disconnect();
        }
    }
}
