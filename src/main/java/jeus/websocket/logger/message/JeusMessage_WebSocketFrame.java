/*
 * Message texts for frame reading, each tagged with its id and filled by position: {0} is the
 * first argument, {1} the second, and so on. A text with a matching _LEVEL constant follows the
 * pattern WebSocketSession uses for its log records, where the level is tested with isLoggable
 * before logging. A text without one matches the pattern of the server messages used as exception
 * or close reason texts. Each level is a java.util.logging Level, from FINE down to the most
 * detailed, FINEST.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

/**
 * Messages of frame reading. A message id is its text, with MessageFormat parameters.
 */
public class JeusMessage_WebSocketFrame {
    /**
     * {0} is the reserved-bit value that no extension allowed.
     */
    public static final String _0001 = "[WebSocketFrame-0001] reserved bits {0} are set without an extension that allows them";
    public static final String _0002 = "[WebSocketFrame-0002] a control frame must not be fragmented";
    public static final String _0003 = "[WebSocketFrame-0003] unexpected opcode {0}";
    public static final String _0004 = "[WebSocketFrame-0004] a continuation frame was expected";
    public static final String _0005 = "[WebSocketFrame-0005] a frame from a client must be masked";
    public static final String _0006 = "[WebSocketFrame-0006] a length of {0} bytes can not be read";
    /**
     * 125 bytes is the RFC 6455 limit for a control frame payload.
     */
    public static final String _0007 = "[WebSocketFrame-0007] a control frame payload of {0} bytes is longer than 125 bytes";
    public static final String _0008 = "[WebSocketFrame-0008] a control frame must have FIN set";
    /**
     * A close payload is either empty or starts with a 2-byte code, so a single byte can be
     * neither.
     */
    public static final String _0009 = "[WebSocketFrame-0009] a close frame payload of 1 byte is invalid";
    public static final String _0010 = "[WebSocketFrame-0010] the close reason is not valid UTF-8";
    public static final String _0011 = "[WebSocketFrame-0011] the text message is not valid UTF-8";
    public static final String _0012 = "[WebSocketFrame-0012] the text message does not fit the buffer of {0} characters";
    /**
     * Takes two values: {0} is the buffer size and {1} is the payload length of the frame that did
     * not fit.
     */
    public static final String _0013 = "[WebSocketFrame-0013] the binary message does not fit the buffer of {0} bytes, frame payload {1} bytes";
    public static final String _0014 = "[WebSocketFrame-0014] a frame arrived after the close frame";
    /**
     * {1} is the handler's maximum; by WrappedMessageHandler, -1 means no limit.
     */
    public static final String _0015 = "[WebSocketFrame-0015] the binary message of {0} bytes is larger than the maximum message size {1}";
    public static final String _0018 = "[WebSocketFrame-0018] unmasked {0} payload bytes: {1}";
    /**
     * FINEST, so payload dumps appear only at the most detailed tracing.
     */
    public static final Level _0018_LEVEL = Level.FINEST;
    public static final String _0021 = "[WebSocketFrame-0021] {0} frame header read, initial payload length {1}";
    public static final Level _0021_LEVEL = Level.FINE;
    public static final String _0022 = "[WebSocketFrame-0022] {0} mask {1}, payload length {2}";
    public static final Level _0022_LEVEL = Level.FINE;
    public static final String _0023 = "[WebSocketFrame-0023] {0} reading the payload";
    public static final Level _0023_LEVEL = Level.FINEST;
    public static final String _0024 = "[WebSocketFrame-0024] {0} control frame with opcode {1}";
    public static final Level _0024_LEVEL = Level.FINE;
    public static final String _0025 = "[WebSocketFrame-0025] {0} reading a text payload";
    public static final Level _0025_LEVEL = Level.FINEST;
    public static final String _0026 = "[WebSocketFrame-0026] session {0} reading a binary payload";
    public static final Level _0026_LEVEL = Level.FINEST;
    /**
     * Has no level constant, so it follows the pattern of a text used outside isLoggable-guarded
     * logging.
     */
    public static final String _0027 = "[WebSocketFrame-0027] session {0} is closed after a message handler failed";
    public static final String _0030 = "[WebSocketFrame-0030] {0} has no text message handler: the text message is dropped";
    public static final Level _0030_LEVEL = Level.FINE;
    public static final String _0031 = "[WebSocketFrame-0031] {0} has a text buffer of 0: the text message is dropped";
    public static final Level _0031_LEVEL = Level.FINE;
    public static final String _0032 = "[WebSocketFrame-0032] {0} has no binary message handler: the binary message is dropped";
    public static final Level _0032_LEVEL = Level.FINE;
    public static final String _0033 = "[WebSocketFrame-0033] {0} has a binary buffer of 0: the binary message is dropped";
    public static final Level _0033_LEVEL = Level.FINE;
    public static final String _0035 = "[WebSocketFrame-0035] handler {0} of {1} gets a message, partial={2}, last={3}";
    public static final Level _0035_LEVEL = Level.FINE;
    public static final String _0036 = "[WebSocketFrame-0036] decoding {0} text bytes, worker decode threshold {1}";
    public static final Level _0036_LEVEL = Level.FINEST;
    public static final String _0037 = "[WebSocketFrame-0037] decoding a close reason at {0}, worker decode threshold {1}";
    public static final Level _0037_LEVEL = Level.FINEST;
}
