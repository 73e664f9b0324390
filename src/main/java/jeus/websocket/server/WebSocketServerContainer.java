// SKELETON: public contract of the container; bodies come later.
package jeus.websocket.server;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.websocket.*;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import jeus.websocket.WebSocketSession;

public class WebSocketServerContainer implements ServerContainer {

    /** Registers the opening handshake filter on the context. */
    public WebSocketServerContainer(ServletContext servletContext) { }
    public ServletContext getServletContext() { return null; }
    /** addEndpoint throws DeploymentException from now on. */
    public void failDeployment() { }
    public void addEndpoint(ServerEndpointConfig sec) throws DeploymentException { }
    public void addEndpoint(Class<?> pojo) throws DeploymentException { }
    public void addEndpoint(Class<?> pojo, boolean fromScan) throws DeploymentException { }
    /** Keeps an open session under its path (and its HTTP session id) until it unregisters. */
    public void registerSession(String path, WebSocketSession session) { }
    public void unregisterSession(WebSocketSession session) { }
    public Set<Session> getOpenSessions(String path) { return null; }
    /** An HTTP session ended: closes the WebSocket sessions opened under it with 1008. */
    public void closeAuthenticatedSession(String httpSessionId) { }
    /** The web application stops: closes every open session with 1001. */
    public void destroy() { }

    public long getDefaultAsyncSendTimeout() { return 0; }
    public void setAsyncSendTimeout(long timeout) { }
    public Session connectToServer(Object endpoint, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public Session connectToServer(Endpoint endpoint, ClientEndpointConfig clientEndpointConfiguration, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public Session connectToServer(Class<? extends Endpoint> endpoint, ClientEndpointConfig clientEndpointConfiguration, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public long getDefaultMaxSessionIdleTimeout() { return 0; }
    public void setDefaultMaxSessionIdleTimeout(long timeout) { }
    public int getDefaultMaxBinaryMessageBufferSize() { return 0; }
    public void setDefaultMaxBinaryMessageBufferSize(int max) { }
    public int getDefaultMaxTextMessageBufferSize() { return 0; }
    public void setDefaultMaxTextMessageBufferSize(int max) { }
    public Set<Extension> getInstalledExtensions() { return null; }
}
