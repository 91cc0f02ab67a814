package ca.weblite.ocr.ui.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.lang.LanguageManager;
import ca.weblite.ocr.lang.LanguagePack;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The OCRJobForm is a form that collects input from the user to populate an OCRJob
 * object.
 * @see ca.weblite.ocr.OCRJob
 */
public class OCRJobForm extends javax.swing.JPanel {
    
    public static enum Setting {
        SINGLE_PAGE_ONLY
    }
    
    public static enum PageRangeType {
        ALL,
        SINGLE,
        RANGE
    }
    
    public static enum FormMode {
        OCR_SETTINGS,
        RUN_CONVERSION
    }
    
    private FormMode formMode = FormMode.RUN_CONVERSION;
    
    /**
     * The job represented by this form.
     */
    private OCRJob job;
    
    /**
     * Reference to the language manager from ca.weblite.ocr.lang package.
     * Used to populate the form with the list of installed languages.
     */
    private LanguageManager languageManager;
    
    /**
     * Set while the form copies job values into its components. Handlers that check it skip
     * writing those values back to the job.
     */
    private boolean inUpdate = false;
    
    /**
     * Read in initCustom() and update(), so changing it after construction only affects later
     * refreshes.
     */
    private Set<Setting> settings = new HashSet<Setting>();
        
    /**
     * Observes events broadcast from the LanguageManager object.  Upon observing
     * one, it simply refreshes the languages list.
     */
    private Observer languageManagerObserver = new Observer(){

        // Notifications may arrive on any thread. The refresh is posted to the event dispatch
        // thread, so Swing components are only touched there.
        public void update(Observable o, Object arg) {
            EventQueue.invokeLater(new Runnable(){

                public void run() {
                    updateLanguages();
                }
            });
        }
        
    };
    
    /**
     * Observes changes to the job objects.  This is used to refresh the form contents
     * with the appropriate data.
     */
    private Observer jobObserver = new Observer(){

        // Posts the refresh to the event dispatch thread for the same reason as the language
        // observer. Several quick job changes post several refreshes.
        public void update(Observable o, Object arg) {
            EventQueue.invokeLater(new Runnable(){

                public void run() {
                    OCRJobForm.this.update();
                }
            });
        }
        
    };
    
    /**
     * Constructor.
     * @param job The OCRJob that will be managed by this form.
     * @param languageManager The language manager.
     */
    public OCRJobForm(OCRJob job, LanguageManager languageManager){
        this(job, languageManager, new HashSet<Setting>());
    }
    
    /**
     * Constructor.
     * @param job The OCRJob that will be managed by this form.
     * @param languageManager The language manager.
     * @param settings The settings that customize the form.
     */
    public OCRJobForm(OCRJob job, LanguageManager languageManager,  Set<Setting> settings){
        // Settings are copied into this form's own set before initCustom() reads them, so later
        // changes to the caller's set do not affect the form.
        this.settings.addAll(settings);
        this.job = job;
        // The job observer is registered on the job passed here. The job(OCRJob) setter moves it.
        this.job.addObserver(jobObserver);
        // The language manager must be set before initCustom(), because initCustom() calls
        // update(), and update() lists the installed languages through it.
        languageManager(languageManager);
        
        
        initComponents();
        
        initCustom();
        
        
        
    }
    
    /**
     * De-register observers.
     */
    public void dispose(){
        // Deregisters from the job and manager currently held, which may differ from the ones
        // given to the constructor.
        job.deleteObserver(jobObserver);
        languageManager.deleteObserver(languageManagerObserver);
    }
    
