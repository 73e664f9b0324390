// Example endpoint for the stand-in server: echoes each text.
package example;

import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/echo")
public class EchoEndpoint {
    @OnMessage
    public String echo(String text) {
        return text;
    }
}
