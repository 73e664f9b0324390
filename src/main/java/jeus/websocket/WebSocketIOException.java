package jeus.websocket;

import java.io.IOException;

import javax.websocket.CloseReason;

/**
 * A failure that closes the session with its close reason.
 */
public class WebSocketIOException extends IOException {

    private final CloseReason closeReason;

    public WebSocketIOException(CloseReason closeReason) {
        super(closeReason.getReasonPhrase());
        this.closeReason = closeReason;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }
}
