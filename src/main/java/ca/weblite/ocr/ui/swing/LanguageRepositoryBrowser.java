/*
 * Builds a Swing panel with a filter field, a single-selection list of the repository's packs, a
 * status label, a hidden progress bar and an Install button. Filter edits refill the list through
 * update(), and selection changes re-evaluate the button. An install runs the repository's
 * download on a new thread, and its progress and result reach the widgets through
 * EventQueue.invokeLater. The installing field blocks a second install until the event thread
 * clears it, after which update() refreshes the list and the button.
 */
package ca.weblite.ocr.ui.swing;

import ca.weblite.ocr.lang.LanguagePack;
import ca.weblite.ocr.lang.LanguageRepository;
import ca.weblite.util.ProgressListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the language packs of a LanguageRepository (label, code, size, and whether it is
 * installed), narrowed by a filter, and installs the selected pack on a background thread
 * with a progress bar.
 * Call update() on the event thread after the repository's packs were refreshed.
 */
public class LanguageRepositoryBrowser extends JPanel {

    /**
     * update() compares the status label against this exact text, so it clears only this message
     * when packs appear, and leaves other messages such as "X is installed." in place.
     */
    private static final String NO_PACKS = "No language packs are listed by the repository.";

    private final LanguageRepository repository;
    private final JTextField filterFld = new JTextField(20);
    private final DefaultListModel<LanguagePack> packsModel = new DefaultListModel<LanguagePack>();
    private final JList<LanguagePack> packsList = new JList<LanguagePack>(packsModel);
    private final JButton installBtn = new JButton("Install");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel statusLbl = new JLabel(" ");

    /**
     * The pack being installed, or null.
     */
    private LanguagePack installing;

    public LanguageRepositoryBrowser(LanguageRepository repository){
        super(new BorderLayout(0, 8));
        this.repository = repository;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel filterPnl = new JPanel(new BorderLayout(6, 0));
        filterPnl.add(new JLabel("Filter:"), BorderLayout.WEST);
        filterPnl.add(filterFld, BorderLayout.CENTER);
        // All three callbacks refill the list, so the filter is applied on every keystroke,
        // deletion or attribute change.
        filterFld.getDocument().addDocumentListener(new DocumentListener(){

            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }
        });

        packsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        packsList.setCellRenderer(new DefaultListCellRenderer(){

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The model only ever holds LanguagePack values, so the cast holds. The composed
                // string is handed to the superclass so the default look, including selection
                // colours, is kept. isInstalled checks the file system each time a cell is
                // painted.
                LanguagePack pack = (LanguagePack)value;
                // For example, "English (eng)   5.2 MB", optionally followed by the installed
                // marker.
                String text = pack.label() + " (" + pack.code() + ")   " + formatSize(pack.bytes());
                if ( isInstalled(pack) ){
                    text += "   - installed";
                }
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        packsList.addListSelectionListener(new ListSelectionListener(){

            public void valueChanged(ListSelectionEvent e) {
                updateInstallButton();
            }
        });
        JScrollPane scroller = new JScrollPane(packsList);
        scroller.setPreferredSize(new Dimension(420, 300));

        installBtn.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                handleInstall();
            }
        });
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        JPanel southPnl = new JPanel(new BorderLayout(8, 4));
        southPnl.add(statusLbl, BorderLayout.NORTH);
        southPnl.add(progressBar, BorderLayout.CENTER);
        southPnl.add(installBtn, BorderLayout.EAST);

        add(filterPnl, BorderLayout.NORTH);
        add(scroller, BorderLayout.CENTER);
        add(southPnl, BorderLayout.SOUTH);
        update();
    }

    /**
     * Refills the list with the repository's packs that match the filter (by label or code),
     * keeping the selection where the pack is still listed.
     */
    public void update(){
        LanguagePack selected = packsList.getSelectedValue();
        packsModel.clear();
        // The filter text is trimmed and lower-cased before it reaches the repository, so "  ENG "
        // is passed as "eng".
        for ( LanguagePack pack : repository.languagePacks(filterFld.getText().trim().toLowerCase()) ){
            packsModel.addElement(pack);
        }
        // The selection is restored through LanguagePack equality, which is not overridden, so it
        // only returns if the repository hands back the same instance. Otherwise the list is left
        // with nothing selected after the clear.
        if ( selected != null ){
            packsList.setSelectedValue(selected, true);
        }
        // This tests the unfiltered list, so a filter that matches nothing does not show the "no
        // packs" message.
        if ( repository.languagePacks().isEmpty() ){
            statusLbl.setText(NO_PACKS);
        } else if ( NO_PACKS.equals(statusLbl.getText()) ){
            statusLbl.setText(" ");
        }
        updateInstallButton();
    }

    private boolean isInstalled(LanguagePack pack){
        return repository.languageManager().isInstalled(pack);
    }

    /**
     * Install is offered for a selected pack that is not installed, while no install runs.
     */
    private void updateInstallButton(){
        LanguagePack selected = packsList.getSelectedValue();
        // Checking installing keeps the button disabled for the whole download, including while
        // the user selects other packs.
        installBtn.setEnabled(installing == null && selected != null && !isInstalled(selected));
    }

    private static String formatSize(long bytes){
        // For example, 5,452,595 bytes is about 5.2 × 1024 × 1024, so it prints "5.2 MB".
        if ( bytes >= 1024 * 1024 ){
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }
        // Rounds up to whole kilobytes: 1 and 1024 bytes give "1 KB", 1025 gives "2 KB", and 0
        // gives "0 KB".
        return ((bytes + 1023) / 1024) + " KB";
    }

    /**
     * Downloads and installs the selected pack on a background thread, showing the progress;
     * an error is shown in a message dialog.
     */
    protected void handleInstall(){
        final LanguagePack pack = packsList.getSelectedValue();
        // Guards against a second click arriving before the button is disabled.
        if ( pack == null || installing != null ){
            return;
        }
        installing = pack;
        updateInstallButton();
        progressBar.setValue(0);
        // Without a known size no percentage can be computed, so the bar spins instead, and the
        // progress listener ignores updates in that case.
        progressBar.setIndeterminate(pack.bytes() <= 0);
        progressBar.setVisible(true);
        statusLbl.setText("Installing " + pack.label() + "...");
        // Showing the bar changes the south panel's layout, so the panel must be laid out again.
        revalidate();
        new Thread(new Runnable(){

            // The percentage last shown, so the event thread gets a post only when it changes.
            private int shown = -1;

            public void run() {
                String error = null;
                try {
                    repository.downloadAndInstallLanguagePack(pack, new ProgressListener(){

                        public void update(long bytesWritten) {
                            if ( pack.bytes() <= 0 ){
                                return;
                            }
                            // Integer percent, capped at 100: 2,500,000 of 5,000,000 bytes gives
                            // 50, and any bytes beyond the expected size still show 100.
                            final int percent = (int)Math.min(100, bytesWritten * 100 / pack.bytes());
                            // shown is only read and written on the download thread, so it needs
                            // no synchronisation, and the event thread gets one post per percent
                            // step.
                            if ( percent != shown ){
                                shown = percent;
                                EventQueue.invokeLater(new Runnable(){

                                    public void run() {
                                        progressBar.setValue(percent);
                                    }
                                });
                            }
                        }
                    });
                } catch (IOException ex){
                    ex.printStackTrace();
                    error = ex.getMessage();
                }
                final String message = error;
                // Clearing installing on the event thread before update() runs lets
                // updateInstallButton enable the button again for another pack.
                EventQueue.invokeLater(new Runnable(){

                    public void run() {
                        installing = null;
                        progressBar.setIndeterminate(false);
                        progressBar.setVisible(false);
                        // On failure the status is blanked and the reason goes to the dialog
                        // instead.
                        statusLbl.setText(message == null ? pack.label() + " is installed." : " ");
                        // Re-rendering picks up the new file, so the pack now shows as installed
                        // and its Install button stays disabled.
                        update();
                        if ( message != null ){
                            JOptionPane.showMessageDialog(LanguageRepositoryBrowser.this,
                                    "Failed to install " + pack.label() + ": " + message,
                                    "Install Failed", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
        }).start();
    }
}
