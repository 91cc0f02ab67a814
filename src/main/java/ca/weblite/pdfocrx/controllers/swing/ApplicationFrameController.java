/*
 * Builds and drives the main Swing window of a desktop OCR program. The constructor wires an
 * OCRApplicationFrame and an ApplicationMenu, whose callbacks send chosen, pasted or dropped files
 * to createJobForFiles; that method fills an OCRJob from saved defaults, applies feature gates,
 * then shows a job form or queues the job directly. main sets up Tesseract and queues run on the
 * event thread, which shows the window and asks the first-run consent question once. An observer
 * on the shared job queue repacks the frame after each queue change, and getInstance exposes the
 * last controller built.
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.jna.Environment;
import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.ocr.ui.swing.OCRApplicationFrame;
import ca.weblite.ocr.ui.swing.OCRJobQueueBrowser;
import ca.weblite.pdfocrx.app.AppSettings;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.ui.swing.ApplicationMenu;
import ca.weblite.util.Clipboard;
import ca.weblite.util.FileUtil;
import ca.weblite.util.HTTPForm;
import ca.weblite.util.ScoobyView;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Runnable so main can hand the whole controller to EventQueue.invokeLater; run only makes sense
 * after the constructor has built the frame and menu.
 */
public class ApplicationFrameController implements Runnable
{

	/**
	 * Extensions offered as the filter of the open-files dialog in doSelectFile.
	 */
	public static String[] ALLOWED_INPUT_TYPES = new String[]{
		"tif",
		"pdf",
		"tiff",
		"gif",
		"png",
		"bmp",
		"jpg",
		"jpeg"
	};
	/**
	 * Set by each constructor call, so it holds the most recent controller and stays null until
	 * one is built.
	 */
	private static ApplicationFrameController instance;
	private ImageIcon icon;
	private ApplicationMenu menuBar;
	private OCRApplicationFrame applicationFrame;
	private final Application app;

	public static ApplicationFrameController getInstance()
	{
		return instance;
	}

	/**
	 * Only a file whose name contains "jbig2" is accepted; it is copied under the same name into
	 * the extensions directory, and an existing file of that name is left alone and reported as
	 * already installed. An IOException is logged and shown as a dialog rather than thrown.
	 */
	protected void installJarFile(File file)
	{
		try
		{
			if (file.getName().indexOf("jbig2") < 0)
			{
				JOptionPane.showMessageDialog(applicationFrame, "Extension not recognized");
				return;
			}

			File extensionsDir = app.getExtensionsDir();
			if (extensionsDir != null)
			{
				File dest = new File(extensionsDir, file.getName());
				if (dest.exists())
				{
					JOptionPane.showMessageDialog(applicationFrame, "You already have the JBIG2 extension installed");
					return;
				}
				FileUtil.copyFile(file, dest);
				JOptionPane.showMessageDialog(applicationFrame, "<html>JBIG2 Extension insalled successfully.  <br>Please restart PDF OCR X and try your conversion again.</html>");
			} else
			{
				JOptionPane.showMessageDialog(applicationFrame, "Could not find an available extensions directory to insall this extension.");
			}

		} catch (IOException ex)
		{
			Logger.getLogger(ApplicationFrameController.class.getName()).log(Level.SEVERE, null, ex);
			JOptionPane.showMessageDialog(applicationFrame, "Failed to install extension due to IO exception.");
		}
	}

	public ApplicationFrameController(Application app)
	{
		// Assigned before init runs, so getInstance already returns this controller while the
		// frame and menu are being built.
		instance = this;
		this.app = app;
		init();
	}

