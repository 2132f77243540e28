package app.net;

import java.io.IOException;
import java.nio.charset.Charset;

import app.network.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Interceptor that passes the response text to handleBody and returns the response itself
 * unchanged.
 */
public abstract class ResponseBodyReader implements Interceptor<Request, Response> {

    /**
     * 处理返回的值
     *
     * @param body 返回 字符串
     * @return 用户自定义处理过后的 字符串
     */
    public abstract String handleBody(String body);

    /**
     * Request hook: subclasses return a changed request, null keeps the request as it is.
     */
    public Request addHeaders(Request request) {
        return null;
    }

    @Override
    public Request onRequest(Request request) {
        return addHeaders(request);
    }

    /**
     * 读取返回数据
     *
     * @param response 数据
     * @return 可用数据
     */
    @Override
    public Response onResponse(Response response) throws IOException {
        return readBody(response);
    }

    /**
     * 读取返回数据
     *
     * @param response 数据
     * @return 可用数据
     */
    public Response readBody(Response response) throws IOException {
        // With no response, handleBody still runs with null, so subclasses must accept null.
        if (response == null) {
            handleBody(null);
            return null;
        }
        ResponseBody body = response.body();
        Buffer buffer = null;
        BufferedSource source = body.source();
        try{
            source.request(Long.MAX_VALUE);
            buffer = source.getBuffer();
            // The text is always decoded as UTF-8, whatever charset the response declares.
            handleBody(buffer.clone().readString(Charset.forName("UTF-8")));
        } finally {
            if (buffer != null) buffer.close();
        }
        return response;
    }
}
