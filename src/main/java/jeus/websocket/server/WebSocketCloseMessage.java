/*
 * Closes the owning session with a stored close reason when processed; any throwable from that
 * close is swallowed, so processing this message never propagates a failure.
 */
package jeus.websocket.server;

import javax.websocket.CloseReason;

import jeus.websocket.WebSocketSession;

public class WebSocketCloseMessage extends WebSocketMessage {

    private CloseReason closeReason;

    public WebSocketCloseMessage(WebSocketSession webSocketSession, CloseReason closeReason) {
        super(webSocketSession, Type.CLOSE);
        this.closeReason = closeReason;
    }

    public void process() {
        try {
            webSocketSession.close(closeReason);
        } catch (Throwable th) {
            //nothing to do
        }
    }

}