	private void init()
	{
		app.getLanguageManager().refreshInstalled();
		applicationFrame = new OCRApplicationFrame("PDF OCR X", app.getJobQueue())
		{
			@Override
			protected void handleSelectFile()
			{
				doSelectFile();
			}

			// A single .jar is treated as an extension to install, the same rule doSelectFile
			// applies; anything else, including several jars, becomes an OCR job.
			@Override
			protected void handleFilesSelected(File[] files)
			{
				System.out.println("Handling selected files " + Arrays.toString(files));
				if (files.length == 1 && files[0].getName().endsWith(".jar"))
				{
					installJarFile(files[0]);
					return;
				}
				createJobForFiles(files);
			}

			@Override
			protected void handleOpenClicked(OCRJobQueueBrowser.OCRJobTile tile)
			{
				try
				{
					// The overridden callback cannot throw a checked exception, so a failure
					// resolving the canonical path is rethrown unchecked.
					openFile(tile.item().outputFile().getAbsoluteFile().getCanonicalFile());
				} catch (IOException ex)
				{
					throw new RuntimeException(ex);
				}
			}

			@Override
			protected void handleRevealClicked(OCRJobQueueBrowser.OCRJobTile tile)
			{
				revealFile(tile.item().outputFile().getAbsoluteFile());
			}

			@Override
			protected void handleRateConversionClicked(OCRJobQueueBrowser.OCRJobTile tile)
			{
				EventQueue.invokeLater(new RatingController(app, tile.item()));
			}
		};
		applicationFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if (this.icon != null)
		{
			applicationFrame.setIconImage(icon.getImage());
		}
		menuBar = new ApplicationMenu()
		{
			@Override
			protected void handleFileOpen()
			{
				doSelectFile();
			}

			@Override
			protected void handlePaste()
			{
				doPaste();
			}
			
			

			@Override
			protected void handlePreferences()
			{
				doHandlePreferences();
			}

			@Override
			protected void handleUpgrade()
			{

				EventQueue.invokeLater(new UpgradeController(Application.getInstance()));
			}

			@Override
			protected void handleUsersGuide()
			{
				EventQueue.invokeLater(new ShowUserGuideController(Application.getInstance()));
			}

			@Override
			protected void handleAbout()
			{
				EventQueue.invokeLater(new AboutFrameController(Application.getInstance()));
			}
		};
		applicationFrame.setJMenuBar(menuBar);
		// Enterprise edition hides the Upgrade item.
		if (Application.Edition.ENTERPRISE.equals(app.getEdition()))
		{
			menuBar.getUpgradeMenuItem().setVisible(false);
		}
		// Any exception while loading the icon, such as a missing resource, is swallowed, leaving
		// the frame's default icon.
		try
		{
			this.icon = new ImageIcon(ApplicationFrameController.class.getResource("/ca/weblite/pdfocrx/images/pdfocrx_icon.png"));
			applicationFrame.setIconImage(icon.getImage());

		} catch (Exception ex)
		{
		}
		// From here on every notifyObservers on the job queue schedules a repack of this frame.
		app.getJobQueue().addObserver(jobQueueObserver);
	}

	private void doSelectFile()
	{
		File[] files = FileUtil.showOpenFilesDialog(applicationFrame, "Select Files to Convert", null, Arrays.asList(ALLOWED_INPUT_TYPES));
		// A null or empty result means the dialog was cancelled.
		if (files == null || files.length == 0)
		{
			return;
		}

		if (files.length == 1 && files[0].getName().endsWith(".jar"))
		{
			installJarFile(files[0]);
			return;
		}
		createJobForFiles(files);
	}

	private void doPaste()
	{
		// Files on the clipboard take priority; only when there are none is an image pasted into a
		// temporary file, which is deleted when the JVM exits.
		File[] files = Clipboard.pasteFiles();
		if ( files != null && files.length > 0 ){
			createJobForFiles(files);
			return;
		}
		File imgFile = Clipboard.pasteImageAsTempFile(applicationFrame);
		if ( imgFile != null ){
			imgFile.deleteOnExit();
			createJobForFiles(new File[]{imgFile});
		}
	}
	
	private void doShowAboutFrame()
	{
		EventQueue.invokeLater(new AboutFrameController(app));
	}

