/*
 * Turns a pasted Google Maps sharing link into a job site location, or geocodes the typed address
 * when no link is given. resolveJobSite calls expandMapsUrl. That function validates the link with
 * validMapsUrl, then loops: if mapsPoint or mapsAddress can already read a location it stops,
 * otherwise it fetches the URL and follows either a Location header or an og:url or canonical tag
 * found by mapsLandingDestination. Every hop is checked again with validMapsUrl before it is
 * requested. A coordinate from the link wins; otherwise a place name read from the link is
 * geocoded through the lookup function.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

// Redirects are followed by hand so every hop is checked against the allowed Maps hosts.
private val mapsClient = OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false)
    .connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS)
    .callTimeout(8, TimeUnit.SECONDS).build()

/** Returns the link as an HTTPS URL on a known Google Maps host or path, or null. */
fun validMapsUrl(raw: String): HttpUrl? {
    val candidate = raw.trim().let { it.takeIf { u -> u.startsWith("https://") && !Regex("\\s").containsMatchIn(u) }
        ?: Regex("https://[^\\s<>]+").find(it)?.value?.trimEnd('.', ',') }.orEmpty()
    // When no URL was found, the empty string fails to parse here and null is returned.
    val url = candidate.toHttpUrlOrNull() ?: return null
    // Rejects a non-https scheme, a port other than 443 and any user info. Short-link hosts need a
    // non-empty path, and the google.com and google.co.in hosts need a path starting with /maps.
    val trusted = url.scheme == "https" && url.port == 443 && url.username.isEmpty() && url.password.isEmpty() &&
        when (url.host) {
            "google.com", "www.google.com", "google.co.in", "www.google.co.in" -> url.encodedPath.startsWith("/maps")
            "maps.app.goo.gl" -> url.encodedPath.length > 1
            "goo.gl" -> url.encodedPath.startsWith("/maps/")
            "maps.google.com", "maps.google.co.in" -> true
            else -> false
        }
    return url.takeIf { trusted }
}

private fun point(value: String): SiteAddressMatch? {
    // Accepts "lat,lon" with optional signs, decimals and spaces, such as " 12.97 , 77.59 ".
    val m = Regex("""^\s*([-+]?\d+(?:\.\d+)?)\s*,\s*([-+]?\d+(?:\.\d+)?)\s*$""").matchEntire(value) ?: return null
    val lat = m.groupValues[1].toDoubleOrNull() ?: return null
    val lon = m.groupValues[2].toDoubleOrNull() ?: return null
    // A value such as "91,10" matches the pattern but fails the latitude range.
    if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
    return SiteAddressMatch("Customer's Google Maps location", lat, lon)
}

fun mapsPoint(url: HttpUrl): SiteAddressMatch? {
    // Parameters are checked in this order and the first one holding a coordinate wins; a "loc:"
    // prefix is removed before parsing.
    listOf("destination", "daddr", "query", "q").forEach { parameter ->
        url.queryParameter(parameter)?.removePrefix("loc:")?.let { point(it)?.let { site -> return site } }
    }
    // A completed short link can include the exact dropped-pin coordinate in its data parameter.
    val encoded = URLDecoder.decode(url.toString().replace("+", "%2B"), "UTF-8")
    // The URL is percent-decoded with '+' kept as a literal plus, and the last !3d/!4d pair is
    // used, e.g. "...!3d12.9!4d77.5" gives 12.9,77.5.
    return Regex("""!3d(-?\d+(?:\.\d+)?)!4d(-?\d+(?:\.\d+)?)""").findAll(encoded).lastOrNull()
        ?.let { point("${it.groupValues[1]},${it.groupValues[2]}") }
}

fun mapsAddress(url: HttpUrl): String? {
    // place_id: and loc: values are skipped, so an ID or coordinate reference is never returned as
    // a searchable name.
    listOf("destination", "daddr", "query", "q").forEach { parameter ->
        url.queryParameter(parameter)?.trim()?.takeIf(String::isNotEmpty)?.let { value ->
            if (!value.startsWith("place_id:") && !value.startsWith("loc:")) return value
        }
    }
    // Fall back to the name after /place/ or /search/, skipping a segment that starts with '@'.
    val path = url.pathSegments
    val marker = path.indexOfFirst { it == "place" || it == "search" }
    if (marker >= 0) {
        // For the path /maps/place/Central+Park/@40.7,-73.9 this gives "Central Park". A following
        // segment that starts with '@' gives null.
        return path.getOrNull(marker + 1)?.replace('+', ' ')
            ?.takeIf { it.isNotBlank() && !it.startsWith("@") }
    }
    return null
}

