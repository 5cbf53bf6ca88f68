/*
 * Keeps several unrelated roles in one abstract class, and the constructor picks the role. Each
 * constructor sets type to a fixed code and stores one kind of object in payload. Each interface
 * method casts payload back to the kind it needs, so a method only works with the matching
 * constructor; otherwise it fails with ClassCastException, or with NullPointerException while
 * payload is null. The builder setters and buildCompat need the ClipData constructor, the getters
 * the ContentInfo one, and the session getters the Context one. The service, store and metrics
 * methods need payload set to their target; registerReceiver sets the breadcrumb target.
 */
package app.analytics;

import app.collect.FixedList;
import app.common.Durations;
import app.compat.ContentInfoHelper;
import app.connection.ConnectionFailureHandler;
import app.connection.ConnectionHandler;
import app.core.LegacyContentUri;
import app.coroutines.Resumable;
import app.crash.AnalyticsEvent;
import app.crash.AnalyticsLogger;
import app.crash.AnalyticsSession;
import app.crash.BreadcrumbTarget;
import app.eventlog.EventLogger;
import app.breadcrumbs.BreadcrumbProvider;
import app.breadcrumbs.EventReceiver;
import app.flow.DataFlow;
import app.functions.BlockFunction;
import app.functions.ImageSourceCallback;
import app.inputcontent.ContentUriInfo;
import app.lang.NoValue;
import app.metrics.MetricsConnector;
import app.metricsfilter.EventFilters;
import app.printui.PrintTask;
import app.service.ServiceClient;
import app.service.ServiceConnectionListener;
import app.service.ServiceFailureListener;
import app.service.ServiceResultListener;
import app.settings.SettingsSource;
import app.status.ConnectionStatus;
import app.store.KeyedStore;
import app.store.PrintActivity;
import app.store.StoreKey;
import app.storeactions.TransformAction;
import app.time.TimeSpan;
import app.time.TimeUnitKind;
import app.view.ContentBuilder;
import app.view.ContentPayload;
import app.view.ContentSource;
import app.view.InsetsControllerImpl;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.WindowInsetsController;


import com.google.android.gms.internal.measurement.h0_2;
import com.google.android.gms.internal.measurement.q0;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library roles that the first commit merged into AnalyticsBridge (androidx.core's
 * ContentInfoCompat and WindowInsetsController helpers, Firebase Sessions settings, GMS client
 * callbacks, the Crashlytics event logger and breadcrumb receiver, a DataStore delegate).
 * AnalyticsBridge keeps only the app's printer-status observer; this code is set aside here, out
 * of the build (README, "Left out of the build").
 */
abstract class MergedLibraryRoles implements SettingsSource, ContentBuilder, ContentSource, ServiceResultListener, ServiceConnectionListener, ServiceFailureListener, KeyedStore, BreadcrumbProvider, EventLogger, EventReceiver, PrintActivity
{
  /**
   * Volatile so a write from one thread is visible to readers on others.
   */
  public static volatile AnalyticsBridge instance;
  /**
   * Public and not final, and registerReceiver overwrites it, so its class can change after
   * construction. Which methods work depends on what it holds at call time.
   */
  public Object payload;
  /**
   * Set once per constructor; v and toString use it to decide how to read payload.
   */
  public final int type;

  // Packs eight 4-bit values into one int, first argument in the lowest bits.
  public static int packFlags(int hour, int minute, int second, int milisecond, int presercond, int neanosecond, int picosecond, int femtosecond)
  {
    // Each argument must be 0 to 15, or it spills into the next field; e.g. packFlags(1, 2, 3, 0,
    // 0, 0, 0, 0) = 0x321 = 801. A last argument of 8 or more sets the sign bit and makes the
    // result negative.
    int flag = hour | (minute << 4) | (second << 8) | (milisecond << 12)
          | (presercond << 16) | (neanosecond << 20) | (picosecond << 24) | (femtosecond << 28);
    return flag;
  }
  
  @Override
  public void setFlags(int flag){
    // Valid only while payload is a ContentInfo.Builder, as set by the ClipData constructor.
    ContentInfoHelper.setFlags((android.view.ContentInfo.Builder)payload, flag);
  }

  /**
   * Like setFlags, this needs payload to be a ContentInfo.Builder and throws ClassCastException on
   * anything else; setExtras follows the same rule.
   */
  @Override
  public void setLinkUri(Uri linkUri){
    ContentInfoHelper.setLinkUri((android.view.ContentInfo.Builder)payload, linkUri);
  } 