	public void createJobForFiles(File[] files)
	{
		// Defaults are loaded into the job before any gate, so a job that passes them starts with
		// the saved settings and output folder.
		OCRJob job = new OCRJob();
		app.getJobDefaults().loadDefaults(job);
		
		// Several files need BATCH_CONVERT; if it is not enabled, tryFeature decides, and a false
		// result drops the whole request. Even when it returns true, the loop below still stops
		// after the first plain file.
		if (files.length > 1 && !app.isFeatureEnabled(Application.Feature.BATCH_CONVERT) && !app.tryFeature(Application.Feature.BATCH_CONVERT))
		{
			return;
		}

		for (File f : files)
		{
			// Directories are expanded one level deep (their files, not their sub-folders) only
			// with BATCH_CONVERT; otherwise they are skipped, as is one that cannot be listed.
			if ( f.isDirectory() ){
				if (app.isFeatureEnabled(Application.Feature.BATCH_CONVERT)) {
					File[] subFiles = f.listFiles();
					if (subFiles != null) {
						for ( File subFile : subFiles ){
							if ( subFile.isFile() ){
								job.add(subFile);
							}
						}
					}
				}
			} else {
				job.add(f);

				if (!app.isFeatureEnabled(Application.Feature.BATCH_CONVERT))
				{

					// Without BATCH_CONVERT only the first plain file is kept; for example a.pdf,
					// b.pdf and c.pdf yield a job with just a.pdf.
					break;
				}
			}
		}

		// Nothing to convert, e.g. only an empty or skipped folder.
		if (job.getInputFiles().isEmpty())
		{
			return;
		}

		// Only the first input's page count is checked. A 5-page PDF without MULTIPAGE goes
		// through tryFeature; if that passes, the job still proceeds but is cut to page 0 below.
		if (!app.isFeatureEnabled(Application.Feature.MULTIPAGE) && job.getInputFiles().get(0).numPages() > 1&& !app.tryFeature(Application.Feature.MULTIPAGE))
		{

			return;
		}

		if (!app.isFeatureEnabled(Application.Feature.MULTIPAGE))
		{
			job.pageRange(0, 0);
		}

		if (app.getAppSettings().promptMode() == AppSettings.PromptMode.PROMPT)
		{
			OCRJobFormController jobForm = new OCRJobFormController(app, job, applicationFrame);
			// Every caller is on the event thread, so the modal form runs at once and the job is
			// queued (or not) when this returns, as the start with file arguments expects before
			// it shuts the queue.
			jobForm.run();
		} else
		{
			// Skipping the form is gated through tryFeature each time, not through
			// isFeatureEnabled.
			if (!app.tryFeature(Application.Feature.NOPROMPT))
			{
				return;
			}
			
			// An output folder is only needed when originals are not overwritten; if the saved one
			// is missing or not writable the user picks one, and it is saved as the new default so
			// later jobs reuse it.
			if (!job.ocrSettings().overwriteOriginal() && ( job.outputFolder() == null || !job.outputFolder().canWrite()) )
			{
				File output = FileUtil.showOpenDirectoryDialog(applicationFrame, "Select Output Directory", null, null);
				if (output == null)
				{
					return;
				}
				job.outputFolder(output);
				app.getJobDefaults().saveDefaults(job);
				job.notifyObservers();
			}
			
			// Adding and then notifying lets jobQueueObserver repack the frame for the new tile.
			app.getJobQueue().add(job);
			app.getJobQueue().notifyObservers();
			
		}

	}

	private void doHandlePreferences()
	{
		OCRPreferencesFormController ctrl = new OCRPreferencesFormController(app, applicationFrame);
		EventQueue.invokeLater(ctrl);
	}

