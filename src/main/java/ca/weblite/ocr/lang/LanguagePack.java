package ca.weblite.ocr.lang;

/**
 * A Tesseract language: its code (e.g. "eng", or "script/Latin" for an installed script), a
 * label for people, and where a repository serves it and how large it is.
 */
public class LanguagePack {
    private String code;
    private String url;
    private String label;
    private long bytes;

    public String code(){
        return code;
    }

    public LanguagePack code(String code){
        this.code = code;
        return this;
    }

    public String url(){
        return url;
    }

    public LanguagePack url(String url){
        this.url = url;
        return this;
    }

    /**
     * The label, or the code when no label is set.
     */
    public String label(){
        return label == null || label.isEmpty() ? code : label;
    }

    public LanguagePack label(String label){
        this.label = label;
        return this;
    }

    public long bytes(){
        return bytes;
    }

    public LanguagePack bytes(long bytes){
        this.bytes = bytes;
        return this;
    }

    @Override
    public String toString(){
        return label();
    }
}
