/*
 * Holds a web application's WebSocket endpoints and open sessions. The constructor installs the
 * handshake filter and a once-a-second idle check. addEndpoint validates a path into a sortable
 * key and builds the method Mapping for annotated classes, and match picks the endpoint for a
 * request path in key order. Sessions are kept from registerSession until unregisterSession, so
 * the idle check, getOpenSessions and the bulk closes see exactly those. After failDeployment, no
 * endpoint is served or accepted.
 */
package jeus.websocket.server;

import static jeus.websocket.logger.message.JeusMessage_WebSocketServer.*;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Extension;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import jeus.util.message.JeusMessageBundles;
import jeus.websocket.WebSocketSession;

public class WebSocketServerContainer implements ServerContainer {

    private final ServletContext servletContext;
    private volatile boolean failed;
    /** By key(path), last first: for one length, exact paths, then literal segments leftmost. */
    private final Map<String, ServerEndpointConfig> endpoints = new ConcurrentSkipListMap<>(Collections.reverseOrder());
    /**
     * Annotated classes are scanned here when added, so invalid event methods make addEndpoint
     * throw.
     */
    final Map<Class<?>, WebSocketPojoEndpoint.Mapping> pojoMappings = new ConcurrentHashMap<>();
    /**
     * Maps each registered session to the path it was registered under.
     */
    private final Map<WebSocketSession, String> sessions = new ConcurrentHashMap<>();
    /**
     * A daemon timer, so it does not keep the JVM alive; destroy cancels it.
     */
    private final Timer timer = new Timer("WebSocketIdleCheck", true);
    /**
     * Copied by each new remote endpoint; -1 leaves its blocking sends without a deadline.
     */
    private long asyncSendTimeout = -1;
    private long maxIdleTimeout;
    private int maxBinaryMessageBufferSize = 8192;
    private int maxTextMessageBufferSize = 8192;

