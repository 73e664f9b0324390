/*
 * Delivers an assembled binary WebSocket payload to the session's binary message handler. process
 * looks up the handler and logs. It then hands the accumulated buffer to processBinaryMessage,
 * which copies the written bytes into a fresh buffer. callBinaryMessageHandler enforces the
 * handler's size limit and calls it as Partial, with the last flag, or as Whole, under the web
 * application's context loader. Any failure ends in closeAfterFailure, which closes the session.
 */
package jeus.websocket.server;

import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;

import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.WrappedMessageHandler;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;

public class WebSocketBinaryMessage extends WebSocketMessage {

    public WebSocketBinaryMessage(WebSocketSession webSocketSession, ByteBuffer messageBinaryBuffer) {
        super(webSocketSession, messageBinaryBuffer, Type.BINARY);
    }

    public void process() {
        try {
            MessageHandler binaryMsgHandler = webSocketSession.getBinaryMessageHandler();
            ByteBuffer messageBuffer = getMessageBuffer();
            // The handler's interface, not the frame, decides whether the payload goes out as a
            // fragment with a last flag or as a whole message.
            boolean isPartial = binaryMsgHandler instanceof MessageHandler.Partial;
            if (frameLogger.isLoggable(JeusMessage_WebSocketFrame._0035_LEVEL)) {
                frameLogger.log(JeusMessage_WebSocketFrame._0035_LEVEL, JeusMessage_WebSocketFrame._0035, binaryMsgHandler.getClass(), webSocketSession.getLoggableId(), isPartial, isLast());
            }
            processBinaryMessage(binaryMsgHandler, messageBuffer, isPartial);
        } catch (Throwable th) {
            closeAfterFailure(th);
        }
    }

    /**
     * The buffer is in write mode on entry. flip exposes the bytes written so far, and they are
     * copied so the handler gets its own buffer. clear then resets the shared buffer for the next
     * fragment; if the handler call throws, clear is skipped. Example: 10 bytes written, position
     * 10, flip gives limit 10 and a 10-byte copy.
     */
    private void processBinaryMessage(MessageHandler messageHandler, ByteBuffer buffer, boolean isPartial) throws WebSocketIOException {
        buffer.flip();
        ByteBuffer copy = ByteBuffer.allocate(buffer.limit());
        copy.put(buffer);
        copy.flip();
        callBinaryMessageHandler(messageHandler, copy, isPartial, isLast());
        buffer.clear();
    }

    private void callBinaryMessageHandler(MessageHandler messageHandler, ByteBuffer copy, boolean isPartial, boolean last) throws WebSocketIOException {

        if (messageHandler instanceof WrappedMessageHandler) {
            long maxMessageSize = ((WrappedMessageHandler)messageHandler).getMaxMessageSize();
            // A negative limit means no limit; otherwise a copy larger than it closes with
            // TOO_BIG, e.g. limit 8192 and 9000 bytes. Only a WrappedMessageHandler carries a
            // limit.
            if (maxMessageSize > -1 && copy.remaining() > maxMessageSize) {
                throw new WebSocketIOException(new CloseReason(CloseReason.CloseCodes.TOO_BIG, JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0015, copy.remaining(), maxMessageSize)));
            }
        }

        try {
            WebAppContextSwitch.preContextSwitch(webSocketSession.getContext().getContextLoader());
            if (isPartial) {
                ((MessageHandler.Partial)messageHandler).onMessage(copy, last);
            } else {
                ((MessageHandler.Whole)messageHandler).onMessage(copy);
            }
        } catch (Throwable th) {
            // Handler exceptions go to handleThrowable, which reports them to the endpoint and
            // rethrows a WebSocketIOException; finally restores the context whether or not the
            // handler fails.
            handleThrowable(th);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }

    }

}
