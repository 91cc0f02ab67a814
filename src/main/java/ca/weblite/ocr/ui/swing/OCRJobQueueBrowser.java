package ca.weblite.ocr.ui.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRJobQueue;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the items of an OCRJobQueue, one tile per item in the order they were queued. Each tile
 * follows its item's status and progress. The Open, Reveal and Rate buttons of a finished item
 * call the handleX() hooks, which the window that holds the browser overrides.
 */
public class OCRJobQueueBrowser extends JPanel {

    private final OCRJobQueue queue;

    /**
     * The tiles, in the order of the queue's items. The queue only ever appends, so the tile at
     * index i shows the queue's item i.
     */
    private final List<OCRJobTile> tiles = new ArrayList<OCRJobTile>();

    /**
     * The queue may be notified from any thread; the tiles are added on the event thread.
     */
    private final Observer queueObserver = new Observer(){

        @Override
        public void update(Observable o, Object arg) {
            EventQueue.invokeLater(new Runnable(){

                @Override
                public void run() {
                    OCRJobQueueBrowser.this.update();
                }
            });
        }

    };

    /**
     * Builds the browser with a tile for each item already in the queue, and follows the queue
     * from then on.
     * @param queue The queue to show.
     */
    public OCRJobQueueBrowser(OCRJobQueue queue){
        this.queue = queue;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        queue.addObserver(queueObserver);
        update();
    }

    /**
     * Adds a tile for each item that was queued since the last update. Must be called on the event
     * thread.
     */
    public void update(){
        List<OCRJob.Item> items = queue.items();
        for ( int i=tiles.size(); i<items.size(); i++ ){
            OCRJobTile tile = new OCRJobTile(items.get(i));
            tiles.add(tile);
            add(tile);
        }
        revalidate();
        repaint();
    }

    /**
     * Handler for when the "Open" button of a finished item is clicked.
     * Extending classes should override this to open the item's output file.
     * @param tile The tile whose button was clicked.
     */
    protected void handleOpenClicked(OCRJobTile tile){

    }

    /**
     * Handler for when the "Reveal" button of a finished item is clicked.
     * Extending classes should override this to show the output file in the file browser.
     * @param tile The tile whose button was clicked.
     */
    protected void handleRevealClicked(OCRJobTile tile){

    }

    /**
     * Handler for when the "Rate" button of a finished item is clicked.
     * Extending classes should override this to ask the user to rate the conversion.
     * @param tile The tile whose button was clicked.
     */
    protected void handleRateConversionClicked(OCRJobTile tile){

    }

    /**
     * One queued item: its input file name, pages, status, progress and message, with a Cancel
     * button while it waits and Open / Reveal / Rate buttons once it is complete.
     */
    public class OCRJobTile extends JPanel {

        private static final String BUTTONS_PENDING = "pending";
        private static final String BUTTONS_COMPLETE = "complete";
        private static final String BUTTONS_NONE = "none";

        private final OCRJob.Item item;
        private final JLabel nameLbl = new JLabel();
        private final JLabel pagesLbl = new JLabel();
        private final JLabel statusLbl = new JLabel();
        private final JLabel messageLbl = new JLabel();
        private final JProgressBar progressBar = new JProgressBar();
        private final CardLayout buttonCards = new CardLayout();
        private final JPanel buttons = new JPanel(buttonCards);

        /**
         * The item is notified from the worker thread; the tile is refreshed on the event thread.
         */
        private final Observer itemObserver = new Observer(){

            @Override
            public void update(Observable o, Object arg) {
                EventQueue.invokeLater(new Runnable(){

                    @Override
                    public void run() {
                        OCRJobTile.this.update();
                    }
                });
            }

        };

        /**
         * Builds the tile for a queued item, which has been submitted to the queue's worker.
         * @param item The item to show.
         */
        public OCRJobTile(OCRJob.Item item){
            this.item = item;
            setLayout(new BorderLayout(10, 0));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                    BorderFactory.createEmptyBorder(6, 8, 6, 8)
            ));

