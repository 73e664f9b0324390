/*
 * Exercises message delivery end to end through raw client frames. It covers whole, fragmented and
 * split-UTF-8 text, binary messages whole and in parts, ping and pong in both directions, and
 * partial and async sends from an endpoint. It also feeds frames straight to the frame server and
 * the frame reader, and checks the exact header bytes the default writer produces. Each test
 * starts its own server with nested endpoint classes, and the server is stopped after each test.
 */
package jeus.websocket;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.junit.After;
import org.junit.Test;

import example.EchoEndpoint;
import jeus.io.buffer.Buffer;
import jeus.servlet.engine.StandInServer;
import jeus.websocket.server.DefaultWebSocketWriter;
import jeus.websocket.server.WebSocketFrameReader;
import jeus.websocket.server.WebSocketFrameServer;
import jeus.websocket.server.WebSocketRemoteEndpointImplServer;
import jeus.websocket.server.WebSocketServerContainer;

public class WebSocketMessagingTest {

    @ServerEndpoint("/bin")
    public static class BinaryEndpoint {
        /**
         * Static and volatile so that framesFromAServletInputStream can reach the open session
         * from the test thread.
         */
        static volatile Session opened;

        @OnOpen
        public void onOpen(Session session) {
            // Large enough for the 20000-byte message in binaryWholeAndInParts to be echoed whole.
            session.setMaxBinaryMessageBufferSize(65536);
            opened = session;
        }

        @OnMessage
        public ByteBuffer onMessage(ByteBuffer bytes) {
            return bytes;
        }
    }

    @ServerEndpoint("/parts")
    public static class PartsEndpoint {
        /**
         * The boolean last parameter makes this a partial handler, called once per part.
         */
        @OnMessage
        public String onMessage(byte[] part, boolean last) {
            return part.length + ":" + last;
        }
    }

    @ServerEndpoint("/ping")
    public static class PingEndpoint {
        @OnOpen
        public void onOpen(Session session) throws Exception {
            // Pings the client on open; the test reads it as the first frame, with opcode 9.
            session.getBasicRemote().sendPing(ByteBuffer.wrap("hey".getBytes(StandardCharsets.UTF_8)));
        }

        @OnMessage
        public void onPong(PongMessage pong, Session session) {
            session.getAsyncRemote().sendText("pong:" + StandardCharsets.UTF_8.decode(pong.getApplicationData()),
                    result -> assertTrue(result.isOK()));
        }

        @OnMessage
        public void onText(String text, Session session) throws Exception {
            if (text.equals("parts")) {
                // Sends one message in two frames: text opcode 1, then continuation opcode 0.
                session.getBasicRemote().sendText("a", false);
                session.getBasicRemote().sendText("b", true);
            } else {
                // get waits for the async send to complete before the handler returns.
                session.getAsyncRemote().sendText("async:" + text).get();
            }
        }
    }

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    private WsClient open(String path) throws Exception {
        WsClient client = WsClient.open(server.getPort(), path);
        assertTrue(client.head, client.head.startsWith("HTTP/1.1 101"));
        return client;
    }

    @Test
    public void textWholeFragmentedAndSplitUtf8() throws Exception {
        server = StandInServer.start(0, false, EchoEndpoint.class);
        WsClient client = open("/echo");
        // An unasked pong, with no pong handler, ends before the next message.
        client.send(0x8A, "unasked");
        client.send(0x81, "hello");
        assertEquals("hello", client.readText());
        // 0x01 starts a text message without FIN; the ping in the middle is answered with a pong,
        // opcode 10, before 0x80, the final continuation, ends the message.
        client.send(0x01, "one ");
        client.send(0x89, "p");
        assertEquals("p", client.readText());
        assertEquals(10, client.opCode);
        client.send(0x00, "two ");
        client.send(0x80, "three");
        assertEquals("one two three", client.readText());
        // The character's three UTF-8 bytes are split 1 and 2 across two frames, so the first part
        // leaves an incomplete sequence for the decoder to finish.
        byte[] euro = "\u20ac".getBytes(StandardCharsets.UTF_8);
        client.send(0x01, Arrays.copyOfRange(euro, 0, 1), true);
        client.send(0x80, Arrays.copyOfRange(euro, 1, 3), true);
        assertEquals("\u20ac", client.readText());
    }

    @Test
    public void frontWebServerModeEchoes() throws Exception {
        // The same echo as above, with the second start argument true.
        server = StandInServer.start(0, true, EchoEndpoint.class);
        WsClient client = open("/echo");
        client.send(0x81, "hello");
        assertEquals("hello", client.readText());
    }

    @Test
    public void binaryWholeAndInParts() throws Exception {
        server = StandInServer.start(0, false, BinaryEndpoint.class, PartsEndpoint.class);
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        WsClient client = open("/bin");
        client.send(0x82, bytes, true);
        assertArrayEquals(bytes, client.read());
        assertEquals(2, client.opCode);
        client = open("/parts");
        client.send(0x82, bytes, true);
        // The partial handler receives the 20000 bytes as 8192 + 8192 + 3616, with last true only
        // on the final part.
        assertEquals("8192:false", client.readText());
        assertEquals("8192:false", client.readText());
        assertEquals("3616:true", client.readText());
    }

