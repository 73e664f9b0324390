// SKELETON: public contract of the remote endpoint; bodies come later.
package jeus.websocket.server;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.http.WebConnection;
import javax.websocket.CloseReason;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.websocket.Transformation;

public class WebSocketRemoteEndpointImplServer {

    protected final ConnectionWriter writer;

    public WebSocketRemoteEndpointImplServer(WebConnection connection, ConnectionWriter writer,
            WebSocketServerContainer serverContainer) {
        this.writer = writer;
    }
    public void setTransformation(Transformation transformation) { }
    public RemoteEndpoint.Basic getBasic() { return null; }
    public RemoteEndpoint.Async getAsync() { return null; }
    /** Writes a close frame with the code and reason (cut to fit 125 bytes), waiting for it. */
    public void sendClose(CloseReason closeReason) throws IOException { }
    /** Closes the transformation and the connection, once. */
    public void close() { }
    /** Hands whole frames to the writer; the handler completes when the writer does. */
    protected void doWrite(SendHandler handler, ByteBuffer... buffers) { }
}
