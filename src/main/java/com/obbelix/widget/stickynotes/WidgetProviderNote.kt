package com.obbelix.widget.stickynotes

import app.listeners.BaseWidgetProvider
import com.obbelix.widget.stickynotes.utils.WIDGET_TYPE_NOTE

/** Provider of the note widget. */
class WidgetProviderNote : BaseWidgetProvider(WIDGET_TYPE_NOTE)
