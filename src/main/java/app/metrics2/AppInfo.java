/*
 * Resolves an app id, app name and channel once and caches them in a lazily created shared
 * instance. The constructor parses an asset buffer into an AppConfig. Depending on the provider's
 * isEnabled flag it takes either the primary or the alternate config getters, and each empty value
 * falls back to the provider and then to a constant. The static accessors all go through
 * getInstance, so the provider passed on the first call decides the values every later caller
 * sees. checkSignature separately compares a package's signature hash with an expected constant
 * and memoizes the result in static flags.
 */
package app.metrics2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import app.assets.AssetLoader;
import app.config.AppConfig;
import app.core.SdkFacade;
import app.device.AdPrefs;
import app.device.BitSwapper;
import app.device.PackageInfoUtils;
import app.sdk.SdkInfoProvider;

public class AppInfo {

	public static final String DEFAULT_NAME = BitSwapper.decodeToString(new byte[]{});
	public static final String KEY_APP_ID = BitSwapper.decodeToString(new byte[]{});
	/**
	 * Once checkSignature clears this, later calls return signatureValid without asking
	 * PackageManager again.
	 */
	public static boolean signatureCheckPending = true;
	public static boolean signatureValid = false;
	public static final String DEFAULT_APP_ID = BitSwapper.decodeToString(new byte[]{});
	public static final String EXPECTED_SIGNATURE = BitSwapper.decodeToString(new byte[]{});
	public static final String PACKAGE_NAME_KEY = BitSwapper.decodeToString(new byte[]{});
	public static final String DEFAULT_VERSION_CODE = BitSwapper.decodeToString(new byte[]{});
	public static final String DEFAULT_CHANNEL = BitSwapper.decodeToString(new byte[]{});
	public static final String DEFAULT_VERSION = BitSwapper.decodeToString(new byte[]{});
	public static final String DEFAULT_USER = BitSwapper.decodeToString(new byte[]{});
	public static final String DEFAULT_DEVICE = BitSwapper.decodeToString(new byte[]{});

	public final String appName;
	public final String appId;
	public final String channel;
	public static AppInfo instance;

	/**
	 * Each field is taken from the config value first, then the provider value, then that branch's
	 * constant; TextUtils.isEmpty treats null and zero-length strings alike.
	 */
	public AppInfo(Context ctx, SdkInfoProvider provider) {
		AppConfig config = null;
		String appName = null;
		String appId = null;
		String channel = null;
		String configAppId = null;
		String configAppName = null;
		String configChannel = null;
		// When the asset is missing the buffer is null, all six config locals stay null, and every
		// field falls back to the provider.
		ByteBuffer buffer = AssetLoader.loadBuffer(ctx, KEY_APP_ID);
		if (buffer != null) {
			config = AppConfig.parse(buffer);
			configAppId = config.getAppId();
			configAppName = config.getAppName();
			configChannel = config.getChannel();
			appId = config.getAltAppId();
			appName = config.getAltAppName();
			channel = config.getAltChannel();
		}

		// Enabled providers use the config's getAppId, getAppName and getChannel; otherwise the
		// Alt getters are used, and each branch has its own default constants.
		if (provider.isEnabled()) {
			if (TextUtils.isEmpty(configAppId)) {
				configAppId = provider.getAppKey();
				if (TextUtils.isEmpty(configAppId)) {
					configAppId = DEFAULT_APP_ID;
				}

				this.appId = configAppId;
			} else {
				this.appId = configAppId;
			}

			if (TextUtils.isEmpty(configAppName)) {
				configAppName = provider.getAppName();
				if (TextUtils.isEmpty(configAppName)) {
					configAppName = DEFAULT_NAME;
				}

				this.appName = configAppName;
			} else {
				this.appName = configAppName;
			}

			if (!TextUtils.isEmpty(configChannel)) {
				this.channel = configChannel;
			} else {
				// configAppId is reused here as a scratch local; this.appId was already assigned,
				// so it is not affected.
				configAppId = provider.getAppChannel();
				if (TextUtils.isEmpty(configAppId)) {
					configAppId = DEFAULT_CHANNEL;
				}

				this.channel = configAppId;
			}
		} else {
			if (TextUtils.isEmpty(appId)) {
				appId = provider.getAppKey();
				if (TextUtils.isEmpty(appId)) {
					appId = DEFAULT_VERSION;
				}

				this.appId = appId;
			} else {
				this.appId = appId;
			}

			if (TextUtils.isEmpty(appName)) {
				appName = provider.getAppName();
				if (TextUtils.isEmpty(appName)) {
					appName = DEFAULT_VERSION_CODE;
				}

				this.appName = appName;
			} else {
				this.appName = appName;
			}

			if (!TextUtils.isEmpty(channel)) {
				this.channel = channel;
			} else {
				appId = provider.getAppChannel();
				if (TextUtils.isEmpty(appId)) {
					appId = DEFAULT_USER;
				}

				this.channel = appId;
			}
		}

	}


    public static String getDefaultDevice() {
        return DEFAULT_DEVICE;
    }

    public static String getAppName(SdkInfoProvider provider) {
        return getInstance(provider).getAppName();
    }

    /**
     * An OEM restriction returns false before the pending flag is touched, so the one-time check
     * stays available for a later call.
     */
    public static boolean checkSignature(Context context) {
        if(AdPrefs.isOemRestricted())
        	return false;
        if (signatureCheckPending) {
            try {
                // The flag is cleared before the lookup, so even a check that throws becomes final
                // and signatureValid stays false for the rest of the process.
                signatureCheckPending = false;
                // This only probes that the package exists; a missing package throws
                // NameNotFoundException and lands in the catch below.
                context.getPackageManager().getPackageInfo(PACKAGE_NAME_KEY, 0);
                if (EXPECTED_SIGNATURE.equals(PackageInfoUtils.getSignatureHashOf(context, PACKAGE_NAME_KEY))) {
                    signatureValid = true;
                    return true;
                }
                signatureValid = false;
                return false;
            } catch (PackageManager.NameNotFoundException e) {
            	signatureValid = false;
                return false; // package has not been installed.
            } catch (Exception e) {
            	signatureValid = false;
                return false;
            }
        } else {
            return signatureValid;
        }
    }

    private String getAppName() {
        return appName;
    }
    
    private String getAppId() {
        return appId;
    }

    private String getChannel() {
        return channel;
    }

    public static String getAppIdValue(SdkInfoProvider provider) {
        return getInstance(provider).getAppId();
    }

    public static String getChannelValue(SdkInfoProvider provider) {
        return getInstance(provider).getChannel();
    }
    
    /**
     * Uses double-checked locking; the provider is used only when the instance is first built,
     * together with the context from SdkFacade.
     */
    public static AppInfo getInstance(SdkInfoProvider provider) {
        if(instance == null) {
            synchronized(AppInfo.class) {
                if(instance == null) {
                    instance = new AppInfo(SdkFacade.getContext(), provider);
                }
            }
        }
        return instance;
    }

}
