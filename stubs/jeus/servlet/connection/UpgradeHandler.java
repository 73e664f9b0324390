// Stand-in for the application server's handler of an upgraded connection's bytes.
package jeus.servlet.connection;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;

public abstract class UpgradeHandler {
    public abstract ParseResult process(Buffer buffer) throws IOException;

    public abstract HttpResponse upgrade(NIOStreamHandler streamHandler, HttpRequest request) throws IOException;

    public abstract void dispatch(Object message, StreamHandler reader);
}
