/*
 * Base class for units of WebSocket work that implement Processable: a message of one type, the
 * frames that make it up and a byte buffer that holds its payload. Subclasses implement process,
 * and getProcessor wraps the message in a new WebSocketProcessor on every call. Frames are linked
 * back to the message as they are added, and isContinuationExpected reports whether more fragments
 * belong to it. closeAfterFailure and handleThrowable give subclasses one way to report errors to
 * the endpoint and close the session.
 */
package jeus.websocket.server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.CloseReason;

import jeus.servlet.engine.Processable;
import jeus.servlet.engine.Processor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;
import jeus.websocket.util.ExceptionUtils;

public abstract class WebSocketMessage implements Processable {

    protected static final JeusLogger frameLogger = WebSocketLoggers.getLogger("jeus.websocket.frame");
    protected static final JeusLogger serverLogger = WebSocketLoggers.getLogger("jeus.websocket.server");

    public enum Type {
        BINARY, TEXT, CONTROL, CLOSE
    }

    protected final WebSocketSession webSocketSession;
    protected ByteBuffer messageBuffer;
    protected List<WebSocketFrame> frames;
    protected boolean last;
    protected final Type type;

    /**
     * Payload-less messages get an empty buffer, so this constructor never leaves messageBuffer
     * null.
     */
    public WebSocketMessage(WebSocketSession webSocketSession, Type type) {
      this(webSocketSession, ByteBuffer.allocate(0), type);
    }

    public WebSocketMessage(WebSocketSession webSocketSession, ByteBuffer messageBuffer, Type type) {
        this.webSocketSession = webSocketSession;
        this.messageBuffer = messageBuffer;
        this.type = type;
        this.frames = new ArrayList<>();
    }

    public ByteBuffer getMessageBuffer() {
        return messageBuffer;
    }

    public void addFrame(WebSocketFrame frame) {
        frames.add(frame);
        // The frame is pointed back at this message so it can find the message it belongs to.
        frame.setWebSocketMessage(this);
    }

    /**
     * True while the most recent frame lacks FIN. Example: after a text frame with fin=false it is
     * true; after adding a continuation with fin=true it is false. With no frames it is false.
     */
    public boolean isContinuationExpected() {
        if (frames.isEmpty()) {
            return false;
        }
        return !frames.get(frames.size() - 1).isFin();
    }

    /**
     * last is set apart from the frames' FIN bits and is the flag subclasses pass to Partial
     * handlers.
     */
    void setLast(boolean last) {
        this.last = last;
    }
    public boolean isLast() {
        return last;
    }

    public Type getType() {
        return type;
    }

    public abstract void process();

    public Processor getProcessor() {
        return new WebSocketProcessor(this);
    }

    /**
     * Ends process() after a failure. A WebSocketIOException closes the session with its own close
     * reason. Any other throwable is first passed to the endpoint's onError if the session is still
     * open, then closes the session as CLOSED_ABNORMALLY with the throwable's message.
     */
    protected void closeAfterFailure(Throwable th) {
        if (th instanceof WebSocketIOException) {
            if (serverLogger.isLoggable(JeusMessage_WebSocketServer._0013_LEVEL)) {
                serverLogger.log(JeusMessage_WebSocketServer._0013_LEVEL, JeusMessage_WebSocketServer._0013, webSocketSession.getLoggableId(), th);
            }
            // This exception already carries its close code, whether from a size check, a UTF-8
            // error or handleThrowable; handleThrowable has already called onError, so it is not
            // called again here.
            webSocketSession.onClose(((WebSocketIOException)th).getCloseReason());
        } else {
            if (serverLogger.isLoggable(JeusMessage_WebSocketServer._0014_LEVEL)) {
                serverLogger.log(JeusMessage_WebSocketServer._0014_LEVEL, JeusMessage_WebSocketServer._0014, webSocketSession.getLoggableId(), th);
            }

            if (webSocketSession.isOpen()) {
                webSocketSession.getLocalEndpoint().onError(webSocketSession, th);
            }
            CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, th.getMessage());
            webSocketSession.onClose(closeReason);
        }
    }

    /**
     * Never returns normally. ExceptionUtils.handleThrowable runs first, and the endpoint's
     * onError is called without checking that the session is open. A WebSocketIOException with
     * CLOSED_ABNORMALLY and the original cause is then thrown for process to pass to
     * closeAfterFailure.
     */
    protected void handleThrowable(Throwable th) throws WebSocketIOException {
        ExceptionUtils.handleThrowable(th);
        webSocketSession.getLocalEndpoint().onError(webSocketSession, th);

        CloseReason cr = new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY,  JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0027, webSocketSession.getId()));
        WebSocketIOException webSocketIOException = new WebSocketIOException(cr);
        webSocketIOException.initCause(th);
        throw webSocketIOException;
    }
}
