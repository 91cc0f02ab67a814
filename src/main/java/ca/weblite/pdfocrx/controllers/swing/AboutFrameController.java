/*
 * Builds a fresh about window on each run(). A top-to-bottom column holds the icon, when the
 * resource exists, the bold name, the edition's description, the version and a Close button. It is
 * then packed, fixed in size and centered on screen.
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.pdfocrx.app.Application;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the about window: the program's name and icon, its edition and its version.
 */
public class AboutFrameController implements Runnable {

    private final Application app;

    /**
     * @param app The application whose edition and version are shown.
     */
    public AboutFrameController(Application app){
        this.app = app;
    }

    /**
     * Builds and shows the about window. Must be called on the event thread.
     */
    @Override
    public void run() {
        final JFrame frame = new JFrame("About PDF OCR X");
        // Closing the window disposes only this frame, so repeated runs do not pile up hidden
        // windows.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));

        URL iconUrl = AboutFrameController.class.getResource("/ca/weblite/pdfocrx/images/pdfocrx_icon.png");
        // Without the resource both the icon and its gap are left out.
        if ( iconUrl != null ){
            addCentered(panel, new JLabel(new ImageIcon(iconUrl)));
            panel.add(Box.createVerticalStrut(10));
        }
        JLabel nameLbl = new JLabel("PDF OCR X");
        nameLbl.setFont(nameLbl.getFont().deriveFont(Font.BOLD, 18f));
        addCentered(panel, nameLbl);
        addCentered(panel, new JLabel(app.getEdition().localizedDescription()));
        addCentered(panel, new JLabel("Version "+app.getVersionNumber()));
        panel.add(Box.createVerticalStrut(15));

        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });
        addCentered(panel, closeBtn);

        frame.getContentPane().add(panel);
        // The frame is sized before it is positioned, because setLocationRelativeTo(null) centers
        // by the frame's current size.
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static void addCentered(JPanel panel, JComponent c){
        // BoxLayout places children by their alignmentX, so every child gets the same center
        // alignment. Mixed alignments would shift them against each other.
        c.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(c);
    }
}
