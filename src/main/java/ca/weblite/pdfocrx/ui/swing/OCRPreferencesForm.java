package ca.weblite.pdfocrx.ui.swing;

import ca.weblite.ocr.OCRSettings;
import ca.weblite.pdfocrx.app.AppSettings;

import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

/**
 * The preferences form: whether new files bring up the conversion settings form first (prompt
 * mode), whether finished conversions are opened (auto-open), and a summary of the default
 * conversion settings with a button to adjust them.
 * <p>The form works on copies of the settings it is given, so nothing changes for the caller
 * until it reads them back. commit() writes the prompt mode and auto-open choices into the
 * copies; the default conversion settings are only changed through getOCRSettings(), e.g. by
 * whatever handleAdjustSettingsClicked() opens. Extending classes override the handleX() hooks.
 */
public class OCRPreferencesForm extends JPanel {

    public static enum FormSetting {
        /**
         * No-prompt mode is not available: choosing it calls handleNoPromptDisabled() and the
         * form stays on prompt.
         */
        NO_PROMPT_DISABLED
    }

    private Set<FormSetting> formSettings = new HashSet<FormSetting>();
    private OCRSettings ocrSettings = new OCRSettings();
    private AppSettings appSettings = new AppSettings();

    /**
     * Constructor.
     * @param settings The settings that customize the form (copied).
     */
    public OCRPreferencesForm(Set<FormSetting> settings){
        formSettings.addAll(settings);
        initComponents();
        update(true);
    }

    /**
     * Sets the default conversion settings shown by the form. The form keeps a copy.
     * @param settings The settings to copy.
     */
    public void setOCRSettings(OCRSettings settings){
        ocrSettings = new OCRSettings();
        ocrSettings.importSettings(settings);
    }

    /**
     * Gets the form's copy of the default conversion settings. Changes made to it are shown by the
     * next update().
     * @return The form's copy of the conversion settings.
     */
    public OCRSettings getOCRSettings(){
        return ocrSettings;
    }

    /**
     * Sets the application settings shown by the form. The form keeps a copy.
     * @param settings The settings to copy.
     */
    public void setAppSettings(AppSettings settings){
        appSettings = new AppSettings();
        appSettings.importSettings(settings);
    }

    /**
     * Gets the form's copy of the application settings, as of the last commit().
     * @return The form's copy of the application settings.
     */
    public AppSettings getAppSettings(){
        return appSettings;
    }

    /**
     * Refreshes the summary of the default conversion settings.
     * @param fields When true, the prompt mode and auto-open choices are also set again from the
     * form's settings, dropping choices not yet committed. With NO_PROMPT_DISABLED the prompt
     * mode is always shown as prompt.
     */
    public void update(boolean fields){
        if ( fields ){
            if ( appSettings.promptMode() == AppSettings.PromptMode.NO_PROMPT && !formSettings.contains(FormSetting.NO_PROMPT_DISABLED) ){
                noPromptBtn.setSelected(true);
            } else {
                promptBtn.setSelected(true);
            }
            autoOpenCbx.setSelected(appSettings.autoOpen());
        }
        String mode = OCRSettings.OutputMode.TEXT == ocrSettings.outputMode() ? "Plain Text" : "Searchable PDF";
        settingsSummaryLbl.setText(mode+", language "+ocrSettings.language()+", "+ocrSettings.inputQuality()+" input quality");
    }

    /**
     * Copies the prompt mode and auto-open choices into the form's application settings. The
     * conversion settings are left as they are.
     */
    public void commit(){
        appSettings.promptMode(noPromptBtn.isSelected() ? AppSettings.PromptMode.NO_PROMPT : AppSettings.PromptMode.PROMPT);
        appSettings.autoOpen(autoOpenCbx.isSelected());
    }

    /**
     * Handler for the "Adjust Settings" button. Extending classes should override this to let the
     * user edit getOCRSettings().
     */
    protected void handleAdjustSettingsClicked(){

    }

    /**
     * Handler for the "Cancel" button.
     */
    protected void handleCancelButtonClicked(){

    }

    /**
     * Handler for the "Save" button. Extending classes should commit() and store the settings.
     */
    protected void handleSaveButtonClicked(){

    }

    /**
     * Handler for the "Help" button.
     */
    protected void handleHelpButtonClicked(){

    }

    /**
     * Called when no-prompt mode is chosen while NO_PROMPT_DISABLED is set. The form has already
     * gone back to prompt.
     */
    protected void handleNoPromptDisabled(){

    }

    private void noPromptBtnActionPerformed(){
        if ( noPromptBtn.isSelected() && formSettings.contains(FormSetting.NO_PROMPT_DISABLED) ){
            promptBtn.setSelected(true);
            handleNoPromptDisabled();
        }
    }

    private void initComponents(){
        promptLbl = new JLabel("New files:");
        promptBtn = new JRadioButton("Show the conversion settings first (prompt)");
        noPromptBtn = new JRadioButton("Convert at once with the default settings (no prompt)");
        promptGroup = new ButtonGroup();
        promptGroup.add(promptBtn);
        promptGroup.add(noPromptBtn);
        autoOpenLbl = new JLabel("When done:");
        autoOpenCbx = new JCheckBox("Open the converted file (auto-open)");
        settingsLbl = new JLabel("Default settings:");
        settingsSummaryLbl = new JLabel();
        adjustSettingsBtn = new JButton("Adjust Settings...");
        helpBtn = new JButton("Help");
        cancelBtn = new JButton("Cancel");
        saveBtn = new JButton("Save");

        noPromptBtn.addActionListener(e -> noPromptBtnActionPerformed());
        adjustSettingsBtn.addActionListener(e -> handleAdjustSettingsClicked());
        helpBtn.addActionListener(e -> handleHelpButtonClicked());
        cancelBtn.addActionListener(e -> handleCancelButtonClicked());
        saveBtn.addActionListener(e -> handleSaveButtonClicked());

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(promptLbl)
                    .addComponent(autoOpenLbl)
                    .addComponent(settingsLbl))
                .addGroup(layout.createParallelGroup()
                    .addComponent(promptBtn)
                    .addComponent(noPromptBtn)
                    .addComponent(autoOpenCbx)
                    .addComponent(settingsSummaryLbl)
                    .addComponent(adjustSettingsBtn)))
            .addGroup(layout.createSequentialGroup()
                .addComponent(helpBtn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cancelBtn)
                .addComponent(saveBtn)));
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(promptLbl)
                .addComponent(promptBtn))
            .addComponent(noPromptBtn)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(autoOpenLbl)
                .addComponent(autoOpenCbx))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(settingsLbl)
                .addComponent(settingsSummaryLbl))
            .addComponent(adjustSettingsBtn)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, 20, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(helpBtn)
                .addComponent(cancelBtn)
                .addComponent(saveBtn)));
    }

    private JLabel promptLbl;
    private JRadioButton promptBtn;
    private JRadioButton noPromptBtn;
    private ButtonGroup promptGroup;
    private JLabel autoOpenLbl;
    private JCheckBox autoOpenCbx;
    private JLabel settingsLbl;
    private JLabel settingsSummaryLbl;
    private JButton adjustSettingsBtn;
    private JButton helpBtn;
    private JButton cancelBtn;
    private JButton saveBtn;
}