	/**
	 * Opens the file with the platform's default application; an IOException is rethrown
	 * unchecked.
	 */
	private void openFile(File f)
	{
		try
		{
			Desktop.getDesktop().open(f);
		} catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private void revealFile(File f)
	{
		FileUtil.revealFile(f);
	}

	@Override
	public void run()
	{

		applicationFrame.setVisible(true);
		Preferences prefs = getPreferenceNode();
		// The flag defaults to true, so the consent dialog appears on the first launch and never
		// again once putBoolean below has stored false, whatever the answer.
		boolean firstRun = prefs.getBoolean("firstRun", true);
		if (firstRun)
		{
			final int res = JOptionPane.showConfirmDialog(applicationFrame, "<html><body><p style='width:200px;'>Thank you for installing PDF OCR X. In order to provide the best product possible, it helps us to know which platforms its users are using. </p><br><br><p style='width:200px'>Is it okay for PDF OCR X to share this information with the developers, purely for development purposes?</p></body></html>", "Help Us Improve", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (res == JOptionPane.YES_OPTION)
			{
				// The network post runs on its own thread so the event thread and the window stay
				// responsive; failures are only printed.
				new Thread(() -> {
					HTTPForm form = new HTTPForm(app.getProperty("REGISTRATION_URL"));

					// The three properties are joined without separators, e.g. "Linux" + "5.15" +
					// "amd64" gives "Linux5.15amd64".
					String details = System.getProperty("os.name", "Unknown");
					details += System.getProperty("os.version", "Unknown");
					details += System.getProperty("os.arch", "Unknown");
					form.addParam("details", details);
					try
					{
						form.submit();
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}).start();
			} else
			{
				System.out.println("You chose no");
			}
		}
		prefs.putBoolean("firstRun", false);
		try
		{
			// flush writes the flag to the backing store now; an error is printed and the run
			// continues.
			prefs.flush();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public static void main(String[] args)
	{
		
		// Both paths are resolved against the current working directory.
		ScoobyView.setPath(new File("ScoobyView").getAbsolutePath());
		
		File dataDir = new File("tessdata").getAbsoluteFile();
		System.out.println("Data dir: "+dataDir.getParent());

		Environment.POSIX env = new Environment.POSIX();
		// TESSDATA_PREFIX is set to the folder containing tessdata through native setenv, with
		// overwrite 1 replacing any existing value, before the CLI factory is installed for later
		// Tesseract runs.
		env.setenv("TESSDATA_PREFIX", dataDir.getParent(), 1);
		TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());

		// The controller, and so its frame and menu, is constructed on the main thread; only run
		// is executed on the event thread.
		java.awt.EventQueue.invokeLater(new ApplicationFrameController(new Application()));
	}

	/**
	 * Queue updates may arrive from any thread, so the repack is moved onto the event thread and
	 * delayed 100 ms by a one-shot Swing timer.
	 */
	private final Observer jobQueueObserver = new Observer()
	{

		@Override
		public void update(Observable ob, Object arg)
		{
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Repack the frame shortly after the queue changes
					Timer t = new Timer(100, new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							applicationFrame.pack();
						}
					});

					t.setRepeats(false);
					t.start();
					

				}
			});
		}

	};

	/**
	 * These hide* methods use the menu built in init and change only visibility.
	 */
	public void hidePreferencesMenuItem()
	{
		menuBar.getPreferencesMenuItem().setVisible(false);
	}

	public void hideHelpMenu()
	{
		menuBar.getHelpMenu().setVisible(false);
	}

	public void hideAboutMenuItem()
	{
		menuBar.getAboutMenuItem().setVisible(false);
	}

	public OCRApplicationFrame getApplicationFrame()
	{
		return this.applicationFrame;
	}

	/**
	 * Pairs with shutdown: both delegate to the job queue, so a caller can stop intake and then
	 * wait for queued jobs to finish.
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
	{
		return app.getJobQueue().awaitTermination(timeout, unit);
	}

	public void shutdown()
	{
		app.getJobQueue().shutdown();
	}

	private Preferences getPreferenceNode()
	{
		// The node is keyed by OCRApplicationFrame's package, so the firstRun flag lives there
		// rather than under this controller's package.
		return Preferences.userNodeForPackage(OCRApplicationFrame.class);
	}

}
