// Stand-in for the application server: a web application on 127.0.0.1, a thread per connection.
package jeus.servlet.engine;

import java.io.*;
import java.lang.annotation.Annotation;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.*;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.http.*;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.descriptor.*;
import jeus.servlet.http.*;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.upgrade.*;
import jeus.websocket.server.WebSocketServletContainerInitializer;

public class StandInServer {
    private final Context context = Context.create(Thread.currentThread().getContextClassLoader(),
            new ContextDescriptor(new WebSocketDescriptor()));
    private final Map<Closeable, Object> open = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final boolean front;
    private final ServerSocket server;

    /** Arguments: port (0: any) [--front] class names; prints the bound port. */
    public static void main(String[] args) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        for (String a : args) if (a.contains(".")) classes.add(Class.forName(a));
        StandInServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).contains("--front"), classes.toArray(new Class<?>[0]));
        // Stopping the program stops the web application.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.getPort());
        Thread.currentThread().join();
    }

    public static StandInServer start(int port, boolean front, Class<?>... classes) throws Exception {
        return new StandInServer(port, front, classes);
    }

    private StandInServer(int port, boolean front, Class<?>... classes) throws Exception {
        this.front = front;
        ServletContainerInitializer sci = new WebSocketServletContainerInitializer();
        Set<Class<?>> handled = new HashSet<>();
        for (Class<?> c : classes) {
            // Only classes from the given list can match, and with no match onStartup gets an
            // empty set where the Servlet API passes null.
            for (Class<?> t : sci.getClass().getAnnotation(HandlesTypes.class).value()) {
                if (t.isAnnotation() ? c.isAnnotationPresent(t.asSubclass(Annotation.class)) : t.isAssignableFrom(c)) handled.add(c);
            }
        }
        sci.onStartup(handled, context);
        for (Class<?> c : classes) {
            if (ServletContextListener.class.isAssignableFrom(c)) context.addListener(c.asSubclass(ServletContextListener.class));
        }
        for (ServletContextListener l : context.getListeners()) l.contextInitialized(new ServletContextEvent(context));
        for (Filter f : context.getFilters()) {
            // This FilterConfig answers only getServletContext; getFilterName and init parameters
            // give null, though a servlet container always gives a filter name.
            f.init(Context.proxy(FilterConfig.class, (p, m, a) -> m.getName().equals("getServletContext") ? context : null));
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.put(s, s);
                    executor.execute(() -> serve(s));
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    public int getPort() { return server.getLocalPort(); }
    public Context getContext() { return context; }

    public void stop() {
        if (!server.isClosed()) {
            close(server);
            List<ServletContextListener> listeners = context.getListeners();
            // Listeners are destroyed in reverse order as in the Servlet API, but Filter.destroy
            // is never called, unlike in a servlet container.
            for (int i = listeners.size(); i-- > 0; ) listeners.get(i).contextDestroyed(new ServletContextEvent(context));
            open.keySet().forEach(this::close);
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            HttpResponse res = new HttpResponse();
            HttpRequest req = new HttpRequest(context, s, in, res);
            filter(0, req, res);
            HttpUpgradeHandler up = req.getUpgradeHandler();
            res.writeTo(out, up != null);
            if (up != null && open.replace(s, s, up)) {
                ServletSocket ss = front ? new WebtoBSocket() : new ServletSocket(executor);
                WebConnectionImpl c = new WebConnectionImpl(s, in, out, ss);
                up.init(c);
                new NIOStreamHandler().read(in, front ? WriteManager.getInstance().removeUpgradeHandler(
                        ((WebtoBClientWriter) c.getConnectionWriter()).getInternalClientId()) : ss.getUpgradeHandler());
            }
        } catch (Exception e) {
            Logger.getLogger("jeus.servlet").log(Level.FINE, "connection ended", e);
        } finally {
            close(s);
        }
    }

    /**
     * A request that every filter passes on ends in 404 here, since no servlets are mapped.
     */
    private void filter(int i, ServletRequest req, ServletResponse res) throws IOException, ServletException {
        if (i < context.getFilters().size()) {
            context.getFilters().get(i).doFilter(req, res, (q, r) -> filter(i + 1, q, r));
        } else {
            ((HttpServletResponse) res).sendError(404);
        }
    }

    private void close(Closeable s) {
        Object up = open.remove(s);
        try (Closeable c = s) {
            if (up instanceof HttpUpgradeHandler) ((HttpUpgradeHandler) up).destroy();
        } catch (Exception e) {
            // closed
        }
    }
}
