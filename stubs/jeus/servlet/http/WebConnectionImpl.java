// Stand-in for the application server's upgraded connection.
package jeus.servlet.http;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.servlet.*;
import javax.servlet.http.WebConnection;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.upgrade.WebtoBClientWriter;
import jeus.util.handler.CompletionHandler;

public class WebConnectionImpl implements WebConnection, ConnectionWriter {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final ServletSocket servletSocket;
    private final ConnectionWriter writer;

    public WebConnectionImpl(Socket socket, InputStream in, OutputStream out, ServletSocket servletSocket) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.servletSocket = servletSocket;
        writer = servletSocket instanceof WebtoBSocket ? new WebtoBClientWriter(this) : this;
    }

    public ConnectionWriter getConnectionWriter() { return writer; }
    public ServletSocket getServletSocket() { return servletSocket; }
    public ServletOutputStream getOutputStream() { return output(out); }

    public void setIdleTimeout(int timeout) {
        try {
            socket.setSoTimeout(timeout == Integer.MAX_VALUE ? 0 : timeout);
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed
        }
    }

    public void write(ByteBuffer[] data, long timeout, CompletionHandler<Void> handler) {
        try {
            synchronized (out) {
                for (ByteBuffer b : data) while (b.hasRemaining()) out.write(b.get());
                out.flush();
            }
        } catch (IOException e) {
            handler.failed(e);
            return;
        }
        handler.completed(null);
    }

    public ServletInputStream getInputStream() {
        return new ServletInputStream() {
            public int read() throws IOException { return in.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
    }

    static ServletOutputStream output(OutputStream out) {
        return new ServletOutputStream() {
            public void write(int b) throws IOException { out.write(b); }
            public void flush() throws IOException { out.flush(); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
    }
}
