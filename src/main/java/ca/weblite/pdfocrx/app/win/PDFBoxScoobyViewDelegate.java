package ca.weblite.pdfocrx.app.win;

import ca.weblite.util.ScoobyView;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import com.twelvemonkeys.imageio.metadata.tiff.Rational;
import com.twelvemonkeys.imageio.metadata.tiff.TIFF;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFEntry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageWriterSpi;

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
     * writes it as a TIFF that records the resolution it was rendered at, so that Tesseract's
     * output has the page's size.
     */
    @Override
    public void exportPageToTiff(File pdf, File tiffFile, int page, int resolution) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)){
            PDRectangle box = doc.getPage(page).getCropBox();
            Dimension size = new Dimension((int)box.getWidth(), (int)box.getHeight());
            float scale = (float)getScale(size, 72, resolution);
            BufferedImage image = new PDFRenderer(doc).renderImage(page, scale, ImageType.RGB);

            ImageWriter writer = new TIFFImageWriterSpi().createWriterInstance(null);
            // Resolution unit 2 is the inch.
            Rational dpi = new Rational(Math.round(72 * scale));
            IIOMetadata metadata = new TIFFImageMetadata(Arrays.asList(
                    new TIFFEntry(TIFF.TAG_X_RESOLUTION, dpi),
                    new TIFFEntry(TIFF.TAG_Y_RESOLUTION, dpi),
                    new TIFFEntry(TIFF.TAG_RESOLUTION_UNIT, TIFF.TYPE_SHORT, 2)));
            try (ImageOutputStream out = ImageIO.createImageOutputStream(tiffFile)){
                writer.setOutput(out);
                writer.write(new IIOImage(image, null, metadata));
            } finally {
                writer.dispose();
            }
        }
    }
}
