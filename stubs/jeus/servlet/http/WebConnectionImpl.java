// Stand-in for the application server's upgraded connection.
package jeus.servlet.http;

import java.io.*;
import java.net.Socket;

import javax.servlet.*;
import javax.servlet.http.WebConnection;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.upgrade.WebtoBClientWriter;
import jeus.websocket.server.DefaultWebSocketWriter;

public class WebConnectionImpl implements WebConnection {
    private final Socket socket;
    private final InputStream in;
    private final ServletOutputStream outputStream;
    private final ServletSocket servletSocket;
    private final ConnectionWriter writer;

    public WebConnectionImpl(Socket socket, InputStream in, OutputStream out, ServletSocket servletSocket) {
        this.socket = socket;
        this.in = in;
        this.outputStream = new ServletOutputStream() {
            public void write(int b) throws IOException { out.write(b); }
            public void flush() throws IOException { out.flush(); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        this.servletSocket = servletSocket;
        ConnectionWriter client = new DefaultWebSocketWriter(outputStream);
        writer = servletSocket instanceof WebtoBSocket ? new WebtoBClientWriter(client) : client;
    }

    public ConnectionWriter getConnectionWriter() { return writer; }
    public ServletSocket getServletSocket() { return servletSocket; }
    public ServletOutputStream getOutputStream() { return outputStream; }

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

    public ServletInputStream getInputStream() {
        return new ServletInputStream() {
            public int read() throws IOException { return in.read(); }
            public boolean isFinished() { return false; }
            public boolean isReady() { return true; }
            // Read and write listeners are ignored and isFinished is always false, so the Servlet
            // API's non-blocking I/O never starts.
            public void setReadListener(ReadListener l) { }
        };
    }
}
