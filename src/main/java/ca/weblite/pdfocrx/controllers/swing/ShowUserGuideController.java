package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.pdfocrx.app.Application;

/**
 * Opens the user guide (Application.getUserGuideUrl()) in the web browser.
 */
public class ShowUserGuideController implements Runnable {

    private final Application app;

    /**
     * @param app The application whose user guide is opened.
     */
    public ShowUserGuideController(Application app){
        this.app = app;
    }

    @Override
    public void run() {
        UpgradeController.browse(app.getUserGuideUrl());
    }
}
