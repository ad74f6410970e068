/*
 * Reads caption service descriptors from a tagged byte payload and builds a Format2 for each
 * CEA-608 or CEA-708 service. parseFormats walks type-length records, uses only those of type 134,
 * and returns the constructor's list when none appear.
 */
package app.captions

import app.core2.TaggedHolder
import app.format.Format2
import app.format.FormatBuilder
import app.media.ByteReader
import app.text.TextCharsets
import java.util.Collections

// kind tells apart the variants sharing this class; each keeps the list as given
class CeaCaptionParser(val formats: List<Format2>, kind: Int) {

    /**
     * Each record is a type byte, a length byte and its body. The reader always jumps to the
     * body's end, so unknown records and trailing bytes are skipped. If several 134 records
     * appear, the last one wins.
     */
    fun parseFormats(accessor: TaggedHolder): List<Format2> {
        val byteArray = accessor.second as ByteArray
        val reader = ByteReader(byteArray)
        var result: List<Format2> = this.formats

        while (reader.bytesLeft() > 0) {
            val type = reader.readUnsignedByte()
            val temp = reader.readUnsignedByte()
            val nextDataPosition = reader.position + temp

            if (type == 134) {
                val list = ArrayList<Format2>()
                result = list

                // The low five bits hold the count, so 0xE3 gives 3 entries, at most 31.
                var ccCount = reader.readUnsignedByte() and 31
                var entrySize = 3

                for (index in 0 until ccCount) {
                    // Each entry takes six bytes: a 3-byte language, a flag byte, a second byte
                    // and one skipped byte.
                    val languageCode = reader.readString(entrySize, TextCharsets.languageCharset)
                    val first = reader.readUnsignedByte()
                    val channelNumber: Int
                    val str: String
                    // The top bit selects CEA-708, with the channel in the low six bits, so 0x85
                    // gives channel 5. CEA-608 always uses channel 1.
                    val isDigtial = (first and 128) != 0
                    if (isDigtial) {
                        channelNumber = first and 63
                        str = "application/cea-708"
                    } else {
                        channelNumber = 1
                        str = "application/cea-608"
                    }
                    val second = reader.readUnsignedByte().toByte()
                    val seqNumber = 1
                    reader.skipBytes(seqNumber)

                    val initData =
                        if (isDigtial) {
                            // Bit 6 becomes a one-byte init value of 1 or 0.
                            val isFirst = ((second.toInt()) and 64) != 0
                            val number =
                                if (isFirst) {
                                    byteArrayOf(1)
                                } else {
                                    byteArrayOf(0)
                                }

                            Collections.singletonList(number)
                        } else {
                            null
                        }

                    val formatBuilder = FormatBuilder()
                    formatBuilder.sampleMimeType = str
                    formatBuilder.language = languageCode
                    formatBuilder.channelNumber = channelNumber
                    formatBuilder.initializationData = initData

                    val format2 = Format2(formatBuilder)
                    list.add(format2)
                }
            }

            reader.setPosition(nextDataPosition)
        }
        return result
    }
}
