package ca.weblite.ocr;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;

/**
 * Takes the images out of a document's pages, so that only what else is drawn (such as an OCR
 * text layer) stays.
 */
public class RemoveAllImages {

    /**
     * On every page, drops the operators that draw an image (image XObjects and inline images)
     * and the image XObjects themselves.
     */
    public static void removeAllImages(PDDocument doc) throws IOException {
        for ( PDPage page : doc.getPages() ){
            PDResources resources = page.getResources();
            List<COSName> images = new ArrayList<COSName>();
            if ( resources != null ){
                for ( COSName name : resources.getXObjectNames() ){
                    if ( resources.isImageXObject(name) ){
                        images.add(name);
                    }
                }
            }

            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            List<Object> tokens = parser.getTokens();
            List<Object> kept = new ArrayList<Object>();
            for ( Object token : tokens ){
                if ( token instanceof Operator ){
                    String op = ((Operator)token).getName();
                    if ( "Do".equals(op) && !kept.isEmpty() && images.contains(kept.get(kept.size()-1)) ){
                        // Drop the image's name, which is the operand of Do.
                        kept.remove(kept.size()-1);
                        continue;
                    }
                    if ( "BI".equals(op) ){
                        // An inline image, with its data, is a single token.
                        continue;
                    }
                }
                kept.add(token);
            }

            PDStream stream = new PDStream(doc);
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)){
                new ContentStreamWriter(out).writeTokens(kept);
            }
            page.setContents(stream);

            for ( COSName name : images ){
                resources.getCOSObject().getCOSDictionary(COSName.XOBJECT).removeItem(name);
            }
        }
    }
}
