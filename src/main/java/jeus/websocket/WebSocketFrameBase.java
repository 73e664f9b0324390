package jeus.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.engine.Processable;
import jeus.util.logging.JeusLogger;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.server.WebSocketUpgradeHandler;

/**
 * Reads frames that arrive as bytes in inputBuffer, through the session's frame reader, and runs
 * the messages they make on the calling thread.
 */
public abstract class WebSocketFrameBase {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");

    protected final WebSocketSession webSocketSession;
    protected final byte[] inputBuffer = new byte[8192];
    protected int writePos;
    private final Transformation transformation;
    private final WebSocketUpgradeHandler parser;

    public WebSocketFrameBase(WebSocketSession webSocketSession, Transformation transformation) {
        this.webSocketSession = webSocketSession;
        this.transformation = transformation;
        this.parser = new WebSocketUpgradeHandler(webSocketSession, null);
    }

    /** The bytes of an unfinished frame are moved to the front after each parse. */
    protected int getReadPos() {
        return 0;
    }

    protected void processInputBuffer() throws IOException {
        Buffer buffer = new Buffer(ByteBuffer.wrap(inputBuffer));
        buffer.position(writePos);
        while (isOpen()) {
            ParseResult result = parser.process(buffer);
            if (result != null) {
                if (result.getType() == ParseResult.Type.UNDERFLOW) {
                    break;
                }
                ((Processable) result.getMessage()).getProcessor().run();
            }
        }
        writePos = buffer.position();
    }

    protected abstract boolean isMasked();

    protected Transformation getTransformation() {
        return transformation;
    }

    protected boolean isOpen() {
        return webSocketSession.isOpen();
    }
}
