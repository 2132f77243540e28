/*
 * Process-wide session state shared by the request builders, the response interceptors and
 * LoginResultLoader during a login. A Bundle holds the client cert, the server cert, the new-user
 * flag and form strings saved under request URLs. A separate map holds cookie-derived extras, and
 * callers reach the shared instance through getInstance.
 */
package account.api;

import android.os.Bundle;

import java.util.Map;

public class AccountSession {
    public Bundle bundle;
    /**
     * Null until setExtras is called, so getExtras can return null.
     */
    public Map map;

    public abstract static class SessionHolder {
        public static AccountSession instance = new AccountSession();

        public static AccountSession get() {
            return instance;
        }
    }

    public AccountSession() {
        this.bundle = new Bundle();
    }

    public static AccountSession getInstance() {
        return SessionHolder.get();
    }

    /**
     * The extras map is emptied in place, not dropped, so the map that was handed to setExtras is
     * emptied for its other holders too.
     */
    public void clear() {
        if (this.bundle != null) {
            this.bundle.clear();
        }
        if (this.map != null) {
            this.map.clear();
        }
    }

    public String getClientCert() {
        return this.bundle.getString("client_cer");
    }

    public String getServerCert() {
        return this.bundle.getString("server_cer");
    }

    public Map getExtras() {
        return this.map;
    }

    public String getString(String key) {
        return this.bundle.getString(key);
    }

    public boolean isNewUser() {
        // False when the flag has never been set.
        return this.bundle.getBoolean("is_new_user");
    }

    public void setClientCert(String cert) {
        this.bundle.putString("client_cer", cert);
    }

    public void setServerCert(String cert) {
        this.bundle.putString("server_cer", cert);
    }

    public void setExtras(Map extras) {
        this.map = extras;
    }

    public void putString(String key, String value) {
        this.bundle.putString(key, value);
    }

    public void remove(String key) {
        this.bundle.remove(key);
    }

    public void setNewUser(boolean newUser) {
        this.bundle.putBoolean("is_new_user", newUser);
    }
}
