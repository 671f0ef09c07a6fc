package net.soltalin.sdk.adapter.internal

import java.net.URLEncoder

/**
 * Formats a query parameter entry as key=value, URL-encoding the value via UTF-8. Used by [ConfigApi] to build the GET config URL.
 */
object QueryParamEncoder : Function1<Map.Entry<String, String>, CharSequence> {

    fun encodeEntry(entry: Map.Entry<String, String>): String {
        return "${entry.key}=${URLEncoder.encode(entry.value, "UTF-8")}"
    }

    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return encodeEntry(entry)
    }
}
