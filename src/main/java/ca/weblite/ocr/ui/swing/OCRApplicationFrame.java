package ca.weblite.ocr.ui.swing;

import ca.weblite.ocr.OCRJobQueue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

/**
 * The main window: a button to pick files, a drop target for files, and a browser of the
 * conversion queue. What happens to the files is left to the handleX() hooks, which a controller
 * overrides.
 */
public class OCRApplicationFrame extends JFrame {

    private final OCRJobQueueBrowser queueBrowser;

    /**
     * Accepts files dropped anywhere on the frame.
     */
    private final TransferHandler fileDropHandler = new TransferHandler(){

        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if ( !canImport(support) ){
                return false;
            }
            final File[] files;
            try {
                List<?> list = (List<?>)support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                files = list.toArray(new File[0]);
            } catch (UnsupportedFlavorException | IOException ex){
                ex.printStackTrace(System.err);
                return false;
            }
            // Handled after the drop has finished, so a dialog opened by the handler does not
            // keep the drag source waiting.
            EventQueue.invokeLater(new Runnable(){

                @Override
                public void run() {
                    handleFilesSelected(files);
                }
            });
            return true;
        }

    };

    /**
     * Builds the main window.
     * @param title The window title.
     * @param queue The conversion queue to show.
     */
    public OCRApplicationFrame(String title, OCRJobQueue queue){
        super(title);
        queueBrowser = new OCRJobQueueBrowser(queue){

            @Override
            protected void handleOpenClicked(OCRJobTile tile) {
                OCRApplicationFrame.this.handleOpenClicked(tile);
            }

            @Override
            protected void handleRevealClicked(OCRJobTile tile) {
                OCRApplicationFrame.this.handleRevealClicked(tile);
            }

            @Override
            protected void handleRateConversionClicked(OCRJobTile tile) {
                OCRApplicationFrame.this.handleRateConversionClicked(tile);
            }

        };

        JButton selectFileBtn = new JButton("Select Files...");
        selectFileBtn.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent e) {
                handleSelectFile();
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 12));
        top.add(new JLabel("Drop PDFs or images here to convert them, or"));
        top.add(selectFileBtn);

        JScrollPane scroller = new JScrollPane(queueBrowser){

            @Override
            public Dimension getPreferredSize() {
                // The frame is packed as tiles are added: it grows with them up to a limit, and
                // scrolls past that.
                Dimension d = super.getPreferredSize();
                return new Dimension(Math.max(d.width, 520), Math.min(Math.max(d.height, 160), 520));
            }

        };

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(scroller, BorderLayout.CENTER);
        setTransferHandler(fileDropHandler);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Handler for when the "Select Files" button is clicked.
     * Extending classes should override this to show a file chooser.
     */
    protected void handleSelectFile(){

    }

    /**
     * Handler for when files are dropped on the window.
     * Extending classes should override this to convert the files.
     * @param files The dropped files.
     */
    protected void handleFilesSelected(File[] files){

    }

    /**
     * Handler for when the "Open" button of a finished item is clicked.
     * @param tile The tile of the item.
     */
    protected void handleOpenClicked(OCRJobQueueBrowser.OCRJobTile tile){

    }

    /**
     * Handler for when the "Reveal" button of a finished item is clicked.
     * @param tile The tile of the item.
     */
    protected void handleRevealClicked(OCRJobQueueBrowser.OCRJobTile tile){

    }

    /**
     * Handler for when the "Rate" button of a finished item is clicked.
     * @param tile The tile of the item.
     */
    protected void handleRateConversionClicked(OCRJobQueueBrowser.OCRJobTile tile){

    }
}
