/*
 * Turns an RSS stream into a list of Article values in one forward pass of an XmlPullParser. parse
 * keeps the current item's fields in local variables, clears them at each opening item tag and, at
 * its closing tag, builds an Article from them. The private helpers do the image extraction, tag
 * stripping, entity decoding and date parsing. The shared formatters and regexes are built once,
 * when the object is first used.
 */
package az.xeberler.reader.data

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Minimal but lenient RSS 2.0 parser. Returns parsed [Article] entries.
 */
object RssParser {
    /**
     * Value of publishedAt when pubDate is blank or matches none of the formats in dateFormats.
     */
    const val NO_DATE: Long = 0L

    /**
     * parseDate tries these in list order and keeps the first successful parse, so an earlier
     * pattern wins over a later one that would also fit. Lenient mode lets out-of-range fields
     * roll over instead of failing.
     */
    private val dateFormats: List<SimpleDateFormat> = listOf(
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss z",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm Z",
        "dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss"
    ).map { SimpleDateFormat(it, Locale.ENGLISH).apply { isLenient = true } }

    /**
     * Group 1 captures the quoted src value of an img tag, for example pic.jpg from <img class='x'
     * src='pic.jpg'>.
     */
    private val imgRegex = Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val htmlTagRegex = Regex("<[^>]+>")
    /**
     * Applied with plain String.replace in insertion order, so only these exact spellings are
     * decoded and any other entity passes through unchanged.
     */
    private val htmlEntities = mapOf(
        "&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'",
        "&nbsp;" to " ", "&apos;" to "'", "&#8217;" to "'", "&#8216;" to "'",
        "&#8220;" to "\"", "&#8221;" to "\"", "&#8211;" to "–", "&#8212;" to "—"
    )

    /** Parse an RSS feed InputStream and return the list of articles. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(input: InputStream): List<Article> {
        val parser = Xml.newPullParser()
        // With namespace processing off, prefixed names arrive whole, so the branches below can
        // match content:encoded or media:content literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        val items = mutableListOf<Article>()
        // These variables carry the current item across loop iterations. inItem keeps the
        // channel's own title, link and description from being read as article fields.
        var inItem = false
        var title = ""
        var link = ""
        var description = ""
        var pubDate = ""
        var category: String? = null
        var creator: String? = null
        var enclosureImage: String? = null
        var mediaImage: String? = null
        var contentEncoded: String? = null

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Null for text and other unnamed events. Lowercasing lets a feed's pubDate element
            // match the pubdate branch.
            val tag = parser.name?.lowercase()
            when (eventType) {
                XmlPullParser.START_TAG -> when (tag) {
                    "item" -> {
                        inItem = true
                        // Reset so that a field missing from this item does not carry over from
                        // the previous one.
                        title = ""; link = ""; description = ""; pubDate = ""; category = null
                        creator = null; enclosureImage = null; mediaImage = null; contentEncoded = null
                    }
                    "title" -> if (inItem) title = parser.nextText().orEmpty().trim()
                    "link" -> if (inItem) link = parser.nextText().orEmpty().trim()
                    "description" -> if (inItem) description = parser.nextText().orEmpty()
                    "content:encoded" -> if (inItem) contentEncoded = parser.nextText().orEmpty()
                    "pubdate" -> if (inItem) pubDate = parser.nextText().orEmpty().trim()
                    "category" -> if (inItem) category = parser.nextText()?.trim()?.takeIf { it.isNotBlank() }
                    "dc:creator", "author" -> if (inItem) creator = parser.nextText().orEmpty().trim().takeIf { it.isNotBlank() }
                    "enclosure" -> if (inItem) enclosureImage = parser.getAttributeValue(null, "url")
                    "media:content", "media:thumbnail" -> if (inItem) {
                        // An element without a url keeps the image already found, so among several
                        // media elements the last one that has a url wins.
                        mediaImage = parser.getAttributeValue(null, "url") ?: mediaImage
                    }
                }
                XmlPullParser.END_TAG -> if (tag == "item" && inItem) {
                    inItem = false
                    // Items missing a title or a link are dropped without error.
                    if (title.isNotBlank() && link.isNotBlank()) {
                        // Image priority is the enclosure url, then the media url, then the first
                        // img in content:encoded, then the first img in the description.
                        val img = enclosureImage
                            ?: mediaImage
                            ?: extractFirstImage(contentEncoded ?: "")
                            ?: extractFirstImage(description)
                        // The title only gets entity decoding, while the description also loses
                        // its tags. publishedAt holds epoch milliseconds or NO_DATE.
                        items.add(
                            Article(
                                title = decode(title),
                                link = link,
                                description = stripHtml(description),
                                imageUrl = img,
                                category = category,
                                author = creator,
                                pubDate = pubDate.trim(),
                                publishedAt = parseDate(pubDate)
                            )
                        )
                    }
                }
            }
            // nextText leaves the parser on the element's end tag, so this call moves past it to
            // the next event.
            eventType = parser.next()
        }
        return items
    }

    /** Normalise Azerbaijani RSS pubDate (e.g. "2026-06-14 10:45:00+0400") to "14.06.2026 10:45". */
    private val azDisplayFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("az", "AZ"))
    private val rssDateFormats = listOf(
        "yyyy-MM-dd HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss z"
    ).map { SimpleDateFormat(it, Locale.ENGLISH).apply { isLenient = true } }

    private fun formatPubDate(raw: String): String {
        if (raw.isBlank()) return ""
        // Turn a "+" between date and time into a space, and separate a trailing "+0400" offset from the seconds
        val normalized = raw
            .replaceFirst(Regex("(\\d{4}-\\d{2}-\\d{2})\\+(\\d{2}:)"), "$1 $2")
            .replaceFirst(Regex("(\\d{2})\\+(\\d{4})$"), "$1 +$2")
        for (fmt in rssDateFormats) {
            try {
                val d = fmt.parse(normalized) ?: continue
                return azDisplayFmt.format(d)
            } catch (_: Exception) {}
        }
        // Fall back to raw if all parse attempts fail
        return raw
    }

    /**
     * Null when there is no img tag with a quoted src, which lets the caller fall through to its
     * next image source.
     */
    private fun extractFirstImage(html: String): String? =
        imgRegex.find(html)?.groupValues?.get(1)

    private fun stripHtml(raw: String): String {
        if (raw.isBlank()) return ""
        // Tags become spaces so words on either side do not join; the last step collapses the extra
        // whitespace.
        var s = htmlTagRegex.replace(raw, " ")
        // Entities are replaced after tags are removed, so a decoded "&lt;b&gt;" stays as visible
        // text "<b>".
        htmlEntities.forEach { (k, v) -> s = s.replace(k, v) }
        // For example, <p>A&amp;B</p> becomes " A&amp;B ", then " A&B ", then "A&B".
        return s.replace(Regex("\\s+"), " ").trim()
    }

    private fun decode(raw: String): String {
        var s = raw
        htmlEntities.forEach { (k, v) -> s = s.replace(k, v) }
        return s
    }

    /**
     * Synchronized because SimpleDateFormat keeps mutable state and the formatters in dateFormats
     * are shared across calls.
     */
    @Synchronized
    private fun parseDate(raw: String): Long {
        val s = raw.trim()
        if (s.isBlank()) return NO_DATE
        for (fmt in dateFormats) {
            try {
                // A null result and a thrown exception both move on to the next format.
                return fmt.parse(s)?.time ?: continue
            } catch (_: Exception) { /* try next */ }
        }
        return NO_DATE
    }
}
