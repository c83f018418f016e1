package com.obbelix.widget.stickynotes

import app.listeners.WidgetConfigActivity

/** Configuration screen of the note widget: lists the notes to pick from. */
class ActivityWidgetPickNote : WidgetConfigActivity()
