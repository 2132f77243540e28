/*
 * Tracks app sessions and page durations from activity lifecycle callbacks. startedCount counts
 * started activities, and the start from zero resumes AnalyticsManager. Any start of a trackable
 * activity may send a session event marked app_init, across_day or back_to_front_desk. Each start
 * opens a session under a timestamp key, which the matching stop ends through reportPageDuration.
 * When AnalyticsManager's count for this process reaches 0 on a stop, background events are
 * recorded, lastStopTime is stored and AnalyticsManager is paused; the static flags are shared by
 * every instance.
 */
package app.metrics2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.SdkFacade;
import app.lifecycle.AnalyticsManager;
import app.analytics.event.EventSession;
import app.util.FeatureGate;
import app.util.Prefs;

public final class SessionTracker implements Application.ActivityLifecycleCallbacks {
   /**
    * Set once a session event is sent; while it is true no back_to_front_desk event goes out,
    * until resetSessionFlag clears it.
    */
   public static boolean sessionReported = false;
   public static HashSet blockedActivities = new HashSet(10);
   public static boolean firstLaunch = true;
    public HashMap sessionKeys;
    /**
     * Set when the app goes to background; starting at 0 makes the first gap look longer than five
     * minutes.
     */
    public long lastStopTime = 0L;
    public AtomicInteger startedCount = new AtomicInteger(0);

   public SessionTracker() {
      this.sessionKeys = new HashMap(20);
   }

   public static void register(Application application) {
  	  application.registerActivityLifecycleCallbacks(new SessionTracker());
   }

   /**
    * getCanonicalName is null for anonymous and local classes; HashSet.contains(null) then returns
    * false, so those activities count as trackable.
    */
   public static final synchronized boolean isTrackable(Activity activity) {
      return !blockedActivities.contains(activity.getClass().getCanonicalName());
   }

   public static void resetSessionFlag() {
      sessionReported = false;
   }

   /**
    * onActivityStopped detects going to background from this return value, not from startedCount.
    */
   public final int recordStartedCount(int count) {
         return AnalyticsManager.getInstance().recordCount(android.os.Process.myPid(), count);
   }

   public final void reportActivityEnd(Activity activity, String sessionKey) {
		reportPageDuration(activity, sessionKey);
		 AnalyticsManager.getInstance().sendBackgroundEvent(1048642);
   }

   public final void reportEvent( String value, String source) {
		Bundle param = new Bundle();
		param.putString("app_id_s", SdkFacade.getAppIdentifier());
		param.putString("name_s", value);
		param.putString("from_source_s", source);
		StatsReporter.getReporter().trackEvent(84019829, param);
   }

   public final void reportActivityShown(Activity activity, String sessionKey) {
      this.reportPageDuration(activity, sessionKey);
   }

   public final void reportPageDuration(Activity activity, String sessionKey) {
      String name = activity.getClass().getCanonicalName();
      Bundle params = new Bundle();
      params.putString("name_s", name);
      
      EventSession session = StatsReporter.getReporter().getSessionManager().getSession(sessionKey);
      if (FeatureGate.checkGateWithLimit()) {
  		// When the gate is closed the session is neither ended nor recorded. Example: 200 ms is
  		// below 300 and dropped, and 7 h exceeds 21,600,000 ms (6 h) and is dropped.
  		long duration = session.end(params).getLong("duration_l");
  		// durations outside the accepted range are dropped
  		if(duration < 300L)
  			return ;
  		long maxDuration = 21600000L;
  		if (duration > maxDuration)
  			return ;
  		  session.record(84040821, params);
	  }


   }

   // Compares the start of today (GMT+8) with the stored value and stores it when it changed.
   public final boolean isNewDay() {
      boolean newDay = false;

      Calendar calendar;
      try {
         calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
      } catch (Exception e) {
         // If the time zone lookup throws, no new day is reported and nothing is stored.
         return newDay;
      }

      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      long dayStart = calendar.getTimeInMillis();
      // The stored value defaults to 0, so the first check reports a new day.
      long storedDayStart = Prefs.getLongPref("", 0L);
      if (dayStart != storedDayStart) {
         Prefs.putLongPref("", dayStart);
      }

      if (dayStart != storedDayStart) {
         newDay = true;
      }

      return newDay;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle bundle) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
   }

   @Override
   public synchronized void onActivityPaused(Activity activity) {
   }

   @Override
   public synchronized void onActivityResumed(Activity activity) {
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
      if (this.startedCount.get() == 0) {
         AnalyticsManager.getInstance().resume();
      }

      if (isTrackable(activity)) {
         if (firstLaunch) {
            this.reportEvent(activity.getClass().getCanonicalName(), "app_init");
            firstLaunch = false;
            sessionReported = true;
         } else {
            if (this.isNewDay()) {
               this.reportEvent(activity.getClass().getCanonicalName(), "across_day");
               sessionReported = true;
            } else if (!sessionReported) {
               // Example: a stop at 10:00 and a start at 10:04 give 240,000 ms and no event; a
               // start at 10:06 gives 360,000 ms, which exceeds 300,000, so the event is sent.
               long now = System.currentTimeMillis();
               // back in foreground after more than five minutes, or clock moved backwards
               if (now - this.lastStopTime > 300000L || now - this.lastStopTime < 0L) {
                 this.reportEvent(activity.getClass().getCanonicalName(), "back_to_front_desk");
                 sessionReported = true;
               }
            }
         }
      }

      // This is checked before the increment below, so only a start from zero started activities
      // sends it.
      if (this.startedCount.get() == 0) {
         AnalyticsManager.getInstance().sendBackgroundEvent(2097152);
      }

      recordStartedCount(this.startedCount.incrementAndGet());
      // The key is a millisecond timestamp, so two starts within the same millisecond share a key.
      String key = "" + System.currentTimeMillis();
      this.sessionKeys.put(activity, key);
      StatsReporter.getReporter().getSessionManager().getCurrentSession().startSession(key);
   }

   @Override
   public void onActivityStopped(Activity activity) {
      int remaining = this.startedCount.decrementAndGet();
      String id = (String)this.sessionKeys.remove(activity);
      int count = recordStartedCount(remaining);
      if (count == 0) {
        Bundle params = new Bundle();

        params.putInt("a_bg_cad_key", 512);
        AnalyticsManager.getInstance().recordBundle(params);
        long now = System.currentTimeMillis();
        // This is the gap since the previous background transition: above 60 s or negative,
        // reportActivityEnd also sends a background event; otherwise only the duration is
        // recorded.
        long aliveDuration = now - lastStopTime;
        if(aliveDuration < 0 || aliveDuration > 60000)
        	reportActivityEnd(activity, id);
        else 
        	reportActivityShown(activity, id);
        AnalyticsManager.getInstance().sendBackgroundEvent(2048);
        lastStopTime = now;
        AnalyticsManager.getInstance().pause();
      } else {
    	// Other activities are still started, so only this page's duration is recorded.
    	reportActivityShown(activity, id);
      }
   }
}