  @Override
  public void setExtras(Bundle extras){
    ContentInfoHelper.setExtras((android.view.ContentInfo.Builder)payload, extras);
  }
  
  /**
   * Each call builds a fresh ContentInfo from the builder's current state, so setter calls after
   * it affect only later builds.
   */
  @Override
  public ContentPayload buildCompat(){
    android.view.ContentInfo.Builder builder = (android.view.ContentInfo.Builder)payload;
    // The result wraps a new type-12 instance holding the built ContentInfo, not this builder.
    ContentPayload cont = new ContentPayload(new AnalyticsBridge(builder.build()));
    return cont;
  }
  
  @Override
  public ClipData getClip2(){
    // These getters need payload to be a ContentInfo, as set by the ContentInfo constructor.
    android.view.ContentInfo cont = (android.view.ContentInfo)payload;
    return cont.getClip();
  }
  
  /**
   * Returns the held object itself, not a copy, so callers and this instance share it.
   */
  @Override
  public ContentInfo getContentInfo(){
    android.view.ContentInfo cont = (android.view.ContentInfo)payload;
    return cont;
  }
  
  /**
   * getFlags2 and getSource2 return the stored ContentInfo's ints unchanged and carry no
   * conversion of their own.
   */
  @Override
  public int getFlags2(){
    android.view.ContentInfo cont = (android.view.ContentInfo)payload;
    return cont.getFlags();
  }
  
  @Override
  public int getSource2(){
    android.view.ContentInfo cont = (android.view.ContentInfo)payload;
    return cont.getSource();
  }
  
  /**
   * Type 11: payload becomes the builder from ContentInfoHelper.createBuilder, used by the setters
   * and buildCompat; i is passed through unchanged.
   */
  public MergedLibraryRoles(ClipData contentInfo, int i) {
    this.type = 11;
    this.payload = ContentInfoHelper.createBuilder(contentInfo, i);
  }

  /**
   * Type 12: the only form the ContentInfo getters and toString can read.
   */
  public MergedLibraryRoles(ContentInfo contentInfo){
    this.type = 12;
    // Fails fast with NullPointerException on a null argument instead of at the first getter call.
    contentInfo.getClass();
    this.payload = contentInfo;
  }
  
  public MergedLibraryRoles(View view) {
    this.type = 14;
    // From API 30 the view goes into an InsetsControllerImpl; earlier versions nest a type-13
    // instance holding the view. Both cases report type 14.
    if (Build.VERSION.SDK_INT >= 30) {
        InsetsControllerImpl impl = new InsetsControllerImpl(13, view);
        impl.view = view;
        this.payload = impl;
        return;
    }
    this.payload = new AnalyticsBridge(13, view);
  }
  
  public MergedLibraryRoles(WindowInsetsController windowInsetsController) {
    this.type = 14;
    // The controller is given directly here, so no view is stored.
    InsetsControllerImpl impl = new InsetsControllerImpl(13, null);
    impl.controller = windowInsetsController;
    this.payload = impl;
  }
  
  /**
   * Sets only the type and leaves payload null until code assigns it, for example
   * registerReceiver. Until then recordBreadcrumb does nothing and the other methods fail.
   */
  public MergedLibraryRoles(int i) {
    this.type = i;
  }


  public MergedLibraryRoles(Uri uri, ClipDescription clipDescription, Uri uri2){
    this.type = 15;
    // API 25 and later use ContentUriInfo; older versions fall back to LegacyContentUri.
    if (Build.VERSION.SDK_INT >= 25) {
        ContentUriInfo uriInfo = new ContentUriInfo(uri, clipDescription, uri2);
        this.payload = uriInfo;
        return;
    }
    LegacyContentUri legacyInfo = new LegacyContentUri(uri, clipDescription, uri2, 5);
    this.payload = legacyInfo;
  }
  
  /**
   * Type 2: payload becomes the manifest meta-data bundle that the three session getters read.
   */
  public MergedLibraryRoles(Context context)
  {
    try
    {
      this.type = 2;
      // 128 is PackageManager.GET_META_DATA; without it metaData is not filled in. A missing
      // package raises the checked NameNotFoundException, caught below.
      Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
      if (bundle == null)
      {
        // Apps with no meta-data get null here; the empty bundle spares the session getters a null
        // check.
        bundle = Bundle.EMPTY;
      }
      this.payload = bundle;
      return;
    }
    catch (Throwable th)
    {
      // Rethrows the original throwable unwrapped; the throw keyword only tells the compiler this
      // path ends.
      throw rethrowUnchecked(th);
    }
  }
  
