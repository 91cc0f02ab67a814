/*
 * GUI entry for the enterprise edition, with no features disabled. isCLI stays false, so output
 * goes to the log file, the frame opens, and any arguments are processed as files before the
 * process exits.
 */
package ca.weblite.pdfocrx.app.win;

import ca.weblite.pdfocrx.app.Application;

import java.util.HashSet;
import java.util.Set;

public class WinMainEE extends WinMain {
    
    
    @Override
    protected Set<Application.Feature> getDisabledFeatures() {
        return new HashSet<>();
    }


    public static void main(String[] args){
        System.out.println("PDF OCR X Enterprise Edition");
        
        
        
        WindowProperties.setCurrentProcessExplicitAppUserModelID("ca.weblite.pdfocrx.EnterpriseEdition");
      
        
        WinMainEE main = new WinMainEE();
        main.setArgs(args);
        
                // Returns once the GUI work has been queued on the event thread.
                main.run();
        
        
    }

    @Override
    protected Application.Edition getEdition() {
        return Application.Edition.ENTERPRISE;
    }
}
