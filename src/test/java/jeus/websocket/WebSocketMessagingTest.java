package jeus.websocket;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.junit.After;
import org.junit.Test;

import example.EchoEndpoint;
import jeus.servlet.engine.StandInServer;

public class WebSocketMessagingTest {

    @ServerEndpoint("/bin")
    public static class BinaryEndpoint {
        @OnOpen
        public void onOpen(Session session) {
            session.setMaxBinaryMessageBufferSize(65536);
        }

        @OnMessage
        public ByteBuffer onMessage(ByteBuffer bytes) {
            return bytes;
        }
    }

    @ServerEndpoint("/parts")
    public static class PartsEndpoint {
        @OnMessage
        public String onMessage(byte[] part, boolean last) {
            return part.length + ":" + last;
        }
    }

    @ServerEndpoint("/ping")
    public static class PingEndpoint {
        @OnOpen
        public void onOpen(Session session) throws Exception {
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
                session.getBasicRemote().sendText("a", false);
                session.getBasicRemote().sendText("b", true);
            } else {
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
        client.send(0x81, "hello");
        assertEquals("hello", client.readText());
        client.send(0x01, "one ");
        client.send(0x00, "two ");
        client.send(0x80, "three");
        assertEquals("one two three", client.readText());
        byte[] euro = "\u20ac".getBytes(StandardCharsets.UTF_8);
        client.send(0x01, Arrays.copyOfRange(euro, 0, 1), true);
        client.send(0x80, Arrays.copyOfRange(euro, 1, 3), true);
        assertEquals("\u20ac", client.readText());
    }

    @Test
    public void frontWebServerModeEchoes() throws Exception {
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
        client.send(0x8A, "hey");
        assertEquals("pong:hey", client.readText());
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
}
