package com.obbelix.widget.stickynotes

import com.obbelix.widget.stickynotes.utils.WIDGET_TYPE_NOTE

/** Provider of the 6.0 note widget. */
class WeeWidgetProviderNote : WeeWidgetProviderCommon(WIDGET_TYPE_NOTE)
