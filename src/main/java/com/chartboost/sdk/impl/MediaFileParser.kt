package com.chartboost.sdk.impl

import com.chartboost.sdk.internal.vast.MediaFile
import org.w3c.dom.Element

/**
 * VAST media file parser
 */
object MediaFileParser {
    /**
     * Build media file object for VAST
     *
     * @param element media file element
     * @return media file object, or null when the element has no URI
     */
    fun parseMediaFile(element: Element): MediaFile? {
        val reader = VastXmlReader
        // An element with no text yields null, so the caller skips it instead of building a media
        // file with no URI.
        val uri = reader.readText(element) ?: return null

        val mimeType = reader.readAttribute(element, "type") ?: ""
        // Missing or non-numeric sizes become null rather than failing the whole element.
        val width = reader.readAttribute(element, "width")?.toIntOrNull()
        val height = reader.readAttribute(element, "height")?.toIntOrNull()

        val bitrate = reader.readAttribute(element, "bitrate")?.toIntOrNull()
        val weight = reader.readAttribute(element, "weight")?.toDoubleOrNull()

        val apiFramework = reader.readAttribute(element, "apiFramework")
        val codec = reader.readAttribute(element, "codec")

        return MediaFile(mimeType, width, height, bitrate, uri, weight, apiFramework, codec)
    }

    /**
     * Collect the list of media files from parent element
     *
     * @param parentElement element holding the MediaFile elements
     * @return list of media file
     */
    fun parseMediaFiles(parentElement: Element): List<MediaFile> {
        val reader = VastXmlReader
        val mediaFileElements = reader.findElements(parentElement, "MediaFile")
        val mediaFiles = mutableListOf<MediaFile>()

        mediaFileElements.forEach {
            // Failures are caught per element, so one bad MediaFile drops only itself and the rest
            // of the list is still returned.
            try {
                parseMediaFile(it)?.also { mediaFile ->
                    mediaFiles.add(mediaFile)
                } ?: run {
                    Logger2.warning("MediaFile skipped, empty URI: ${describe(it)}")
                }
            } catch (e: Exception) {
                Logger2.error(
                    "MediaFile parse failed: ${describe(it)}, errorType=${e.javaClass.simpleName}, message=${e.message}",
                    e
                )
            }
        }

        return mediaFiles
    }

    /**
     * Reads the raw attributes, so absent values print as "null".
     */
    fun describe(element: Element): String {
        val reader = VastXmlReader
        val mimeType = reader.readAttribute(element, "type")
        val width = reader.readAttribute(element, "width")
        val height = reader.readAttribute(element, "height")
        return "mimeType=$mimeType, width=$width, height=$height"
    }

}
