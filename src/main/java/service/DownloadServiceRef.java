/*
 * Gives the download library concrete subclasses that can be declared as app components, and hands
 * the manager the class objects it starts and schedules. The nested classes add nothing to their
 * bases: each exists only so the component has a class of the app's own.
 */
package service;

import apollo.download.DownloadJobService;
import apollo.download.DownloadJobService2;
import apollo.download.DownloadProvider;
import apollo.download.DownloadService;

/**
 * The app's concrete download components (declared in AndroidManifest.xml) and the classes the
 * download manager starts and schedules.
 */
public abstract class DownloadServiceRef {

    public static class Provider extends DownloadProvider {}

    public static class Service extends DownloadService {}

    public static class JobService extends DownloadJobService {}

    public static class JobService2 extends DownloadJobService2 {}

    /**
     * Returns a class object rather than a name, so callers start exactly the declared subclass.
     */
    public static Class<?> downloadServiceClass() {
        return Service.class;
    }

    public static Class<?> jobServiceClass() {
        return JobService.class;
    }
}
