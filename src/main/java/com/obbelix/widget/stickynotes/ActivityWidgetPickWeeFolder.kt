package com.obbelix.widget.stickynotes

/**
 * Configuration screen of the 6.0 folder and folder-contents widgets: ActivityWidgetPick lists
 * the folders to pick from when it runs as this class.
 */
class ActivityWidgetPickWeeFolder : ActivityWidgetPick()
