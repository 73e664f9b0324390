// Stand-in for the application server's WebSocket section of web.xml.
package jeus.servlet.engine.descriptor;

public class WebSocketDescriptor {
}
