package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.utils.WIDGET_TYPE_FOLDER_CONTENT

/** Provider of the 6.0 folder-contents widget. */
class WeeWidgetProviderFolderContents : WeeWidgetProviderCommon(WIDGET_TYPE_FOLDER_CONTENT)
