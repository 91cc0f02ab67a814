/*
 * Stand-in for the Cocoa wrapper ca.weblite.cocoa.ui.NativeFileDialog (the macOS open/save
 * panel): a modal Swing file chooser, shown on the event thread while the caller waits.
 */
package ca.weblite.cocoa.ui;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class NativeFileDialog {

    private final String title;
    private final int mode;
    private boolean canChooseDirectories;
    private boolean canChooseFiles = true;
    private boolean canCreateDirectories = true;
    private String directory;
    private String file;

    /**
     * @param mode FileDialog.LOAD (0) for an open panel, FileDialog.SAVE (1) for a save panel.
     */
    public NativeFileDialog(String title, int mode){
        this.title = title;
        this.mode = mode;
    }

    public void setCanChooseDirectories(boolean can){
        canChooseDirectories = can;
    }

    public void setCanChooseFiles(boolean can){
        canChooseFiles = can;
    }

    public void setCanCreateDirectories(boolean can){
        canCreateDirectories = can;
    }

    public void setDirectory(String path){
        directory = path;
    }

    /**
     * Showing the dialog blocks until the user closes it; getFile() then gives the choice.
     */
    public void setVisible(boolean visible){
        if ( !visible ){
            return;
        }
        if ( EventQueue.isDispatchThread() ){
            show();
            return;
        }
        try {
            EventQueue.invokeAndWait(() -> show());
        } catch (InterruptedException | InvocationTargetException ex){
            throw new RuntimeException(ex);
        }
    }

    private void show(){
        // The Swing look and feels read FileChooser.readOnly (no "new folder" button) when the
        // chooser is built, so it is set for this chooser alone.
        Object readOnly = UIManager.get("FileChooser.readOnly");
        UIManager.put("FileChooser.readOnly", !canCreateDirectories);
        JFileChooser chooser = new JFileChooser(directory);
        UIManager.put("FileChooser.readOnly", readOnly);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(!canChooseDirectories ? JFileChooser.FILES_ONLY
                : canChooseFiles ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
        int result = mode == FileDialog.SAVE ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
        file = result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getAbsolutePath() : null;
    }

    /**
     * The chosen path, or null when the dialog was cancelled.
     */
    public String getFile(){
        return file;
    }
}
