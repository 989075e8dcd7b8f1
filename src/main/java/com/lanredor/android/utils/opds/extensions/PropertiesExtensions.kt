package com.lanredor.android.utils.opds.extensions

import android.util.Base64
import org.readium.r2.shared.publication.Properties

/**
 * Whether the `cancellable` flag of the `actions` property is set.
 */
val Properties.isCancellable: Boolean
    get() = (this["actions"] as? Map<*, *>)?.get("cancellable") as? Boolean ?: false

/**
 * Hashed LCP passphrase as HEX string.
 */
val Properties.hashedPassphraseHex: String?
    get() = (this["lcp_hashed_passphrase"] as? String)?.let {
        // The `lcp_hashed_passphrase` is encoded as Base64.
        Base64.decode(it, Base64.DEFAULT)
            // Then re-encoded as HEX.
            .map { byte -> String.format("%02x", byte) }
            .joinToString(separator = "")
    }
