package com.obbelix.widget.stickynotes

import app.listeners.BaseWidgetProvider
import com.obbelix.widget.stickynotes.utils.WIDGET_TYPE_FOLDER_CONTENT

/** Provider of the folder contents (grid of the folder's items) widget. */
class WidgetProviderFolderContents : BaseWidgetProvider(WIDGET_TYPE_FOLDER_CONTENT)
