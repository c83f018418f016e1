package com.obbelix.widget.stickynotes.data

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.sync.NoteSyncRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DataSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // Any exception from building the repository or syncing returns Result.failure() in place of Result.success().
        return try {
            // Reuses the shared repository, creating (on the main thread, which its constructor needs) and storing one if none exists yet.
            val repo = NoteSyncRepository.instance ?: runBlocking(Dispatchers.Main.immediate) { NoteSyncRepository() }
            NoteSyncRepository.instance = repo
            repo.sync(true)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
