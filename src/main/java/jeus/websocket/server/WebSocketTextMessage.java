/*
 * Decodes the UTF-8 bytes of a text message, or of one part of it, into a caller-supplied text
 * buffer and delivers the text to the session's text handler. A MessageHandler.Partial gets each
 * part, and a whole handler gets the text once, at the last part. Both buffers keep state between
 * parts: undecoded trailing bytes stay in the byte buffer, and for a whole handler decoded text
 * builds up in the text buffer until the last part. Decoding errors become close code 1007, and
 * text too big for a whole handler becomes 1009.
 */
package jeus.websocket.server;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;

import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WebSocketIOException;
import jeus.websocket.WebSocketSession;
import jeus.websocket.logger.message.JeusMessage_WebSocketFrame;
import jeus.websocket.util.buf.Utf8Decoder;

/**
 * One text message, or one part of it, passed to the session's text message handler. The reader
 * may hand the bytes over undecoded, so they are decoded here.
 */
public class WebSocketTextMessage extends WebSocketMessage {

    private final CharBuffer messageTextBuffer;
    /**
     * REPORT makes malformed bytes return an error result instead of being replaced, which the
     * check below turns into close code 1007.
     */
    private final CharsetDecoder utf8Decoder = new Utf8Decoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);

    public WebSocketTextMessage(WebSocketSession webSocketSession, ByteBuffer messageBinaryBuffer, CharBuffer messageTextBuffer) {
        super(webSocketSession, messageBinaryBuffer, Type.TEXT);
        this.messageTextBuffer = messageTextBuffer;
    }

    /**
     * No error escapes; errors close the session the way WebSocketBinaryMessage closes it.
     */
    public void process() {
        try {
            MessageHandler textMsgHandler = webSocketSession.getTextMessageHandler();
            boolean isPartial = textMsgHandler instanceof MessageHandler.Partial;
            if (frameLogger.isLoggable(JeusMessage_WebSocketFrame._0035_LEVEL)) {
                frameLogger.log(JeusMessage_WebSocketFrame._0035_LEVEL, JeusMessage_WebSocketFrame._0035, textMsgHandler.getClass(), webSocketSession.getLoggableId(), isPartial, isLast());
            }
            ByteBuffer messageBuffer = getMessageBuffer();
            // Flip turns the bytes written so far into readable input; the compact below undoes
            // this for the next part.
            messageBuffer.flip();
            // An incomplete UTF-8 sequence at the end stays in the byte buffer until the last part.
            CoderResult cr = utf8Decoder.decode(messageBuffer, messageTextBuffer, isLast());
            // Only a partial handler can drain a full text buffer: each overflow sends the decoded
            // chunk with last false, which clears the buffer, and decoding resumes; a whole
            // handler leaves the loop still overflowing.
            while (cr.isOverflow() && isPartial) {
                callTextMessageHandler(textMsgHandler, true, false);
                cr = utf8Decoder.decode(messageBuffer, messageTextBuffer, isLast());
            }
            // Compact keeps unread bytes, such as a split UTF-8 sequence, at the front and leaves
            // the buffer ready to receive the next part's bytes.
            messageBuffer.compact();
            if (cr.isError()) {
                throw new WebSocketIOException(new CloseReason(CloseReason.CloseCodes.NOT_CONSISTENT,
                        JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0011)));
            }
            // Still overflowing here means a whole handler's message does not fit in the text
            // buffer's capacity.
            if (cr.isOverflow()) {
                throw new WebSocketIOException(new CloseReason(CloseReason.CloseCodes.TOO_BIG,
                        JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0012, messageTextBuffer.capacity())));
            }
            // A whole handler waits until the last part is decoded.
            if (isPartial || isLast()) {
                callTextMessageHandler(textMsgHandler, isPartial, isLast());
            }
        } catch (Throwable th) {
            closeAfterFailure(th);
        }
    }

    @SuppressWarnings("unchecked")
    private void callTextMessageHandler(MessageHandler messageHandler, boolean isPartial, boolean last) throws WebSocketIOException {
        messageTextBuffer.flip();
        String text = messageTextBuffer.toString();
        // Clearing makes the next decode start at an empty buffer, so a whole handler's text is
        // cleared only here, after the last part.
        messageTextBuffer.clear();
        try {
            // The handler runs under the web application's context loader, which the finally block
            // restores even when the handler throws.
            WebAppContextSwitch.preContextSwitch(webSocketSession.getContext().getContextLoader());
            if (isPartial) {
                ((MessageHandler.Partial<String>) messageHandler).onMessage(text, last);
            } else {
                ((MessageHandler.Whole<String>) messageHandler).onMessage(text);
            }
        } catch (Throwable th) {
            handleThrowable(th);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }
}
