/*
 * Holds the state of one server-side WebSocket connection and implements the javax.websocket
 * Session over it. The constructor fixes the handshake data and seeds the idle timeout and both
 * buffer limits from the container before it builds the frame reader; later buffer size changes
 * are passed to the reader too. Message handlers sit in three volatile slots (text, binary, pong),
 * and registration and removal are synchronized on the session. close(), close(reason) and
 * checkExpiration all end in onClose, which an atomic flag lets run once: it sends a close frame,
 * tells the endpoint, unregisters the session and closes the remote endpoint.
 */
package jeus.websocket;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.ServerEndpointConfig;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.websocket.logger.WebSocketLoggers;
import jeus.websocket.logger.message.JeusMessage_WebSocketServer;
import jeus.websocket.server.WebSocketFrameReader;
import jeus.websocket.server.WebSocketHandShakeRequestImpl;
import jeus.websocket.server.WebSocketRemoteEndpointImplServer;
import jeus.websocket.server.WebSocketServerContainer;
import jeus.websocket.util.ExceptionUtils;

/**
 * The server side of one WebSocket connection.
 */
public class WebSocketSession implements Session {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.server");
    /**
     * Shared by every session created through this class, so ids are unique among them; the first
     * id is 1.
     */
    private static final AtomicLong ids = new AtomicLong();

    /**
     * Hex form of the counter, e.g. the 26th session gets "1a".
     */
    private final String id = Long.toHexString(ids.incrementAndGet());
    private final Endpoint localEndpoint;
    private final WebSocketRemoteEndpointImplServer remoteEndpoint;
    private final WebSocketServerContainer container;
    private final WebSocketHandShakeRequestImpl handshakeRequest;
    private final List<Extension> negotiatedExtensions;
    private final String subProtocol;
    private final Map<String, String> pathParameters;
    private final boolean secure;
    private final String path;
    private final String loggableId;
    private final String httpSessionId;
    private final WebSocketFrameReader webSocketFrameReader;
    /**
     * A ConcurrentHashMap, so neither keys nor values may be null here.
     */
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    /**
     * Holds the handlers as they were registered, so a byte[] handler appears here while the
     * binary slot holds its ByteBuffer wrapper; guarded by this session's monitor.
     */
    private final Set<MessageHandler> messageHandlers = new HashSet<>();
    /**
     * Starts true and is turned false only once, by the first onClose.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);

    private volatile MessageHandler textMessageHandler;
    private volatile MessageHandler binaryMessageHandler;
    private volatile MessageHandler.Whole<PongMessage> pongMessageHandler;
    private volatile long maxIdleTimeout;
    private volatile int maxBinaryMessageBufferSize;
    private volatile int maxTextMessageBufferSize;
    /**
     * Set at construction, so idle time counts from session creation until the first
     * updateLastActive call.
     */
    private volatile long lastActive = System.currentTimeMillis();

    public WebSocketSession(Endpoint localEndpoint, WebSocketRemoteEndpointImplServer remoteEndpoint,
            WebSocketServerContainer container, WebSocketHandShakeRequestImpl handshakeRequest,
            List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
            boolean secure, EndpointConfig endpointConfig, String loggablePeerInfo,
            Transformation transformation) throws DeploymentException {
        this.localEndpoint = localEndpoint;
        this.remoteEndpoint = remoteEndpoint;
        this.container = container;
        this.handshakeRequest = handshakeRequest;
        this.negotiatedExtensions = negotiatedExtensions;
        this.subProtocol = subProtocol;
        this.pathParameters = pathParameters;
        this.secure = secure;
        // The config must be a ServerEndpointConfig or this cast throws; getOpenSessions uses this
        // path.
        this.path = ((ServerEndpointConfig) endpointConfig).getPath();
        // E.g. "WebSocketSession[1a, " plus the peer info plus "]"; also used as toString.
        this.loggableId = "WebSocketSession[" + id + ", " + loggablePeerInfo + "]";
        HttpSession httpSession = (HttpSession) handshakeRequest.getHttpSession();
        // Read once here, so the id stays available after the HTTP session ends.
        this.httpSessionId = httpSession == null ? null : httpSession.getId();
        // The entries are copied into the session's own map, so a later put on the session or on
        // the config does not show in the other.
        userProperties.putAll(endpointConfig.getUserProperties());
        maxIdleTimeout = container.getDefaultMaxSessionIdleTimeout();
        maxBinaryMessageBufferSize = container.getDefaultMaxBinaryMessageBufferSize();
        maxTextMessageBufferSize = container.getDefaultMaxTextMessageBufferSize();
        // The reader takes the buffer sizes above.
        webSocketFrameReader = new WebSocketFrameReader(this, transformation);
    }

