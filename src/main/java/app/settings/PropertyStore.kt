/*
 * Keeps settings in a key-to-value map: loadProperties converts each Properties value with
 * toPropertyValue and stores it through set, while setAll copies a map in unchanged. A later write
 * to a key replaces the earlier value.
 */
package app.settings

import convert.toPropertyValue
import java.util.Properties

class PropertyStore {

    private val entries: MutableMap<String, Any> = HashMap()

    fun loadProperties(properties: Properties) : Int {
        val map = propertiesToMap(properties)
        map.forEach {
            set(it.key, it.value)
        }
        // Returns the number of converted entries, even when some of those keys were already
        // stored.
        return map.size
    }

    fun setAll(props : Map<String, Any>) {
        entries.putAll(props)
    }

    fun set(key : String, value : Any) {
        entries[key] = value
    }

    private fun propertiesToMap(properties: Properties) : Map<String, Any> {
        return properties.entries.map {
            // A Properties key that is not a String makes this cast throw ClassCastException.
            val key = it.key as String
            val value = it.value
            Pair(key, value.toPropertyValue())
        }.toMap()
    }

}
