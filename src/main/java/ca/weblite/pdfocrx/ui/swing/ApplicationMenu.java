package ca.weblite.pdfocrx.ui.swing;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The main window's menu bar: File &gt; Open..., Edit &gt; Paste and Preferences..., Help &gt;
 * Users Guide, Upgrade... and About. Each item calls a handleX() hook, which a controller
 * overrides.
 */
public class ApplicationMenu extends JMenuBar {

    private final JMenu fileMenu = new JMenu("File");
    private final JMenu editMenu = new JMenu("Edit");
    private final JMenu helpMenu = new JMenu("Help");
    private final JMenuItem openMenuItem = new JMenuItem("Open...");
    private final JMenuItem pasteMenuItem = new JMenuItem("Paste");
    private final JMenuItem preferencesMenuItem = new JMenuItem("Preferences...");
    private final JMenuItem usersGuideMenuItem = new JMenuItem("Users Guide");
    private final JMenuItem upgradeMenuItem = new JMenuItem("Upgrade...");
    private final JMenuItem aboutMenuItem = new JMenuItem("About");

    public ApplicationMenu(){
        // Ctrl on Windows and Linux, Command on macOS.
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcut));
        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcut));

        openMenuItem.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handleFileOpen();
            }
        });
        pasteMenuItem.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handlePaste();
            }
        });
        preferencesMenuItem.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handlePreferences();
            }
        });
        usersGuideMenuItem.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handleUsersGuide();
            }
        });
        upgradeMenuItem.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handleUpgrade();
            }
        });
        aboutMenuItem.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handleAbout();
            }
        });

        fileMenu.add(openMenuItem);
        editMenu.add(pasteMenuItem);
        editMenu.addSeparator();
        editMenu.add(preferencesMenuItem);
        helpMenu.add(usersGuideMenuItem);
        helpMenu.add(upgradeMenuItem);
        helpMenu.addSeparator();
        helpMenu.add(aboutMenuItem);
        add(fileMenu);
        add(editMenu);
        add(helpMenu);
    }

    /**
     * Handler for File &gt; Open... Extending classes should override this to pick files to
     * convert.
     */
    protected void handleFileOpen(){

    }

    /**
     * Handler for Edit &gt; Paste. Extending classes should override this to convert the files or
     * image on the clipboard.
     */
    protected void handlePaste(){

    }

    /**
     * Handler for Edit &gt; Preferences... Extending classes should override this to show the
     * preferences.
     */
    protected void handlePreferences(){

    }

    /**
     * Handler for Help &gt; Upgrade... Extending classes should override this to show the upgrade
     * page.
     */
    protected void handleUpgrade(){

    }

    /**
     * Handler for Help &gt; Users Guide. Extending classes should override this to show the user
     * guide.
     */
    protected void handleUsersGuide(){

    }

    /**
     * Handler for Help &gt; About. Extending classes should override this to show the about
     * window.
     */
    protected void handleAbout(){

    }

    /**
     * Gets the Help &gt; Upgrade... item, e.g. to hide it where there is nothing to upgrade to.
     * @return The upgrade menu item.
     */
    public JMenuItem getUpgradeMenuItem(){
        return upgradeMenuItem;
    }

    /**
     * Gets the Edit &gt; Preferences... item, e.g. to hide it where the platform's own menu has
     * one.
     * @return The preferences menu item.
     */
    public JMenuItem getPreferencesMenuItem(){
        return preferencesMenuItem;
    }

    /**
     * Gets the Help menu.
     * @return The help menu.
     */
    public JMenu getHelpMenu(){
        return helpMenu;
    }

    /**
     * Gets the Help &gt; About item, e.g. to hide it where the platform's own menu has one.
     * @return The about menu item.
     */
    public JMenuItem getAboutMenuItem(){
        return aboutMenuItem;
    }
}