            nameLbl.setText(item.inputFile().getName());
            nameLbl.setToolTipText(item.inputFile().getPath());
            nameLbl.setFont(nameLbl.getFont().deriveFont(Font.BOLD));
            progressBar.setStringPainted(true);

            JPanel info = new JPanel(new GridLayout(0, 1, 0, 2));
            info.setOpaque(false);
            JPanel pagesAndStatus = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            pagesAndStatus.setOpaque(false);
            pagesAndStatus.add(pagesLbl);
            pagesAndStatus.add(new JLabel(" \u2013 "));
            pagesAndStatus.add(statusLbl);
            info.add(nameLbl);
            info.add(pagesAndStatus);
            info.add(progressBar);
            info.add(messageLbl);
            add(info, BorderLayout.CENTER);

            JButton cancelBtn = new JButton("Cancel");
            cancelBtn.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A cancelled future notifies no one, so the tile refreshes itself.
                    OCRJobTile.this.item.cancel(false);
                    update();
                }
            });
            JButton openBtn = new JButton("Open");
            openBtn.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent e) {
                    handleOpenClicked(OCRJobTile.this);
                }
            });
            JButton revealBtn = new JButton("Reveal");
            revealBtn.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent e) {
                    handleRevealClicked(OCRJobTile.this);
                }
            });
            JButton rateBtn = new JButton("Rate...");
            rateBtn.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent e) {
                    handleRateConversionClicked(OCRJobTile.this);
                }
            });

            JPanel pendingButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            pendingButtons.add(cancelBtn);
            JPanel completeButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            completeButtons.add(openBtn);
            completeButtons.add(revealBtn);
            completeButtons.add(rateBtn);
            // The cards share one size, so the tile keeps its size as the buttons change.
            buttons.add(pendingButtons, BUTTONS_PENDING);
            buttons.add(completeButtons, BUTTONS_COMPLETE);
            buttons.add(new JPanel(), BUTTONS_NONE);
            add(buttons, BorderLayout.EAST);

            item.addObserver(itemObserver);
            update();
        }

        /**
         * Tiles keep their own height in the browser's column, however tall the browser is.
         */
        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        /**
         * Gets the item this tile shows.
         * @return The item.
         */
        public OCRJob.Item item(){
            return item;
        }

        /**
         * Refreshes the tile from its item. Must be called on the event thread.
         */
        public void update(){
            OCRJob.Status status = item.status();
            statusLbl.setText(status.name());

            try {
                // Progress counts the pages of the item's range, as Item.pagesComplete() does.
                int pages = item.endPage() - item.startPage() + 1;
                pagesLbl.setText(item.pagesDescription());
                progressBar.setMaximum(pages);
                progressBar.setValue(item.pagesComplete());
                progressBar.setString(item.pagesComplete()+" of "+pages+" pages");
            } catch ( RuntimeException ex ){
                // An unreadable PDF has no page count; its item fails with the reason when it
                // runs.
                pagesLbl.setText("");
                progressBar.setString("");
            }

            // The message of a finished item is the "Converting..." it was given at the start, so
            // it is shown only until the item is complete. A blank message keeps its line, so the
            // tile does not change height.
            String message = item.message();
            if ( status == OCRJob.Status.COMPLETE || message == null || message.isEmpty() ){
                message = " ";
            }
            messageLbl.setText(message);

            if ( status == OCRJob.Status.COMPLETE ){
                buttonCards.show(buttons, BUTTONS_COMPLETE);
            } else if ( status == OCRJob.Status.PENDING || status == OCRJob.Status.SUBMITTED ){
                buttonCards.show(buttons, BUTTONS_PENDING);
            } else {
                buttonCards.show(buttons, BUTTONS_NONE);
            }
            revalidate();
            repaint();
        }
    }
}
