/*
 * Message texts of the server side, filled by position: {0} is the first argument, {1} the second.
 * WebSocketSession shows both patterns. Texts with a _LEVEL constant are logged only after
 * isLoggable passes for that level, as _0018 is when a close frame cannot be sent. Texts without
 * one become exception messages or close reasons, as _0040, _0041 and _0042 do.
 */
package jeus.websocket.logger.message;

import java.util.logging.Level;

/**
 * Messages of the server side. A message id is its text, with MessageFormat parameters.
 */
public class JeusMessage_WebSocketServer {
    /**
     * Names the case in which the upgrade handler starts without the preInit call that
     * WebSocketHandShakeFilter makes.
     */
    public static final String _0005 = "[WebSocketServer-0005] the upgrade handler has no endpoint: preInit was not called";
    public static final String _0006 = "[WebSocketServer-0006] {0} the connection could not be closed";
    public static final Level _0006_LEVEL = Level.FINE;
    public static final String _0013 = "[WebSocketServer-0013] {0} closing the session after a WebSocket error";
    public static final Level _0013_LEVEL = Level.FINE;
    public static final String _0014 = "[WebSocketServer-0014] {0} closing the session after an unexpected error";
    public static final Level _0014_LEVEL = Level.FINE;
    public static final String _0015 = "[WebSocketServer-0015] {0} the connection is destroyed";
    public static final Level _0015_LEVEL = Level.FINE;
    public static final String _0016 = "[WebSocketServer-0016] session {0} is opened";
    public static final Level _0016_LEVEL = Level.FINE;
    public static final String _0017 = "[WebSocketServer-0017] {0} data is available";
    public static final Level _0017_LEVEL = Level.FINEST;
    /**
     * WebSocketSession.onClose logs this with its loggable id and the exception when the close
     * frame cannot be sent.
     */
    public static final String _0018 = "[WebSocketServer-0018] {0} failed to write";
    public static final Level _0018_LEVEL = Level.FINE;
    public static final String _0021 = "[WebSocketServer-0021] read {0} bytes, read position {1}, write position {2}: {3}";
    public static final Level _0021_LEVEL = Level.FINEST;
    public static final String _0026 = "[WebSocketServer-0026] no WebSocket endpoint classes were found";
    public static final Level _0026_LEVEL = Level.FINE;
    public static final String _0027 = "[WebSocketServer-0027] WebSocket classes found: {0}";
    public static final Level _0027_LEVEL = Level.FINE;
    public static final String _0028 = "[WebSocketServer-0028] the ServerApplicationConfigs {0} selected no endpoint";
    public static final Level _0028_LEVEL = Level.WARNING;
    public static final String _0030 = "[WebSocketServer-0030] deploying endpoint {0} with {1}";
    public static final Level _0030_LEVEL = Level.FINE;
    public static final String _0031 = "[WebSocketServer-0031] ServerApplicationConfig {0} is applied";
    public static final Level _0031_LEVEL = Level.FINE;
    /**
     * {0} is the handler already in the slot, as checkFree passes it.
     */
    public static final String _0040 = "[WebSocketServer-0040] the session already has the message handler {0} for this kind of message";
    /**
     * {1} comes first in the text: the handler is {0} and the type is {1}. The reflective lookup
     * passes null for {1} when it finds no type.
     */
    public static final String _0041 = "[WebSocketServer-0041] the message type {1} of handler {0} is not supported";
    /**
     * {0} is the timeout in milliseconds that checkExpiration exceeded; the text becomes the
     * GOING_AWAY close reason.
     */
    public static final String _0042 = "[WebSocketServer-0042] the session was idle for longer than {0} ms";
    public static final String _0050 = "[WebSocketServer-0050] another message is still being sent";
    /**
     * The same 125-byte control frame limit as in the frame messages, here for sending.
     */
    public static final String _0051 = "[WebSocketServer-0051] a control frame payload of {0} bytes exceeds 125 bytes";
    public static final String _0052 = "[WebSocketServer-0052] no encoder for {0}";
    public static final String _0060 = "[WebSocketServer-0060] the deployment of WebSocket endpoints has failed";
    public static final String _0061 = "[WebSocketServer-0061] {0} is not annotated with @ServerEndpoint";
    public static final String _0062 = "[WebSocketServer-0062] {0} is not a valid endpoint path";
    public static final String _0063 = "[WebSocketServer-0063] the endpoint path {0} is already in use";
    public static final String _0064 = "[WebSocketServer-0064] the configurator {0} cannot be created";
    public static final String _0065 = "[WebSocketServer-0065] {0} has a parameter that cannot be filled";
    public static final String _0066 = "[WebSocketServer-0066] {0} is a second method for the same event";
    public static final String _0067 = "[WebSocketServer-0067] the HTTP session has ended";
    public static final String _0068 = "[WebSocketServer-0068] the web application is stopping";
    public static final String _0069 = "[WebSocketServer-0069] {0} the endpoint did not handle an error";
    public static final Level _0069_LEVEL = Level.FINE;
}
