/*
 * Performs one-time setup of the analytics pipeline. Inside a class lock, init registers an
 * SdkRegistry listener that hands each event to a tracker created by name, runs the initializer
 * class's constructor, and installs an HTTP metrics hook; the initialized flag then makes later
 * calls return early. Outside the lock, reportPending moves queued listeners into
 * AnalyticsManager, initializes it with the class name and, on success, registers SessionTracker
 * for activity callbacks. A failed attempt is retried once after 2 s on TaskExecutor.
 */
package app.metrics2;

import android.app.Application;
import android.os.Bundle;

import app.core2.SdkRegistry;
import app.lifecycle.AnalyticsManager;
import app.lifecycle.TaskExecutor;
import app.net2.CallMetrics;
import app.net2.HttpFetcher;
import app.net2.MetricsListener;
import app.analytics.SdkFactory;
import app.analytics.event.EventTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import bolts.Continuation;
import bolts.Task;

public abstract class SdkInitializer {
    public static boolean initialized = false;
    /**
     * Holds SdkFactory.EventListener objects in a raw list until reportPending drains them into
     * AnalyticsManager.
     */
    public static List pendingTasks = new ArrayList();
    public static Class initClass;

    public static void init(Application application, Class initializerClass) {
    	synchronized(SdkInitializer.class) {
    		if(initialized)
    			return;
    		SdkRegistry.setComponent(new SdkRegistry.EventListener() {
    			@Override
    			public void onEvent(String name, int type, Bundle params) {
    				EventTracker tracker = SdkFactory.create(name);
    				tracker.trackEvent(type, params);
    			}
    		});

            if(initializerClass != null) {
            	try {
            		// Loads the class by name and calls its public no-argument constructor; any
            		// failure becomes a RuntimeException before initialized is set, so a later
            		// init call can try again.
            		initializerClass.forName(initializerClass.getName()).newInstance();
            	}catch (Exception e) {
    				throw new RuntimeException("Must be a public static class\u3002");
    			}
            }
    		registerTrace();
    		initialized = true;
    	}
    	// Only the call that set initialized reaches this line, because later calls return inside
    	// the lock.
    	initClass = initializerClass;
    	// try again once after a delay when the first attempt fails
    	if(false == retryInit(application, initializerClass)) {
    		Task.delay(2000L).continueWith(new Continuation<Void, Object>() {
				@Override
				public Object then(Task<Void> task) {
					retryInit(application, initializerClass);
					return null;            
				}
            }, TaskExecutor.EXECUTOR);
    	}

    }


    public static boolean isInitPending(String name) {
        // The result depends only on initClass, so it turns false once init has passed its locked
        // part with a non-null class.
        return initClass == null;
    }

    public static boolean retryInit(Application application, Class initializerClass) {
        return reportPending(application, initializerClass);
    }

    public static void registerTrace() {
	      HttpFetcher.registerTrace(new MetricsListener() {
	    	    @Override
	    	    public void onMetrics(CallMetrics metrics) {
	    	        // The query string is cut off the request URL, while for the trace URL it goes
	    	        // into queryParams. Example: "a/b?k=v" gives finalUrl "a/b" and queryParams
	    	        // "k=v", and "a/b?" gives "empty param".
	    	        String id = String.valueOf(metrics.id);
	    	        String url = metrics.url == null ? "empty url" : metrics.url.toString();
	    	        String finalUrl = metrics.traceUrl == null ? "empty url" :metrics.traceUrl.toString();
	    	        String queryParams = "";
	    	        if(url.contains("?"))
	    	        	url = url.substring(0,url.indexOf('?'));
	    	        if(finalUrl.contains("?")){
	    	        	String fullUrl = finalUrl;
	    	        	finalUrl = finalUrl.substring(0,finalUrl.indexOf('?'));
						queryParams = "empty param";
	    	        	if(fullUrl.length() - finalUrl.length() > 1)
	    	        		queryParams = fullUrl.substring(fullUrl.indexOf('?')+1,fullUrl.length());
	    	        }
	    	        String isSuccess = metrics.finished ? "1" : "0";
	    	        String finalError = "empty exception";
	    	        if(metrics.exception != null)	    	        	
	    	        	finalError = metrics.exception.getMessage();
	    	        int times = metrics.attempts.size();
	    	        long totalTime = metrics.elapsed;
					JSONArray ipInfo = new JSONArray();
	    	        String httpCode = String.valueOf(metrics.statusCode);
					int networkType = -100;
					long dnsTime = 0, readTime = 0,connectTime = 0, reqHeaderDelay = 0,reqBodyDelay = 0, reqBodySize = 0;
					long resHeaderDelay = 0,resBodyDelay = 0,resBodySize = 0;
					// networkType ends as the last attempt's value, or -100 when there were none;
					// durations and sizes are summed over all attempts, their connections and
					// their responses.
					for(CallMetrics.CallTrace trace : metrics.attempts) {
						networkType =  trace.network_type;
						readTime += trace.duration;
						for(CallMetrics.ConnectionInfo connectionInfo : trace.connections) {
							dnsTime += connectionInfo.dnsDuration;
							connectTime += connectionInfo.connectDuration;
							if(connectionInfo.address != null && connectionInfo.address.getAddress() != null)
								ipInfo.put(connectionInfo.address.getAddress().getHostAddress());
						}
						for(CallMetrics.Timings timings : trace.responses) {
							reqHeaderDelay += timings.requestHeadersDuration;
							reqBodyDelay += timings.requestBodyDuration;
							reqBodySize += timings.requestBodySize;
							resHeaderDelay += timings.responseHeadersDuration;
							resBodyDelay += timings.responseBodyDuration;
							resBodySize += timings.responseBodySize;
						}
					}
	    	        StatsReporter.reportHttpRequest(id, url, networkType, times, dnsTime, connectTime, readTime, totalTime, isSuccess, finalError, reqHeaderDelay, reqBodyDelay, reqBodySize, resHeaderDelay, resBodyDelay, resBodySize, httpCode, queryParams, finalUrl);
	    	    }
	      });
    }

    public static boolean reportPending(final Application application, final Class initializerClass) {
        Iterator iterator = pendingTasks.iterator();
        while(iterator.hasNext()) {
            SdkFactory.EventListener listener = (SdkFactory.EventListener)iterator.next();
            AnalyticsManager.getInstance().addListener(listener);
        }

        // The list is cleared before initializing, so a retry does not add the same listeners
        // twice.
        pendingTasks.clear();
        boolean inited = false;

        try {
            AnalyticsManager.getInstance().init(initializerClass.getName());
            Bundle bundle = new Bundle();
            bundle.putInt("a_bg_cad_key", 4);
            AnalyticsManager.getInstance().recordBundle(bundle);
            inited = true;
        } catch (Exception ignored) {
        }
        // Lifecycle callbacks are registered only after AnalyticsManager init has succeeded.
        if(inited){
        	SessionTracker.register(application);
        }
		return inited;
    }
}