    public WebSocketFrameReader getWebSocketFrameReader() {
        return webSocketFrameReader;
    }

    public String getLoggableId() {
        return loggableId;
    }

    @Override
    public String toString() {
        return loggableId;
    }

    public void updateLastActive() {
        lastActive = System.currentTimeMillis();
    }

    /** Closes the session when it has been idle for longer than a positive max idle timeout. */
    public void checkExpiration() {
        long timeout = maxIdleTimeout;
        // Example: timeout 30000, lastActive 100000, now 130001 gives 30001 > 30000, so the
        // session closes; at exactly 30000 it stays open. A zero or negative timeout disables the
        // check.
        if (timeout > 0 && System.currentTimeMillis() - lastActive > timeout) {
            onClose(new CloseReason(CloseReason.CloseCodes.GOING_AWAY,
                    JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0042, timeout)));
        }
    }

    /** The id of the HTTP session that the handshake carried, or null. */
    public String getHttpSessionId() {
        return httpSessionId;
    }

    public MessageHandler getTextMessageHandler() {
        return textMessageHandler;
    }

    public MessageHandler getBinaryMessageHandler() {
        return binaryMessageHandler;
    }

    public MessageHandler.Whole<PongMessage> getPongMessageHandler() {
        return pongMessageHandler;
    }

    public Endpoint getLocalEndpoint() {
        return localEndpoint;
    }

    public Context getContext() {
        return (Context) container.getServletContext();
    }

    /** A received close frame or a failure. */
    public void onClose(CloseReason closeReason) {
        // Only the first caller gets past this point; repeated or concurrent calls return at once.
        // That limits the close frame and the endpoint's onClose to one run each.
        if (!open.compareAndSet(true, false)) {
            return;
        }
        // 1006 marks a connection lost without a close frame, so it is never written in one.
        if (closeReason.getCloseCode() != CloseReason.CloseCodes.CLOSED_ABNORMALLY) {
            try {
                // A failed send is logged at _0018_LEVEL and does not stop the steps that follow.
                remoteEndpoint.sendClose(closeReason);
            } catch (IOException | RuntimeException e) {
                if (logger.isLoggable(JeusMessage_WebSocketServer._0018_LEVEL)) {
                    logger.log(JeusMessage_WebSocketServer._0018_LEVEL, JeusMessage_WebSocketServer._0018, loggableId, e);
                }
            }
        }
        try {
            // The endpoint code runs with the web application's class loader; the finally block
            // restores it on every path, including when onError itself throws.
            WebAppContextSwitch.preContextSwitch(getContext().getContextLoader());
            localEndpoint.onClose(this, closeReason);
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            // Any Throwable from the endpoint's onClose is passed to
            // ExceptionUtils.handleThrowable and then to the endpoint's onError.
            localEndpoint.onError(this, t);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
        // Runs after the endpoint has been told, and isOpen already reports false by this point.
        container.unregisterSession(this);
        remoteEndpoint.close();
    }

    @Override
    public WebSocketContainer getContainer() {
        return container;
    }

    @Override
    public void addMessageHandler(MessageHandler handler) {
        // A Partial instance is looked up by its Partial type argument, and any other handler by
        // its Whole type argument.
        Class<?> handlerType = handler instanceof MessageHandler.Partial ? MessageHandler.Partial.class : MessageHandler.Whole.class;
        // Walks the class and its superclasses, but checks only the interfaces each class declares
        // directly; the first match wins.
        for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                // The type argument must be a plain Class. A type variable or a parameterized
                // argument falls through to the exception below.
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == handlerType
                        && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
                    // E.g. a class declared as implementing Whole<String> resolves to String.class
                    // and goes to the text slot.
                    addMessageHandler((Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0], handler);
                    return;
                }
            }
        }
        // No type was found, so {1} of _0041 is given null.
        throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0041, handler, null));
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) {
        addMessageHandler(clazz, (MessageHandler) handler);
    }

    @Override
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) {
        addMessageHandler(clazz, (MessageHandler) handler);
    }

    @SuppressWarnings("unchecked")
    private synchronized void addMessageHandler(Class<?> clazz, MessageHandler handler) {
        if (clazz == String.class) {
            // checkFree throws before the assignment. An occupied slot therefore keeps its
            // handler, and messageHandlers stays unchanged.
            textMessageHandler = checkFree(textMessageHandler, handler);
        } else if (clazz == ByteBuffer.class) {
            binaryMessageHandler = checkFree(binaryMessageHandler, handler);
        } else if (clazz == byte[].class) {
            // byte[] handlers share the binary slot with ByteBuffer handlers. The slot holds an
            // adapter that copies the buffer's remaining bytes into a new array for each call.
            binaryMessageHandler = checkFree(binaryMessageHandler, handler instanceof MessageHandler.Partial
                    ? (MessageHandler.Partial<ByteBuffer>) (b, last) -> ((MessageHandler.Partial<byte[]>) handler).onMessage(toArray(b), last)
                    : (MessageHandler.Whole<ByteBuffer>) b -> ((MessageHandler.Whole<byte[]>) handler).onMessage(toArray(b)));
        } else if (clazz == PongMessage.class && handler instanceof MessageHandler.Whole) {
            pongMessageHandler = (MessageHandler.Whole<PongMessage>) checkFree(pongMessageHandler, handler);
        } else {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0041, handler, clazz));
        }
        // Reached only when a slot was filled; the set gets the handler as passed, not the byte[]
        // adapter.
        messageHandlers.add(handler);
    }

    private static MessageHandler checkFree(MessageHandler current, MessageHandler handler) {
        if (current != null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketServer._0040, current));
        }
        return handler;
    }

    private static byte[] toArray(ByteBuffer buffer) {
        // Consumes the remaining bytes, so the buffer's position ends at its limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Override
    public synchronized Set<MessageHandler> getMessageHandlers() {
        // Returns a snapshot: callers cannot change it, and later registrations do not show in it.
        return Collections.unmodifiableSet(new HashSet<>(messageHandlers));
    }

    @Override
    public synchronized void removeMessageHandler(MessageHandler handler) {
        // An unregistered handler changes nothing, so no slot is cleared for a handler the session
        // never had.
        if (!messageHandlers.remove(handler)) {
            return;
        }
        // Compared by identity. E.g. removing a ByteBuffer handler matches neither text nor pong,
        // so the binary slot is cleared.
        if (handler == textMessageHandler) {
            textMessageHandler = null;
        } else if (handler == pongMessageHandler) {
            pongMessageHandler = null;
        } else {
            // A byte[] handler stands there wrapped, so the binary slot is cleared by elimination.
            binaryMessageHandler = null;
        }
    }

    @Override
    public String getProtocolVersion() {
        // The same version the handshake filter demands in Sec-WebSocket-Version.
        return "13";
    }

    @Override
    public String getNegotiatedSubprotocol() {
        return subProtocol;
    }

    @Override
    public List<Extension> getNegotiatedExtensions() {
        return negotiatedExtensions;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean isOpen() {
        return open.get();
    }

    @Override
    public long getMaxIdleTimeout() {
        return maxIdleTimeout;
    }

    @Override
    public void setMaxIdleTimeout(long milliseconds) {
        // Takes effect at the next checkExpiration; zero or negative disables expiry there.
        maxIdleTimeout = milliseconds;
    }

    @Override
    public void setMaxBinaryMessageBufferSize(int length) {
        maxBinaryMessageBufferSize = length;
        // The field and the reader are kept in step, so the reader applies the new limit.
        webSocketFrameReader.setMaxBinaryMessageBufferSize(length);
    }

    @Override
    public int getMaxBinaryMessageBufferSize() {
        return maxBinaryMessageBufferSize;
    }

    @Override
    public void setMaxTextMessageBufferSize(int length) {
        maxTextMessageBufferSize = length;
        webSocketFrameReader.setMaxTextMessageBufferSize(length);
    }

    @Override
    public int getMaxTextMessageBufferSize() {
        return maxTextMessageBufferSize;
    }

    @Override
    public RemoteEndpoint.Async getAsyncRemote() {
        return remoteEndpoint.getAsync();
    }

    @Override
    public RemoteEndpoint.Basic getBasicRemote() {
        return remoteEndpoint.getBasic();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void close() throws IOException {
        // Close code 1000 with a null reason phrase.
        close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, null));
    }

    @Override
    public void close(CloseReason closeReason) throws IOException {
        // A second close is a no-op because of the open flag, and a failed close frame is logged
        // rather than thrown.
        onClose(closeReason);
    }

    @Override
    public URI getRequestURI() {
        return handshakeRequest.getRequestURI();
    }

    @Override
    public Map<String, List<String>> getRequestParameterMap() {
        return handshakeRequest.getParameterMap();
    }

    @Override
    public String getQueryString() {
        return handshakeRequest.getQueryString();
    }

    @Override
    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }

    @Override
    public Principal getUserPrincipal() {
        return handshakeRequest.getUserPrincipal();
    }

    @Override
    public Set<Session> getOpenSessions() {
        // Asks the container by this session's endpoint path.
        return container.getOpenSessions(path);
    }
}
