package ca.weblite.pdfocrx.app.win;

import ca.weblite.util.ScoobyView;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders PDF pages with PDFBox, in place of the ScoobyView binary.
 */
public class PDFBoxScoobyViewDelegate extends ScoobyView {

    /**
     * Renders the zero-based page at the resolution, within ScoobyView's maximum size, and
     * writes it as a TIFF.
     */
    @Override
    public void exportPageToTiff(File pdf, File tiffFile, int page, int resolution) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)){
            PDRectangle box = doc.getPage(page).getCropBox();
            Dimension size = new Dimension((int)box.getWidth(), (int)box.getHeight());
            float scale = (float)getScale(size, 72, resolution);
            BufferedImage image = new PDFRenderer(doc).renderImage(page, scale, ImageType.RGB);
            if ( !ImageIO.write(image, "tiff", tiffFile) ){
                throw new IOException("No TIFF writer for "+tiffFile);
            }
        }
    }
}
