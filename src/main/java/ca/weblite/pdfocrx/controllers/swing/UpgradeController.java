package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.pdfocrx.app.Application;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the upgrade page (Application.getUpgradeUrl()) in the web browser.
 */
public class UpgradeController implements Runnable {

    private final Application app;

    /**
     * @param app The application whose upgrade page is opened.
     */
    public UpgradeController(Application app){
        this.app = app;
    }

    @Override
    public void run() {
        browse(app.getUpgradeUrl());
    }

    /**
     * Opens the address in the desktop's web browser. Where Java cannot open a browser, or the
     * browser fails to start, the address is logged.
     * @param url The address to open.
     */
    static void browse(String url){
        if ( !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) ){
            Logger.getLogger(UpgradeController.class.getName()).log(Level.WARNING, "No web browser to open "+url);
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException ex){
            Logger.getLogger(UpgradeController.class.getName()).log(Level.WARNING, "Could not open "+url, ex);
        }
    }
}
