/*
 * Drives a LifeEndpoint with raw frames and checks which close code reaches the client and which
 * onClose and onError events the endpoint records. The cases are client and endpoint closes,
 * protocol errors, a failing handler, a dropped connection, an idle timeout, server stop and the
 * end of an HTTP session. Events go through the static queue, which each test starts empty and
 * which assertEvents checks for exact order and for no extras.
 */
package jeus.websocket;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jeus.servlet.engine.StandInServer;

public class WebSocketCloseTest {

    /**
     * Static because the container, not the test, creates the endpoint instances; cleared before
     * each test.
     */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @ServerEndpoint("/life")
    public static class LifeEndpoint {
        @OnMessage
        public String onMessage(String text, Session session) throws Exception {
            if (text.equals("close")) {
                session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "bye"));
            } else if (text.equals("throw")) {
                throw new IllegalStateException("boom");
            } else if (text.equals("idle")) {
                // Sets a 200 ms idle limit on this session; idleSessionIsClosed expects close code
                // 1001 once it passes.
                session.setMaxIdleTimeout(200);
            }
            return null;
        }

        @OnClose
        public void onClose(CloseReason reason) {
            events.add("close:" + reason.getCloseCode().getCode());
        }

        @OnError
        public void onError(Throwable t) {
            events.add("error:" + t.getMessage());
        }
    }

    private StandInServer server;

    @Before
    public void start() throws Exception {
        events.clear();
        server = StandInServer.start(0, false, LifeEndpoint.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    private WsClient open() throws Exception {
        WsClient client = WsClient.open(server.getPort(), "/life");
        assertTrue(client.head, client.head.startsWith("HTTP/1.1 101"));
        return client;
    }

    private void assertEvents(String... expected) throws Exception {
        for (String event : expected) {
            assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        }
        // The short final poll fails the test if any event arrives beyond the expected ones, such
        // as a second close.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void clientAndEndpointClose() throws Exception {
        WsClient client = open();
        // 0x88 is a final close frame; its payload starts with the two-byte code 0x03E8, which is
        // 1000, followed by the reason ok.
        client.send(0x88, new byte[] {0x03, (byte) 0xE8, 'o', 'k'}, true);
        assertEquals(1000, client.readClose());
        assertTrue(client.ended());
        assertEvents("close:1000");
        client = open();
        client.send(0x81, "close");
        // The endpoint closed with CANNOT_ACCEPT, whose code is 1003.
        assertEquals(1003, client.readClose());
        assertTrue(client.ended());
        assertEvents("close:1003");
    }

    @Test
    public void protocolErrorsCloseWithTheirCode() throws Exception {
        // Each row gives the first frame byte, the payload, the send flag and the expected close
        // code. The rows are a text frame sent with flag false, RSV1 set, reserved opcode 3, an
        // unfinished ping, a ping over the 125-byte control limit and a one-byte close payload.
        // They end with a continuation with no message, a text payload the UTF-8 decoder rejects,
        // and 9000 bytes, too big for the whole text handler.
        Object[][] cases = {
            {0x81, new byte[] {'a'}, false, 1002},
            {0xC1, new byte[] {'a'}, true, 1002},
            {0x83, new byte[] {'a'}, true, 1002},
            {0x09, new byte[] {'a'}, true, 1002},
            {0x89, new byte[126], true, 1002},
            {0x88, new byte[] {3}, true, 1002},
            {0x80, new byte[] {'a'}, true, 1002},
            {0x81, new byte[] {(byte) 0xC3, 0x28}, true, 1007},
            {0x81, new byte[9000], true, 1009},
        };
        for (Object[] c : cases) {
            WsClient client = open();
            client.send((Integer) c[0], (byte[]) c[1], (Boolean) c[2]);
            assertEquals(c[3], client.readClose());
            assertTrue(client.ended());
            assertEvents("close:" + c[3]);
        }
    }

    @Test
    public void handlerErrorAndDroppedConnectionCloseAbnormally() throws Exception {
        WsClient client = open();
        client.send(0x81, "throw");
        // Code 1006 is never sent as a frame, so the client reads no close frame, while onClose
        // sees 1006 after onError.
        assertNull(client.read());
        assertEvents("error:boom", "close:1006");
        client = open();
        // Closing the socket without a close frame also ends the session with 1006.
        client.socket.close();
        assertEvents("close:1006");
    }

    @Test
    public void idleSessionIsClosed() throws Exception {
        WsClient client = open();
        client.send(0x81, "idle");
        assertEquals(1001, client.readClose());
        assertEvents("close:1001");
    }

    @Test
    public void applicationStopClosesSessions() throws Exception {
        WsClient client = open();
        // The ping's answer confirms the session is open before the server stops.
        client.send(0x89, "");
        client.read();
        server.stop();
        assertEquals(1001, client.readClose());
        assertTrue(client.ended());
        assertEvents("close:1001");
    }

    @Test
    public void httpSessionEndClosesItsWebSocketSessions() throws Exception {
        HttpSession httpSession = server.getContext().createSession();
        // The JSESSIONID cookie ties the upgrade to httpSession, whose id WebSocketSessionListener
        // later passes to the container.
        WsClient client = new WsClient(server.getPort(), "/life", WsClient.UPGRADE
                + "\r\nSec-WebSocket-Version: 13\r\nCookie: JSESSIONID=" + httpSession.getId());
        client.send(0x89, "");
        client.read();
        httpSession.invalidate();
        // Invalidating the HTTP session closes its WebSocket session with code 1008.
        assertEquals(1008, client.readClose());
        assertEvents("close:1008");
    }
}
