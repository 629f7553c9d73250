/*
 * Checks and normalizes client data that is pasted or picked: phone numbers, contact URIs and
 * shared locations. sharedClientLocation turns a geo: URI into a Google Maps search link, built
 * from its q label or its coordinates. Other text yields the single https link that validMapsUrl
 * accepts. Failures give null.
 */
package com.jalritor.fieldservice.ui.jobs

import java.net.URI
import kotlin.math.abs

/**
 * Unicode digits become ASCII. Spaces, brackets, dots, hyphens and no-break spaces are removed,
 * and a leading 00 becomes +. For example, "00 44 (20) 7946-0000" becomes "+442079460000", which
 * has 12 digits and is kept.
 */
fun normalizeContactPhone(raw: String): String? {
    if (raw.length > 100) return null
    val ascii = raw.map { character -> val digit = Character.digit(character, 10); if (digit >= 0) ('0'.code + digit).toChar() else character }.joinToString("")
    val value = ascii.replace(Regex("""[\s().\-\u00A0]"""), "").let { if (it.startsWith("00")) "+" + it.drop(2) else it }
    return value.takeIf { it.matches(Regex("""\+?[0-9]{10,15}""")) }
}

fun selectedPhoneUriAllowed(raw: String): Boolean = runCatching {
    val uri = URI(raw)
    uri.scheme == "content" && uri.authority == "com.android.contacts" && uri.rawQuery == null && uri.fragment == null && uri.path.matches(Regex("""/data(?:/phones)?/[0-9]+"""))
}.getOrDefault(false)

private fun sharedPoint(raw: String): Pair<Double, Double>? {
    // Accepts "lat,lng" with optional signs and decimals, plus an optional parenthesized label of
    // up to 200 characters, which is dropped.
    val match = Regex("""^\s*([-+]?\d+(?:\.\d+)?)\s*,\s*([-+]?\d+(?:\.\d+)?)\s*(?:\([^\r\n]{0,200}\))?\s*$""").matchEntire(raw) ?: return null
    val latitude = match.groupValues[1].toDoubleOrNull() ?: return null
    val longitude = match.groupValues[2].toDoubleOrNull() ?: return null
    // For example, "12.5,200" fails because longitude exceeds 180; latitude is capped at 85.
    return if (abs(latitude) <= 85.0 && abs(longitude) <= 180.0 && latitude.isFinite() && longitude.isFinite()) latitude to longitude else null
}

private fun pointLink(point: Pair<Double, Double>): String = "https://www.google.com/maps/search/?api=1&query=${point.first},${point.second}"

/**
 * Trailing periods and commas are trimmed so a link that ends a sentence still validates.
 */
private fun mapsUrlFrom(match: MatchResult): String? = validMapsUrl(match.value.trimEnd('.', ','))?.toString()

fun sharedClientLocation(raw: String): String? {
    return runCatching {
        val value = raw.trim()
        // Because runCatching is inline, these returns exit sharedClientLocation directly.
        if (value.isBlank() || value.length > 8192) return null
        if (value.startsWith("geo:", ignoreCase = true)) {
            // Spaces are percent-encoded so URI accepts labels such as "geo:0,0?q=Main St".
            val uri = runCatching { URI(value.replace(" ", "%20")) }.getOrNull() ?: return null
            if (uri.rawFragment != null) return null
            val raw = uri.rawSchemeSpecificPart
            val coordinates = raw.substringBefore('?')
            val labels = raw.substringAfter('?', "").split('&').filter { it.substringBefore('=') == "q" }.map { java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            // Two or more q parameters are ambiguous and give null.
            if (labels.size > 1) return null
            labels.singleOrNull()?.trim()?.let { label ->
                sharedPoint(label)?.let(::pointLink)?.let { return it }
                // Other labels are rejected if they look like coordinates, fall outside 3 to 500
                // characters, start with http, contain a colon or line break, or are only digits
                // and punctuation.
                if (Regex("""^[-+]?\d+(?:\.\d+)?\s*,\s*[-+]?\d+(?:\.\d+)?\s*(?:\([^\r\n]*\))?$""").matches(label) || label.length !in 3..500 || label.startsWith("http", ignoreCase = true) || label.contains(":") || Regex("[\\r\\n]").containsMatchIn(label) || Regex("""[-+0-9.,()\s]+""").matches(label)) return null
                return "https://www.google.com/maps/search/?api=1&query=" + java.net.URLEncoder.encode(label, "UTF-8")
            }
            // With no q label, the part before ? must be a point; for example, "geo:40.7,-74.0"
            // links to 40.7,-74.0.
            return sharedPoint(coordinates)?.let(::pointLink)
        }
        // When there is no valid link, or there are several distinct valid links, the result is
        // null.
        val candidates = Regex("""https://[^\s<>]+""").findAll(value).mapNotNull(::mapsUrlFrom).distinct().toList()
        candidates.singleOrNull()
    }.getOrNull()
}
