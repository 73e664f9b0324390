// Stand-in for the application server's web application context, answered by a proxy.
package jeus.servlet.engine;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.*;
import javax.servlet.http.*;

import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.descriptor.ContextDescriptor;

public interface Context extends ServletContext {
    ContextDescriptor getContextDescriptor();
    WebModuleDeployer getWebModuleDeployer();
    void setWebSocketServerContainerManagementView(Object container);
    ClassLoader getContextLoader();
    HttpSession getSession(String id);
    HttpSession createSession();
    List<Filter> getFilters();
    List<ServletContextListener> getListeners();

    /** Filter mappings are not used: every filter runs for every request. */
    static Context create(ClassLoader loader, ContextDescriptor descriptor) {
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        Map<String, HttpSession> sessions = new ConcurrentHashMap<>();
        List<Filter> filters = new CopyOnWriteArrayList<>();
        List<ServletContextListener> listeners = new CopyOnWriteArrayList<>();
        List<HttpSessionListener> sessionListeners = new CopyOnWriteArrayList<>();
        return proxy(Context.class, (p, m, a) -> {
            Object last = a == null ? null : a[a.length - 1];
            switch (m.getName()) {
                case "getContextDescriptor": return descriptor;
                case "getWebModuleDeployer": return new WebModuleDeployer();
                case "getContextLoader": return loader;
                case "getFilters": return filters;
                case "getListeners": return listeners;
                case "getSession": return last == null ? null : sessions.get(last);
                case "createSession": return session(sessions, sessionListeners);
                case "getAttribute": return attributes.get(last);
                // Unlike ServletContext.setAttribute, a null value does not remove the attribute
                // here: the ConcurrentHashMap throws NullPointerException.
                case "setAttribute": return attributes.put((String) a[0], last);
                case "addFilter":
                    filters.add((Filter) instance(last, loader));
                    return proxy(FilterRegistration.Dynamic.class, (q, n, b) -> trivial(n));
                case "addListener":
                    Object l = instance(last, loader);
                    if (l instanceof ServletContextListener) listeners.add((ServletContextListener) l);
                    if (l instanceof HttpSessionListener) sessionListeners.add((HttpSessionListener) l);
                    return null;
                // Every other ServletContext method gives null, 0 or false, so getContextPath
                // returns null, which the Servlet API never does.
                default: return trivial(m);
            }
        });
    }

    static HttpSession session(Map<String, HttpSession> sessions, List<HttpSessionListener> listeners) {
        String id = UUID.randomUUID().toString();
        HttpSession s = proxy(HttpSession.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getId": case "toString": return id;
                case "invalidate":
                    if (sessions.remove(id) != null) {
                        listeners.forEach(l -> l.sessionDestroyed(new HttpSessionEvent((HttpSession) p)));
                    }
                    return null;
                // Session attributes are not kept: getAttribute always gives null, and a second
                // invalidate does nothing instead of throwing IllegalStateException as the Servlet
                // API does.
                default: return trivial(m);
            }
        });
        sessions.put(id, s);
        return s;
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    static Object trivial(Method m) {
        return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Object instance(Object o, ClassLoader loader) throws ClassNotFoundException {
        return o instanceof String ? newInstance(loader.loadClass((String) o)) : o instanceof Class ? newInstance((Class<?>) o) : o;
    }
}
