package jeus.websocket;

import java.nio.ByteBuffer;

import javax.websocket.PongMessage;

public class WebSocketPongMessage implements PongMessage {

    private final ByteBuffer applicationData;

    public WebSocketPongMessage(ByteBuffer applicationData) {
        // The received buffer is reused, so the handler gets its own copy.
        this.applicationData = ByteBuffer.allocate(applicationData.remaining());
        this.applicationData.put(applicationData).flip();
    }

    @Override
    public ByteBuffer getApplicationData() {
        return applicationData;
    }
}
