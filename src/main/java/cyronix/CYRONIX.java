package cyronix;

public class CYRONIX {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
