package jeus.websocket.server;

import static jeus.websocket.logger.message.JeusMessage_WebSocketServer.*;

import java.io.IOException;
import java.net.URI;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.websocket.*;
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
    final Map<Class<?>, WebSocketPojoEndpoint.Mapping> pojoMappings = new ConcurrentHashMap<>();
    private final Map<WebSocketSession, String> sessions = new ConcurrentHashMap<>();
    private final Timer timer = new Timer("WebSocketIdleCheck", true);
    private long asyncSendTimeout = -1;
    private long maxIdleTimeout;
    private int maxBinary = 8192;
    private int maxText = 8192;

    /** Registers the opening handshake filter on the context. */
    public WebSocketServerContainer(ServletContext servletContext) {
        this.servletContext = servletContext;
        FilterRegistration.Dynamic r = servletContext.addFilter("WebSocketHandShakeFilter", new WebSocketHandShakeFilter(this));
        if (r != null) {
            r.setAsyncSupported(true);
            r.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");
        }
        timer.schedule(new TimerTask() {
            public void run() {
                for (WebSocketSession s : sessions.keySet()) {
                    try {
                        s.checkExpiration();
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
        failed = true;
        endpoints.clear();
    }

    public synchronized void addEndpoint(ServerEndpointConfig sec) throws DeploymentException {
        if (failed) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0060));
        }
        Class<?> c = sec.getEndpointClass();
        String key = key(sec.getPath());
        if (!Endpoint.class.isAssignableFrom(c)) {
            pojoMappings.put(c, new WebSocketPojoEndpoint.Mapping(c));
        }
        if (endpoints.putIfAbsent(key, sec) != null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0063, sec.getPath()));
        }
    }

    public void addEndpoint(Class<?> pojo) throws DeploymentException {
        addEndpoint(pojo, false);
    }

    public void addEndpoint(Class<?> pojo, boolean fromScan) throws DeploymentException {
        ServerEndpoint a = pojo.getAnnotation(ServerEndpoint.class);
        if (a == null) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0061, pojo.getName()));
        }
        key(a.value()); // a bad path: the builder would throw IllegalStateException
        ServerEndpointConfig.Configurator configurator = null;
        if (a.configurator() != ServerEndpointConfig.Configurator.class) {
            try {
                configurator = a.configurator().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(_0064, a.configurator().getName()), e);
            }
        }
        addEndpoint(ServerEndpointConfig.Builder.create(pojo, a.value())
                .subprotocols(Arrays.asList(a.subprotocols())).configurator(configurator).build());
    }

    /** Rank + " " + shape of a URI template, e.g. "10 /a/{}" for /a/{x}. */
    private static String key(String path) throws DeploymentException {
        StringBuilder rank = new StringBuilder(), shape = new StringBuilder();
        Set<String> names = new HashSet<>();
        boolean valid = String.valueOf(path).startsWith("/");
        for (String s : valid ? path.substring(1).split("/", -1) : new String[0]) {
            boolean param = s.matches("\\{[^{}]+\\}");
            valid &= param ? names.add(s) : !s.matches(".*[{}].*");
            rank.append(param ? '0' : '1');
            shape.append('/').append(param ? "{}" : s);
        }
        if (!valid) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_0062, path));
        }
        return rank + " " + shape;
    }

    /** The endpoint of a request path, or null; fills params with the template's values. */
    ServerEndpointConfig match(String path, Map<String, String> params) {
        String[] segs = path.split("/", -1);
        for (ServerEndpointConfig t : endpoints.values()) {
            String[] ts = t.getPath().split("/", -1);
            params.clear();
            int i = 0;
            for (; ts.length == segs.length && i < ts.length; i++) {
                if (ts[i].startsWith("{")) {
                    params.put(ts[i].substring(1, ts[i].length() - 1), segs[i]);
                } else if (!ts[i].equals(segs[i])) {
                    break;
                }
            }
            if (i == ts.length) {
                return t;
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
        return Collections.unmodifiableSet(sessions.keySet().stream()
                .filter(s -> path.equals(sessions.get(s))).collect(Collectors.toSet()));
    }

    /** An HTTP session ended: closes the WebSocket sessions opened under it with 1008. */
    public void closeAuthenticatedSession(String httpSessionId) {
        close(httpSessionId, new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, JeusMessageBundles.getMessage(_0067)));
    }

    /** The web application stops: closes every open session with 1001. */
    public void destroy() {
        timer.cancel();
        close(null, new CloseReason(CloseReason.CloseCodes.GOING_AWAY, JeusMessageBundles.getMessage(_0068)));
    }

    /** Closes the sessions of an HTTP session id, or all for null. */
    private void close(String httpSessionId, CloseReason closeReason) {
        for (WebSocketSession s : sessions.keySet()) {
            if (httpSessionId == null || httpSessionId.equals(s.getHttpSessionId())) {
                try {
                    s.close(closeReason);
                } catch (IOException e) {
                    // the connection is gone already
                }
            }
        }
    }

    public long getDefaultAsyncSendTimeout() { return asyncSendTimeout; }
    public void setAsyncSendTimeout(long timeout) { asyncSendTimeout = timeout; }
    public Session connectToServer(Object e, URI u) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public Session connectToServer(Class<?> e, URI u) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public Session connectToServer(Endpoint e, ClientEndpointConfig c, URI u) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public Session connectToServer(Class<? extends Endpoint> e, ClientEndpointConfig c, URI u) throws DeploymentException, IOException { throw new UnsupportedOperationException(); }
    public long getDefaultMaxSessionIdleTimeout() { return maxIdleTimeout; }
    public void setDefaultMaxSessionIdleTimeout(long timeout) { maxIdleTimeout = timeout; }
    public int getDefaultMaxBinaryMessageBufferSize() { return maxBinary; }
    public void setDefaultMaxBinaryMessageBufferSize(int max) { maxBinary = max; }
    public int getDefaultMaxTextMessageBufferSize() { return maxText; }
    public void setDefaultMaxTextMessageBufferSize(int max) { maxText = max; }
    public Set<Extension> getInstalledExtensions() { return Collections.emptySet(); }
}
