package com.obbelix.widget.stickynotes.data

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import I0.q_2
import I0.s_2
import I0.t_2
import app.sync.NoteSyncRepository

class DataSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): t_2 {
        // Any exception from building the repository or syncing returns q_2() in place of s_2().
        return try {
            // Reuses the shared repository, creating and storing one if none exists yet.
            val repo = NoteSyncRepository.instance ?: NoteSyncRepository()
            NoteSyncRepository.instance = repo
            repo.sync(true)
            s_2()
        } catch (e: Exception) {
            e.message
            q_2()
        }
    }
}
