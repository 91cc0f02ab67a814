/*
 * Asks the user to rate one finished conversion in a modal dialog and, if it is submitted, sends
 * the rating on a background thread. The rating carries the comments and score, the OS name,
 * architecture and version, the application version, the job's OCR settings and the reply address.
 * It can also carry the item's input and output files.
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.app.Rating;
import ca.weblite.pdfocrx.ui.swing.RatingPanel;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class RatingController implements Runnable {
    Application app;
    OCRJob.Item item;
    /**
     * Set only by the panel's submit handler and read after the modal dialog returns, to tell
     * Submit apart from Cancel or closing the window.
     */
    private boolean submitted;
    
    public RatingController(Application app, OCRJob.Item item){
        this.app = app;
        this.item = item;
    }

    @Override
    public void run() {
        
        final JDialog dlg = new JDialog(ApplicationFrameController.getInstance().getApplicationFrame(), "Rate this Conversion", true);
        RatingPanel ratingPanel = new RatingPanel(){

            @Override
            protected void handleSubmit() {
                // Submission needs a rating or a non-blank comment; for example, a rating of 3
                // with no comment passes, while a rating of 0 with only spaces is refused.
                if ( getRating() == 0 && getComments().trim().isEmpty() ){
                    JOptionPane.showMessageDialog(this, "Please enter a comment or a rating between 1 and 5, and then press submit");
                    return;
                }
                submitted = true;
                dlg.dispose();
                
            }

            @Override
            protected void handleCancel() {
                dlg.dispose();
            }
            
        };
        dlg.getContentPane().add(ratingPanel);
        dlg.setModal(true);
        dlg.pack();
        // Blocks until the dialog is disposed; if it was not submitted, nothing is built or sent.
        dlg.setVisible(true);
        if ( !submitted ){
            return;
        }
        final Rating rating = new Rating();
        rating.setComments(ratingPanel.getComments());
        rating.setRating(ratingPanel.getRating());
        // Each missing system property falls back to a default, so the string always has three
        // parts separated by spaces.
        rating.setOs(
                System.getProperty("os.name", "Unknown")+" "+
                System.getProperty("os.arch", "Unkown")+" "+
                System.getProperty("os.version", "0"));
        rating.setVersion(app.getVersionNumber());
        rating.setSendFiles(ratingPanel.isSubmitFiles());
        // Files are attached only when the user asked for them, and each one only if it is
        // non-null and exists on disk; a missing file is skipped with no message.
        if ( rating.isSendFiles() ){
            if ( item.inputFile() != null && item.inputFile().exists() ){
                rating.setSourceFile(item.inputFile());
            }
            if ( item.outputFile() != null && item.outputFile().exists() ){
                rating.setOutputFile(item.outputFile());
            }
        }
        rating.setSettings(item.job().ocrSettings().toString());
        rating.setEmail(ratingPanel.getReplyTo());
        
        // The submit call runs on a new thread so run() returns without waiting; the user learns
        // of success or failure from a message dialog afterwards.
        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    rating.submit();
                    JOptionPane.showMessageDialog(ApplicationFrameController.getInstance().getApplicationFrame(), "Thank you for your feedback.");
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ApplicationFrameController.getInstance().getApplicationFrame(), "An error occurred submitting the rating: "+ex.getMessage());
                    ex.printStackTrace();
                }
            }

        }).start();
        
    }
    
}
