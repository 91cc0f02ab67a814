package ca.weblite.ocr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Test inputs as a scanner makes them: pages of printed words as images, alone or in a PDF.
 */
public class TestFiles {

    /**
     * A letter-size page at 150 dpi with one line of words in large type.
     */
    public static BufferedImage page(String words){
        BufferedImage im = new BufferedImage(1275, 1650, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(Color.black);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 56));
        g.drawString(words, 100, 200);
        g.dispose();
        return im;
    }

    public static File image(File dir, String name, String words) throws IOException {
        File f = new File(dir, name);
        ImageIO.write(page(words), "png", f);
        return f;
    }

    /**
     * A scanned PDF: one letter-size page per line of words, each page an image.
     */
    public static File pdf(File dir, String name, String... pages) throws IOException {
        File f = new File(dir, name);
        try (PDDocument doc = new PDDocument()){
            for ( String words : pages ){
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)){
                    cs.drawImage(LosslessFactory.createFromImage(doc, page(words)), 0, 0, 612, 792);
                }
            }
            doc.save(f);
        }
        return f;
    }

    /**
     * The text PDFBox extracts from one page (one-based).
     */
    public static String pageText(File pdf, int page) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)){
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            return stripper.getText(doc);
        }
    }

    /**
     * How many images one page (one-based) draws, with those of the forms it draws.
     */
    public static int imagesDrawn(File pdf, int page) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)){
            int[] drawn = new int[1];
            PDFStreamEngine engine = new PDFStreamEngine(){
                {
                    addOperator(new DrawObject());
                }

                @Override
                protected void processOperator(Operator op, List<COSBase> args) throws IOException {
                    if ( "Do".equals(op.getName()) && getResources().isImageXObject((COSName)args.get(0)) ){
                        drawn[0]++;
                    }
                    super.processOperator(op, args);
                }
            };
            engine.processPage(doc.getPage(page-1));
            return drawn[0];
        }
    }
}
