/*
 * Supplies a do-nothing HttpFilters, so subclasses override only the hooks they need.
 */
package cn.fenverel.phone.engine;

import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

public class HttpFiltersAdapter implements HttpFilters {

    @Override
    public String getSessionIdFromRequestAfterProxyToServerRequest(HttpRequest originalRequest) {
        // A null session id reaches the cookie hook with hasApiSession false, because
        // HttpFiltersSourceAdapter tests it with StringUtils.isNotEmpty.
        return null;
    }

    @Override
    public void doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(String sessionId, HttpRequest originalRequest, boolean hasApiSession) {
    }

    @Override
    public void cacheCookieFromHttpResponseBeforeServerToProxyResponse(String sessionId, String originalUri, String preferredHost, HttpResponse originalResponse) {
    }

    @Override
    public HttpObject proxyToClientResponse(HttpObject httpObject, HttpRequest originalRequest, String preferredHost) {
        // Returning the object unchanged passes the response to the client exactly as the server
        // sent it.
        return httpObject;
    }
}
