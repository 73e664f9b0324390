package jeus.websocket.server;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The platform default configurator, found by ServerEndpointConfig through META-INF/services.
 */
public class WebSocketDefaultServerEndpointConfigurator extends ServerEndpointConfig.Configurator {

    /** The first requested subprotocol that the endpoint offers, else "". */
    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        return requested.stream().filter(supported::contains).findFirst().orElse("");
    }

    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        return new ArrayList<>();
    }

    public boolean checkOrigin(String originHeaderValue) {
        return true;
    }

    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) { }

    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            InstantiationException ie = new InstantiationException(e.toString());
            ie.initCause(e);
            throw ie;
        }
    }
}
