/*
 * Formats OPDS prices for display.
 */
package com.lanredor.android.utils.opds.extensions

import android.content.Context
import com.lanredor.android.utils.OPDSUtilities
import java.util.Locale
import org.readium.r2.shared.opds.Price

val Price.currencySymbol: String?
    get() = when (currency.uppercase(Locale.ROOT)) {
        "USD" -> "$"
        "GBP" -> "￡"
        "EUR" -> "€"
        "CAD" -> "C$"
        else -> null
    }

/**
 * Serializes the price value in the primary localized currency.
 */
fun Price.toDisplayString(context: Context): String {
    // Only an exact uppercase EUR uses the app's formatter; other codes get a symbol prefix, e.g.
    // usd 4.99 gives "$4.99", or a suffix, "4.99 SEK".
    return if (currency == "EUR") {
        OPDSUtilities.getInstance(context).formatPrice(value)
    } else {
        currencySymbol?.let { "$it$value" } ?: "$value $currency"
    }
}
