/*
 * Performs the WebSocket opening handshake when a GET request carries an Upgrade header naming
 * websocket and its path matches an endpoint config. Any other request continues down the filter
 * chain. A matching request is checked in turn for version 13, a key and an accepted origin,
 * failing with 426, 400 or 403. The configurator then negotiates the subprotocol, may add response
 * headers and supplies the endpoint instance. Last, the filter writes the 101 response and passes
 * the collected state to the upgrade handler through preInit.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerEndpointConfig;

/** The opening handshake (RFC 6455 4.2) of the requests to an endpoint path. */
public class WebSocketHandShakeFilter implements Filter {

    private final WebSocketServerContainer container;

    public WebSocketHandShakeFilter(WebSocketServerContainer container) {
        this.container = container;
    }

    @Override
    public void init(FilterConfig filterConfig) { }

    @Override
    public void destroy() { }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Filled by container.match while it matches the path, then passed on to preInit.
        Map<String, String> pathParameters = new HashMap<>();
        HttpServletRequest httpServletRequest = request instanceof HttpServletRequest ? (HttpServletRequest) request : null;
        String upgrade = httpServletRequest == null || !"GET".equals(httpServletRequest.getMethod()) ? null
                : httpServletRequest.getHeader("Upgrade");
        // The test is a case-insensitive substring match, so "WebSocket" passes. The path is the
        // servlet path plus the path info, e.g. "/ws" + "/room/7" gives "/ws/room/7".
        ServerEndpointConfig serverEndpointConfig = upgrade == null || !upgrade.toLowerCase(Locale.ENGLISH).contains("websocket") ? null
                : container.match(httpServletRequest.getPathInfo() == null ? httpServletRequest.getServletPath()
                        : httpServletRequest.getServletPath() + httpServletRequest.getPathInfo(), pathParameters);
        if (serverEndpointConfig == null) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // Only the exact value "13" passes. The 426 reply advertises 13, and the chain is not
        // called.
        if (!"13".equals(httpServletRequest.getHeader("Sec-WebSocket-Version"))) {
            httpServletResponse.setStatus(426);
            httpServletResponse.setHeader("Sec-WebSocket-Version", "13");
            return;
        }
        String key = httpServletRequest.getHeader("Sec-WebSocket-Key");
        // Only the header's presence is checked; its value feeds the accept hash below.
        if (key == null) {
            httpServletResponse.sendError(400);
            return;
        }
        ServerEndpointConfig.Configurator configurator = serverEndpointConfig.getConfigurator();
        if (!configurator.checkOrigin(httpServletRequest.getHeader("Origin"))) {
            httpServletResponse.sendError(403);
            return;
        }
        // Repeated headers and comma lists are flattened: "chat, json" plus "xml" gives [chat,
        // json, xml], and blank entries are dropped.
        List<String> requested = Collections.list(httpServletRequest.getHeaders("Sec-WebSocket-Protocol")).stream()
                .flatMap(value -> Arrays.stream(value.split(","))).map(String::trim)
                .filter(protocol -> !protocol.isEmpty()).collect(Collectors.toList());
        // A null from the configurator becomes "", which below means no subprotocol header.
        String subProtocol = Objects.toString(configurator.getNegotiatedSubprotocol(serverEndpointConfig.getSubprotocols(), requested), "");
        WebSocketHandShakeRequestImpl handshakeRequest = new WebSocketHandShakeRequestImpl(httpServletRequest);
        WebSocketHandShakeResponseImpl handshakeResponse = new WebSocketHandShakeResponseImpl(new HashMap<>());
        // Headers the configurator puts into this map are added to the response after the fixed
        // ones.
        configurator.modifyHandshake(serverEndpointConfig, handshakeRequest, handshakeResponse);

        Endpoint endpoint;
        String accept;
        try {
            Object instance = configurator.getEndpointInstance(serverEndpointConfig.getEndpointClass());
            // An instance that is not an Endpoint is wrapped with the mapping the container holds
            // for its class.
            endpoint = instance instanceof Endpoint ? (Endpoint) instance
                    : new WebSocketPojoEndpoint(instance, container.pojoMappings.get(serverEndpointConfig.getEndpointClass()));
            // SHA-1 yields 20 bytes, which Base64 turns into 28 characters ending in one '='.
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (InstantiationException | NoSuchAlgorithmException e) {
            // Thrown before any status is set, so no 101 response goes out.
            throw new ServletException(e);
        }

        httpServletResponse.setStatus(101);
        httpServletResponse.setHeader("Upgrade", "websocket");
        httpServletResponse.setHeader("Connection", "Upgrade");
        httpServletResponse.setHeader("Sec-WebSocket-Accept", accept);
        if (!subProtocol.isEmpty()) {
            httpServletResponse.setHeader("Sec-WebSocket-Protocol", subProtocol);
        }
        // addHeader appends, so a name that was already set above gets a second value.
        handshakeResponse.getHeaders().forEach((name, values) -> values.forEach(value -> httpServletResponse.addHeader(name, value)));
        // The servlet container starts the upgraded connection only after this request is done, so
        // preInit passes the handler its state first, with an empty extension list.
        httpServletRequest.upgrade(WebSocketHttpUpgradeHandler.class).preInit(endpoint, serverEndpointConfig, container,
                handshakeRequest, Collections.emptyList(), subProtocol, null, pathParameters, httpServletRequest.isSecure());
    }
}
