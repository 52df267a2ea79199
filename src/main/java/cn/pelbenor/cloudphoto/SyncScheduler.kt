/*
 * Schedules PhotoSyncWorker through WorkManager under three unique names: a periodic sync, a
 * one-off sync and a delete-only job. Input data keys tell the worker whether a run is manual or
 * delete-only. update must be called again after autoSync, wifiOnly or permission changes to
 * start, adjust or cancel the periodic work. pauseForDeletion stops both sync jobs but leaves the
 * delete job, which resumePendingDeletes re-enqueues from the ledger.
 */
package cn.pelbenor.cloudphoto

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val PERIODIC = "photo-periodic-sync"
    private const val MANUAL = "photo-manual-sync"
    private const val DELETE = "photo-pending-delete"
    const val DELETE_ONLY = "delete_only"
    const val MANUAL_REQUEST = "manual_request"

    private fun constraints(wifiOnly: Boolean) = Constraints.Builder()
        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .build()

    fun update(context: Context) {
        val manager = WorkManager.getInstance(context)
        val settings = Settings(context)
        // A partial, user-selected photo grant does not keep the periodic job alive.
        if (!settings.autoSync || !Settings.hasFullPhotoAccess(context)) {
            manager.cancelUniqueWork(PERIODIC)
            return
        }
        // Fifteen minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequestBuilder<PhotoSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints(settings.wifiOnly))
            .build()
        // UPDATE changes an existing schedule in place, so a new wifiOnly value applies without
        // cancelling it.
        manager.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    // 真正开始删除前停止周期与手动同步作业。
    fun pauseForDeletion(context: Context) {
        val manager = WorkManager.getInstance(context)
        manager.cancelUniqueWork(PERIODIC)
        manager.cancelUniqueWork(MANUAL)
    }

    fun runNow(context: Context, manual: Boolean = false) {
        if (!Settings.hasFullPhotoAccess(context)) return
        val request = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(constraints(Settings(context).wifiOnly))
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .setInputData(workDataOf(MANUAL_REQUEST to manual))
            .build()
        // Under KEEP, a call made while a one-off sync is pending or running is dropped, along
        // with its manual flag. Linear backoff waits 10, 20, 30 seconds and so on between retries.
        WorkManager.getInstance(context).enqueueUniqueWork(MANUAL, ExistingWorkPolicy.KEEP, request)
    }

    fun runPendingDeletes(context: Context) {
        val request = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .setInputData(workDataOf(DELETE_ONLY to true))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(DELETE, ExistingWorkPolicy.KEEP, request)
    }

    // 上次登录账户仍有待删除记录时，重新调度删除作业。
    fun resumePendingDeletes(context: Context) {
        val account = Settings(context).lastAccount
        // An empty account means none was stored, so there is nothing to resume.
        if (account.isEmpty()) return
        val ledger = UploadLedger(context)
        try {
            if (ledger.hasPendingDeletes(account)) runPendingDeletes(context)
        } finally {
            ledger.close()
        }
    }
}
