// Stand-in for the application server's descriptor of a web application.
package jeus.servlet.engine.descriptor;

public class ContextDescriptor {
    private final WebSocketDescriptor webSocketDescriptor;

    public ContextDescriptor(WebSocketDescriptor webSocketDescriptor) {
        this.webSocketDescriptor = webSocketDescriptor;
    }

    public WebSocketDescriptor getWebSocketDescriptor() {
        return webSocketDescriptor;
    }
}
