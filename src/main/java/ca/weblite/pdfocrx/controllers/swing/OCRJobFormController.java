/*
 * Builds and shows a modal Swing dialog for editing one OCR job, then either queues the job for
 * conversion or saves its settings as the defaults. run() creates the dialog under the parent
 * window and adds the single-page setting when the multipage feature is off. It then embeds a
 * JobForm, whose handlers act on the controller's shared fields: job, app, jobFormFrame and form.
 * Separately, the constructor watches each input item, and when the app's auto-open setting is on
 * it opens finished output with the desktop's default program. setFormMode and setParentFrame only
 * take effect if called before run().
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.ui.swing.LanguageRepositoryBrowser;
import ca.weblite.ocr.ui.swing.OCRJobForm;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.util.FileUtil;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

import org.xml.sax.SAXException;

public class OCRJobFormController implements Runnable {

    /**
     * Created in run(); each closing handler disposes it together with jobFormFrame.
     */
    private JobForm form;

    private OCRJob job;
    /**
     * Built lazily on the first request and reset to null when its window closes, so the next
     * request builds a fresh dialog.
     */
    private JDialog languageRepositoryFrame;
    private JDialog jobFormFrame;
    /**
     * run() casts this to Frame, or otherwise to JDialog, so it has to be one of those two window
     * types.
     */
    private Window parentFrame;
    private Application app;
    
    private OCRJobForm.FormMode formMode = OCRJobForm.FormMode.RUN_CONVERSION;
    /**
     * Passed to the JobForm constructor, so run() fills it before building the form; later changes
     * are not seen by a form already built.
     */
    private Set<OCRJobForm.Setting> jobFormSettings = new HashSet<OCRJobForm.Setting>();
    
    /**
     * An inner class that reads app and jobFormSettings from the enclosing controller, so it can
     * only be built once those are set, as run() does.
     */
    private class JobForm extends OCRJobForm {
        public JobForm(OCRJob job){
            super(job, app.getLanguageManager(), jobFormSettings);
        }
        
        @Override
        protected void handleHelp() {
            // The help URL comes from an application property; a bad URI or browser failure is
            // logged and the form stays open.
            try {  
                Desktop.getDesktop().browse(new URI(app.getProperty("CONVERSION_SETTINGS_HELP_URL")));
            } catch (IOException ex) {
                Logger.getLogger(OCRJobFormController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(OCRJobFormController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        protected void handleInstallMoreLanguages() {
            System.out.println("Inside handleInstallMoreLanguages");
            // While the dialog exists, later clicks just show it again and focus it instead of
            // building a second one.
            if ( languageRepositoryFrame == null ) {
                System.out.println("Language repo frame is null");
                // Modal and owned by the job dialog, so it blocks input to the job form until
                // closed.
                languageRepositoryFrame = new JDialog(jobFormFrame, "Install Additional Language Packs", true);
                languageRepositoryFrame.addWindowListener(new WindowAdapter(){

                    @Override
                    public void windowClosed(WindowEvent e) {
                        languageRepositoryFrame = null;
                    }

                   
                    
                });
                final LanguageRepositoryBrowser browser = new LanguageRepositoryBrowser(app.getLanguageRepository());
                languageRepositoryFrame.getContentPane().add("Center", browser);
                languageRepositoryFrame.pack();
                // The repository refresh runs on a new thread so the dialog can appear at once,
                // and browser.update() is posted back to the event thread. An IO or parse error is
                // rethrown unchecked and ends only that thread, leaving the browser without an
                // update.
                Thread t = new Thread(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            System.out.println("Updating language repository language packs");
                            app.getLanguageRepository().refreshLanguagePacks();
                            EventQueue.invokeLater(new Runnable(){

                                @Override
                                public void run() {
                                    browser.update();
                                }
                            });
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        } catch (SAXException ex) {
                            throw new RuntimeException(ex);
                        }
                        
                    }
                    
                });
                // The thread is started before setVisible because showing a modal dialog blocks
                // here until it closes.
                t.start();
                languageRepositoryFrame.setVisible(true);
            } else {
                languageRepositoryFrame.setVisible(true);
                languageRepositoryFrame.requestFocus();
            }
            
        }

        @Override
        protected void handleSave() {
            // The superclass save runs first, then the job is stored as the defaults, the dialog
            // is closed, and afterSave gets the edited job last.
            super.handleSave();
            app.getJobDefaults().saveDefaults(this.job());
            jobFormFrame.setVisible(false);
            jobFormFrame.dispose();
            form.dispose();
            afterSave(this.job());
        }
        
        /**
         * Probes writability by creating and deleting a temporary file in dir; any Throwable, not
         * only an IOException, counts as not writable.
         */
        private boolean canWriteToOutputFolder(File dir){
            try {
                File testFile = File.createTempFile(".test", ".tmp", dir);
                testFile.delete();
                return true;
            } catch (Throwable t){
                System.out.println("Can't write to output folder "+dir);
                return false;
            }
        }

        @Override
        protected void handleConvert() {
            // A missing or unwritable folder sends the user to the folder chooser; conversion
            // stops only if the folder is still null afterwards.
            if ( job().outputFolder() == null || !canWriteToOutputFolder(job().outputFolder())){
                handleChangeOutputFolder();
                if ( job().outputFolder() == null ){
                    return;
                }
            }
            
            if ( !app.isFeatureEnabled(Application.Feature.MULTIPAGE) ){
                // Without the multipage feature the job's page range is forced to (0, 0) before
                // queueing.
                job().pageRange(0,0);
            }
            
            // The defaults are saved before the job is queued, and the queue's observers are
            // notified only after the add.
            app.getJobDefaults().saveDefaults(job());
            System.out.println("Adding job to queue");
            app.getJobQueue().add(job());
            app.getJobQueue().notifyObservers();
            jobFormFrame.setVisible(false);
            jobFormFrame.dispose();
            form.dispose();
            
        }

        @Override
        protected void handleCancel() {
            jobFormFrame.setVisible(false);
            jobFormFrame.dispose();
            form.dispose();
        }

        @Override
        protected void handleChangeOutputFolder() {
            // The chooser starts in the user's home, or in the parent of the current output folder
            // with that folder preselected; for example, a current folder of /docs/out opens in
            // /docs with out selected.
            File currDir = new File(System.getProperty("user.home"));
            File currSelected = OCRJobFormController.this.job.outputFolder();
            if ( currSelected != null ){
                currDir = currSelected.getParentFile();
            }
            File output = FileUtil.showOpenDirectoryDialog(jobFormFrame, "Select Output Directory", currDir, currSelected);
            if ( output != null ){
                OCRJobFormController.this.job.outputFolder(output);
                OCRJobFormController.this.job.notifyObservers();
            }
        }
        
        
    }

    /**
     * Observers are attached only to the input items present at construction; items added to the
     * job later are not watched.
     */
    public OCRJobFormController(Application app, OCRJob job, Window parentFrame){
        this.job = job;
        this.app = app;
        this.parentFrame = parentFrame;
        for ( OCRJob.Item jobItem : job.getInputFiles() ){
            
            jobItem.addObserver(new Observer(){

                @Override
                public void update(Observable o, Object arg) {
                    // The auto-open setting is read at each notification, so changing it affects
                    // items that finish afterwards. The open is posted to the event thread because
                    // the notification may come from any thread.
                    final OCRJob.Item i = (OCRJob.Item)o;
                    if ( OCRJobFormController.this.app.getAppSettings().autoOpen() && i.status() == OCRJob.Status.COMPLETE ){
                        EventQueue.invokeLater(new Runnable(){

                            @Override
                            public void run() {
                                openItem(i);
                            }
                            
                        });
                        
                    }
                }
                
            });
        }

    }
    
    public void setFormMode(OCRJobForm.FormMode mode){
        formMode = mode;
    }
    
    public OCRJobForm.FormMode getFormMode(){
        return formMode;
    }
    
    /**
     * An empty hook called at the end of handleSave with the saved job; subclasses override it to
     * react to a save.
     */
    protected void afterSave(OCRJob job){
        
    }
    
    public void setParentFrame(Frame frame){
        parentFrame = frame;
    }
    
    public Window getParentFrame(){
        return parentFrame;
    }
    
    /**
     * An IOException from the desktop open is rethrown unchecked.
     */
    private void openItem(OCRJob.Item item){
        try {
            Desktop.getDesktop().open(item.outputFile());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void run() {
        
        if ( parentFrame instanceof Frame ){
            // The dialog is modal and owned by the parent, with the cast chosen by the parent's
            // type.
            jobFormFrame = new JDialog((Frame)parentFrame, "OCR Conversion Settings", true);
        } else {
            jobFormFrame = new JDialog((JDialog)parentFrame, "OCR Conversion Settings", true);
        }
        // This runs before new JobForm, since the form reads jobFormSettings in its constructor.
        if ( !app.isFeatureEnabled(Application.Feature.MULTIPAGE) ){
            jobFormSettings.add(OCRJobForm.Setting.SINGLE_PAGE_ONLY);
        }
        form = new JobForm(job);
        // The mode is set before update() so the form is filled in for that mode.
        form.setFormMode(formMode);
        form.update();
        jobFormFrame.getContentPane().add("Center", form);
        jobFormFrame.addWindowListener(new WindowAdapter(){

                    @Override
                    public void windowClosed(WindowEvent e) {
                        jobFormFrame = null;
                    }

                   
                    
        });
        jobFormFrame.pack();
        // For this modal dialog, setVisible blocks until the form's handlers dispose it.
        jobFormFrame.setVisible(true);
        
        
    }

}
