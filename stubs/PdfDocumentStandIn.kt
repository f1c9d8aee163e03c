/*
 * Stand-in for the PDF renderer behind android.graphics.pdf.PdfDocument, whose native side the
 * Robolectric host lacks. It lets StatementActivity's PDF code run under Robolectric: pages
 * start and finish as usual, and writeTo writes a plain PDF with one empty page of each page's
 * size (what was drawn stays with the host's canvas). Used by tests through @Config(shadows = ...).
 */
package stubs

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject private lateinit var doc: PdfDocument

    @Implementation protected fun nativeCreateDocument(): Long = 1

    @Implementation protected fun nativeWriteTo(handle: Long, out: OutputStream, chunk: ByteArray) {
        val pages = doc.pages
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] >>")
        pages.forEach { objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>") }
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
