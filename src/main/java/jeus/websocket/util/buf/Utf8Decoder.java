package jeus.websocket.util.buf;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * A UTF-8 decoder that leaves an incomplete sequence at the end of its input for the next call.
 * The JDK's decoder does the work; errors are handed up to this decoder's own actions.
 */
public class Utf8Decoder extends CharsetDecoder {

    private final CharsetDecoder jdkDecoder = StandardCharsets.UTF_8.newDecoder();

    public Utf8Decoder() {
        super(StandardCharsets.UTF_8, 1.0f, 1.0f);
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        return jdkDecoder.decode(in, out, false);
    }

    @Override
    protected void implReset() {
        jdkDecoder.reset();
    }
}
