/*
 * Wraps an SdkInfoProvider created by class name through its public no-argument constructor. Most
 * methods forward to the delegate, while app key, name and channel go through the AppInfo
 * singleton with the delegate as provider. Version name and code are cached at construction and
 * refetched when empty or not positive.
 */
package app.metrics2;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import app.core.SdkFacade;
import app.device.PackageInfoUtils;
import app.sdk.SdkInfoProvider;

public class ReflectiveSdkInfo implements SdkInfoProvider {
    public final SdkInfoProvider delegate;
    public String versionName;
    public int versionCode;

    /**
     * A class that does not implement SdkInfoProvider fails the cast with ClassCastException.
     */
    public ReflectiveSdkInfo(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        delegate = (SdkInfoProvider) Class.forName(className).newInstance();
    	versionName = delegate.getVersionName();
    	versionCode = delegate.getVersionCode();
    }
    
    @Override
    public String getAppKey() {
        return AppInfo.getAppIdValue(delegate);
    }

    @Override
    public String getVersionName() {
    	if(TextUtils.isEmpty(versionName))
    		versionName = delegate.getVersionName();
    	// If the value is still empty after the retry, the error is logged and the empty value is
    	// returned anyway.
    	if(TextUtils.isEmpty(versionName)) {
            Log.e("", "versionName can not be NULL or empty");
    	}
    	return versionName;
    }

	@Override
	public String getSdkTag() {
        return delegate.getSdkTag();
	}

	@Override
	public List getPermissionList() {
        return delegate.getPermissionList();
	}

	@Override
	public int getVersionCode() {
		// A non-positive code falls back to the app's package version code; if that is also not
		// positive, the lookup repeats on the next call.
		if(versionCode <= 0)
			versionCode = PackageInfoUtils.getVersionCode(SdkFacade.getContext());
		return versionCode;
	}

	@Override
	public String getAppName() {
        return AppInfo.getAppName(delegate);
	}

	@Override
	public String getSdkAppKey() {
        return delegate.getSdkAppKey();
	}

	@Override
	public String getAppChannel() {
        return AppInfo.getChannelValue(delegate);
	}

	@Override
	public boolean isEnabled() {
        return delegate.isEnabled();
	}

	@Override
	public String getProcessName() {
        return delegate.getProcessName();
	}

	@Override
	public String getChannel() {
        return delegate.getChannel();
	}

	@Override
    public String toString() {
        return "";
    }
}
