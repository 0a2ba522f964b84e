/*
 * Contract for a project that collects apis and keeps per-session cookies for proxied traffic. It
 * also rewrites html responses so that root-relative media urls still work through the proxy.
 */
package cn.fenverel.phone.project;

import cn.fenverel.phone.api.Api;

import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.net.URISyntaxException;
import java.nio.charset.Charset;

public interface Project {

  public void addApi(Api api);

  public void doCacheCookieFromAndAttachCookieToHttpRequest(String sessionId, String uri, HttpRequest request, boolean hasApiSession);

  public void cacheCookieFromHttpResponse(String sessionId, String uri, String preferredHost, HttpResponse response, boolean hasApiSession) throws URISyntaxException;

  public HttpObject fixMediaUrlsTobeFullPath4RspIfNecessary(HttpObject httpObject, HttpRequest request, String preferredHost, Charset charset);

}
