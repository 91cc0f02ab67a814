package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.pdfocrx.app.Application;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

/**
 * Tells the user that a feature needs the Enterprise Edition, and offers the upgrade page.
 */
public class EnterpriseEditionUpgradePrompt {

    /**
     * Tells the user that the feature needs the Enterprise Edition, and opens the upgrade page if
     * the user asks for it.
     * @param feature The feature that was refused.
     * @return Always false: the feature stays disabled, whatever the user answers.
     */
    public boolean promptUpgrade(Application.Feature feature){
        String[] options = new String[]{"Upgrade...", "Not Now"};
        int res = JOptionPane.showOptionDialog(
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                "<html><body><p style='width:250px'>"+feature.localizedDescription()
                        +" needs the Enterprise Edition.</p><br><p style='width:250px'>Would you like to see the upgrade page?</p></body></html>",
                "Enterprise Edition Feature",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[0]
        );
        if ( res == 0 ){
            new UpgradeController(Application.getInstance()).run();
        }
        return false;
    }
}
