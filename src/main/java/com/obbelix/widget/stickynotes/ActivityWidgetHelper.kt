/*
 * Reuses or creates the shared NoteSyncRepository and waits for its local realm before handling
 * the widget tap.
 */
package com.obbelix.widget.stickynotes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.listeners.LiveDataObserverAdapter
import app.sync.NoteSyncRepository
import app.ui.callbacks.DispatchingCallback

/**
 * Tap target of the folder-contents widget. Its fill-in intent carries extra_item_id; once the
 * local realm is available, DispatchingCallback kind 4 opens that note or folder and finishes this
 * activity.
 */
class ActivityWidgetHelper : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The repository is stored back into instance, so later callers share it instead of
        // building another.
        val repository = NoteSyncRepository.instance ?: NoteSyncRepository()
        NoteSyncRepository.instance = repository
        // With this activity as owner, the observer follows the activity's lifecycle.
        repository.getLocalRealmLiveData().observe(this, LiveDataObserverAdapter(DispatchingCallback(4, repository, this), 0))
    }
}
