/*
 * A singleton whose init hands the Application and the Info class to SdkInitializer. The analytics
 * core then creates Info itself and asks it for app identity, version, permissions, channel and
 * process data. Info gets all of these on demand from SdkFacade or the package manager and caches
 * nothing.
 */
package org.corelab.fornax;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.SdkFacade;
import app.metrics2.SdkInitializer;
import app.sdk.SdkInfoProvider;

/** Analytics start: joins the app to the analytics core (SdkInitializer) with its Info. */
public final class Fornax {
    public static final Fornax INSTANCE = new Fornax();

    private Fornax() {
    }

    public void init(Application application) {
        // The class is passed rather than an instance, so the core decides when to create Info.
        SdkInitializer.init(application, Info.class);
    }

    /**
     * The app's answers to the analytics core, read from SdkFacade and the package manager.
     * AnalyticsManager creates it by class name.
     */
    public static class Info implements SdkInfoProvider {

        /**
         * Creation by class name needs this public no-argument constructor to stay in place.
         */
        public Info() {
        }

        /**
         * Asks the package manager afresh on every call; any failure, such as a missing context or
         * package, gives null.
         */
        private static PackageInfo packageInfo() {
            Context context = SdkFacade.getContext();
            try {
                // GET_PERMISSIONS is requested so requestedPermissions is filled in for
                // getPermissionList.
                return context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String getAppKey() {
            return SdkFacade.getAppIdentifier();
        }

        @Override
        public String getVersionName() {
            PackageInfo info = packageInfo();
            // Null when the package lookup failed.
            return info == null ? null : info.versionName;
        }

        @Override
        public String getSdkTag() {
            return SdkFacade.getSdkName();
        }

        @Override
        public List getPermissionList() {
            PackageInfo info = packageInfo();
            if (info == null || info.requestedPermissions == null) {
                // Never returns null; a failed lookup or an app with no requested permissions
                // gives an empty list.
                return new ArrayList();
            }
            // The array is copied into a new ArrayList so the caller gets a list it can change.
            return new ArrayList(Arrays.asList(info.requestedPermissions));
        }

        @Override
        public int getVersionCode() {
            return SdkFacade.getVersionCode();
        }

        /** The app name AppInfo falls back to. */
        @Override
        public String getAppName() {
            // Returns the package name, not the user-visible label.
            return SdkFacade.getContext().getPackageName();
        }

        @Override
        public String getSdkAppKey() {
            // Gives the same identifier as getAppKey.
            return SdkFacade.getAppIdentifier();
        }

        /** The channel AppInfo falls back to. */
        @Override
        public String getAppChannel() {
            // Comes from SdkFacade.getChannel, while getChannel below uses getChannelId; the two
            // are separate sources.
            return SdkFacade.getChannel();
        }

        @Override
        public boolean isEnabled() {
            return SdkFacade.isEnabled();
        }

        @Override
        public String getProcessName() {
            return SdkFacade.getProcessName();
        }

        @Override
        public String getChannel() {
            return SdkFacade.getChannelId();
        }
    }
}
