package com.obbelix.widget.stickynotes.data

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.sync.NoteSyncRepository

class DataSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // Any exception from building the repository or syncing returns Result.failure() in place of Result.success().
        return try {
            // Reuses the shared repository, creating and storing one if none exists yet.
            val repo = NoteSyncRepository.instance ?: NoteSyncRepository()
            NoteSyncRepository.instance = repo
            repo.sync(true)
            Result.success()
        } catch (e: Exception) {
            e.message
            Result.failure()
        }
    }
}
