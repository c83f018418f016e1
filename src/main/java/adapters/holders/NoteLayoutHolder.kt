/*
 * Binds one note to a row drawn on a themed background resource rather than a coloured card. Text,
 * thumbnail, lock icon, holder icon and rotation follow the same steps as the card-style note row.
 * Here the theme comes from bgTheme, and the item's alpha percentage is applied to the background
 * drawable instead of the whole view. Init wires clicks, long presses and drags with codes 4, 3
 * and 2.
 */
package adapters.holders

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.listeners.ActionClickListener
import adapters.holders.NoteAdapter.Companion.updateDragAlpha
import adapters.holders.NoteAdapter.Companion.updateSelectionVisibility
import coil.request.ImageRequest
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getBGResource
import com.obbelix.widget.stickynotes.utils.getHolderResource
import com.obbelix.widget.stickynotes.utils.getStyledTypeface
import com.obbelix.widget.stickynotes.utils.getTextGravity
import com.obbelix.widget.stickynotes.utils.parseToColorInt
import android.util.TypedValue

class NoteLayoutHolder(val adapter: NoteAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleText: TextView
    val thumbnail: ImageView
    val container: ConstraintLayout
    val holderIcon: ImageView
    val rotatedView: ImageView
    val lockIcon: ImageView

    init {
        itemView.setOnClickListener(ActionClickListener(adapter, this, itemView, 4))
        itemView.setOnLongClickListener(ItemLongClickListener(adapter, itemView, this, 3))
        val layout = itemView.findViewById<View>(R.id.layout)

        titleText = layout.findViewById(R.id.title)
        thumbnail = layout.findViewById(R.id.thumbnail)
        container = layout.findViewById(R.id.container)
        holderIcon = layout.findViewById(R.id.holderIcon)
        rotatedView = layout.findViewById(R.id.rotated_view)
        lockIcon = layout.findViewById(R.id.lock)

        itemView.setOnDragListener(DragHandler(adapter, itemView, this, 2))
    }

    fun bind(weeItem: WeeItem?) {
        val position = bindingAdapterPosition
        updateDragAlpha(adapter, position, itemView)

        // Apply theme background
        container.setBackgroundResource((weeItem?.bgTheme ?: 0).getBGResource())

        val pass = weeItem?.password ?: ""
        val hasPass = pass.isNotEmpty()
        // A shared loader from the adapter; in Coil, a new request for the same target view
        // supersedes the one still pending there.
        val imageLoader = adapter.imageLoader

        if (hasPass) {
            titleText.text = ""
            // Null data still reaches the target, replacing the previous note's thumbnail on a
            // recycled row.
            val request = ImageRequest.Builder(thumbnail.context)
                .data(null)
                .target(thumbnail)
                .build()
            imageLoader.enqueue(request)
            lockIcon.visibility = View.VISIBLE
        } else {
            titleText.text = weeItem?.text
            
            // Apply font style
            titleText.typeface = weeItem?.let {
                it.getStyledTypeface(adapter.mContext)
            }
            
            // Runs once bind returns, after the typeface, colour, gravity and size below are set.
            titleText.post(HolderRunnable(this, 15))

            // Use model field textColor/textSize/textAlign directly
            val textColorValue = weeItem?.textColor?.let { it.parseToColorInt("#000000") } ?: Color.BLACK
            titleText.setTextColor(textColorValue)

            val gravity = weeItem?.let { it.textAlign.getTextGravity() } ?: Gravity.LEFT
            // The model supplies the horizontal alignment, which is always combined with TOP.
            titleText.gravity = gravity or Gravity.TOP

            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, weeItem?.textSize?.toFloat() ?: 16F)
            val drawData = weeItem?.drawData
            val request = ImageRequest.Builder(thumbnail.context)
                .data(drawData)
                .target(thumbnail)
                .build()
            imageLoader.enqueue(request)
            lockIcon.visibility = View.GONE
        }

        // This is null when the item is null, and the request then carries null data, like the
        // locked thumbnail.
        val iconRes = weeItem?.let { it.holder.getHolderResource() }

        run {
            val request = ImageRequest.Builder(holderIcon.context)
                .data(iconRes)
                .target(holderIcon)
                .build()
            imageLoader.enqueue(request)
        }

        // Model-driven rotation/visibility
        val angle = weeItem?.angle?.toFloat() ?: 0f
        itemView.rotation = angle
        // The opposite rotation keeps rotatedView level against the row's tilt.
        rotatedView.rotation = -1 * angle
        run {
            val bg = container.background
            if (bg != null) {
                // Converts the 0–100 percentage to the drawable's 0–255 scale with integer
                // division: 50 gives 127, and both 100 and null give 255.
                bg.alpha = (255 * (weeItem?.alpha ?: 100) / 100)
            }
        }
        updateSelectionVisibility(rotatedView, weeItem, adapter)
    }
}
