/*
 * Enterprise launcher: it disables no features, reports the ENTERPRISE edition, uses
 * splash-ee.png, and runs startup directly on the main thread.
 */
package ca.weblite.pdfocrx.app.osx;

import ca.weblite.pdfocrx.app.Application;

import java.util.HashSet;
import java.util.Set;

public class OSXMainEE extends OSXMain {

    @Override
    protected Set<Application.Feature> getDisabledFeatures() {
        return new HashSet<>();
    }

    public static void main(String[] args){
        new OSXMainEE().run();
    }

    @Override
    protected Application.Edition getEdition() {
        return Application.Edition.ENTERPRISE;
    }
    
    @Override
    protected String getSplashImageName(){
        return "splash-ee.png";
    }

}
