package app.net;

import java.util.List;

import app.net.HttpEngine;
import api.LoginCallback;
import api.ResultParser;
import api.RequestBuilder;
import app.network.Interceptor;

/**
 * Mutable holder for one request's URL, body, method code, parser, interceptors and callback. A
 * RequestBuilder subclass fills these fields and the engine reads them when it executes. The
 * engine reference ties the request back to the HttpEngine that created it.
 */
public abstract class HttpRequest implements RequestBuilder {
    /**
     * 请求地址
     */
    public String url;
    /**
     * 请求体
     */
    public Object body;
    /**
     * 请求类型
     */
    public int method;
    /**
     * 解析器
     */
    public ResultParser parser;
    /**
     * 拦截器
     */
    public List<Interceptor> interceptors;

    /**
     * 请求回调
     */
    public LoginCallback callback;

    /**
     * 请求执行
     */
    public HttpEngine engine;

    public HttpRequest(HttpEngine engine) {
        this.engine = engine;
    }

}
