/*
 * Shows an image-backed note card. The constructor wires click, long press and drag handling and
 * caches the views. bind then fills those views from one WeeItem through the adapter's shared
 * image loader. Each image slot (drawing, background and holder icon) gets its own enqueued Coil
 * request on every bind, even when the data is null, so nothing is left untouched from a recycled
 * item. Drag alpha is applied first and the selection mark last, both through NoteAdapter helpers.
 */
package adapters.holders

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.listeners.ActionClickListener
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.obbelix.widget.stickynotes.R
import com.obbelix.widget.stickynotes.data.WeeItem
import com.obbelix.widget.stickynotes.utils.getHolderResource
import com.obbelix.widget.stickynotes.utils.getStyledTypeface
import com.obbelix.widget.stickynotes.utils.getTextGravity
import com.obbelix.widget.stickynotes.utils.parseToColorInt

/**
 * Holder for view types 8 and 9 (items with bgImageData). All child views are looked up inside the
 * rotate container, not on itemView directly.
 */
class NoteImageHolder(val adapter: NoteAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView
    val drawView: ImageView
    val bgImageView: ImageView
    val holderIcon: ImageView
    val rotatedView: ImageView
    val lockIcon: ImageView

    init {
        // Clicks go to ActionClickListener kind 5. Long presses go to ItemLongClickListener kind
        // 4, which starts a drag of this row.
        itemView.setOnClickListener(ActionClickListener(adapter, this, itemView, 5))
        itemView.setOnLongClickListener(ItemLongClickListener(adapter, itemView, this, 4))
        val rotate = itemView.findViewById<View>(R.id.rotate)
        title = rotate.findViewById(R.id.item_name)
        drawView = rotate.findViewById(R.id.item_draw)
        bgImageView = rotate.findViewById(R.id.img_preview)
        holderIcon = rotate.findViewById(R.id.holder_icon)
        rotatedView = rotate.findViewById(R.id.imgSelected)
        lockIcon = rotate.findViewById(R.id.img_lock)
        itemView.setOnDragListener(DragHandler(adapter, itemView, this, 3))
    }

    fun bind(item: WeeItem?) {
        // The position is read at bind time and handed to updateDragAlpha together with the row
        // view.
        val position = bindingAdapterPosition
        NoteAdapter.updateDragAlpha(adapter, position, itemView)
        // A null item, a null password and an empty password all count as not private.
        val isPrivate = (item?.password ?: "").isNotEmpty()
        val loader = adapter.imageLoader
        // A private item shows no text and a cleared drawing, only the lock icon. The background,
        // holder icon, rotation and alpha below still bind in both cases.
        if (isPrivate) {
            title.text = ""
            // The drawing slot gets a request with null data, so its target is still given a
            // request on a private item.
            val drawRequest = ImageRequest.Builder(drawView.context).data(null).target(drawView).build()
            loader.enqueue(drawRequest)
            lockIcon.isVisible = true
        } else {
            title.text = item?.text
            title.typeface = if (item != null) item.getStyledTypeface(adapter.mContext) else null
            // Posting waits until the title has been measured before fitting its lines.
            // HolderRunnable kind 16 reads this holder's title.
            title.post(HolderRunnable(this, 16))
            // Falls back to black when the item or its textColor is null.
            val color = item?.textColor?.parseToColorInt("#000000") ?: Color.BLACK
            title.setTextColor(color)
            // TOP is OR-ed in so the text starts at the top of the card, whatever its horizontal
            // alignment.
            title.gravity =
                (if (item != null) item.textAlign.getTextGravity() else Gravity.LEFT) or Gravity.TOP
            // Size is in sp; 16 when the item or its textSize is missing.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item?.textSize?.toFloat() ?: 16f)
            val drawData = item?.drawData
            val drawRequest = ImageRequest.Builder(drawView.context).data(drawData).target(drawView).build()
            loader.enqueue(drawRequest)
            lockIcon.isGone = true
        }
        val img = item?.bgImageData
        val bgRequest = ImageRequest.Builder(bgImageView.context).data(img).target(bgImageView).build()
        loader.enqueue(bgRequest)
        // A null item gives null icon data, so the icon slot still gets a request.
        val icon = if (item != null) item.holder.getHolderResource() else null
        val iconRequest = ImageRequest.Builder(holderIcon.context).data(icon).target(holderIcon).build()
        loader.enqueue(iconRequest)
        val rotation = item?.angle?.toFloat() ?: 0f
        itemView.rotation = rotation
        // Counter-rotates the selection mark so it cancels the card tilt: angle 15 gives itemView
        // 15 and rotatedView -15.
        rotatedView.rotation = -rotation
        // Alpha is stored as a percentage: 100 gives 1.0, 40 gives 0.4, and a null item is fully
        // opaque.
        bgImageView.alpha = (item?.alpha ?: 100) / 100f
        // Runs after the rotations, so the selection mark already has its counter-rotation when
        // its visibility is set.
        NoteAdapter.updateSelectionVisibility(rotatedView, item, adapter)
    }
}
