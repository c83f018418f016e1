/*
 * Turns a reminder broadcast into a high-priority notification on the "reminders" channel, and
 * tapping it opens ActivityEdit for the item. Nothing is shown unless the context, the intent and
 * the item id are all present. Empty or missing note text falls back to a string resource.
 */
package com.obbelix.widget.stickynotes

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Take the item id and the note text from the received intent
        val itemID = intent?.getStringExtra("extra_item_id")
        val noteContent = intent?.getStringExtra("extra_note_content")
        if (intent != null && itemID != null && context != null) {
            val noteText: String = if (noteContent != null && !noteContent.isEmpty()) noteContent else context.getString(R.string.note_empty)
            val timeAdded = intent.getLongExtra("extra_item_creation_millis", 0L)

            // Set where the notification leads
            val tapIntent = Intent(context, ActivityEdit::class.java)
            tapIntent.putExtra("extra_item_id", itemID)
            tapIntent.putExtra("extra_alarm_did_tap", true)
            // The request code is the current time truncated to Int, so separate reminders usually
            // get distinct PendingIntents rather than FLAG_UPDATE_CURRENT overwriting one shared
            // intent.
            val pendingTapIntent =
                PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Show Notification
            val builder = NotificationCompat.Builder(context, "reminders")
            builder.setSmallIcon(R.drawable.f_t_t_alarm)
            builder.setContentTitle(context.getString(R.string.alarm_time))
            builder.setContentText(noteText)
            val setStyle = NotificationCompat.BigTextStyle()
            setStyle.bigText(noteText)
            builder.setStyle(setStyle)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setContentIntent(pendingTapIntent)
            builder.setAutoCancel(true)
            val notificationManager = context.getSystemService("notification") as NotificationManager
            // The notification id is the item's creation time truncated to Int, so a later alarm
            // for the same item replaces the earlier notification. A missing extra gives id 0.
            notificationManager.notify(timeAdded.toInt(), builder.build())
        }
    }
}
