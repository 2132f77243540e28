/*
 * Maps one account row between a Cursor, the object's public fields and ContentValues, and writes
 * it through the ContentResolver at DbProvider's content URI. save deletes every row before it
 * inserts, so the table holds only the account just saved. markLoggedOut changes the row in place
 * and clear drops it. Each write resets DbProvider.loggedIn to null so that a value kept there
 * does not outlive the row. fromCursor and toValues use the same column names and must be changed
 * together.
 */
package app.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.n.account.core.data.DbProvider;

/**
 * The signed-in account as stored in DbProvider's account table. One row is kept; ac_status 4
 * marks it logged in. publicKey is the server key, sessionKey the client key ("cr") of the login,
 * and credentialState 1 means both are usable for signing.
 */
public class Account {
    public long localId;
    public String supaNo;
    public String uid;
    public int accountType;
    public String nickName;
    public String pictureUrl;
    public String bgPicture;
    public String accessToken;
    public int status;
    public int credentialState;
    public String sid;
    public String identity;
    public long serverTime;
    public String random;
    public String sourceApp;
    public String webToken;
    public String psu;
    public String psf;
    public String publicKey;
    public String sessionKey;
    public String authInfo;

    public static Account fromCursor(Cursor cursor) {
        Account account = new Account();
        // The cursor must be on a row, and every column must be in its projection; a missing one
        // throws IllegalArgumentException from getColumnIndexOrThrow.
        account.localId = cursor.getLong(cursor.getColumnIndexOrThrow(DbProvider.COLUMN_ID));
        account.supaNo = cursor.getString(cursor.getColumnIndexOrThrow("supa_no"));
        account.uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        account.accountType = cursor.getInt(cursor.getColumnIndexOrThrow("account_type"));
        account.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
        account.pictureUrl = cursor.getString(cursor.getColumnIndexOrThrow("picture_url"));
        account.bgPicture = cursor.getString(cursor.getColumnIndexOrThrow("bg_picture"));
        account.accessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token"));
        account.status = cursor.getInt(cursor.getColumnIndexOrThrow(DbProvider.COLUMN_STATUS));
        account.credentialState = cursor.getInt(cursor.getColumnIndexOrThrow("credential_state"));
        account.sid = cursor.getString(cursor.getColumnIndexOrThrow("sid"));
        account.identity = cursor.getString(cursor.getColumnIndexOrThrow("identity"));
        account.serverTime = cursor.getLong(cursor.getColumnIndexOrThrow("server_time"));
        account.random = cursor.getString(cursor.getColumnIndexOrThrow("random"));
        account.sourceApp = cursor.getString(cursor.getColumnIndexOrThrow("source_app"));
        account.webToken = cursor.getString(cursor.getColumnIndexOrThrow("web_token"));
        account.psu = cursor.getString(cursor.getColumnIndexOrThrow("psu"));
        account.psf = cursor.getString(cursor.getColumnIndexOrThrow("psf"));
        account.publicKey = cursor.getString(cursor.getColumnIndexOrThrow("public_key"));
        account.sessionKey = cursor.getString(cursor.getColumnIndexOrThrow("session_key"));
        account.authInfo = cursor.getString(cursor.getColumnIndexOrThrow("auth_info"));
        return account;
    }

    public ContentValues toValues() {
        // localId is not written, so the insert in save leaves the id to the provider.
        ContentValues values = new ContentValues();
        values.put("supa_no", supaNo);
        values.put("uid", uid);
        values.put("account_type", accountType);
        values.put("nickname", nickName);
        values.put("picture_url", pictureUrl);
        values.put("bg_picture", bgPicture);
        values.put("access_token", accessToken);
        values.put(DbProvider.COLUMN_STATUS, status);
        values.put("credential_state", credentialState);
        values.put("sid", sid);
        values.put("identity", identity);
        values.put("server_time", serverTime);
        values.put("random", random);
        values.put("source_app", sourceApp);
        values.put("web_token", webToken);
        values.put("psu", psu);
        values.put("psf", psf);
        values.put("public_key", publicKey);
        values.put("session_key", sessionKey);
        values.put("auth_info", authInfo);
        return values;
    }

    /**
     * Replaces the stored account with this one.
     */
    public void save(Context context) {
        // A delete with no selection removes all rows, which keeps the one-row rule; if the insert
        // then fails, no account is left.
        context.getContentResolver().delete(DbProvider.getContentUri(context), null, null);
        context.getContentResolver().insert(DbProvider.getContentUri(context), toValues());
        // Reset after the write so that nothing kept in this static outlives the row it came from.
        DbProvider.loggedIn = null;
    }

    /**
     * Takes the nickname and avatar of the given user info and stores the account again.
     */
    public void updateUserInfo(Context context, UserInfo user) {
        // Only these two fields are taken from user; the rest of this object is saved as it stands
        // and replaces the stored row.
        nickName = user.nick;
        pictureUrl = user.headImgUrl;
        save(context);
    }

    /**
     * The stored account stays, but no longer counts as logged in and cannot sign requests.
     */
    public static void markLoggedOut(Context context) {
        ContentValues values = new ContentValues();
        // Status 1 with credential state 0 means the row is kept but is neither logged in nor able
        // to sign.
        values.put(DbProvider.COLUMN_STATUS, 1);
        values.put("credential_state", 0);
        // Only rows with status 4 change, so calling this when nobody is logged in changes
        // nothing.
        context.getContentResolver().update(DbProvider.getContentUri(context), values,
                DbProvider.COLUMN_STATUS + "=?", new String[]{"4"});
        DbProvider.loggedIn = null;
    }

    public static void clear(Context context) {
        // Unlike markLoggedOut, this drops the row together with its keys.
        context.getContentResolver().delete(DbProvider.getContentUri(context), null, null);
        DbProvider.loggedIn = null;
    }
}
