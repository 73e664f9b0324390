/*
 * Handles close, ping and pong control frames whose payload has been gathered into a small buffer.
 * process flips the buffer and dispatches on the opcode of the first frame. A close payload is
 * parsed into a status code and UTF-8 reason and passed to the session's onClose. A ping is
 * answered with a pong carrying the same payload while the session is open, and a pong goes to the
 * registered pong handler under the web application's context loader. The buffer is cleared after
 * every call, and failures go to closeAfterFailure.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.Util;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketPongMessage;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;
import jeus.websocket.util.buf.Utf8Decoder;

public class WebSocketControlMessage extends WebSocketMessage {

    private CharBuffer messageTextBuffer;
    private int closeCode;
    /**
     * Malformed or unmappable bytes are reported instead of replaced, so an invalid close reason
     * becomes a protocol error.
     */
    private final CharsetDecoder utf8Decoder = new Utf8Decoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);


    public WebSocketControlMessage(
            WebSocketSession webSocketSession,
            CharBuffer messageTextBuffer) {
        // 125 bytes is the largest payload a control frame may carry, so one fixed buffer holds
        // any of them.
        super(webSocketSession, ByteBuffer.allocate(125), Type.CONTROL);
        this.messageTextBuffer = messageTextBuffer;
        // Defaults to normal closure; setCloseCode changes the code used when a close payload
        // carries no code of its own.
        closeCode = CloseReason.CloseCodes.NORMAL_CLOSURE.getCode();
    }

    public void setCloseCode(int closeCode) {
        this.closeCode = closeCode;
    }

    public void process() {
        ByteBuffer messageBuffer = getMessageBuffer();
        try {
            processControlMessage(messageBuffer);
        } catch (Throwable th) {
            closeAfterFailure(th);
        } finally {
            messageBuffer.clear();
        }
    }

    private void processControlMessage(ByteBuffer buffer) throws WebSocketIOException {

        buffer.flip();

        if (isClose()) {
            String reason = null;
            int code = CloseReason.CloseCodes.NORMAL_CLOSURE.getCode();

            // A code needs two bytes. With 0 or 1 payload byte, the code from setCloseCode is used
            // and the reason is whatever the text buffer already holds. Example: payload bytes
            // 0x03 0xE8 give code 1000 and no reason.
            if (buffer.remaining() > 1) {
                code = buffer.getShort();
                if (buffer.hasRemaining()) {

                    // endOfInput is true because the whole reason is in the buffer; on error the
                    // text buffer is cleared and the thrown exception closes the session with
                    // PROTOCOL_ERROR.
                    CoderResult cr = utf8Decoder.decode(buffer, messageTextBuffer, true);
                    if (cr.isError()) {
                        messageTextBuffer.clear();

                        throw new WebSocketIOException(new CloseReason(CloseReason.CloseCodes.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0010)));
                    }

                    messageTextBuffer.flip();
                    reason = messageTextBuffer.toString();
                }
            } else {
                code = closeCode;
                messageTextBuffer.flip();
                reason = messageTextBuffer.toString();
            }

            webSocketSession.onClose(new CloseReason(Util.getCloseCode(code), reason));

        } else if (isPing()) {
            if (webSocketSession.isOpen()) {
                try {
                    // The pong echoes the ping's remaining payload; send failures are ignored so a
                    // failed pong does not close the session.
                    webSocketSession.getBasicRemote().sendPong(buffer);
                } catch (IllegalArgumentException|IOException e) {
                    // Failed to send pong
                }
            }
        } else if (isPong()) {
            MessageHandler.Whole<PongMessage> mhPong = webSocketSession.getPongMessageHandler();
            // Without a registered pong handler the pong is dropped.
            if (mhPong != null) {
                try {
                    WebAppContextSwitch.preContextSwitch(webSocketSession.getContext().getContextLoader());
                    mhPong.onMessage(new WebSocketPongMessage(buffer));
                } finally {
                    WebAppContextSwitch.postContextSwitch();
                }
            }
        }
    }

    /**
     * Only the first frame's opcode is consulted; frames must not be empty when these are called,
     * or get(0) throws.
     */
    public boolean isClose() {
        return frames.get(0).isClose();
    }

    public boolean isPing() {
        return frames.get(0).isPing();
    }

    public boolean isPong() {
        return frames.get(0).isPong();
    }


}
