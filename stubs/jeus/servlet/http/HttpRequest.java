// SKELETON
package jeus.servlet.http;

public abstract class HttpRequest implements javax.servlet.http.HttpServletRequest {
}
