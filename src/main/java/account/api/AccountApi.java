/*
 * Builds the account service's endpoint URLs and OkHttp request bodies. Each URL getter appends a
 * fixed "user/..." path to the host that GlobalConfig returns at call time. Each body builder adds
 * its own form fields first, then the shared ones from IoUtils.addCommonFormParams. Several login
 * builders also generate a 16-character random string, send it as "cr" and store it in
 * AccountSession as the client cert; LoginResultLoader later copies that cert into the parsed
 * account's session key. uploadPic builds a multipart body and saves a form-encoded copy of its
 * fields under the picture URL, where SessionCookieInterceptor looks for the text to sign.
 */
package account.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import app.account.GlobalConfig;
import app.account.IoUtils;
import app.device.FileDigest;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import sdk.core.Sdk;

public abstract class AccountApi {
    /**
     * The path is joined to the host with no separator, so a host of "h/" gives "h/user/bind". The
     * host is looked up on every call, so a changed config applies to the next URL built.
     */
    public static final String getBindUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/bind";
    }

    public static final String getDeregisterUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/deregister";
    }

    public static final String getUserInfoUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/getinfo";
    }

    public static final String getLogoutUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/logout";
    }

    public static final String getRetrieveCookieUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/retrive_cookie";
    }

    public static final String getUpdateInfoUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/updateinfo";
    }

    public static final String getPicUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/pic";
    }

    public static final String getRegisterUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/register";
    }

    public static final String getVerifyCodeUrl(Context context) {
        return GlobalConfig.getInstance(context).getHost() + "user/verifycode";
    }

    /**
     * Carries only the shared parameters, for calls that need no fields of their own.
     */
    public static RequestBody buildDefaultRequest(Context context) {
        return IoUtils.addCommonFormParams(context, new FormBody.Builder()).build();
    }

    /**
     * Each optional credential is added only when present, and paired fields only when both halves
     * are non-empty: a mobile without a nation code adds neither field. The auth code goes out
     * under both "auth_code" and "code". This builder sends no "cr", so the client cert in
     * AccountSession stays as a previous builder left it.
     */
    public static RequestBody buildLoginRequest(Context context, int accountType, String accessToken, String authCode, String mobile, String nationCode, String email, String password, boolean newUser) {
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(accountType)).add("timestamp", String.valueOf(System.currentTimeMillis()));
        if (!TextUtils.isEmpty(accessToken)) {
            add.add("access_token", accessToken);
        }
        if (!TextUtils.isEmpty(authCode)) {
            add.add("auth_code", authCode);
            add.add("code", authCode);
        }
        if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(nationCode)) {
            add.add("mobile", mobile);
            add.add("nationcode", nationCode);
        }
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            add.add("email", email);
            add.add("password", password);
            if (newUser) {
                // Auto-registration is requested only on the email-and-password path, and only for
                // a new user.
                add.add("auto_register", "1");
            }
        }
        // The shared parameters follow the specific ones, so they come last in the encoded body
        // that the cookie interceptors sign.
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildCodeLoginRequest(Context context, String code, int accountType) {
        String randomString = IoUtils.randomString(16);
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(accountType)).add("code", code).add("cr", randomString);
        // Kept in the process-wide session so LoginResultLoader can attach it as the session key
        // when the response is parsed. A second builder call before then replaces it.
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildEmailLoginRequest(Context context, int accountType, String email, String signKey, String password, boolean newUser) {
        String randomString = IoUtils.randomString(16);
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(accountType)).add("key_need", signKey).add("cr", randomString);
        add.add("email", email);
        add.add("password", password);
        if (newUser) {
            add.add("auto_register", "1");
        }
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildThirdPartyLoginRequest(Context context, String accessToken, String signKey) {
        String randomString = IoUtils.randomString(16);
        // Account type 3 is fixed here, and LoginResultLoader keeps the response's access_token
        // only for types 3 and 14. A null token is sent as an empty string, and "web" carries
        // Sdk.getVersion().
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(3)).add("access_token", accessToken == null ? "" : accessToken).add("key_need", signKey).add("timestamp", String.valueOf(System.currentTimeMillis())).add("cr", randomString).add("web", String.valueOf(Sdk.getVersion()));
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildAuthCodeLoginRequest(Context context, String authCode, String signKey) {
        String randomString = IoUtils.randomString(16);
        // Fixed to account type 14, the other type for which LoginResultLoader keeps the returned
        // access_token.
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(14)).add("auth_code", authCode).add("key_need", signKey).add("timestamp", String.valueOf(System.currentTimeMillis())).add("cr", randomString).add("web", String.valueOf(Sdk.getVersion()));
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildKeyNeedRequest(Context context, String signKey) {
        String randomString = IoUtils.randomString(16);
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(11)).add("key_need", signKey).add("cr", randomString);
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildMobileLoginRequest(Context context, int accountType, String mobile, String signKey, String nationCode) {
        String randomString = IoUtils.randomString(16);
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(accountType)).add("key_need", signKey).add("cr", randomString);
        add.add("mobile", mobile);
        add.add("nationcode", nationCode);
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildTokenRequest(Context context, int accountType, String accessToken, boolean isBind, String signKey) {
        String randomString = IoUtils.randomString(16);
        // The caller's access token is sent under "token" here, not under the "access_token" field
        // that the other builders use.
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(accountType)).add("key_need", signKey).add("cr", randomString).add("token", accessToken);
        if (isBind) {
            add.add("bind", "1");
        }
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    /**
     * Unlike the login builders, this one generates no "cr" and leaves the session's client cert
     * untouched.
     */
    public static RequestBody buildCodeBindRequest(Context context, int accountType, String code, boolean isBind) {
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(accountType)).add("code", code);
        if (isBind) {
            add.add("bind", "1");
        }
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildAccessTokenRequest(Context context, String accessToken, String signKey) {
        String randomString = IoUtils.randomString(16);
        // Same field set as the third-party builder, but with account type 15.
        FormBody.Builder add = new FormBody.Builder().add("account_type", String.valueOf(15)).add("access_token", accessToken == null ? "" : accessToken).add("key_need", signKey).add("timestamp", String.valueOf(System.currentTimeMillis())).add("cr", randomString).add("web", String.valueOf(Sdk.getVersion()));
        AccountSession.getInstance().setClientCert(randomString);
        IoUtils.addCommonFormParams(context, add);
        return add.build();
    }

    public static RequestBody buildMapRequest(Context context, Map<String, String> map) {
        FormBody.Builder builder = new FormBody.Builder();
        // Entries are added in the map's iteration order, followed by the shared parameters.
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            builder.add(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        IoUtils.addCommonFormParams(context, builder);
        return builder.build();
    }

    /**
     * Builds a multipart form holding the file's digest, the picture type, the shared parameters
     * and the file itself, in that order. If the digest comes back empty, an Exception naming the
     * file path is thrown before anything is stored in the session.
     */
    public static RequestBody uploadPic(Context context, String picType, File pic) throws Exception {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The file is read from disk when the body is written, not here.
        RequestBody parse = RequestBody.create(MediaType.parse("multipart/form-data"), pic);
        MultipartBody.Part createFormData = MultipartBody.Part.createFormData("pic", pic.getName(), parse);
        String fileDigest = FileDigest.fileDigest(pic);
        if (TextUtils.isEmpty(fileDigest)) {
            throw new Exception("Get the md5 of file:" + pic.getPath() + " failed");
        }
        builder.addFormDataPart("file_sign", fileDigest).addFormDataPart("pic_type", picType);
        IoUtils.addCommonPartParams(context, builder);
        builder.addPart(createFormData);

        // The form-encoded copy of the fields is kept under the upload URL for signing the cookie later.
        FormBody.Builder builder2 = new FormBody.Builder();
        builder2.add("file_sign", fileDigest);
        builder2.add("pic_type", picType);
        IoUtils.addCommonFormParams(context, builder2);
        FormBody build = builder2.build();
        // The form body is serialized into a buffer and read back in its declared charset, or
        // UTF-8 when the content type names none.
        Buffer buffer = new Buffer();
        build.writeTo(buffer);
        Charset forName = Charset.forName("UTF-8");
        MediaType contentType = build.contentType();
        if (contentType != null) {
            forName = contentType.charset(forName);
        }
        String readString = buffer.readString(forName);

        // SessionCookieInterceptor looks this text up by the request's URL string, so the upload
        // must be sent to exactly getPicUrl for its cookie to be built. The entry is removed once
        // used.
        AccountSession.getInstance().putString(getPicUrl(context), readString);
        return builder.build();
    }
}
