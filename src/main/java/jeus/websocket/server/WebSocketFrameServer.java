/*
 * Reads WebSocket bytes from a servlet input stream into the inherited input buffer and hands them
 * to the inherited frame parser. onDataAvailable loops while the session is open and the stream
 * can be read without blocking. Each read appends at writePos, advances writePos, optionally logs
 * a hex dump of the unparsed region, and calls processInputBuffer. Incoming frames are treated as
 * masked.
 */
package jeus.websocket.server;

import java.io.EOFException;
import java.io.IOException;

import javax.servlet.ServletInputStream;

import jeus.util.dump.HexaDump;
import jeus.websocket.Transformation;
import jeus.websocket.WebSocketFrameBase;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;

public class WebSocketFrameServer extends WebSocketFrameBase {
    private final ServletInputStream servletInputStream;

    public WebSocketFrameServer(ServletInputStream servletInputStream, WebSocketSession webSocketSession, Transformation transformation) {
        super(webSocketSession, transformation);
        this.servletInputStream = servletInputStream;
    }

    public void onDataAvailable() throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketServer._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketServer._0017_LEVEL, JeusMessage_WebSocketServer._0017, webSocketSession.getLoggableId());
        }
        while (isOpen() && servletInputStream.isReady()) {
            int writePos = this.writePos;
            // Reads at most the free space after writePos, e.g. a 1024-byte buffer with writePos
            // 1000 reads up to 24 bytes; with no free space the length is 0 and read returns 0.
            int read = servletInputStream.read(inputBuffer, writePos, inputBuffer.length - writePos);
            // A read of 0 leaves the loop until the next data-available callback; -1 means the
            // peer ended the stream and is raised to the caller as EOFException.
            if (read == 0) {
                return;
            } else if (read == -1) {
                throw new EOFException();
            } else {
                writePos += read;
                this.writePos = writePos;
                if (logger.isLoggable(JeusMessage_WebSocketServer._0021_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0021_LEVEL, JeusMessage_WebSocketServer._0021, read, getReadPos(), writePos, HexaDump.dump(inputBuffer, getReadPos(), writePos - getReadPos()));
                }
                processInputBuffer();
            }
        }
    }

    /**
     * Returns true because frames arriving on the server side come from clients, which mask them.
     */
    protected boolean isMasked() {
        return true;
    }

    public Transformation getTransformation() {
        return super.getTransformation();
    }

    protected boolean isOpen() {
        return super.isOpen();
    }
}
