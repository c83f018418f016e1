package app.listeners

import android.graphics.Color
import com.obbelix.widget.stickynotes.ActivityEditFolder

// kind 0 applies a picked HSV colour to the folder preview, any other kind sets the lock state.
class EditFolderCallback(private val folder: ActivityEditFolder, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            // The cast throws ClassCastException unless value is a FloatArray holding hue,
            // saturation and value.
            0 -> folder.folderView.applyColor(true, Color.HSVToColor(value as FloatArray))
            else -> folder.setLocked(value as Boolean)
        }
    }
}
