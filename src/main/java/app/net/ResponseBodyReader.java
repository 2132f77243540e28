package app.net;

import java.nio.charset.Charset;

import api.DownloadManager;
import md.d0_2;
import md.e0_2;
import zd.d_2;
import zd.f_2;

/**
 * Interceptor that passes the response text to handleBody and returns the response itself
 * unchanged.
 */
public abstract class ResponseBodyReader implements DownloadManager {

    /**
     * 处理返回的值
     *
     * @param body 返回 字符串
     * @return 用户自定义处理过后的 字符串
     */
    public abstract String handleBody(String body);

    /**
     * 读取返回数据
     *
     * @param response 数据
     * @return 可用数据
     */
    @Override
    public Object readResponse(Object response) {
        return readBody((d0_2) response);
    }

    /**
     * 读取返回数据
     *
     * @param response 数据
     * @return 可用数据
     */
    public d0_2 readBody(d0_2 response) {
        // With no response, handleBody still runs with null, so subclasses must accept null.
        if (response == null) {
            handleBody(null);
            return null;
        }
        e0_2 body = response.d();
        d_2 buffer = null;
        f_2 source = body.source();
        try{
            source.j0(Long.MAX_VALUE);
            buffer = source.a();
            // The text is always decoded as UTF-8, whatever charset the response declares.
            handleBody(buffer.clone().W(Charset.forName("UTF-8")));
        } finally {
            if (buffer != null) buffer.close();
        }
        return response;
    }
}