  /**
   * Type 1: payload holds an int array; a null argument throws NullPointerException at the clone
   * call.
   */
  public MergedLibraryRoles(int[] csl) {
    this.type = 1;
    // Copied so later edits to the caller's array do not change this instance.
    this.payload = (int[])csl.clone();
  }
  
  /**
   * Type 0: payload starts as an empty raw HashSet, and no method here reads it.
   */
  public MergedLibraryRoles()
  {
    this.type = 0;
    this.payload = new HashSet();
  }
  
  /**
   * Example: "tap" with a bundle holding count=2 gives an object with name "tap" and parameters
   * {"count":2}. A null bundle throws NullPointerException.
   */
  public static String eventToJson(String eventDescription, Bundle eventParams) throws JSONException
  {
    JSONObject serializedEvent = new JSONObject();
    
    JSONObject params = new JSONObject();
    Iterator<String> parameters = eventParams.keySet().iterator();
    
    while (parameters.hasNext())
    {
      String param = parameters.next();
      // A null value makes JSONObject.put drop the key, so such parameters are left out. A NaN or
      // infinite double throws JSONException, which recordBreadcrumb catches.
      params.put(param, eventParams.get(param));
    }
    
    serializedEvent.put("name", eventDescription);
    serializedEvent.put("parameters", params);
    
    // toString gives the compact form without spaces, e.g.
    // {"name":"tap","parameters":{"count":2}}.
    return serializedEvent.toString();
  }

  @Override
  public Boolean getSessionsEnabled() {
    // Returns null when the key is absent so callers can tell unset from false; payload must be
    // the meta-data bundle.
    Bundle bundle = (Bundle) this.payload;
    return bundle.containsKey("firebase_sessions_enabled") ? Boolean.valueOf(bundle.getBoolean("firebase_sessions_enabled")) : null;
  }

  @Override
  public TimeSpan getSessionRestartTimeout() {
    // The value is read as whole seconds; e.g. 1800 becomes a 30-minute span.
    Bundle bundle = (Bundle) this.payload;
    return bundle.containsKey("firebase_sessions_sessions_restart_timeout")
            ? new TimeSpan(Durations.toDuration(bundle.getInt("firebase_sessions_sessions_restart_timeout"), TimeUnitKind.SECONDS))
            : null;
  }

  /**
   * Follows the same rule as the other session getters: an absent key gives null, not 0.0.
   */
  @Override
  public Double getSamplingRate() {
    Bundle bundle = (Bundle) this.payload;
    return bundle.containsKey("firebase_sessions_sampling_rate") ? Double.valueOf(bundle.getDouble("firebase_sessions_sampling_rate")) : null;
  }

  @Override
  public Object fetchValue(StoreKey token)
  {
    // payload must be an ImageSourceCallback; the token is passed through unchanged.
    return ((ImageSourceCallback) payload).invoke(token);
  }

  /**
   * Forwards the status unchanged to the ConnectionFailureHandler held in payload.
   */
  @Override
  public void invokeCallback(ConnectionStatus callback) {
    ((ConnectionFailureHandler) this.payload).onFailure(callback);
  }

  @Override
  public void handleResult(ConnectionStatus listener) {
    // Error code 0 means success, and the service is then requested with null and the client's
    // scopes. On failure the status goes to the client's failure listener, or is dropped if none
    // is set.
    boolean success = listener.errorCode == 0;
    ServiceClient client = (ServiceClient) this.payload;
    if (success) {
      client.requestService(null, client.getScopes());
      return;
    }
    ServiceFailureListener callback = client.failureListener;
    if (callback != null) {
        callback.invokeCallback(listener);
    }
  }

  @Override
  public void handleConnected() {
    ((ConnectionHandler) this.payload).onConnected();
  }

  @Override
  public void handleSuspended(int cause) {
    ((ConnectionHandler) this.payload).onSuspended(cause);
  }
  
