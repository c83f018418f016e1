package com.obbelix.widget.stickynotes

import app.listeners.BaseWidgetProvider
import com.obbelix.widget.stickynotes.utils.WIDGET_TYPE_FOLDER_UNIT

/** Provider of the folder (one folder tile) widget. */
class WidgetProviderFolder : BaseWidgetProvider(WIDGET_TYPE_FOLDER_UNIT)
