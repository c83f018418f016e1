/*
 * Binds the tapped item to the widget being configured by passing it to saveWidgetItem; the view
 * argument is ignored.
 */
package app.listeners

import android.view.View
import com.obbelix.widget.stickynotes.data.WeeItem

class WidgetItemClickHandler(
    private val activity: WidgetConfigActivity,
    private val widgetId: Int
) : Function2<WeeItem, View, Unit> {

    override fun invoke(item: WeeItem, view: View) {
        activity.saveWidgetItem(widgetId, item)
    }
}
