/*
 * Lets tests write tiny PDFs and open them with PdfRenderer under Robolectric. writePdf produces a
 * file whose pages all share one MediaBox. The shadowed constructor scans that text for page
 * objects and the first MediaBox, and openPage builds a real Page whose own shadow is given that
 * size. render then paints the black box, and close and finalize of both classes do nothing.
 */
package com.selneno.escposprintservice;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PdfRenderer has no Robolectric implementation (pdfium is native): this one counts the file's
 * "/Type /Page" objects, takes the first MediaBox as the page size and renders each page as a
 * black box over the middle half of the bitmap (the rest stays transparent, as pdfium leaves it).
 * A file that is not a PDF throws IOException like the real one.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer realRenderer;
    /**
     * Filled once by the constructor; every page this renderer opens gets the same width and
     * height.
     */
    int pages;
    int width;
    int height;

    /** Writes a small PDF of the given number of width x height pt pages. */
    public static File writePdf(File file, int count, int width, int height) throws IOException {
        // Objects are numbered with the catalog as 1, the page tree as 2 and pages from 3. For
        // count 2 the pages are objects 3 and 4, and Kids reads 3 0 R 4 0 R. The tree is written
        // last because Kids is complete only after the loop.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            kids.append(i + 3).append(" 0 R ");
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(width).append(' ').append(height).append("] >> endobj\n");
        }
        pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(count)
                .append(" >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 gives one byte per character, matching how the constructor reads the text
            // back.
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        // The character after Page must not be s, so the page tree's /Type /Pages is not counted;
        // in writePdf's output it is a space.
        Matcher page = Pattern.compile("/Type /Page[^s]").matcher(text);
        while (page.find()) pages++;
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(text);
        // Checked after counting: a file lacking the header, any page object or a MediaBox throws.
        if (!text.startsWith("%PDF") || pages == 0 || !box.find()) throw new IOException("not a PDF");
        width = Integer.parseInt(box.group(1));
        height = Integer.parseInt(box.group(2));
    }

    @Implementation
    protected int getPageCount() {
        return pages;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The real Page constructor is called by reflection; ShadowPage empties its body, so only
        // the size copied below sets the page up.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.width = width;
        shadow.height = height;
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int width;
        int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            // Paints a w x h black block at (w/2, h/2), where w and h are half the bitmap's size.
            // A 280 x 168 bitmap gets a 140 x 84 block at (70, 42). Clip, transform and mode are
            // ignored, and the rest of the bitmap is left as it was.
            int w = destination.getWidth() / 2, h = destination.getHeight() / 2;
            int[] black = new int[w * h];
            Arrays.fill(black, Color.BLACK);
            destination.setPixels(black, 0, w, w / 2, h / 2, w, h);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
