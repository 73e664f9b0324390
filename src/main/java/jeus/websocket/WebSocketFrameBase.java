// SKELETON
package jeus.websocket;

import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;

public abstract class WebSocketFrameBase {
    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");
    protected final WebSocketSession webSocketSession;
    protected final byte[] inputBuffer = new byte[8192];
    protected int writePos;
    private final Transformation transformation;

    public WebSocketFrameBase(WebSocketSession webSocketSession, Transformation transformation) {
        this.webSocketSession = webSocketSession;
        this.transformation = transformation;
    }
    protected int getReadPos() { return 0; }
    protected void processInputBuffer() throws java.io.IOException { }
    protected abstract boolean isMasked();
    protected Transformation getTransformation() { return transformation; }
    protected boolean isOpen() { return webSocketSession.isOpen(); }
}
