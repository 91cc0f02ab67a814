/*
 * Command-line entry for the enterprise edition, with no features disabled. Setting isCLI makes
 * WinMain.run skip log redirection and the shutdown hook, and hand the arguments to CLIController
 * on the main thread.
 */
package ca.weblite.pdfocrx.app.win;

import ca.weblite.pdfocrx.app.Application;

import java.util.HashSet;
import java.util.Set;

public class WinMainCLI extends WinMain {
    
    
    @Override
    protected Set<Application.Feature> getDisabledFeatures() {
        return new HashSet<>();
    }


    public static void main(String[] args){
        System.out.println("PDF OCR X Enterprise Edition");
        
        
        
        WindowProperties.setCurrentProcessExplicitAppUserModelID("ca.weblite.pdfocrx.EnterpriseEdition");
      
        
        WinMainCLI main = new WinMainCLI();
        // Set before run, because run reads isCLI from its first steps.
        main.isCLI = true;
        main.setArgs(args);

        main.run();
        
        
    }

    @Override
    protected Application.Edition getEdition() {
        return Application.Edition.ENTERPRISE;
    }
}
