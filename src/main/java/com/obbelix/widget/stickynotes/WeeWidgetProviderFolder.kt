package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.utils.WIDGET_TYPE_FOLDER_UNIT

/** Provider of the 6.0 folder (one folder tile) widget. */
class WeeWidgetProviderFolder : WeeWidgetProviderCommon(WIDGET_TYPE_FOLDER_UNIT)
