/*
 * Shows a modal preferences dialog for the application and OCR settings, and writes them back into
 * the Application on save. The constructor builds the form and loads it with the application's
 * current settings. run() then creates the dialog under the parent frame and shows it. The form's
 * handlers use the dialog field, which is set only in run().
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.ui.swing.OCRJobForm;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.ui.swing.OCRPreferencesForm;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class OCRPreferencesFormController implements Runnable {

    /**
     * Assigned in the constructor before new Form(), because the Form constructor calls
     * createFormSettings, which reads app.
     */
    private Application app;
    
    private class Form extends OCRPreferencesForm {

        public Form(){
            super(createFormSettings());
            
            
            
        }

        @Override
        protected void handleAdjustSettingsClicked() {
            // The superclass handler runs first, then the job is loaded from the saved defaults
            // before the job form is opened on it.
            super.handleAdjustSettingsClicked();
            OCRJob job = new OCRJob();
            app.getJobDefaults().loadDefaults(job);
            // The preferences dialog becomes the owner, which takes the JDialog branch in
            // OCRJobFormController.run(). The job starts from the saved defaults, and the job
            // form's Save stores them as the defaults at once. afterSave copies the output mode,
            // the language and the input quality into this form's settings too, and shows them, so
            // that this form's Save does not put the old ones back.
            OCRJobFormController ctrl = new OCRJobFormController(app, job, dialog){

                @Override
                protected void afterSave(OCRJob job) {
                    super.afterSave(job);
                    getOCRSettings().outputMode(job.ocrSettings().outputMode());
                    getOCRSettings().language(job.ocrSettings().language());
                    getOCRSettings().inputQuality(job.ocrSettings().inputQuality());
                    update(false);
                }
                
            };
            ctrl.setFormMode(OCRJobForm.FormMode.OCR_SETTINGS);
            // Posted to the event queue instead of run inline, so this click handler returns
            // before the modal job dialog starts blocking.
            EventQueue.invokeLater(ctrl);
            
            
        }

        @Override
        protected void handleCancelButtonClicked() {
            super.handleCancelButtonClicked();
            // Closes without the commit and the application setters that Save performs.
            dialog.dispose();
        }

        @Override
        protected void handleHelpButtonClicked() {
            try {  
                Desktop.getDesktop().browse(new URI(app.getProperty("OCR_PREFS_HELP_URL")));
            } catch (IOException ex) {
                Logger.getLogger(OCRPreferencesFormController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(OCRPreferencesFormController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        @Override
        protected void handleSaveButtonClicked() {
            super.handleSaveButtonClicked();
            // commit() runs before the setters so that the form's current values are in the
            // settings handed to the application.
            commit();
            app.setAppSettings(getAppSettings());
            app.setOCRSettings(getOCRSettings());
            dialog.dispose();
        }

        @Override
        protected void handleNoPromptDisabled() {
            // The upgrade prompt is posted to the event queue rather than shown inside this
            // handler.
            EventQueue.invokeLater(new Runnable(){

                @Override
                public void run() {
                    new EnterpriseEditionUpgradePrompt().promptUpgrade(Application.Feature.NOPROMPT);
                }
                
            });
        }
       
        
    }
    
    private Form form;
    private JDialog dialog;
    private Frame parent;
    
    /**
     * The parent is stored for run(), which makes it the owner of the dialog.
     */
    public OCRPreferencesFormController(Application app, JFrame parent){
        this.app = app;
        form = new Form();
        form.setOCRSettings(app.getOCRSettings());
        form.setAppSettings(app.getAppSettings());
        this.parent = parent;
    }
    
    /**
     * Returns a set holding NO_PROMPT_DISABLED when the no-prompt feature is not enabled, and an
     * empty set otherwise.
     */
    private Set<OCRPreferencesForm.FormSetting> createFormSettings(){
        Set<OCRPreferencesForm.FormSetting> settings = new HashSet<OCRPreferencesForm.FormSetting>();
        if ( !app.isFeatureEnabled(Application.Feature.NOPROMPT) ){
            settings.add(OCRPreferencesForm.FormSetting.NO_PROMPT_DISABLED);
        }
        
        return settings;
    }

    @Override
    public void run() {
        form.update(true);
        dialog = new JDialog(parent, "PDF OCR X Preferences", true);
        // The dialog is repacked whenever the form changes size, so it keeps fitting the form.
        form.addComponentListener(new ComponentAdapter(){

            @Override
            public void componentResized(ComponentEvent e) {
                dialog.pack();
                System.out.println("Form was resized");
            }
            
        });
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(form);
        dialog.pack();
        // Modal, so this blocks until Save or Cancel disposes the dialog.
        dialog.setVisible(true);
        
    }

}
