package com.obbelix.widget.stickynotes

import app.listeners.WidgetConfigActivity

/**
 * Configuration screen of the folder and folder-contents widgets: lists the folders to pick from
 * (FolderQueryCallback tells it apart by this class).
 */
class ActivityWidgetPickFolder : WidgetConfigActivity()
