/*
 * Builds creative info from an XML element's text and creativeType attribute, or returns null when
 * there is no text.
 */
package com.chartboost.sdk.impl

import org.w3c.dom.Element

object CreativeParser {
    fun parseCreative(element: Element): CreativeInfo? {
        val url = VastXmlReader.findText(element) ?: return null
        return CreativeInfo(
            type = VastXmlReader.findAttribute(element, "creativeType"),
            url = url
        )
    }
}