  @Override
  public void reportAppExceptionEvent(Bundle params)
  {
    // payload must be a MetricsConnector, and the client behind its proxy must be an h0_2, or the
    // casts throw.
    MetricsConnector connector = (MetricsConnector) payload;

    // Nothing is sent when the clx origin or the _ae event is filtered.
    if (!EventFilters.blockedOrigins.contains("clx"))
    {
      // True when _ae is among the blocked events; shouldLog then stays false and nothing is sent.
      boolean isCustomEvent = EventFilters.blockedEvents.contains("_ae");
      boolean shouldLog = false;
      if (!isCustomEvent)
      {
        // Only log when none of the filtered parameters is present.
        FixedList list = EventFilters.blockedParams;
        // An empty blocked-parameter list skips the loop and the event is sent. With blocked
        // parameters [a, b] and a bundle holding b, the loop stops at index 1 and nothing is sent.
        int i = list.size();
        shouldLog = true;

        for (int i2 = 0; i2 < i; i2 = i2 + 1)
        {
          String key = (String)list.get(i2);
          if (params.containsKey(key))
          {
            shouldLog = false;
            break;
          }
        }
      }
      if (shouldLog)
      {
        // Writes _r=1 into the caller's own bundle, so the caller sees the added key afterwards.
        params.putLong("_r", 1L);
        h0_2 client = (h0_2) connector.proxy.client;

        client.b(new q0(client, "clx", "_ae", params, true));
      }
    }
  }

  @Override
  public void recordBreadcrumb(String breadcrumbName, Bundle bundleParams)
  {
    BreadcrumbTarget target = (BreadcrumbTarget)this.payload;
    // Does nothing until registerReceiver has stored a target.
    if (target != null)
    {
      AnalyticsSession analyticsSession = target.session;
      try
      {
        // The string is the $A$: marker followed by the event JSON.
        String analyticsEventString = 
          "$A$:" + eventToJson(breadcrumbName, bundleParams);
        
        // The time stamp is milliseconds since the session started, read from the wall clock.
        long durationOfSession = 
          System.currentTimeMillis() - analyticsSession.startTime;
        
        AnalyticsLogger analyticsLogger = analyticsSession.logger;
        
        // Example: a session started at 1000 ms with a call at 4500 ms gives an offset of 3500 ms.
        AnalyticsEvent analyticsEvent = 
          new AnalyticsEvent(analyticsLogger, durationOfSession, analyticsEventString);
        
        // The event is handed to the logger's worker rather than written here.
        analyticsLogger.worker.submit(analyticsEvent);
      }
      catch(JSONException np)
      {
        // A serialization failure only logs a warning; the breadcrumb is dropped.
        Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null);
      }
    }
  }
  
  @Override
  public void registerReceiver(BreadcrumbTarget finalv)
  {
    // Replaces whatever payload held; later recordBreadcrumb calls go to this target.
    payload = finalv;
    
    // 3 is Log.DEBUG, so the message appears only when debug logging is enabled for the tag.
    if (Log.isLoggable("FirebaseCrashlytics", 3)) 
    {
      String str = "Registered Firebase Analytics event receiver for breadcrumbs";

      Log.d("FirebaseCrashlytics", str, null);
        
    }
  }

  /**
   * payload must be a View or null, and null makes the call do nothing.
   */
  public void focusView() {
    View view = (View) this.payload;
    View target = null;
    if (view != null) {
      // Editor views, or any view in edit mode, take focus themselves; otherwise the window's
      // current focus is used, falling back to the content root.
      if (view.isInEditMode() || view.onCheckIsTextEditor()) {
        view.requestFocus();
        target = view;
      } else {
        target = view.getRootView().findFocus();
      }
      if (target == null) {
        target = view.getRootView().findViewById(android.R.id.content);
      }
      // Posting happens only when the target's window has focus; otherwise the call does nothing.
      if (target != null && target.hasWindowFocus()) {
        // View.post queues the runnable on the target's message queue, so it runs later on the UI
        // thread, not inside this call.
        target.post(new ActivityRunnable(12, target));
      }
    }
  }
  
  @Override
  public Object transform(BlockFunction block, Resumable dVar) {
    // The block is wrapped in a TransformAction before going to the PrintActivity in payload.
    TransformAction action = new TransformAction(block, null);
    return ((PrintActivity)payload).transform(action, dVar);
  }

  @Override
  public Object awaitNothing(Resumable dVar) {
    // Returns at once without suspending.
    return NoValue.INSTANCE;
  }

  /**
   * Returns whatever flow the PrintActivity in payload exposes; nothing is cached here.
   */
  @Override
  public DataFlow getState()
  {
    return ((PrintActivity)payload).getState();
  }

  
  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T
  {
    // Generic erasure makes the cast a no-op, so the throwable leaves as is, checked or not. The
    // RuntimeException return type lets callers write throw rethrowUnchecked(th).
    throw (T) th;
  }  
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Only type 12 prints its ContentInfo; every other type uses Object.toString.
    switch (this.type) {
        case 12:
            sb.append("ContentInfoCompat{");
            sb.append((ContentInfo) this.payload);
            sb.append("}");
            return sb.toString();
        default:
            return super.toString();
    }
  }
}
