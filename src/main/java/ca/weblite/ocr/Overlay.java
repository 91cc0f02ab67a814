package ca.weblite.ocr;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * PDFBox's page overlay, with a transform that can replace its default placement of the overlay
 * on the page.
 */
public class Overlay extends org.apache.pdfbox.multipdf.Overlay {

    private AffineTransform defaultOverlayTransform;

    /**
     * When set, every overlay page is placed with this transform instead of being centred.
     */
    public void setDefaultOverlayTransform(AffineTransform t){
        this.defaultOverlayTransform = t;
    }

    /**
     * Overlays each page of the input with the first page of its document in the map, keyed by
     * one-based page number.
     */
    public PDDocument overlayPages(Map<Integer,PDDocument> pages) throws IOException {
        return overlayDocuments(pages);
    }

    @Override
    protected AffineTransform calculateAffineTransform(PDPage page, PDRectangle overlayMediaBox) {
        if ( defaultOverlayTransform != null ){
            return defaultOverlayTransform;
        }
        return super.calculateAffineTransform(page, overlayMediaBox);
    }
}
