/*
 * Keeps the phone-call listener in step with the caller settings across three broadcasts: the
 * disable action turns the caller and call-screen settings off and stops the listener, and boot
 * completion or an update of this app restarts the listener when either setting is on.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CheckCallerActiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallerActiveReceiver", "onReceive - app " + context.getPackageName() + " intent " + intent);
        String action = intent.getAction();
        // Both settings go off as well as the listener, so the boot and update branches below will
        // not start it again.
        if ("com.privolor.action.DISABLE_CALLER".equals(action)){
            CallerSettings.setCallerEnabled(context, false);
            CallerSettings.setCallScreenEnabled(context, false);
            PhoneCallService.disablePhoneListener(context);
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)){
            if (CallerSettings.isCallerEnabled(context) || CallerSettings.isCallScreenEnabled(context)){
                PhoneCallService.startPhoneListener(context);
            }
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)){
            if (CallerSettings.isCallerEnabled(context) || CallerSettings.isCallScreenEnabled(context)){
                PhoneCallService.startPhoneListener(context);
            }
        }
    }
}
