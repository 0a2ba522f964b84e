/*
 * Declares the hooks a product line applies to each proxied exchange. They derive a session id
 * from the request, cache and attach cookies on the way to the server, cache cookies from the
 * server's response, and rewrite what goes back to the client.
 */
package cn.fenverel.phone.engine;

import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

/** the hooks of a proxied exchange that a product line acts on */
public interface HttpFilters {

    String getSessionIdFromRequestAfterProxyToServerRequest(HttpRequest originalRequest);

    void doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(String sessionId, HttpRequest originalRequest, boolean hasApiSession);

    void cacheCookieFromHttpResponseBeforeServerToProxyResponse(String sessionId, String originalUri, String preferredHost, HttpResponse originalResponse);

    HttpObject proxyToClientResponse(HttpObject httpObject, HttpRequest originalRequest, String preferredHost);
}