    /** Registers the opening handshake filter on the context. */
    public WebSocketServerContainer(ServletContext servletContext) {
        this.servletContext = servletContext;
        // addFilter returns null when a filter of this name is already registered, and then no
        // mapping is added. Otherwise the filter sees every REQUEST dispatch, after the filters
        // the application declares.
        FilterRegistration.Dynamic filterRegistration = servletContext.addFilter("WebSocketHandShakeFilter",
                new WebSocketHandShakeFilter(this));
        if (filterRegistration != null) {
            filterRegistration.setAsyncSupported(true);
            filterRegistration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs every second, starting one second after construction.
                for (WebSocketSession webSocketSession : sessions.keySet()) {
                    try {
                        webSocketSession.checkExpiration();
                    } catch (RuntimeException e) {
                        // the next session still gets its check
                    }
                }
            }
        }, 1000, 1000);
    }

    public ServletContext getServletContext() { return servletContext; }

    /** Serves no endpoint, and addEndpoint throws DeploymentException from now on. */
    public synchronized void failDeployment() {
        // Synchronized with addEndpoint, so a concurrent registration either lands before the
        // clear or sees the flag.
        failed = true;
        endpoints.clear();
    }

    @Override
    public synchronized void addEndpoint(ServerEndpointConfig serverEndpointConfig) throws DeploymentException {
        if (failed) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0060));
        }
        Class<?> endpointClass = serverEndpointConfig.getEndpointClass();
        // Validating the path first makes a malformed path fail before the class is scanned.
        String key = key(serverEndpointConfig.getPath());
        if (!Endpoint.class.isAssignableFrom(endpointClass)) {
            pojoMappings.put(endpointClass, new WebSocketPojoEndpoint.Mapping(endpointClass));
        }
        // Two templates that differ only in parameter names share a key, e.g. /a/{x} and /a/{y},
        // so the second is rejected.
        if (endpoints.putIfAbsent(key, serverEndpointConfig) != null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0063, serverEndpointConfig.getPath()));
        }
    }

    @Override
    public void addEndpoint(Class<?> pojo) throws DeploymentException {
        addEndpoint(pojo, false);
    }

    public void addEndpoint(Class<?> pojo, boolean fromScan) throws DeploymentException {
        ServerEndpoint serverEndpoint = pojo.getAnnotation(ServerEndpoint.class);
        if (serverEndpoint == null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0061, pojo.getName()));
        }
        key(serverEndpoint.value()); // a bad path: the builder would throw IllegalStateException
        ServerEndpointConfig.Configurator configurator = null;
        // Leaving the annotation's configurator at its default gives null here; any other class
        // needs an accessible no-argument constructor.
        if (serverEndpoint.configurator() != ServerEndpointConfig.Configurator.class) {
            try {
                configurator = serverEndpoint.configurator().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(_0064, serverEndpoint.configurator().getName()), e);
            }
        }
        addEndpoint(ServerEndpointConfig.Builder.create(pojo, serverEndpoint.value())
                .subprotocols(Arrays.asList(serverEndpoint.subprotocols())).configurator(configurator).build());
    }

    /** Rank + " " + shape of a URI template, e.g. "10 /a/{}" for /a/{x}. */
    private static String key(String path) throws DeploymentException {
        StringBuilder rank = new StringBuilder();
        StringBuilder shape = new StringBuilder();
        Set<String> names = new HashSet<>();
        // String.valueOf turns a null path into "null", which fails the leading-slash check like
        // any relative path.
        boolean valid = String.valueOf(path).startsWith("/");
        // The -1 limit keeps trailing empty segments, so "/a/" keys as "11 /a/", distinct from
        // "/a" with "1 /a".
        for (String segment : valid ? path.substring(1).split("/", -1) : new String[0]) {
            boolean parameter = segment.matches("\\{[^{}]+\\}");
            // A parameter segment is a whole {name} with no inner braces and a name not used
            // before in this path; a literal segment may contain no brace at all.
            valid &= parameter ? names.add(segment) : !segment.matches(".*[{}].*");
            rank.append(parameter ? '0' : '1');
            shape.append('/').append(parameter ? "{}" : segment);
        }
        if (!valid) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0062, path));
        }
        return rank + " " + shape;
    }

    /** The endpoint of a request path, or null; fills pathParameters with the template's values. */
    ServerEndpointConfig match(String path, Map<String, String> pathParameters) {
        // Segment 0 is the empty text before the leading slash in both paths, so it matches as a
        // literal.
        String[] segments = path.split("/", -1);
        for (ServerEndpointConfig serverEndpointConfig : endpoints.values()) {
            String[] templateSegments = serverEndpointConfig.getPath().split("/", -1);
            // Cleared for each candidate, so values captured by a template that failed later do
            // not carry over.
            pathParameters.clear();
            int i = 0;
            // Templates with a different segment count are skipped without comparing; a parameter
            // matches any request segment, an empty one included.
            for (; templateSegments.length == segments.length && i < templateSegments.length; i++) {
                if (templateSegments[i].startsWith("{")) {
                    pathParameters.put(templateSegments[i].substring(1, templateSegments[i].length() - 1), segments[i]);
                } else if (!templateSegments[i].equals(segments[i])) {
                    break;
                }
            }
            // Only a full pass over the template leaves i at its length.
            if (i == templateSegments.length) {
                return serverEndpointConfig;
            }
        }
        return null;
    }

    /** Keeps an open session under its path (and its HTTP session id) until it unregisters. */
    public void registerSession(String path, WebSocketSession session) {
        // onOpen may have closed (and unregistered) it
        if (session.isOpen()) {
            sessions.put(session, path);
        }
    }

    public void unregisterSession(WebSocketSession session) {
        sessions.remove(session);
    }

    public Set<Session> getOpenSessions(String path) {
        // Returns a snapshot; a session unregistered during the scan maps to null and is left out.
        return Collections.unmodifiableSet(sessions.keySet().stream()
                .filter(webSocketSession -> path.equals(sessions.get(webSocketSession))).collect(Collectors.toSet()));
    }

    /** An HTTP session ended: closes the WebSocket sessions opened under it with 1008. */
    public void closeAuthenticatedSession(String httpSessionId) {
        close(httpSessionId, new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, JeusMessageBundles.getMessage(_0067)));
    }

    /** The web application stops: closes every open session with 1001. */
    public void destroy() {
        // Cancelled first so that no further idle checks are scheduled.
        timer.cancel();
        close(null, new CloseReason(CloseReason.CloseCodes.GOING_AWAY, JeusMessageBundles.getMessage(_0068)));
    }

    /** Closes the sessions of an HTTP session id, or all for null. */
    private void close(String httpSessionId, CloseReason closeReason) {
        // The key set is weakly consistent, so sessions that unregister while being closed do not
        // disturb the loop.
        for (WebSocketSession webSocketSession : sessions.keySet()) {
            // A session whose HTTP session id is null is closed only when all sessions are closed.
            if (httpSessionId == null || httpSessionId.equals(webSocketSession.getHttpSessionId())) {
                try {
                    webSocketSession.close(closeReason);
                } catch (IOException e) {
                    // the connection is gone already
                }
            }
        }
    }

    @Override
    public long getDefaultAsyncSendTimeout() { return asyncSendTimeout; }
    @Override
    public void setAsyncSendTimeout(long timeout) { asyncSendTimeout = timeout; }
    /**
     * Client connections are not supported by this server container.
     */
    @Override
    public Session connectToServer(Object annotatedEndpointInstance, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    @Override
    public Session connectToServer(Class<?> annotatedEndpointClass, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    @Override
    public Session connectToServer(Endpoint endpointInstance, ClientEndpointConfig clientEndpointConfig, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    @Override
    public Session connectToServer(Class<? extends Endpoint> endpointClass, ClientEndpointConfig clientEndpointConfig, URI path) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    @Override
    public long getDefaultMaxSessionIdleTimeout() { return maxIdleTimeout; }
    @Override
    public void setDefaultMaxSessionIdleTimeout(long timeout) { maxIdleTimeout = timeout; }
    @Override
    public int getDefaultMaxBinaryMessageBufferSize() { return maxBinaryMessageBufferSize; }
    @Override
    public void setDefaultMaxBinaryMessageBufferSize(int max) { maxBinaryMessageBufferSize = max; }
    @Override
    public int getDefaultMaxTextMessageBufferSize() { return maxTextMessageBufferSize; }
    @Override
    public void setDefaultMaxTextMessageBufferSize(int max) { maxTextMessageBufferSize = max; }
    /**
     * No WebSocket extensions are offered.
     */
    @Override
    public Set<Extension> getInstalledExtensions() { return Collections.emptySet(); }
}
