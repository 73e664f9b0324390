/*
 * Writes outgoing WebSocket data to a servlet output stream without blocking the caller on a
 * callback. The completion handler is told of success or failure before write returns, and the
 * timeout argument is not used.
 */
package jeus.websocket.server;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.ServletOutputStream;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.util.handler.CompletionHandler;

public class DefaultWebSocketWriter implements ConnectionWriter {
    ServletOutputStream outputStream;
    public DefaultWebSocketWriter(ServletOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void write(ByteBuffer[] data, long timeout, CompletionHandler<Void> completionHandler) throws IOException {
        try {
            // Locking on the stream keeps all buffers of one call together, so concurrent writers
            // through this stream cannot interleave their bytes.
            synchronized (outputStream) {
                for (ByteBuffer buffer : data) {
                    byte[] bytes = new byte[buffer.remaining()];
                    // get moves each buffer's position to its limit, so the caller's buffers are
                    // left consumed.
                    buffer.get(bytes);
                    outputStream.write(bytes);
                }
                outputStream.flush();
            }
        } catch (IOException e) {
            completionHandler.failed(e);
            return;
        }
        completionHandler.completed(null);
    }
}