    /**
     * Initializes some custom UI elements.
     */
    private void initCustom(){
        // This listener only toggles field visibility, and it runs even while inUpdate is set.
        // Combo changes made while filling or refreshing therefore still show the right fields,
        // while pagesCbxActionPerformed skips writing them to the job.
        pagesCbx.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                PageRangeType sel = (PageRangeType)pagesCbx.getSelectedItem();
                if ( PageRangeType.ALL.equals(sel)){
                    startPageFld.setVisible(false);
                    endPageFld.setVisible(false);
                    rangeToLbl.setVisible(false);
                } else if ( PageRangeType.RANGE.equals(sel) ){
                    startPageFld.setVisible(true);
                    endPageFld.setVisible(true);
                    rangeToLbl.setVisible(true);
                } else {
                    startPageFld.setVisible(true);
                    endPageFld.setVisible(false);
                    rangeToLbl.setVisible(false);
                }
            }
        
        });
        
        
        // The generated model holds String items. They are replaced with PageRangeType values here
        // because both pagesCbx listeners cast the selection to PageRangeType. Filling it selects
        // the first item, which must not reset the job's range.
        inUpdate = true;
        pagesCbx.removeAllItems();
        // With SINGLE_PAGE_ONLY, SINGLE is the only choice offered, so the page mode cannot be
        // changed.
        if ( !settings.contains(Setting.SINGLE_PAGE_ONLY) )
        {
            pagesCbx.addItem(PageRangeType.ALL);
        }
        pagesCbx.addItem(PageRangeType.SINGLE);
        if ( !settings.contains(Setting.SINGLE_PAGE_ONLY) )
        {
            pagesCbx.addItem(PageRangeType.RANGE);
        }
        inUpdate = false;
        
        // Fills the form from the job once all components and listeners exist.
        update();
    }
    
    /**
     * Refills the languages list with the installed language packs and
     * selects the job's current language.
     */
    private void updateLanguages(){
        // Rebuilding the list fires action events that must not overwrite the job's language
        boolean wasInUpdate = inUpdate;
        inUpdate = true;
        languagesCbx.removeAllItems();
        for ( LanguagePack lang : languageManager.installed() ){
            languagesCbx.addItem(lang);
        }
        // Selects the pack for the job's language code. If the manager finds no match, the combo's
        // selection is whatever setSelectedItem does with that result.
        LanguagePack sel = languageManager.findLanguagePack(job.ocrSettings().language());
        languagesCbx.setSelectedItem(sel);
        // The previous flag is restored rather than cleared. When called from update(), handlers
        // stay suppressed for the rest of that refresh. When called from the language observer,
        // they are re-enabled afterwards.
        inUpdate = wasInUpdate;
    }
    
    /**
     * Updates the UI to reflect the contents of the selected job.
     */
    public void update(){
        // Suppresses the handlers that check inUpdate while components are set from the job. It is
        // cleared at the end without restoring an earlier value.
        inUpdate = true;
        filesCbx.removeAllItems();
        for ( OCRJob.Item f : job.getInputFiles() ){
            // Only file names are listed. Which entry is selected is not read anywhere in this
            // form.
            filesCbx.addItem(f.inputFile().getName());
        }
        // Any output mode other than TEXT is shown as Searchable PDF.
        if ( OCRSettings.OutputMode.TEXT == job.ocrSettings().outputMode() ){
            plainTextBtn.setSelected(true);
        } else {
            searchablePDFBtn.setSelected(true);
        }
        
        // Index 1 means High and index 0 means Low, matching the generated model order {"Low",
        // "High"}. Reordering that model breaks this mapping and the one in
        // inputQualityCbxActionPerformed.
        if ( OCRSettings.InputQuality.High == job.ocrSettings().inputQuality() ){
            inputQualityCbx.setSelectedIndex(1);
        } else {
            inputQualityCbx.setSelectedIndex(0);
        }
        
        updateLanguages();
        
        
        if ( job.outputFolder() != null ) {
            outputFolderLbl.setText(job.outputFolder().getName());
            outputFolderLbl.setToolTipText(job.outputFolder().getPath());
        } else {
            outputFolderLbl.setText("No output folder selected");
        }
        
        
        
        // The form mode only takes effect here, so setFormMode() needs a later update() to change
        // what is visible.
        if ( formMode == FormMode.OCR_SETTINGS ){
            convertBtn.setVisible(false);
            filesCbx.setVisible(false);
            convertFilesLabel.setVisible(false);
            pagesLabel.setVisible(false);
            pagesCbx.setVisible(false);
            saveBtn.setVisible(true);
        } else {
            convertBtn.setVisible(true);
            filesCbx.setVisible(true);
            convertFilesLabel.setVisible(true);
            pagesLabel.setVisible(true);
            pagesCbx.setVisible(true);
            saveBtn.setVisible(false);
        }
        
        // In single-page mode the start field is locked at page 1. The value is set while inUpdate
        // is true, so its change handler does not alter the job's range.
        if ( settings.contains(Setting.SINGLE_PAGE_ONLY) ){
            startPageFld.setEnabled(false);
            startPageFld.setValue(1);
        }
        inUpdate = false;
        
        //TODO: Set value of page selection elements to match
        // the job
    }
    
    /**
     * Handler for when the "Convert" button is clicked.
     * Extending classes should override this to actually run the conversion job.
     */
    protected void handleConvert(){
    
    }
    
    /**
     * Handler for when "Save" is clicked.  (Only shown when formMode is set to OCR_SETTINGS)
     */
    protected void handleSave(){
    
    }
    
    /**
     * Handler for when the help button is clicked.
     * Extending classes should override this to show their help dialog
     */
    protected void handleHelp(){
    
    }
    /**
     * Handler for when the cancel button is clicked.
     * Extending classes should override this to actually cancel whatever 
     * conversion is in process.
     */
    protected void handleCancel(){
    
    }
    
    /**
     * Handler for when the "Install More Languages" button is clicked.
     * Extending classes should override this to show a downloader dialog
     */
    protected void handleInstallMoreLanguages(){
    
    }
    
    /**
     * Handler for when the "Change Output Folder" button is clicked.
     * Extending classes should override this to show a directory 
     * chooser dialog for choosing the output folder.
     */
    protected void handleChangeOutputFolder(){
    
    }
    
    /**
     * Sets the job for this form to assume control over.  Changes that are 
     * made to the form value will affect this job's values.
     * <p>NOTE: The UI form cannot be tied to multiple jobs at the same time.
     * This is not meant to manage multiple jobs at the same time.
     * @param job The job that will be edited by the form.
     * @return Self to facilitate chaining
     */
    public OCRJobForm job(OCRJob job){
        // The job observer moves to the new job. The form is not refreshed until update() is
        // called.
        this.job.deleteObserver(jobObserver);
        this.job = job;
        job.addObserver(jobObserver);
        return this;
    }
    
    /**
     * Gets the job for this form.  The form will edit THIS job.
     * @return The job that is being edited by the form.
     */
    public OCRJob job(){
        return job;
    }
    
    /**
     * Sets the language manager for this form.  This also deregisters itself
     * as an observer on the current languageManager, and adds itself as an
     * observer of the new one.
     * @param mgr The new language manager for this form.
     * @return Self to facilitate chaining
     */
    public OCRJobForm languageManager(LanguageManager mgr){
        // Detaches from the old manager before attaching to the new one, so only one manager
        // refreshes this form. Null is accepted and leaves the form without an observer.
        if ( languageManager != null ){
            languageManager.deleteObserver(languageManagerObserver);
        }
        languageManager = mgr;
        if ( languageManager != null ){
            languageManager.addObserver(languageManagerObserver);
        }
        return this;
    }
    
    /**
     * Gets the language manager for this form.
     * @return The language manager for this form.
     */
    public LanguageManager languageManager(){
        return languageManager;
    }
    
    /**
     * Takes effect on the next call to update().
     */
    public void setFormMode(FormMode mode){
        this.formMode = mode;
    }
    
    public FormMode getFormMode(){
        return formMode;
    }
    
    /**
     * This method is called from within the constructor in order
     * to initialize the form.
     */
    // <editor-fold desc="Form Gen Code" defaultstate="collapsed">
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jButton1 = new javax.swing.JButton();
        convertFilesLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        filesCbx = new javax.swing.JComboBox();
        plainTextBtn = new javax.swing.JRadioButton();
        searchablePDFBtn = new javax.swing.JRadioButton();
        jLabel3 = new javax.swing.JLabel();
        languagesCbx = new javax.swing.JComboBox();
        installMoreLanguagesBtn = new javax.swing.JButton();
        pagesLabel = new javax.swing.JLabel();
        pagesCbx = new javax.swing.JComboBox();
        startPageFld = new javax.swing.JSpinner();
        rangeToLbl = new javax.swing.JLabel();
        endPageFld = new javax.swing.JSpinner();
        jLabel6 = new javax.swing.JLabel();
        outputFolderLbl = new javax.swing.JLabel();
        changeOutputFolderBtn = new javax.swing.JButton();
        convertBtn = new javax.swing.JButton();
        cancelBtn = new javax.swing.JButton();
        helpBtn = new javax.swing.JButton();
        saveBtn = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        inputQualityCbx = new javax.swing.JComboBox();

        jButton1.setText("jButton1");

        convertFilesLabel.setText("Convert Files:");

        jLabel2.setText("Output Setting:");

        filesCbx.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        buttonGroup1.add(plainTextBtn);
        plainTextBtn.setText("Plain Text");
        plainTextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                plainTextBtnActionPerformed(evt);
            }
        });

        buttonGroup1.add(searchablePDFBtn);
        searchablePDFBtn.setText("Searchable PDF");
        searchablePDFBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                searchablePDFBtnActionPerformed(evt);
            }
        });

        jLabel3.setText("Language:");

        languagesCbx.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        languagesCbx.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                languagesCbxActionPerformed(evt);
            }
        });

        installMoreLanguagesBtn.setText("Install More Languages...");
        installMoreLanguagesBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installMoreLanguagesBtnActionPerformed(evt);
            }
        });

        pagesLabel.setText("Pages:");

        pagesCbx.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "All", "Single", "Range" }));
        pagesCbx.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pagesCbxActionPerformed(evt);
            }
        });

        startPageFld.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                startPageFldStateChanged(evt);
            }
        });
        startPageFld.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                startPageFldFocusLost(evt);
            }
        });

        rangeToLbl.setText("to:");

        endPageFld.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                endPageFldStateChanged(evt);
            }
        });
        endPageFld.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                endPageFldFocusLost(evt);
            }
        });

        jLabel6.setText("Output Folder:");

        outputFolderLbl.setText("/path/to/output.txt");

        changeOutputFolderBtn.setText("Change...");
        changeOutputFolderBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeOutputFolderBtnActionPerformed(evt);
            }
        });

        convertBtn.setText("Convert");
        convertBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                convertBtnActionPerformed(evt);
            }
        });

        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelBtnActionPerformed(evt);
            }
        });

        helpBtn.setText("Help");
        helpBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpBtnActionPerformed(evt);
            }
        });

        saveBtn.setText("Save");
        saveBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveBtnActionPerformed(evt);
            }
        });

        jLabel1.setText("Input Quality:");

        inputQualityCbx.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Low", "High" }));
        inputQualityCbx.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                inputQualityCbxActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(45, 45, 45)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jLabel6)
                            .add(pagesLabel)
                            .add(jLabel3)
                            .add(convertFilesLabel)
                            .add(jLabel2)
                            .add(jLabel1))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(searchablePDFBtn)
                            .add(filesCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(plainTextBtn)
                            .add(layout.createSequentialGroup()
                                .add(languagesCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(installMoreLanguagesBtn))
                            .add(layout.createSequentialGroup()
                                .add(pagesCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(startPageFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 55, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(rangeToLbl)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(endPageFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 57, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(layout.createSequentialGroup()
                                .add(outputFolderLbl)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(changeOutputFolderBtn))
                            .add(inputQualityCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(0, 0, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(helpBtn)
                        .add(164, 164, 164)
                        .add(cancelBtn)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(saveBtn)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 62, Short.MAX_VALUE)
                        .add(convertBtn)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(convertFilesLabel)
                    .add(filesCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(plainTextBtn))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(searchablePDFBtn)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(languagesCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(installMoreLanguagesBtn))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(pagesLabel)
                    .add(pagesCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(startPageFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(rangeToLbl)
                    .add(endPageFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(outputFolderLbl)
                    .add(changeOutputFolderBtn))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(inputQualityCbx, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 39, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(helpBtn)
                    .add(cancelBtn)
                    .add(saveBtn)
                    .add(convertBtn))
                .addContainerGap())
        );
    }// </editor-fold>

    /**
     * Returns early while update() refills the form, so setting the radio button from the job's
     * output mode does not write that mode back to the job.
     */
    private void plainTextBtnActionPerformed(java.awt.event.ActionEvent evt) {
        if ( inUpdate ) return;
        if ( plainTextBtn.isSelected() ){
            job.ocrSettings().outputMode(OCRSettings.OutputMode.TEXT);
        }
    }

    private void installMoreLanguagesBtnActionPerformed(java.awt.event.ActionEvent evt) {
        handleInstallMoreLanguages();
    }

    private void convertBtnActionPerformed(java.awt.event.ActionEvent evt) {
        // Copies the shown language into the job before the handler runs. The handler then sees
        // the combo's choice even if it was selected while change events were suppressed.
        LanguagePack sel = (LanguagePack)languagesCbx.getSelectedItem();
        if ( sel != null ){
            job.ocrSettings().language(sel.code());
        }
        handleConvert();
    }

    private void cancelBtnActionPerformed(java.awt.event.ActionEvent evt) {
       handleCancel();
    }

    private void helpBtnActionPerformed(java.awt.event.ActionEvent evt) {
        handleHelp();
    }

    private void changeOutputFolderBtnActionPerformed(java.awt.event.ActionEvent evt) {
        handleChangeOutputFolder();
    }

    /**
     * Only the newly selected button writes a mode. The deselect event of the other button in the
     * group changes nothing.
     */
    private void searchablePDFBtnActionPerformed(java.awt.event.ActionEvent evt) {
        if ( searchablePDFBtn.isSelected() ){
            job.ocrSettings().outputMode(OCRSettings.OutputMode.SEARCHABLE_PDF);
        }
    }

    /**
     * Skipped while updateLanguages() rebuilds the list. A null selection, as on an empty list,
     * leaves the job's language unchanged.
     */
    private void languagesCbxActionPerformed(java.awt.event.ActionEvent evt) {
        if ( inUpdate ) return;
        LanguagePack sel = (LanguagePack)languagesCbx.getSelectedItem();
        if ( sel != null ){
            job.ocrSettings().language(sel.code());
        }
    }

    /**
     * Stores the chosen page mode in the job and seeds the spinners. It ignores events while no
     * job is set or while update() is refilling the form.
     */
    private void pagesCbxActionPerformed(java.awt.event.ActionEvent evt) {
        if ( this.job == null) return;
        if ( inUpdate ) return;
        PageRangeType sel = (PageRangeType)pagesCbx.getSelectedItem();
        if ( PageRangeType.ALL.equals(sel)){
            startPageFld.setVisible(false);
            endPageFld.setVisible(false);
            rangeToLbl.setVisible(false);
            // ALL is stored in the job as the range (-1, -1).
            job.pageRange(-1, -1);
        } else if ( PageRangeType.RANGE.equals(sel) ){
            startPageFld.setVisible(true);
            endPageFld.setVisible(true);
            rangeToLbl.setVisible(true);
            // RANGE defaults to every page of the first input file. With no input files it counts
            // as one page. Example: the first file has 12 pages, so the job gets 0..11 and the
            // spinners show 1 and 12.
            List<OCRJob.Item> items = job.getInputFiles();
            int numPages = 1;
            if ( items.size() > 0  ){
                numPages = items.get(0).numPages();
            } 
            // The job range is set before the spinners, so the start spinner's handler sees the
            // new end when setValue fires it.
            job.pageRange(0, numPages-1);
            startPageFld.setValue(1);
            endPageFld.setValue(numPages);
        } else {
            startPageFld.setVisible(true);
            endPageFld.setVisible(false);
            rangeToLbl.setVisible(false);
            // SINGLE starts on the first page: index 0 in the job, 1 in the spinner.
            job.pageRange(0,0);
            startPageFld.setValue(1);
        }
    }

    private void startPageFldFocusLost(java.awt.event.FocusEvent evt) {
        
    }

    private void endPageFldFocusLost(java.awt.event.FocusEvent evt) {
        
    }

    /**
     * End spinner handler. The 1-based value becomes a 0-based end that is never below the job's
     * start nor past the first input file's last page. Example: the start index is 3 and the user
     * enters 8, so the job range becomes 3..7. If the user enters 2 instead, end is raised to 3
     * and the spinner shows 4.
     */
    private void endPageFldStateChanged(javax.swing.event.ChangeEvent evt) {
         if ( inUpdate ) return;
        int val = (Integer)endPageFld.getValue();
        int end = val - 1;
        if ( end < job.startPage() ) end = job.startPage();
        if ( !job.getInputFiles().isEmpty() && end >= job.getInputFiles().get(0).numPages() ) end = job.getInputFiles().get(0).numPages()-1;
        job.pageRange(job.startPage(), end);
        System.out.println("Page end of job is now "+job.endPage());
        endPageFld.setValue(end+1);
    }

    private void saveBtnActionPerformed(java.awt.event.ActionEvent evt) {
        // Same language copy as for Convert, so a saved job carries the shown language.
        LanguagePack sel = (LanguagePack)languagesCbx.getSelectedItem();
        if ( sel != null ){
            job.ocrSettings().language(sel.code());
        }
        handleSave();
    }

    /**
     * Start spinner handler. The spinner shows 1-based page numbers and the job stores 0-based
     * indexes, so the value is shifted by one each way. Only the first input file's page count
     * bounds the range. Example: the first file has 10 pages, the mode is RANGE, the job's end is
     * 7 and the user enters 12. The value is capped to 10, start becomes 9, end is raised to 9,
     * and the cap at index 9 keeps it there. The job gets 9..9 and both spinners show 10.
     */
    private void startPageFldStateChanged(javax.swing.event.ChangeEvent evt) {
        if ( inUpdate ) return;
        PageRangeType selectedPageRangeType = (PageRangeType)pagesCbx.getSelectedItem();
        int val = (Integer)startPageFld.getValue();
        if ( val < 1 ) val=1;
        if ( job.getInputFiles() != null && !job.getInputFiles().isEmpty() && val > job.getInputFiles().get(0).numPages()){
             val = job.getInputFiles().get(0).numPages();
        }
        // The current end is read from the job, not from the end spinner, so the job's range stays
        // the single source of truth.
        int end = job.endPage();
        int start = val-1;
        if ( end  < start ) end=start;
        // SINGLE always collapses the range to one page, whatever end the job held before.
        if ( PageRangeType.SINGLE.equals(selectedPageRangeType)){
            end = start;
        }
        if ( job.getInputFiles() != null && !job.getInputFiles().isEmpty() && end >= job.getInputFiles().get(0).numPages()){
            end = job.getInputFiles().get(0).numPages()-1;
        }
        // The job is updated before the spinners are rewritten, so handlers fired by those
        // setValue calls read the new range from the job.
        job.pageRange(start, end);
        
        System.out.println("Setting range to "+start+","+end);
        // Writing back the clamped values fires this spinner's change listeners again. The nested
        // call derives the same start and end from the job, so the spinner ends up holding those
        // values.
        startPageFld.setValue(start+1);
        endPageFld.setValue(end+1);
    }

    private void inputQualityCbxActionPerformed(java.awt.event.ActionEvent evt) {
        // Index 0 is Low and any other index is High, mirroring the mapping in update().
        if ( inputQualityCbx.getSelectedIndex() == 0 ){
            job.ocrSettings().inputQuality(OCRSettings.InputQuality.Low);
        } else {
            job.ocrSettings().inputQuality(OCRSettings.InputQuality.High);
        }
    }

    // Variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton cancelBtn;
    private javax.swing.JButton changeOutputFolderBtn;
    private javax.swing.JButton convertBtn;
    private javax.swing.JLabel convertFilesLabel;
    private javax.swing.JSpinner endPageFld;
    private javax.swing.JComboBox filesCbx;
    private javax.swing.JButton helpBtn;
    private javax.swing.JComboBox inputQualityCbx;
    private javax.swing.JButton installMoreLanguagesBtn;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JComboBox languagesCbx;
    private javax.swing.JLabel outputFolderLbl;
    private javax.swing.JComboBox pagesCbx;
    private javax.swing.JLabel pagesLabel;
    private javax.swing.JRadioButton plainTextBtn;
    private javax.swing.JLabel rangeToLbl;
    private javax.swing.JButton saveBtn;
    private javax.swing.JRadioButton searchablePDFBtn;
    private javax.swing.JSpinner startPageFld;
    // End of variables declaration
}
