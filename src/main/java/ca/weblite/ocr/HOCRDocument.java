package ca.weblite.ocr;

import ca.weblite.util.XmlUtil;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Tesseract's hOCR output: the pages, and the words with their bounding boxes in image pixels
 * (origin top left). The markup is parsed on the first find.
 */
public class HOCRDocument {

    private static final Pattern BBOX = Pattern.compile("bbox\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)");

    /**
     * An element of the hOCR tree with an hOCR class (ocr_page, ocr_line, ocrx_word ...).
     */
    public static class OCRElement {
        private final Element element;
        private final Rectangle bbox;

        OCRElement(Element element){
            this.element = element;
            Matcher m = BBOX.matcher(element.getAttribute("title"));
            if ( m.find() ){
                int x0 = Integer.parseInt(m.group(1));
                int y0 = Integer.parseInt(m.group(2));
                bbox = new Rectangle(x0, y0, Integer.parseInt(m.group(3)) - x0, Integer.parseInt(m.group(4)) - y0);
            } else {
                bbox = null;
            }
        }

        /**
         * The bounding box, or null when the element has none.
         */
        public Rectangle getBBox(){
            return bbox;
        }

        @Override
        public String toString(){
            return element.getTextContent().trim();
        }
    }

    public static class OCRPage extends OCRElement {
        OCRPage(Element element){
            super(element);
        }
    }

    /**
     * A recognized word; toString() is the word.
     */
    public static class OCRWord extends OCRElement {
        OCRWord(Element element){
            super(element);
        }
    }

    private final String hocr;
    private List<OCRElement> elements;

    public HOCRDocument(String hocr){
        this.hocr = hocr;
    }

    private List<OCRElement> elements() throws SAXException {
        if ( elements == null ){
            Document doc;
            try {
                doc = XmlUtil.loadDocument(new ByteArrayInputStream(hocr.getBytes(StandardCharsets.UTF_8)));
            } catch (IOException ex){
                throw new SAXException(ex);
            }
            List<OCRElement> out = new ArrayList<OCRElement>();
            NodeList all = doc.getElementsByTagName("*");
            for ( int i=0; i<all.getLength(); i++ ){
                Element e = (Element)all.item(i);
                String cls = e.getAttribute("class");
                if ( "ocr_page".equals(cls) ){
                    out.add(new OCRPage(e));
                } else if ( "ocrx_word".equals(cls) || "ocr_word".equals(cls) || "xocr_word".equals(cls) ){
                    out.add(new OCRWord(e));
                } else if ( cls.startsWith("ocr") ){
                    out.add(new OCRElement(e));
                }
            }
            elements = out;
        }
        return elements;
    }

    /**
     * Every element, in document order, for which matcher.equals(element) is true.
     */
    public List<OCRElement> findElements(Object matcher) throws SAXException {
        List<OCRElement> out = new ArrayList<OCRElement>();
        for ( OCRElement e : elements() ){
            if ( matcher.equals(e) ){
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The words whose bounding box lies inside the shape.
     */
    public List<OCRWord> findWordsInShape(Shape shape) throws SAXException {
        List<OCRWord> out = new ArrayList<OCRWord>();
        for ( OCRElement e : elements() ){
            if ( e instanceof OCRWord && e.getBBox() != null && shape.contains(e.getBBox()) ){
                out.add((OCRWord)e);
            }
        }
        return out;
    }
}
