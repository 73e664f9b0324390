package jeus.websocket.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.stream.Collectors;

import javax.servlet.*;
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

    public void init(FilterConfig c) { }

    public void destroy() { }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Map<String, String> pathParameters = new HashMap<>();
        HttpServletRequest req = request instanceof HttpServletRequest ? (HttpServletRequest) request : null;
        String upgrade = req == null || !"GET".equals(req.getMethod()) ? null : req.getHeader("Upgrade");
        ServerEndpointConfig sec = upgrade == null || !upgrade.toLowerCase(Locale.ENGLISH).contains("websocket") ? null
                : container.match(req.getPathInfo() == null ? req.getServletPath() : req.getServletPath() + req.getPathInfo(), pathParameters);
        if (sec == null) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse res = (HttpServletResponse) response;
        if (!"13".equals(req.getHeader("Sec-WebSocket-Version"))) {
            res.setStatus(426);
            res.setHeader("Sec-WebSocket-Version", "13");
            return;
        }
        String key = req.getHeader("Sec-WebSocket-Key");
        if (key == null) {
            res.sendError(400);
            return;
        }
        ServerEndpointConfig.Configurator configurator = sec.getConfigurator();
        if (!configurator.checkOrigin(req.getHeader("Origin"))) {
            res.sendError(403);
            return;
        }
        List<String> requested = Collections.list(req.getHeaders("Sec-WebSocket-Protocol")).stream()
                .flatMap(v -> Arrays.stream(v.split(","))).map(String::trim).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        String subProtocol = Objects.toString(configurator.getNegotiatedSubprotocol(sec.getSubprotocols(), requested), "");
        WebSocketHandShakeRequestImpl hsRequest = new WebSocketHandShakeRequestImpl(req);
        WebSocketHandShakeResponseImpl hsResponse = new WebSocketHandShakeResponseImpl(new HashMap<>());
        configurator.modifyHandshake(sec, hsRequest, hsResponse);

        Endpoint endpoint;
        String accept;
        try {
            Object instance = configurator.getEndpointInstance(sec.getEndpointClass());
            endpoint = instance instanceof Endpoint ? (Endpoint) instance
                    : new WebSocketPojoEndpoint(instance, container.pojoMappings.get(sec.getEndpointClass()));
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (InstantiationException | NoSuchAlgorithmException e) {
            throw new ServletException(e);
        }

        res.setStatus(101);
        res.setHeader("Upgrade", "websocket");
        res.setHeader("Connection", "Upgrade");
        res.setHeader("Sec-WebSocket-Accept", accept);
        if (!subProtocol.isEmpty()) {
            res.setHeader("Sec-WebSocket-Protocol", subProtocol);
        }
        hsResponse.getHeaders().forEach((name, values) -> values.forEach(v -> res.addHeader(name, v)));
        req.upgrade(WebSocketHttpUpgradeHandler.class).preInit(endpoint, sec, container, hsRequest,
                Collections.emptyList(), subProtocol, null, pathParameters, req.isSecure());
    }
}
