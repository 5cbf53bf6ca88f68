/*
 * Gathers static one-line wrappers for notification channels, receiver registration, configuration
 * color mode, canvas clip-out and StrictMode unbuffered-I/O detection, so callers can reach
 * API-level-gated calls from one place. The methods keep no state and forward straight to the
 * platform call. Callers must check Build.VERSION.SDK_INT before calling, since the annotations
 * only silence lint.
 */
package app.callbacks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.NonNull;

/**
 * Static wrappers around platform APIs that are only available on newer SDK levels.
 */
public abstract class CompatHelper {

	@TargetApi(Build.VERSION_CODES.O)
	public static NotificationChannel getChannel(@NonNull NotificationManager notificationManager) {
		// Uses the same fixed id that createAvailabilityChannel builds with, so it finds that
		// channel once it is registered; NotificationManager returns null when no channel with
		// that id exists.
		return notificationManager.getNotificationChannel("com.google.android.gms.availability");
	}

	@TargetApi(Build.VERSION_CODES.O)
	@NonNull
	public static NotificationChannel createAvailabilityChannel(@NonNull String name) {
		// High importance, unlike the default importance of createChannel; the channel only takes
		// effect once it is passed to NotificationManager.createNotificationChannel.
		return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
	}

	@TargetApi(Build.VERSION_CODES.O)
	@NonNull
	public static NotificationChannel createChannel(
			@NonNull String id,
			@NonNull String name) {
		return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void registerReceiverCompat(
			@NonNull Context context,
			@NonNull BroadcastReceiver receiver,
			@NonNull IntentFilter filter) {
		// A null permission means any sender may deliver, and a null scheduler runs onReceive on
		// the main thread. RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver.
		context.registerReceiver(receiver, filter, null, null, Context.RECEIVER_EXPORTED);
	}

	@SuppressLint("NewApi")
	public static void setColorMode(
			@NonNull Configuration configuration,
			int colorMode) {
		configuration.colorMode = colorMode;
	}


	public static void noOp() {}

	public static void clipPathOut(@NonNull Canvas cvs, @NonNull Path p) {
		// Removes the path's area from the current clip, so later draws skip it; wrap the call in
		// save and restore to undo it.
		cvs.clipOutPath(p);
	}

	public static void clipRectOut(@NonNull Canvas cvs, @NonNull RectF r) {
		cvs.clipOutRect(r);
	}

	public static void enableUnbufferedIoDetection(@NonNull StrictMode.ThreadPolicy.Builder b) {
		b.detectUnbufferedIo();
	}
}
