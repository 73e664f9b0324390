/*
 * Default handshake choices: it picks a subprotocol, negotiates no extensions and accepts any
 * origin, including an absent one. Each call to getEndpointInstance builds a new endpoint through
 * the class's public no-argument constructor.
 */
package jeus.websocket.server;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The platform default configurator, found by ServerEndpointConfig through META-INF/services.
 */
public class WebSocketDefaultServerEndpointConfigurator extends ServerEndpointConfig.Configurator {

    /** The first requested subprotocol that the endpoint offers, else "". */
    @Override
    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        // The requested order decides: supported [chat, json] and requested [json, chat] gives
        // "json".
        return requested.stream().filter(supported::contains).findFirst().orElse("");
    }

    @Override
    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        return new ArrayList<>();
    }

    @Override
    public boolean checkOrigin(String originHeaderValue) {
        return true;
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            // Any failure, such as a class with no public no-argument constructor, becomes an
            // InstantiationException that keeps the original as its cause.
            InstantiationException instantiationException = new InstantiationException(e.toString());
            instantiationException.initCause(e);
            throw instantiationException;
        }
    }
}
