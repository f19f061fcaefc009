/*
 * Applies one icon typeface, loaded from assets once and cached in the companion object, to each
 * instance as it is created.
 */
package cn.belvavio.online.widget

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/** A TextView drawing its text (the icon glyphs of R.string.icon_*) with the icon font assets/iconfont.ttf. */
class IconTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        iconFont(context)?.let { typeface = it }
    }

    companion object {
        private var font: Typeface? = null

        private fun iconFont(context: Context): Typeface? {
            // If the asset is absent, font stays null and the view keeps its default typeface; the
            // asset listing is then repeated for every new view.
            if (font == null && context.assets.list("").contains("iconfont.ttf")) {
                font = Typeface.createFromAsset(context.assets, "iconfont.ttf")
            }
            return font
        }
    }
}
