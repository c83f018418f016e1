package com.obbelix.widget.stickynotes

import android.app.Application
import appcontext.AppContextHolder
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.obbelix.widget.stickynotes.data.DataSyncWorker
import I0.D_2
import I0.d_2
import I0.v_2
import I0.x_2
import io.realm.Realm
import J0.t_2
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import R0.p
import S0.f_2

class MyApplication: Application() {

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
        val constraints = d_2(
            f_2(null),
            2,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            LinkedHashSet().toSet()
        )

        val unit = TimeUnit.MINUTES
        val builder = x_2(1, DataSyncWorker::class.java)
        val workSpec = builder.b as p
        // 15 minutes is 900000 ms, exactly the minimum, so none of the clamp messages below fire.
        var flexMillis = unit.toMillis(15L)
        val minInterval = 900000L
        val tag = p.y

        // Interval and flex are clamped to the minimum allowed values
        if (flexMillis < 900000L) {
            v_2.d().g(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
        }
        // The interval is never below 900000; with the value above it stays 900000.
        val intervalMillis = if (flexMillis < 900000L) 900000L else flexMillis
        if (flexMillis < 900000L) {
            flexMillis = 900000L
        }
        if (intervalMillis < 900000L) {
            v_2.d().g(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
        }
        workSpec.h = if (intervalMillis >= 900000L) intervalMillis else minInterval
        if (flexMillis < 300000L) {
            v_2.d().g(tag, "Flex duration lesser than minimum allowed value; Changed to 300000")
        }
        // The message reports intervalMillis, which equals workSpec.h because intervalMillis is
        // already at least 900000.
        if (flexMillis > workSpec.h) {
            v_2.d().g(tag, "Flex duration greater than interval duration; Changed to $intervalMillis")
        }
        // Flex is held between 300000 and the interval; with both at 900000 the flex window spans
        // the whole interval.
        workSpec.i_2 = flexMillis.coerceIn(300000L, workSpec.h)
        (builder.b as p).j = constraints
        (builder.c as LinkedHashSet<String>).add("data_sync_tag")
        val syncRequest = builder.c() as D_2

        val workManager = t_2.M(applicationContext)
        J0.p(workManager, "com.obbelix.weenote.work.sync", 2, Collections.singletonList(syncRequest)).F()
    }
}
