// SKELETON: public contract of the session; bodies come later.
package jeus.websocket;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.*;

import jeus.servlet.engine.Context;
import jeus.websocket.server.WebSocketFrameReader;
import jeus.websocket.server.WebSocketHandShakeRequestImpl;
import jeus.websocket.server.WebSocketRemoteEndpointImplServer;
import jeus.websocket.server.WebSocketServerContainer;

public class WebSocketSession implements Session {

    public WebSocketSession(Endpoint localEndpoint, WebSocketRemoteEndpointImplServer remoteEndpoint,
            WebSocketServerContainer container, WebSocketHandShakeRequestImpl handshakeRequest,
            List<Extension> negotiatedExtensions, String subProtocol, Map<String, String> pathParameters,
            boolean secure, EndpointConfig endpointConfig, String loggablePeerInfo,
            Transformation transformation) throws DeploymentException {
    }

    public WebSocketFrameReader getWebSocketFrameReader() { return null; }
    public String getLoggableId() { return null; }
    public void updateLastActive() { }
    /** Closes the session when it has been idle longer than its max idle timeout. */
    public void checkExpiration() { }
    /** Id of the HTTP session that the handshake carried, or null. */
    public String getHttpSessionId() { return null; }
    public MessageHandler getTextMessageHandler() { return null; }
    public MessageHandler getBinaryMessageHandler() { return null; }
    public MessageHandler.Whole<PongMessage> getPongMessageHandler() { return null; }
    public Endpoint getLocalEndpoint() { return null; }
    public Context getContext() { return null; }
    /** A received close frame or a failure: closes once. */
    public void onClose(CloseReason closeReason) { }

    public WebSocketContainer getContainer() { return null; }
    public void addMessageHandler(MessageHandler handler) { }
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Whole<T> handler) { }
    public <T> void addMessageHandler(Class<T> clazz, MessageHandler.Partial<T> handler) { }
    public Set<MessageHandler> getMessageHandlers() { return null; }
    public void removeMessageHandler(MessageHandler handler) { }
    public String getProtocolVersion() { return null; }
    public String getNegotiatedSubprotocol() { return null; }
    public List<Extension> getNegotiatedExtensions() { return null; }
    public boolean isSecure() { return false; }
    public boolean isOpen() { return false; }
    public long getMaxIdleTimeout() { return 0; }
    public void setMaxIdleTimeout(long milliseconds) { }
    public void setMaxBinaryMessageBufferSize(int length) { }
    public int getMaxBinaryMessageBufferSize() { return 0; }
    public void setMaxTextMessageBufferSize(int length) { }
    public int getMaxTextMessageBufferSize() { return 0; }
    public RemoteEndpoint.Async getAsyncRemote() { return null; }
    public RemoteEndpoint.Basic getBasicRemote() { return null; }
    public String getId() { return null; }
    public void close() throws IOException { }
    /** Closes once: the close frame to the peer, onClose, then the connection. */
    public void close(CloseReason closeReason) throws IOException { }
    public URI getRequestURI() { return null; }
    public Map<String, List<String>> getRequestParameterMap() { return null; }
    public String getQueryString() { return null; }
    public Map<String, String> getPathParameters() { return null; }
    public Map<String, Object> getUserProperties() { return null; }
    public Principal getUserPrincipal() { return null; }
    public Set<Session> getOpenSessions() { return null; }
}
