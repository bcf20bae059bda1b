// Stands in for the PDF writer behind android.graphics.pdf.PdfDocument (native code that
// Robolectric lacks, so a new document reads as closed). A Robolectric shadow keeps each page's
// canvas, and writeTo writes a plain PDF 1.4 file with the text drawn on each page at its place
// (11 pt Helvetica; characters outside Latin-1 become '?'; pictures and lines are left out). It reads
// what was drawn from Robolectric's legacy graphics, the tests' mode.
// Registered in src/test/resources/robolectric.properties.
package com.gallatra.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.shadow.api.Shadow.extract;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(PdfDocument.class)
public class PdfStub {

    @RealObject private PdfDocument real;
    private final List<Canvas> canvases = new ArrayList<>();

    @ForType(PdfDocument.class)
    interface Real {
        @Direct PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }

    @Implementation
    protected long nativeCreateDocument() {
        return 1; // any handle but 0, which means closed
    }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
        return 1;
    }

    /**
     * Finishing a page does nothing in this stub, so what was drawn is read from the shadow canvas
     * only when writeTo runs.
     */
    @Implementation
    protected void nativeFinishPage(long doc) {
    }

    @Implementation
    protected void nativeClose(long doc) {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        PdfDocument.Page page = reflector(Real.class, real).startPage(info);
        canvases.add(page.getCanvas());
        return page;
    }

    /**
     * The chunk buffer is ignored here: the whole file is built in memory and handed to out in one
     * write, unlike the platform, which copies its native output through that buffer.
     */
    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> pages = real.getPages();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            int height = pages.get(i).getPageHeight();
            StringBuilder text = new StringBuilder();
            ShadowCanvas canvas = extract(canvases.get(i));
            for (int e = 0; e < canvas.getTextHistoryCount(); e++) {
                ShadowCanvas.TextHistoryEvent t = canvas.getDrawnTextEvent(e);
                // Canvas y grows downward and PDF y upward, so text at y 100 on an 842-high page
                // lands at 742.
                text.append(String.format(Locale.US, "BT /F1 11 Tf %.1f %.1f Td (%s) Tj ET\n",
                        t.x, height - t.y, escape(t.text)));
            }
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages.get(i).getPageWidth() + " "
                    + height + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Length " + content.length + " >>\nstream\n" + text + "endstream");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format(Locale.US, "%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') out.append('\\');
            out.append(c < 256 ? c : '?');
        }
        return out.toString();
    }
}
