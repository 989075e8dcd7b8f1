// Stand-in for Readium 2.x's reading user properties (org.readium.r2.shared): the list of
// ReadiumCSS settings the reading-settings sheet edits, each giving its CSS value as toString().
package org.readium.r2.shared

import org.json.JSONObject

/** A setting with its ref (preference key) and name (the CSS variable, e.g. --USER__fontSize). */
abstract class UserProperty(val ref: String, val name: String) {
    /** {"name": name, "value": the CSS value}, as written to UserProperties.json. */
    val json: String
        get() = JSONObject().put("name", name).put("value", toString()).toString()
}

class Switchable(
    private val onValue: String,
    private val offValue: String,
    var on: Boolean,
    ref: String,
    name: String
) : UserProperty(ref, name) {
    override fun toString() = if (on) onValue else offValue
}

class Enumerable(var index: Int, private val values: List<String>, ref: String, name: String) :
    UserProperty(ref, name) {
    override fun toString() = values[index]
}

class Incremental(
    var value: Float,
    private val min: Float,
    private val max: Float,
    private val step: Float,
    private val suffix: String,
    ref: String,
    name: String
) : UserProperty(ref, name) {
    /** Adds one step unless that passes max. */
    fun increment() {
        if (value + step <= max) value += step
    }

    /** Takes one step off unless that passes min. */
    fun decrement() {
        if (value - step >= min) value -= step
    }

    override fun toString() = "$value$suffix"
}

class UserProperties {
    val properties = mutableListOf<UserProperty>()

    fun addSwitchable(onValue: String, offValue: String, on: Boolean, ref: String, name: String) {
        properties.add(Switchable(onValue, offValue, on, ref, name))
    }

    fun addEnumerable(index: Int, values: List<String>, ref: String, name: String) {
        properties.add(Enumerable(index, values, ref, name))
    }

    fun addIncremental(value: Float, min: Float, max: Float, step: Float, suffix: String, ref: String, name: String) {
        properties.add(Incremental(value, min, max, step, suffix, ref, name))
    }

    /** The property added under [ref]; throws NoSuchElementException when there is none. */
    fun getByRef(ref: String): UserProperty = properties.first { it.ref == ref }
}

/** Folders of the files injected into publications, under the app's files directory. */
enum class Injectable(val rawValue: String) {
    Script("scripts"),
    Font("fonts"),
    Style("styles")
}

/** The ReadiumCSS user settings, each with the CSS variable it sets. */
enum class ReadiumCSSName(val ref: String) {
    fontSize("--USER__fontSize"),
    fontFamily("--USER__fontFamily"),
    fontOverride("--USER__fontOverride"),
    appearance("--USER__appearance"),
    scroll("--USER__scroll"),
    advancedSettings("--USER__advancedSettings"),
    textAlign("--USER__textAlign"),
    colCount("--USER__colCount"),
    wordSpacing("--USER__wordSpacing"),
    letterSpacing("--USER__letterSpacing"),
    pageMargins("--USER__pageMargins"),
    lineHeight("--USER__lineHeight")
}
