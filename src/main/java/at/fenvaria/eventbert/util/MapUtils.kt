/*
 * Renders a map marker bitmap from an inflated layout that holds an icon and a text label. The
 * icon can be tinted, and the label can be moved above the icon. IconGenerator from the Maps
 * utility library draws the finished view with its background removed.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import at.fenvaria.eventbert.R

import com.google.maps.android.ui.IconGenerator

object MapUtils {
    val TAG = this::class.java.simpleName

    /**
     * iconColor goes through Color.parseColor, for example "#FF0000". An unparsable value is
     * logged, and the icon keeps its own colors.
     */
    fun getMarkerIconWithLabel(label: String?, icon: Drawable, iconColor: String? = null, labelPosition: LabelPosition, context: Context): Bitmap {
        val iconGenerator = IconGenerator(context)

        val markerView = LayoutInflater.from(context).inflate(R.layout.labelled_marker, null)
        val markerIcon = markerView.findViewById<ImageView>(R.id.marker_icon)
        val markerLabel = markerView.findViewById<TextView>(R.id.marker_label)

        markerIcon.setImageDrawable(icon)
        if(iconColor != null) {
            try {
                markerIcon.setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN)
            } catch (e: Exception) {
                Log.e(TAG, "unable to set marker icon color")
                e.printStackTrace()
            }
        }
        markerLabel.text = label

        // Only TOP changes the layout: the label is pinned to the parent's top, and the icon's top
        // is tied to the label's bottom. BOTTOM keeps the constraints from the inflated layout.
        when (labelPosition) {
            LabelPosition.TOP -> {
                val constraintSet = ConstraintSet()
                // The cast requires the root of labelled_marker to be a ConstraintLayout, and any
                // other root throws ClassCastException.
                constraintSet.clone(markerView as ConstraintLayout)
                constraintSet.connect(R.id.marker_label, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(R.id.marker_icon, ConstraintSet.TOP, R.id.marker_label, ConstraintSet.BOTTOM);
                constraintSet.applyTo(markerView)
            }
            else -> {}
        }

        iconGenerator.setContentView(markerView)
        // A null background removes IconGenerator's default bubble frame, so only the layout's own
        // content is drawn.
        iconGenerator.setBackground(null)

        return iconGenerator.makeIcon()
    }

    enum class LabelPosition {
        TOP,
        BOTTOM
    }
}
