package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The same settings prompt for the notifications permission, once the user has refused it before.
 */
public class PostNotificationsPermissionDialog extends PhoneStatePermissionDialog {

    @Override
    protected int getMessageRes() {
        return R.string.permission_dialog_notifications_message;
    }
}
