/*
 * Adapts a callback that receives a Status and a possibly null result into a TaskCompletionSource.
 * TaskUtil completes the task with an AppSetIdInfo built from the result when the status
 * succeeded, and fails it with an ApiException otherwise.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzo extends zze {

    final TaskCompletionSource zza;

    zzo(zzp outer, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, com.google.android.gms.appset.zzc idResult) {
        TaskUtil.setResultOrApiException(status, idResult != null ? new AppSetIdInfo(idResult.zzb(), idResult.zza()) : null, this.zza);
    }
}
