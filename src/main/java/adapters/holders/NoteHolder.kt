/*
 * Binds one note to a card-style row: text styling, a Coil-loaded drawing thumbnail, background
 * colours derived from the note's colour, a holder icon, rotation and opacity. A note with a
 * non-empty password shows only the lock icon, with the title and thumbnail cleared. Each model
 * field has a null fallback, so bind also runs for a null item. Clicks, long presses and drags are
 * wired once in init with codes 3, 2 and 1.
 */
package adapters.holders

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.listeners.ActionClickListener
import adapters.holders.NoteAdapter.Companion.updateDragAlpha
import adapters.holders.NoteAdapter.Companion.updateSelectionVisibility
import coil.request.ImageRequest
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getContrastColor
import com.obbelix.widget.stickynotes.utils.getHolderResource
import com.obbelix.widget.stickynotes.utils.getStyledTypeface
import com.obbelix.widget.stickynotes.utils.getTextGravity
import com.obbelix.widget.stickynotes.utils.getTopperColor
import com.obbelix.widget.stickynotes.utils.parseToColorInt

class NoteHolder(val adapter: NoteAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleText: TextView
    val thumbnail: ImageView
    val cardView: CardView
    val holderIcon: ImageView
    val rotatedView: ImageView
    val lockIcon: ImageView

    init {
        itemView.setOnClickListener(ActionClickListener(adapter, this, itemView, 3))
        itemView.setOnLongClickListener(ItemLongClickListener(adapter, itemView, this, 2))
        val layout = itemView.findViewById<View>(R.id.layout)

        titleText = layout.findViewById(R.id.title)
        thumbnail = layout.findViewById(R.id.thumbnail)
        cardView = layout.findViewById(R.id.card_view)
        holderIcon = layout.findViewById(R.id.holderIcon)
        rotatedView = layout.findViewById(R.id.rotated_view)
        lockIcon = layout.findViewById(R.id.lock)

        itemView.setOnDragListener(DragHandler(adapter, itemView, this, 1))
    }

    fun bind(weeItem: WeeItem?) {
        val position = bindingAdapterPosition
        updateDragAlpha(adapter, position, itemView)

        // Only a non-empty password counts; null and empty passwords both show the note.
        val pass = weeItem?.password ?: ""
        val hasPass = pass.isNotEmpty()
        val imageLoader = adapter.imageLoader

        if (hasPass) {
            titleText.text = ""
            // A request with null data still reaches the thumbnail target, so a recycled row does
            // not keep the previous note's drawing.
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
            
            // Queued on the view, so it runs after bind returns, once the typeface, colour,
            // gravity and size set below are in place.
            titleText.post(HolderRunnable(this, 14))

            // Use model field textColor/textSize/textAlign directly
            val textColorValue = weeItem?.textColor?.let { it.parseToColorInt("#000000") } ?: Color.BLACK
            titleText.setTextColor(textColorValue)

            val gravity = weeItem?.let { it.textAlign.getTextGravity() } ?: Gravity.LEFT
            // The stored alignment sets only the horizontal part; the text is always pinned to the
            // top.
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

        // Background colours - use model's bgColor
        val defaultYellow = "#FFD200"
        // A missing colour uses #FFD200. The card face gets this base colour, and its first child
        // gets the darker shade from getTopperColor(false).
        val baseColor = weeItem?.bgColor?.let { it.parseToColorInt(defaultYellow) }
            ?: defaultYellow.parseToColorInt(defaultYellow)
        val bgDarker = baseColor.getTopperColor(false)
        cardView.children.first().setBackgroundColor(bgDarker)
        cardView.setCardBackgroundColor(baseColor)
        val contrast = baseColor.getContrastColor()
        lockIcon.imageTintList = ColorStateList.valueOf(contrast)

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
        // Counter-rotation keeps rotatedView upright: an angle of 5 turns the row by 5 degrees and
        // rotatedView by -5, so the net turn is 0.
        rotatedView.rotation = -1 * angle
        // alpha is a percentage: 40 gives 0.4, and a missing value gives full opacity.
        cardView.alpha = (weeItem?.alpha ?: 100) / 100f
        updateSelectionVisibility(rotatedView, weeItem, adapter)
    }
}
