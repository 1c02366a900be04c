/*
 * Static helpers that build and submit error events through NTracker: "error" with an action name,
 * or "error.uncaught" for crashes, each gated by the "useTrackError" switch.
 */
package com.mirolio.appreneur;

public class NErrorTracker {
  protected static NLog.Builder track(String name) {
  	NTracker tracker = NTracker.instance();
  	return tracker._track(name, NTracker.isTrackEnabled("useTrackError"));
  }
  
  // error
  public static void trackError(String action, Throwable th) {
    NErrorTracker.track("error").error(th).action(NLog.ifunset(action)).submit();
  }

  public static void trackError(String action, String error) {
    NErrorTracker.track("error").error(error).action(NLog.ifunset(action)).submit();
  }

  // crash
  public static void trackCrash(Throwable th) {
    // Crashes carry no action, unlike the trackError events.
    NErrorTracker.track("error.uncaught").error(th).submit();
  }
}
