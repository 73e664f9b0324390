// SKELETON
package jeus.servlet.http;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.WebConnection;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.http.upgrade.ConnectionWriter;

public class WebConnectionImpl implements WebConnection {
    public ConnectionWriter getConnectionWriter() { return null; }
    public void setIdleTimeout(int timeout) { }
    public ServletSocket getServletSocket() { return null; }
    public ServletInputStream getInputStream() { return null; }
    public ServletOutputStream getOutputStream() { return null; }
    public void close() { }
}
