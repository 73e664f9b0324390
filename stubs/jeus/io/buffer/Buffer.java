// Stand-in for the application server's NIO buffer; it knows when the peer's stream ended.
package jeus.io.buffer;

import java.io.EOFException;
import java.nio.ByteBuffer;

public class Buffer {
    private final ByteBuffer buf;
    private boolean endOfStream;

    public Buffer(ByteBuffer buf) { this.buf = buf; }
    public ByteBuffer getByteBuffer() { return buf; }
    public void setEndOfStream() { endOfStream = true; }

    public Buffer flip() throws EOFException {
        if (endOfStream) {
            throw new EOFException("end of stream");
        }
        buf.flip();
        return this;
    }

    public Buffer compact() { buf.compact(); return this; }
    public int remaining() { return buf.remaining(); }
    public boolean hasRemaining() { return buf.hasRemaining(); }
    public byte get() { return buf.get(); }
    public Buffer get(byte[] dst) { buf.get(dst); return this; }
    public int position() { return buf.position(); }
    public Buffer position(int position) { buf.position(position); return this; }
}
