/*
 * Supplies app typefaces that are loaded from font resources on first request and reused
 * afterwards. Each lazy holder reads the context from AppContextHolder, so that holder must be
 * ready before the first getter call, and a missing font falls back to Typeface.DEFAULT.
 */
package app.theme

import app.core.AppContextHolder
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.runsmartproject.calendar.R

class AppFonts {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls load the font once. A
         * null result from getFont is replaced by the default typeface rather than cached as null.
         */
        private val sfPro: Lazy<Typeface> = lazy {
            ResourcesCompat.getFont(AppContextHolder.getContext(), R.font.sfpro_display) ?: Typeface.DEFAULT
        }
        private val sfProBlack: Lazy<Typeface> = lazy {
            ResourcesCompat.getFont(AppContextHolder.getContext(), R.font.sfpro_display_black) ?: Typeface.DEFAULT
        }
        private val sfProBlackItalic: Lazy<Typeface> = lazy {
            ResourcesCompat.getFont(AppContextHolder.getContext(), R.font.sfpro_display_black_italic)
                ?: Typeface.DEFAULT
        }
        private val myriadPro: Lazy<Typeface> = lazy {
            ResourcesCompat.getFont(AppContextHolder.getContext(), R.font.myriad_pro) ?: Typeface.DEFAULT
        }
        private val myriadProBold: Lazy<Typeface> = lazy {
            ResourcesCompat.getFont(AppContextHolder.getContext(), R.font.myriad_pro_bold) ?: Typeface.DEFAULT
        }
        private val bebasNeue: Lazy<Typeface> = lazy {
            ResourcesCompat.getFont(AppContextHolder.getContext(), R.font.bebas_neue) ?: Typeface.DEFAULT
        }

        fun getSfPro(): Typeface {
            return sfPro.value
        }

        fun getSfProBlack(): Typeface {
            return sfProBlack.value
        }

        fun getSfProBlackItalic(): Typeface {
            return sfProBlackItalic.value
        }
    }
}
