/*
 * Turns branding JSON into nested read-only holders. get reads the asset, puts the server address
 * in place of the placeholder text and passes the result to fromJSON. When a section is missing,
 * an empty JSONObject takes its place, so its flags read false.
 */
package com.lanredor.android.bean.config

import android.content.Context
import com.lanredor.android.utils.extensions.map
import org.json.JSONObject
import org.readium.r2.shared.publication.Link

/**
 * The app's branding, read from the asset branding.json. Its URLs are written with the host
 * placeholder `{base}`, replaced by the catalog server's address: the system property
 * catalog.server.url, else http://127.0.0.1 on the port of catalog.server.port (8080 by default).
 */
class BrandingConfig(
    val features: Features,
    val onboarding: List<Onboarding>,
    val data: Data,
) {
    class Features(val catalogs: Catalogs, val homepage: Homepage, val drm: Drm)

    class Homepage(val enabled: Boolean, val links: List<Link>)

    class Drm(val lcp: Lcp)

    /** Whether a loan may be returned early, or renewed. */
    class Lcp(val Return: Boolean, val renew: Boolean)

    class Data(val embedded: Embedded)

    class Embedded(val publications: List<Publication>)

    companion object {
        const val ASSET = "branding.json"
        const val SERVER_URL_PROPERTY = "catalog.server.url"
        const val SERVER_PORT_PROPERTY = "catalog.server.port"

        fun serverUrl(): String =
            System.getProperty(SERVER_URL_PROPERTY)
                ?: "http://127.0.0.1:${Integer.getInteger(SERVER_PORT_PROPERTY, 8080)}/"

        fun get(context: Context): BrandingConfig {
            val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            // The replacement runs on the raw text before parsing, so every occurrence in any
            // string field changes.
            return fromJSON(JSONObject(text.replace("{base}", serverUrl())))
        }

        fun fromJSON(json: JSONObject): BrandingConfig {
            val features = json.optJSONObject("features") ?: JSONObject()
            val homepage = features.optJSONObject("homepage") ?: JSONObject()
            // The safe calls mean a missing "drm" or "lcp" leaves both return and renew false.
            val lcp = features.optJSONObject("drm")?.optJSONObject("lcp") ?: JSONObject()
            val embedded = json.optJSONObject("data")?.optJSONObject("embedded") ?: JSONObject()
            // filterNotNull drops onboarding entries whose type Onboarding.fromJSON does not know.
            return BrandingConfig(
                Features(
                    Catalogs.fromJSON(features.optJSONObject("catalogs") ?: JSONObject()),
                    Homepage(homepage.optBoolean("enabled", false), Link.fromJSONArray(homepage.optJSONArray("links"))),
                    Drm(Lcp(lcp.optBoolean("return", false), lcp.optBoolean("renew", false))),
                ),
                json.optJSONArray("onboarding").map(Onboarding::fromJSON).filterNotNull(),
                Data(Embedded(embedded.optJSONArray("publications").map(Publication::fromJSON))),
            )
        }
    }
}