/** Finds an og:url or canonical link in the start of the page that points to a valid Maps URL other than base. */
fun mapsLandingDestination(html: String, base: HttpUrl): HttpUrl? {
    // Only the first 64 KiB of the page is scanned, and a tag may hold at most 8192 characters
    // between its brackets.
    Regex("""<(?:(?:meta)|(?:link))\b[^>]{0,8192}>""", RegexOption.IGNORE_CASE)
        .findAll(html.take(64 * 1024)).forEach { tag ->
            val attrs = Regex("([a-zA-Z:-]+)\\s*=\\s*[\"']([^\"']*)[\"']").findAll(tag.value).associate {
                // Attribute names are lowercased so that case does not matter, but values are
                // compared exactly.
                it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2]
            }
            val isRedirect = attrs["property"] == "og:url" || attrs["rel"] == "canonical"
            if (isRedirect) {
                // Attribute values are HTML-escaped, so &amp; is restored before resolving.
                val value = (attrs["content"] ?: attrs["href"])?.replace("&amp;", "&") ?: return@forEach
                val target = base.resolve(value)?.toString()?.let(::validMapsUrl)
                // The resolved target must pass validMapsUrl and differ from base, so a page that
                // names itself is not followed.
                if (target != null && target != base) return target
            }
        }
    return null
}

/**
 * Blocking network calls run on the IO dispatcher, and at most six hops are tried.
 */
private suspend fun expandMapsUrl(raw: String): HttpUrl = withContext(Dispatchers.IO) {
    var url = validMapsUrl(raw) ?: throw IllegalArgumentException(
        "Enter a valid Google Maps sharing link, or choose the site on the map.")
    val seen = mutableSetOf<String>()
    repeat(6) {
        // A URL seen a second time means the chain has come back to itself.
        if (!seen.add(url.toString())) throw IOException("Maps link redirects in a loop")
        // A nested "link" parameter replaces the current URL only when it is a valid Maps URL
        // itself.
        url = url.queryParameter("link")?.let(::validMapsUrl) ?: url
        // Short links stop here only when they carry a coordinate; for them, a readable name is
        // not enough and the link is still fetched.
        if (mapsPoint(url) != null ||
            (url.host != "maps.app.goo.gl" && url.host != "goo.gl" && mapsAddress(url) != null)
        ) {
            return@withContext url
        }
        // A 3xx response is resolved against the current URL; a 2xx response is searched for a
        // landing tag. Any other status, a missing header or a missing tag throws IOException.
        val next = mapsClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            when (response.code) {
                in 300..399 -> response.header("Location")?.let(url::resolve)
                in 200..299 -> response.body?.byteStream()?.let { input ->
                    // Read at most the first 64 KiB of the page.
                    val body = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (body.size() < 64 * 1024) {
                        // Each read is capped at the space left, so the body never exceeds 64 KiB.
                        val read = input.read(buffer, 0, minOf(4096, 64 * 1024 - body.size()))
                        if (read < 0) break
                        body.write(buffer, 0, read)
                    }
                    body.toByteArray()
                }?.let { mapsLandingDestination(String(it, Charsets.UTF_8), url) }
                else -> null
            }
        } ?: throw IOException("Could not resolve this Maps sharing link")
        // A hop to a host or path outside the allowed Maps set stops resolution with
        // IllegalArgumentException.
        url = validMapsUrl(next.toString()) ?: throw IllegalArgumentException(
            "This Maps link cannot be resolved here. Choose the site on the map.")
    }
    // Reached after six hops without finding a usable location.
    throw IOException("Too many Maps redirects")
}

/** Uses the Maps link when given, preferring its exact point; otherwise geocodes the typed address. */
suspend fun resolveJobSite(
    context: Context,
    address: String,
    mapsLink: String,
    lookup: suspend (Context, String) -> List<SiteAddressMatch> = ::resolveSiteAddress,
): SiteAddressMatch = if (mapsLink.isBlank()) lookup(context, address).firstOrNull()
    ?: throw IllegalArgumentException("Address not found. Add the area, city and PIN code, or paste a Google Maps link.")
else expandMapsUrl(mapsLink).let { resolved ->
    mapsPoint(resolved) ?: run {
        // No coordinate was found, so the place name is geocoded and the first match is used.
        val name = mapsAddress(resolved)
            ?: throw IllegalArgumentException("Share a specific place or dropped pin from Google Maps.")
        lookup(context, name).firstOrNull()
            ?: throw IllegalArgumentException("The Maps location was not found. Share a dropped pin instead.")
    }
}
