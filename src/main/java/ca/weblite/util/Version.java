package ca.weblite.util;

/**
 * A dotted version number such as "10.7.3", compared part by part; missing parts count as 0 and
 * anything after the digits of a part is ignored.
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version){
        String[] p = version.trim().split("\\.");
        parts = new int[p.length];
        for ( int i=0; i<p.length; i++ ){
            String digits = p[i].replaceAll("^(\\d*).*$", "$1");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version o) {
        for ( int i=0; i<Math.max(parts.length, o.parts.length); i++ ){
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if ( a != b ){
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
