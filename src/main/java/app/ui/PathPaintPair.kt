package app.ui

/** A recorded path together with the recorded paint it is drawn with. */
class PathPaintPair(val path: RecordingPath, val paint: RecordingPaint)
