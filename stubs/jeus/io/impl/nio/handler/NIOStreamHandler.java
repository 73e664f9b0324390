// Stand-in for the application server's NIO stream handler: an upgraded connection's reader.
package jeus.io.impl.nio.handler;

import java.io.*;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.*;
import jeus.servlet.connection.UpgradeHandler;

public class NIOStreamHandler implements StreamHandler {
    private boolean busy;

    public synchronized void notifyMessageProcessDone() {
        busy = false;
        notifyAll();
    }

    /** After a busy message waits for the notify; after a done one (a failure) reads more. */
    public void read(InputStream in, UpgradeHandler handler) throws Exception {
        Buffer buffer = new Buffer(ByteBuffer.allocate(16384));
        ByteBuffer b = buffer.getByteBuffer();
        for (int n = 0; n >= 0; ) {
            if (!b.hasRemaining()) {
                b.compact(); // a failed parse leaves the buffer flipped
            }
            try {
                n = in.read(b.array(), b.position(), b.remaining());
                b.position(b.position() + Math.max(n, 0));
            } catch (IOException e) {
                n = -1;
            }
            if (n < 0) buffer.setEndOfStream();
            for (ParseResult r; (r = handler.process(buffer)) == null || r.getType() != ParseResult.Type.UNDERFLOW; ) {
                if (r == null) continue;
                boolean done = r.getType() == ParseResult.Type.DONE;
                busy = !done;
                handler.dispatch(r.getMessage(), this);
                if (done) break;
                synchronized (this) {
                    while (busy) wait();
                }
            }
        }
    }
}
