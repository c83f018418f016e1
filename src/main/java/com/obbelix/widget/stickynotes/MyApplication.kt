package com.obbelix.widget.stickynotes

import android.app.Application
import appcontext.AppContextHolder
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.obbelix.widget.stickynotes.data.DataSyncWorker
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import io.realm.Realm
import java.util.concurrent.TimeUnit

class MyApplication: Application(), Configuration.Provider {

    // WorkManager starts on demand with this where its start-up provider has not run before
    // onCreate (Robolectric, the host here, creates manifest providers only afterwards).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Set first: MongoAccount's default pushToken reads prefs through
        // AppContextHolder.appContext.
        AppContextHolder.appContext = applicationContext

        Realm.init(applicationContext)

        // Init AdMob
        MobileAds.initialize(this)
        // Ad requests from these device IDs are served as test ads.
        val testDeviceIds = listOf("A97112518FB268AB1D45D2E55F8E1E93", "1778BB77C093D14F07362E62FF7A2EBA")
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)

        // Create a Constraints object that defines when the task should run
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // Interval and flex of 15 minutes (the builder clamps them to the allowed minimums)
        val syncRequest = PeriodicWorkRequest.Builder(DataSyncWorker::class.java, 15, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .addTag("data_sync_tag")
            .build()

        val workManager = WorkManager.getInstance(applicationContext)
        workManager.enqueueUniquePeriodicWork("com.obbelix.weenote.work.sync", ExistingPeriodicWorkPolicy.KEEP, syncRequest)
    }
}
