package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.pdfocrx.app.Application;

import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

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
     * browser fails to start, the user is shown the address to open by hand.
     * @param url The address to open.
     */
    static void browse(String url){
        if ( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) ){
            try {
                Desktop.getDesktop().browse(new URI(url));
                return;
            } catch (IOException | URISyntaxException ex){
                Logger.getLogger(UpgradeController.class.getName()).log(Level.WARNING, "Could not open "+url, ex);
            }
        }
        // A read-only text field, so the address can be copied.
        JTextField urlFld = new JTextField(url);
        urlFld.setEditable(false);
        JOptionPane.showMessageDialog(
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                new Object[]{"Please open this address in your web browser:", urlFld},
                "Open in Web Browser",
                JOptionPane.INFORMATION_MESSAGE
        );
    }
}