    @Test
    public void pingPongAndEndpointSends() throws Exception {
        server = StandInServer.start(0, false, PingEndpoint.class);
        WsClient client = open("/ping");
        assertEquals("hey", new String(client.read(), StandardCharsets.UTF_8));
        assertEquals(9, client.opCode);
        // A pong answering that ping reaches the PongMessage handler, which replies as text.
        client.send(0x8A, "hey");
        assertEquals("pong:hey", client.readText());
        // A client ping is answered by the container with a pong carrying the same payload.
        client.send(0x89, "abc");
        assertEquals("abc", new String(client.read(), StandardCharsets.UTF_8));
        assertEquals(10, client.opCode);
        client.send(0x81, "x");
        assertEquals("async:x", client.readText());
        client.send(0x81, "parts");
        assertEquals("a", client.readText());
        assertEquals(1, client.opCode);
        assertEquals("b", client.readText());
        assertEquals(0, client.opCode);
    }

    @Test
    public void framesFromAServletInputStream() throws Exception {
        server = StandInServer.start(0, false, BinaryEndpoint.class);
        WsClient client = open("/bin");
        // A ping round trip ensures onOpen has run and opened is set.
        client.send(0x89, "");
        client.read();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Two frames in one stream: a 6-byte binary message, then a one-byte ping.
        frames.write(WsClient.frame(0x82, new byte[] {1, 2, 3, 4, 5, 6}, true));
        frames.write(WsClient.frame(0x89, new byte[] {7}, true));
        ByteArrayInputStream bytes = new ByteArrayInputStream(frames.toByteArray());
        // Reads of at most 4 bytes split the frames.
        new WebSocketFrameServer(new ServletInputStream() {
            public boolean isReady() {
                return bytes.available() > 0;
            }

            public boolean isFinished() {
                // Reports finished once every byte has been read.
                return !isReady();
            }

            public void setReadListener(ReadListener readListener) {
            }

            public int read() {
                return bytes.read();
            }

            public int read(byte[] b, int off, int len) {
                return bytes.read(b, off, Math.min(len, 4));
            }
        }, (WebSocketSession) BinaryEndpoint.opened, null).onDataAvailable();
        // The binary message comes back echoed, and the ping is answered with a pong, opcode 10,
        // in frame order.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, client.read());
        assertArrayEquals(new byte[] {7}, client.read());
        assertEquals(10, client.opCode);
        Buffer buffer = new Buffer(ByteBuffer.wrap(WsClient.frame(0x89, new byte[] {8}, true)));
        new WebSocketFrameReader((WebSocketSession) BinaryEndpoint.opened).process(buffer);
        // The reader consumes the whole frame from the Buffer, leaving nothing.
        assertFalse(buffer.hasRemaining());
    }

    @Test
    public void remoteEndpointFramesThroughTheDefaultWriter() throws Exception {
        server = StandInServer.start(0, false);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The remote endpoint writes through DefaultWebSocketWriter into a stream that is always
        // ready and collects every byte.
        RemoteEndpoint.Basic remote = new WebSocketRemoteEndpointImplServer(null, new DefaultWebSocketWriter(new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener writeListener) {
            }

            public void write(int b) {
                sink.write(b);
            }
        }), new WebSocketServerContainer(server.getContext())).getBasic();
        remote.sendText("hi");
        remote.sendBinary(ByteBuffer.allocate(200));
        remote.sendBinary(ByteBuffer.allocate(70000));
        ByteBuffer written = ByteBuffer.wrap(sink.toByteArray());
        // Server frames here carry no mask: a 2-byte header for 2 bytes of text, 2 + 2 for 200
        // bytes and 2 + 8 for 70000 bytes. Payloads over 125 bytes use a 16-bit length and those
        // over 65535 a 64-bit one.
        assertEquals(2 + 2 + 4 + 200 + 10 + 70000, written.remaining());
        // 0x81 is a final text frame and 0x02 its length.
        assertEquals((short) 0x8102, written.getShort());
        assertEquals("hi", new String(new byte[] {written.get(), written.get()}, StandardCharsets.UTF_8));
        // 0x82 is a final binary frame, 0x7E (126) flags a 16-bit length, and 0x00C8 is 200.
        assertEquals(0x827E00C8, written.getInt());
        written.position(written.position() + 200);
        // 0x7F (127) flags the 64-bit length read next, 70000.
        assertEquals((short) 0x827F, written.getShort());
        assertEquals(70000, written.getLong());
        try {
            // A 126-byte ping exceeds the 125-byte limit on control frame payloads.
            remote.sendPing(ByteBuffer.allocate(126));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
