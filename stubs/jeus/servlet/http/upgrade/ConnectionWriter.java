// Stand-in for the application server's writer of an upgraded connection.
package jeus.servlet.http.upgrade;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.util.handler.CompletionHandler;

public interface ConnectionWriter {
    void write(ByteBuffer[] data, long timeout, CompletionHandler<Void> completionHandler) throws IOException;
}
