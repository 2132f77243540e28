package app.account;

/**
 * User-Agent of the account requests: the platform's HTTP agent.
 */
public abstract class UserAgentProvider {
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent == null || agent.isEmpty() ? "Dalvik/2.1.0 (Linux; Android)" : agent;
    }
}
