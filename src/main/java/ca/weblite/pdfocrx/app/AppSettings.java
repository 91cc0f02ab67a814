package ca.weblite.pdfocrx.app;

/**
 * Application-wide settings: whether new files bring up the job form first, and whether finished
 * conversions are opened.
 */
public class AppSettings {

    public static enum PromptMode {
        /**
         * Show the job form for each set of new files.
         */
        PROMPT,
        /**
         * Queue new files at once with the saved default settings.
         */
        NO_PROMPT
    }

    private PromptMode promptMode = PromptMode.PROMPT;
    private boolean autoOpen = true;

    public PromptMode promptMode(){
        return promptMode;
    }

    public AppSettings promptMode(PromptMode mode){
        this.promptMode = mode;
        return this;
    }

    public boolean autoOpen(){
        return autoOpen;
    }

    public AppSettings autoOpen(boolean autoOpen){
        this.autoOpen = autoOpen;
        return this;
    }

    public void importSettings(AppSettings settings){
        this.promptMode = settings.promptMode;
        this.autoOpen = settings.autoOpen;
    }
}
