/*
 * Runs a sticky foreground service that watches the phone's call state and drives a full-screen
 * ringing overlay and an after-call dialog. Other code uses the static helpers: three of them
 * start the service with an action (start, restart or animation switch), and disablePhoneListener
 * sends a local broadcast that stops it. onStartCommand registers one call-state listener, a
 * TelephonyCallback on Android 12+ and a PhoneStateListener before that. Each state change passes
 * through the notify and handle methods, which share the inCall and ringing flags to decide when
 * to show the RingingAnimation, when to hide it and when to open the end-of-call dialog. The
 * overlay frames are loaded from disk, or downloaded first, when a start or switch action arrives
 * while the call screen setting is on.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.helper.WallpaperDownloadState;
import com.privolor.livewallpaper.util.EventsConstants;

import io.reactivex.disposables.Disposable;

public class PhoneCallService extends Service {

    private static final String TAG = "PhoneCallService";
    /**
     * Created in onCreate and used only to report that startAnimation returned true.
     */
    private FirebaseEventsHelper analyticsHelper;

    /**
     * If the service is already running, this only reaches the action handling in onStartCommand,
     * because the listener itself is registered just once.
     */
    public static void startPhoneListener(Context context) {
        sendServiceAction(context, ACTION_START_PHONE_LISTENER);
    }

    /**
     * Makes onStartCommand drop the current call-state listener and register a new one. This
     * helper sets no incoming_number extra, so an Android 12+ callback registered this way holds a
     * null number and saves an empty string on IDLE.
     */
    public static void restartPhoneListener(Context context) {
        sendServiceAction(context, ACTION_RESTART_PHONE_LISTENER);
    }

    /**
     * Reloads the overlay frames for the theme currently selected in CallerSettings, but only
     * while the call screen setting is on.
     */
    public static void switchRingingAnimation(Context context) {
        sendServiceAction(context, ACTION_RING_ANIMATION_SWITCH);
    }

    /**
     * Sent as a local broadcast rather than a start command, so it reaches only the
     * disableReceiver of a service that is already running and never starts the service.
     */
    public static void disablePhoneListener(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DISABLE_PHONE_LISTENER));
    }

    /**
     * startForegroundService obliges the service to call startForeground soon after starting,
     * which onCreate does on Android 8+. An empty action leaves the intent without one, so
     * onStartCommand then only makes sure the listener is registered.
     */
    public static void sendServiceAction(Context context, String action) {
        Intent serviceIntent = new Intent(context, PhoneCallService.class);
        if (StringUtils.isNotEmpty(action)) {
            serviceIntent.setAction(action);
        }
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    // service actions
    private static final String ACTION_START_PHONE_LISTENER = "com.privolor.action.START_PHONE_LISTENER";
    private static final String ACTION_RESTART_PHONE_LISTENER = "com.privolor.action.RESTART_PHONE_LISTENER";
    /**
     * The helpers and onStartCommand share these strings; DISABLE is matched only by
     * disableReceiver, through LocalBroadcastManager.
     */
    private static final String ACTION_DISABLE_PHONE_LISTENER = "com.privolor.action.DISABLE_PHONE_LISTENER";
    private static final String ACTION_RING_ANIMATION_SWITCH = "com.privolor.action.RING_ANIMATION_SWITCH";

    // fields
    private PhoneCallListener phoneListener = null;
    /**
     * Non-null once the first start has created a callback, even if registering it threw, which
     * keeps later starts from registering a second one until a restart action arrives.
     */
    private WaveTelephonyCallback telephonyCallback = null;
    /**
     * inCall is set by OFFHOOK and ringing by a handled RINGING; IDLE clears both, and whichever
     * was set decides whether the end-of-call dialog opens.
     */
    private boolean inCall = false;
    private boolean ringing = false;
    private RingingAnimation ringingAnimation;
    /**
     * Holds only the latest theme download, so onDestroy can cancel it.
     */
    private Disposable downloadSubscription;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // A service launched through startForegroundService must call startForeground promptly on
        // Android 8+, so the notification is posted here rather than on a later action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createCallerChannel();

            Notification notification = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_stat_default).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.caller_themes_caller_animations)).build();
            // Android 14+ requires a foreground service type to be given; special use is passed
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1337, notification);
            }
        }

        // catch local broadcasts intents
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DISABLE_PHONE_LISTENER);
        // Stays registered for the service's whole lifetime and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disableReceiver, filter);

        analyticsHelper = new FirebaseEventsHelper(getApplicationContext());

        // One overlay exists per service instance. The empty subpath gives the apps directory
        // root, and RingingAnimation looks for callerThemes/<theme> under it.
        ringingAnimation = new RingingAnimation((WindowManager) getSystemService(Context.WINDOW_SERVICE), (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), AppDiskManagerBase.getAppsDir(this, ""));
    }

    /**
     * Runs on every onCreate; creating a channel whose id already exists is allowed, and the
     * system keeps one "caller" channel.
     */
    private String createCallerChannel() {
        String channelId = "caller";
        String channelName = "Call Screen Notifications";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.setLightColor(Color.BLUE);
        channel.setImportance(NotificationManager.IMPORTANCE_MIN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disableReceiver);
        // Stops the overlay, recycles its frame bitmaps and removes its window before the download
        // is cancelled.
        ringingAnimation.dispose();
        // A theme download still running must not switch the disposed animation.
        if (downloadSubscription != null) downloadSubscription.dispose();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand - service started");

        // Only the Android 12+ callback uses this number, and it is fixed when the callback is
        // built. Later calls therefore save the number from the start command that registered the
        // callback.
        TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        if (intent != null && intent.getExtras() != null) {
            phoneNumber = intent.getExtras().getString("incoming_number");
        }

        // Registration happens only when no listener object exists yet. A failure is logged but
        // the field stays set, so registration is not retried until a restart action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (telephonyCallback == null) {
                telephonyCallback = new WaveTelephonyCallback(phoneNumber);
                try {
                    telManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
                } catch (Exception e) {
                    Log.e("PhoneCallService", "onStartCommand", e);
                    FirebaseHelper.logException(e);
                }
            }
        } else {
            // register only on first start
            if (phoneListener == null) {
                phoneListener = new PhoneCallListener();
                try {
                    telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                } catch (Exception e) {
                    Log.e("PhoneCallService", "onStartCommand", e);
                    FirebaseHelper.logException(e);
                }
            }
        }

        // After START_STICKY recreates the service the intent is null, and only the listener
        // registration above runs.
        if (intent != null) {
            String action = intent.getAction();
            if (StringUtils.isNotEmpty(action)) {
                switch (action) {
                    // Both actions load the selected theme, and only while the call screen setting
                    // is on; otherwise the overlay keeps whatever frames it already had.
                    case ACTION_START_PHONE_LISTENER:
                    case ACTION_RING_ANIMATION_SWITCH:
                        if (CallerSettings.isCallScreenEnabled(getApplicationContext())) {
                            loadRingingAnimation();
                        }
                        break;

                    case ACTION_RESTART_PHONE_LISTENER:
                        // The old listener is unregistered first so two listeners do not react to
                        // the same state change. The new one carries this intent's number.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (telephonyCallback != null) {
                                telManager.unregisterTelephonyCallback(telephonyCallback);
                            }
                            telephonyCallback = new WaveTelephonyCallback(phoneNumber);
                            try {
                                telManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
                            } catch (Exception e) {
                                FirebaseHelper.logException(e);
                            }
                        } else {
                            if (phoneListener != null) {
                                // unregister any call state registered
                                telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                            }

                            phoneListener = new PhoneCallListener();
                            telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                        }
                        break;

                    default:
                        // Do nothing
                        break;
                }
            }
        }

        // Asks the system to recreate the service after it is killed, delivering a null intent.
        return START_STICKY;
    }

    /**
     * Called for each emitted download state. A successful state switches the overlay, a finished
     * unsuccessful one is only logged, and intermediate states are ignored.
     */
    private void onAnimationDownloaded(String themeName, WallpaperDownloadState downloadState) {
        if (downloadState.isSuccess()) {
            ringingAnimation.switchTheme(getResources(), themeName);
        } else if (downloadState.isFinished()) {
            Log.w(TAG, "switchRingingAnimation - Error downloading " + themeName);
        }
    }

    /**
     * A theme already on disk loads synchronously through switchTheme; otherwise switchTheme is
     * called from the download subscriber. switchTheme ignores a theme that is already loaded, so
     * repeated actions for the same theme do not reload frames.
     */
    private void loadRingingAnimation() {
        String themeName = CallerSettings.getCallScreenShortname(getApplicationContext());
        boolean alreadyDownloaded = AppDiskManager.callerThemeExists(getApplicationContext(), themeName);
        if (alreadyDownloaded) {
            ringingAnimation.switchTheme(getResources(), themeName);
        } else {
            downloadSubscription = CallScreenDownloadHelper.downloadTheme(getApplicationContext(), themeName).subscribe(downloadState -> onAnimationDownloaded(themeName, downloadState), e -> logAnimationError(e));
        }
    }

    private static void logAnimationError(Throwable e) {
        Log.e(TAG, "switchRingingAnimation", e);
    }

    /**
     * Unregisters whichever listener this API level uses, removes the foreground notification and
     * stops the service, which then runs onDestroy.
     */
    private BroadcastReceiver disableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "disableCallerReceiver - app " + context.getPackageName() + " intent " + intent);
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (StringUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case ACTION_DISABLE_PHONE_LISTENER:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (telephonyCallback != null) {
                            TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                            telManager.unregisterTelephonyCallback(telephonyCallback);
                        }
                    } else {
                        if (phoneListener != null) {
                            TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                            telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                        }
                    }
                    stopForeground(true);
                    stopSelf();
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
    };

    /**
     * Closes both overlays. The global closeRinging broadcast finishes an open RingingExperience
     * activity, and the service's own RingingAnimation is hidden while staying attached.
     */
    private void hideRinging() {
        sendBroadcast(new Intent("closeRinging"));
        ringingAnimation.hideAnimation();
    }

    /**
     * Listener for devices before Android 12. Unlike the Android 12+ callback, it receives the
     * number with each state change and saves that number on IDLE.
     */
    private class PhoneCallListener extends PhoneStateListener {
        private boolean callHandled = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // States other than the three known ones are only logged.
            if (state != TelephonyManager.CALL_STATE_OFFHOOK && state != TelephonyManager.CALL_STATE_RINGING && state != TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "UNKNOWN_STATE: " + state);
            } else {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        notifyCallRinging(PhoneCallService.this);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        notifyCallOffhook(PhoneCallService.this);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        CallerSettings.saveLastCallNumber(getApplicationContext(), incomingNumber);
                        notifyCallIdle(PhoneCallService.this);
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }

    /**
     * The static notify helpers just forward to the instance handlers, so both listener classes
     * share one set of handling and flags.
     */
    private static void notifyCallIdle(PhoneCallService service) {
        service.handleCallIdle();
    }

    /**
     * Example: a call rings and is answered, so OFFHOOK clears ringing and sets inCall, IDLE runs
     * only the first branch and one dialog opens. A call that rings and is missed runs only the
     * second branch. An outgoing call goes OFFHOOK then IDLE and takes the first branch. An IDLE
     * with neither flag set does nothing.
     */
    private void handleCallIdle() {
        Log.d(TAG, "onCallStateChanged: CALL_STATE_IDLE");
        if (inCall) {
            Log.d(TAG, "call stopped");
            inCall = false;
            hideRinging();
            showCallEndDialog();
        }
        if (ringing) {
            Log.d(TAG, "call dismissed");
            ringing = false;
            hideRinging();
            showCallEndDialog();
        }
    }

    private boolean shouldShowPromo() {
        return false;
    }

    /**
     * Opens CallEndDialog when the after-call setting is on. isEnabled, which needs both the call
     * screen setting and overlay permission, matters only for the promo branch gated by
     * shouldShowPromo.
     */
    private void showCallEndDialog() {
        Context context = getApplicationContext();
        // canDrawOverlays exists only from Android 6, so older versions count as permitted.
        boolean isAlertPermitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
        boolean isEnabled = CallerSettings.isCallScreenEnabled(context);
        isEnabled = isEnabled && isAlertPermitted;

        Intent callEndDialogIntent = null;

        boolean isCallEndDialogEnabled = CallerSettings.isAfterCallEnabled(context);

        if (!isEnabled && shouldShowPromo()) {
            callEndDialogIntent = new Intent(getApplicationContext(), CallAnimationPromoDialog.class);
            callEndDialogIntent.putExtra("extra_continue_to_call_end_dialog", true);
            callEndDialogIntent.putExtra("extra_source", EventsConstants.OpenLocation.AFTER_CALL);
        } else if (isCallEndDialogEnabled) {
            callEndDialogIntent = new Intent(getApplicationContext(), CallEndDialog.class);
        }

        if (callEndDialogIntent != null) {
            // NEW_TASK is required when starting an activity from the application context rather
            // than from an activity.
            callEndDialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            getApplicationContext().startActivity(callEndDialogIntent);
        }
    }

    private static void notifyCallOffhook(PhoneCallService service) {
        service.handleCallOffhook();
    }

    /**
     * The !inCall guard makes a repeated OFFHOOK change nothing. Clearing ringing makes the
     * following IDLE count the call as answered rather than dismissed.
     */
    private void handleCallOffhook() {
        if (!inCall) {
            Log.d(TAG, "onCallStateChanged: CALL_STATE_OFFHOOK");
            ringing = false;
            inCall = true;
            hideRinging();
        }
    }

    private static void notifyCallRinging(PhoneCallService service) {
        service.handleCallRinging();
    }

    /**
     * A RINGING that arrives while the audio mode is MODE_IN_CALL, as with a second call during an
     * active one, shows nothing and leaves ringing false. Otherwise ringing is set even when
     * showRingingAnimation skips, so IDLE still opens the end dialog.
     */
    private void handleCallRinging() {
        Log.d(TAG, "onCallStateChanged: CALL_STATE_RINGING");
        if (!ringing) {
            Log.d(TAG, "onCallStateChanged: CALL_STATE_RINGING");
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                return;
            }
            showRingingAnimation();
            ringing = true;
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private class WaveTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private String phoneNumber;

        public WaveTelephonyCallback(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onCallStateChanged(int state) {
            if (state != TelephonyManager.CALL_STATE_OFFHOOK && state != TelephonyManager.CALL_STATE_RINGING && state != TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "UNKNOWN_STATE: " + state);
            } else {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        notifyCallRinging(PhoneCallService.this);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        notifyCallOffhook(PhoneCallService.this);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        CallerSettings.saveLastCallNumber(getApplicationContext(), phoneNumber == null ? "" : phoneNumber);
                        notifyCallIdle(PhoneCallService.this);
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }

    /**
     * Nothing is shown without overlay permission or with the call screen setting off.
     * startAnimation also returns false until frames have loaded, so the analytics event goes out
     * only when it reports true.
     */
    private void showRingingAnimation() {
        boolean isAlertPermitted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(getApplicationContext()) : true;
        if (!isAlertPermitted) {
            Log.d(TAG, "showRingingAnimation - Missing draw overlays permission. Skipping.");
            return;
        }
        if (!CallerSettings.isCallScreenEnabled(getApplicationContext())) {
            Log.d(TAG, "showRingingAnimation - Call screen animation disabled. Skipping.");
            return;
        }
        boolean isStarted = ringingAnimation.startAnimation();
        if (isStarted) {
            analyticsHelper.sendCallerAnimationShown();
        }
    }
}
