package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Callback that turns an app set id result into a task outcome; the task is completed through
 * TaskUtil with the status and the built info.
 */
final class zzo extends zze {

    final TaskCompletionSource a;

    zzo(zzp outer, TaskCompletionSource taskCompletionSource) {
        this.a = taskCompletionSource;
    }

    @Override
    public final void t2(Status status, com.google.android.gms.appset.zzc idResult) {
        // A null idResult still completes the task, passing null as the result alongside the
        // status.
        TaskUtil.a(status, idResult != null ? new AppSetIdInfo(idResult.w(), idResult.v()) : null, this.a);
    }
}
