package com.dradavio.peer.data

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import com.dradavio.peer.R
import java.util.Locale

/**
 * Supported UI languages. Tag is the stored language code; labels live in
 * string resources.
 *
 * The chosen tag is persisted in SharedPreferences ([AppSettings]).
 */
object AppLocale {
    const val EN = "en"
    const val FR = "fr"
    const val PT = "pt"
    const val AR = "ar"

    data class Option(val tag: String, val labelRes: Int)

    val OPTIONS: List<Option> = listOf(
        Option(EN, R.string.lang_en),
        Option(FR, R.string.lang_fr),
        Option(PT, R.string.lang_pt),
        Option(AR, R.string.lang_ar),
    )

    /** Known tags; anything else folds to [EN]. */
    fun normalize(tag: String?): String {
        // Drops case, spaces and any region suffix: "PT-br" gives "pt". Null or blank gives "en".
        val t = tag.orEmpty().trim().lowercase().substringBefore('-')
        return when (t) {
            FR -> FR
            PT -> PT
            AR -> AR
            else -> EN
        }
    }

    /** True for right-to-left languages. */
    fun isRtl(tag: String?): Boolean = normalize(tag) == AR

    /**
     * Reads the same preferences file and key as AppSettings, so no AppSettings instance is
     * needed.
     */
    fun read(ctx: Context): String =
        normalize(
            ctx.getSharedPreferences("prpn_settings", Context.MODE_PRIVATE)
                .getString(AppSettings.KEY_APP_LANGUAGE, EN),
        )

    /**
     * Build a context whose resources resolve strings for the saved app language.
     */
    fun wrap(base: Context): Context {
        val tag = read(base)
        val locale = Locale.forLanguageTag(tag)
        // This changes the process-wide default locale, not just this context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(locale))
        // For "ar" this gives right-to-left layout, since the direction follows the locale.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
