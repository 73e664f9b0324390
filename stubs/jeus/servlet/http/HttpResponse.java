// SKELETON
package jeus.servlet.http;

public abstract class HttpResponse implements javax.servlet.http.HttpServletResponse {
}
