package com.lanredor.android.bean.config

import org.json.JSONObject
import org.readium.r2.shared.publication.Link as PublicationLink

/** Where catalogs may be added from: a feed of libraries, or a key such as "user" (typed by hand). */
sealed class Source {
    class Link(val link: PublicationLink?) : Source()

    class Key(val value: String) : Source()

    companion object {
        /** Null for an entry with neither a "link" object nor a "key". */
        fun fromJSON(json: JSONObject): Source? = when {
            json.has("link") -> Link(PublicationLink.fromJSON(json.optJSONObject("link")))
            json.has("key") -> Key(json.optString("key"))
            else -> null
        }
    }
}
