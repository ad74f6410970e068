/*
 * Runs one of several deferred tasks on a captured subject, chosen by field. Five cases hand the
 * subject to external static functions. Case 6 opens an in-memory database through the driver, and
 * the fallback case opens c_2's b with its c. Case 5 collects class path roots: each file-protocol
 * directory is paired with the system file system, and each jar whose manifest is visible is
 * opened, read through scanArchive and paired with ClasspathResources.root. Jar archives come
 * first in the returned list, followed by directory roots.
 */
package app.async2

import androidx.room.coroutines.c_2
import archive.ClasspathResources
import archive.ZipEntryInfo
import archive.ZipReading
import buffering.Buffering
import com.inmobi.media.ib_2
import com.inmobi.media.kp
import com.inmobi.media.t2_2
import com.inmobi.media.w6_2
import com.inmobi.media.wi_2
import com.inmobi.media.xi_2
import fileio.FileAccess
import fileio.FilePath
import fileio.RandomAccessHandle
import fileio.ZipArchive
import java.io.File
import java.io.IOException
import java.net.URI
import paths.PathFactory
import resourcefilter.ResourceFilter
import sqlite.SqlDriver
import zip.CentralDirectoryRecord

class ResourceScanTask(val subject: Any?, val field: Int) : () -> Any? {
    override operator fun invoke(): Any? {
        return when (field) {
            0 -> {
                ib_2.d(subject as ib_2)
            }
            1 -> {
                kp.a(subject as kp)
            }
            2 -> {
                t2_2.e(subject as t2_2)
            }
            3 -> {
                w6_2.a(subject as w6_2)
            }
            4 -> {
                xi_2.b(subject as wi_2)
            }
            5 -> {
                val resources = subject as ClasspathResources
                val classLoader = resources.classLoader
                val fileSystem = resources.systemFileSystem
                // Class path directories are read straight from the file system.
                val roots = classLoader.getResources("")
                    .toList().mapNotNull { url ->
                        if (url.protocol == "file") {
                            // File(url.toURI()) decodes percent-escaped characters, so a directory
                            // whose name contains a space is found on disk.
                            val dir = PathFactory.fromFile(File(url.toURI()))
                            fileSystem to dir
                        } else {
                            null
                        }
                    }

                // Jar files are located through their manifests and opened as archives.
                val manifests = classLoader.getResources("META-INF/MANIFEST.MF")
                    .toList().mapNotNull { url ->
                        val urlString = url.toString()
                        // Only jar:file: URLs are handled; manifests reached through any other
                        // scheme yield null and are dropped by mapNotNull.
                        if (!urlString.startsWith("jar:file:")) return@mapNotNull null

                        // The '!' separates the jar's location from the entry inside it, as in
                        // jar:file:/lib/a.jar!/META-INF/MANIFEST.MF.
                        val separator = urlString.indexOf("!")
                        if (separator == -1) return@mapNotNull null

                        // substring(4, separator) removes the leading jar: and the entry part, so
                        // the example above gives file:/lib/a.jar, which URI.create and File turn
                        // into /lib/a.jar.
                        val jarPath = PathFactory.fromFile(File(URI.create(urlString.substring(4, separator))))

                        // No exception is caught here, so a jar that fails to open or scan ends
                        // all of case 5 with that exception. scanArchive takes over this handle
                        // and closes it.
                        val jarFileSystem = fileSystem.openHandle(jarPath)
                        val zipContent = scanArchive(jarFileSystem, jarPath, fileSystem)

                        zipContent to ClasspathResources.root
                    }

                manifests + roots

            }
            // SQLite treats ":memory:" as a private database that lives only in memory.
            6 -> {
                (subject as SqlDriver).open(":memory:")
            }
            else -> {
                val task = subject as c_2
                task.b.open(task.c)
            }
        }
    }
    /**
     * Finds the end of central directory record and switches to Zip64 values when a locator
     * precedes it. It then reads every central directory entry, keeps those ResourceFilter
     * accepts, and indexes them into a ZipArchive. On failure the handle is closed, any close
     * error is attached as suppressed, and the original throwable is rethrown.
     */
    private fun scanArchive(
        zipFileSystemEntry: RandomAccessHandle,
        zipFile: FilePath,
        baseFileSystem: FileAccess,
    ): ZipArchive {
        val archive = try {
            // The end of central directory record is searched backwards from 22 bytes before the end,
            // over at most 64 KiB of trailing comment.
            var scanOffset = zipFileSystemEntry.size() - 22
            // A file shorter than 22 bytes cannot hold the record's fixed part; a 10-byte file
            // gives scanOffset -12 and fails here.
            if (scanOffset < 0L) throw IOException("not a zip: size=" + zipFileSystemEntry.size())
            // For a 100,000-byte file the search starts at 99,978 and gives up below 34,442. Files
            // under 65,558 bytes are searched down to offset 0.
            val stopOffset = maxOf(scanOffset - 65536L, 0L)
            // The loop leaves only through the break after this is assigned, or by throwing, so it
            // is always set before it is read below.
            lateinit var entryRange: CentralDirectoryRecord
            var commentByteCount = 0
            while (true) {
                // A new buffered source is opened at each candidate offset and closed in finally,
                // whether or not the signature matches.
                val endOfCentralDirectory = Buffering.buffer(zipFileSystemEntry.sourceAt(scanOffset))
                try {
                    if (endOfCentralDirectory.readIntLe() == 101010256) {
                        // Masking with 0xffff reads each short unsigned, so a count of 40,000
                        // stays 40,000 instead of becoming -25,536.
                        val diskNumber = endOfCentralDirectory.readShortLe().toInt() and 0xffff
                        val diskWithCentralDir = endOfCentralDirectory.readShortLe().toInt() and 0xffff
                        val numEntriesThisDisk = (endOfCentralDirectory.readShortLe().toInt() and 0xffff).toLong()
                        val numEntriesAllDisks = (endOfCentralDirectory.readShortLe().toInt() and 0xffff).toLong()
                        // Only single-disk archives are accepted: both disk numbers must be 0 and
                        // the per-disk entry count must equal the total.
                        if (numEntriesThisDisk != numEntriesAllDisks || diskNumber != 0 || diskWithCentralDir != 0) {
                            throw IOException("unsupported zip: spanned")
                        }

                        // Four bytes are skipped before the central directory offset.
                        endOfCentralDirectory.skip(4L)
                        // The mask reads the 32-bit offset unsigned, so 0x80000000 becomes
                        // 2,147,483,648 rather than a negative value.
                        val centralDirectoryOffset = endOfCentralDirectory.readIntLe().toLong() and 0xffffffffL
                        // The comment length is kept in a variable because the Zip64 record built
                        // below reuses it.
                        commentByteCount = endOfCentralDirectory.readShortLe().toInt() and 0xffff
                        entryRange = CentralDirectoryRecord(numEntriesThisDisk, centralDirectoryOffset, commentByteCount)

                        endOfCentralDirectory.consume(commentByteCount)
                        break
                    }
                } finally {
                    endOfCentralDirectory.close()
                }
                // A mismatch moves the search one byte further back, toward stopOffset.
                scanOffset--
                if (scanOffset < stopOffset) {
                    throw IOException("not a zip: end of central directory signature not found")
                }
            }

            // A Zip64 locator right before the record points to a Zip64 record that replaces it.
            val zip64LocatorOffset = scanOffset - 20
            // The 20-byte locator would sit directly before the record, so it is read only when
            // that start is a positive offset.
            if (zip64LocatorOffset > 0L) {
                Buffering.buffer(zipFileSystemEntry.sourceAt(zip64LocatorOffset)).use { zip64Locator ->
                    if (zip64Locator.readIntLe() == 117853008) {
                        val diskWithCentralDir = zip64Locator.readIntLe()
                        val zip64EocdOffset = zip64Locator.readLongLe()
                        val numDisks = zip64Locator.readIntLe()
                        // The locator must report exactly one disk, with the Zip64 record on disk
                        // 0.
                        if (numDisks != 1 || diskWithCentralDir != 0) {
                            throw IOException("unsupported zip: spanned")
                        }
                        // entryRange is replaced by the Zip64 record's 64-bit entry count and
                        // offset, with the comment length carried over from the classic record.
                        entryRange = Buffering.buffer(zipFileSystemEntry.sourceAt(zip64EocdOffset)).use { zip64Eocd ->
                            val signature = zip64Eocd.readIntLe()
                            // Unlike the backwards search, a wrong signature at the locator's
                            // target fails at once, and the message shows both values in hex.
                            if (signature != 101075792) {
                                throw IOException(
                                    "bad zip: expected " + ZipReading.hex(101075792) + " but was " + ZipReading.hex(signature)
                                )
                            }
                            // Skips the 8-byte record size and the two 2-byte version fields.
                            zip64Eocd.skip(12L)
                            val diskNumber = zip64Eocd.readIntLe()
                            val diskWithCentralDirStart = zip64Eocd.readIntLe()
                            val entryCount = zip64Eocd.readLongLe()
                            if (entryCount != zip64Eocd.readLongLe() || diskNumber != 0 || diskWithCentralDirStart != 0) {
                                throw IOException("unsupported zip: spanned")
                            }
                            // Skips the 8-byte central directory size to reach its offset.
                            zip64Eocd.skip(8L)
                            val centralDirectoryOffset = zip64Eocd.readLongLe()
                            CentralDirectoryRecord(entryCount, centralDirectoryOffset, commentByteCount)
                        }
                    }
                }
            }

            // Seek to the beginning of the central directory and read all entries.
            val result = ArrayList<ZipEntryInfo>()
            // Entries are read one after another from a single source at the central directory
            // offset. A count of 0 gives an empty index.
            Buffering.buffer(zipFileSystemEntry.sourceAt(entryRange.centralDirectoryOffset)).use { centralDirectory ->
                for (index in 0L until entryRange.entryCount) {
                    val entry = ZipReading.readEntry(centralDirectory)
                    // Every local file header must start before the central directory. One entry
                    // pointing at or past it fails the whole archive.
                    if (entry.offset >= entryRange.centralDirectoryOffset) {
                        throw IOException("bad zip: local file header offset >= central directory offset")
                    }
                    // Rejected entries are still read, which moves the source on to the next
                    // entry, but they are left out of the index.
                    if (ResourceFilter.accepts(entry.path)) result.add(entry)
                }
            }

            ZipArchive(zipFile, baseFileSystem, ZipReading.buildIndex(result))
        } catch (e: Throwable) {
            try {
                zipFileSystemEntry.close()
            } catch (closeError: Throwable) {
                // addSuppressed keeps the close failure attached, so the caller receives the
                // original error rather than the close error.
                e.addSuppressed(closeError)
            }
            throw e
        }
        // A failure to close after a successful scan is ignored.
        try {
            zipFileSystemEntry.close()
        } catch (ignored: Throwable) {
        }
        return archive
    }
}
