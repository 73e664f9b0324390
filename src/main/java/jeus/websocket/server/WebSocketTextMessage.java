// SKELETON
package jeus.websocket.server;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import jeus.websocket.WebSocketSession;

public class WebSocketTextMessage extends WebSocketMessage {
    public WebSocketTextMessage(WebSocketSession webSocketSession, ByteBuffer bytes, CharBuffer text) {
        super(webSocketSession, bytes, Type.TEXT);
    }
    public void process() { }
}
