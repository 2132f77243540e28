package app.net;

import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves hostnames through OkHttp's system DNS and turns any failure during lookup into an
 * UnknownHostException that keeps the original message.
 */
public class DnsResolver implements Dns {

    @Override
    public List lookup(String hostname) {
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (Exception e) {
            // sneakyThrow never returns, so the outer throw only satisfies the compiler. The new
            // exception copies just the message, so the original exception's type and stack are
            // not attached.
            throw sneakyThrow(new UnknownHostException(e.getMessage()));
        }
    }

    /**
     * 接口方法未声明受检异常，借泛型原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
