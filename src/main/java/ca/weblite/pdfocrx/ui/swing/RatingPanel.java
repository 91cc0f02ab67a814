/*
 * Builds a Swing form whose five star buttons all drive one int field, rating, through setRating,
 * which redraws every star and the label together so the view never drifts from the value. Submit
 * and Cancel only call the empty protected hooks. A subclass acts on them and reads what was
 * entered through the getters, which query the widgets at the moment of the call.
 */
package ca.weblite.pdfocrx.ui.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A form to rate a conversion: 0 to 5 stars, comments, an address to reply to, and whether to
 * send the input and output files along. Controllers override handleSubmit() and handleCancel().
 */
public class RatingPanel extends JPanel {

    /**
     * Stars at positions below the rating show STAR_ON and the rest show STAR_OFF; only setRating
     * chooses between them.
     */
    private static final String STAR_ON = "\u2605";
    private static final String STAR_OFF = "\u2606";

    /**
     * Kept in the range 0 to 5: only setRating writes it, and its callers pass either 0 or a star
     * value from 1 to 5.
     */
    private int rating = 0;
    private final JButton[] stars = new JButton[5];
    private final JLabel ratingLbl = new JLabel();
    private final JTextArea commentsFld = new JTextArea(6, 36);
    private final JTextField replyToFld = new JTextField(24);
    private final JCheckBox submitFilesCbx = new JCheckBox("Send the input and output files with my rating");

    public RatingPanel(){
        super(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel starsPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        starsPnl.add(new JLabel("Rating: "));
        for ( int i=0; i<stars.length; i++ ){
            // Copied into a final local so each listener keeps its own star value; index 0 is
            // worth 1 star and index 4 is worth 5.
            final int value = i+1;
            stars[i] = new JButton(STAR_OFF);
            // The 20-point font makes the glyph the whole button: with border, fill and focus
            // painting turned off, only the star shows.
            stars[i].setFont(stars[i].getFont().deriveFont(20f));
            stars[i].setBorderPainted(false);
            stars[i].setContentAreaFilled(false);
            stars[i].setFocusPainted(false);
            stars[i].setMargin(new Insets(0, 2, 0, 2));
            stars[i].setToolTipText(value + " of 5");
            // The listener reads the field rating at click time. With rating 3, clicking the third
            // star gives 0 and clicking the fifth gives 5.
            stars[i].addActionListener(new ActionListener(){

                public void actionPerformed(ActionEvent e) {
                    // Clicking the current rating again clears it.
                    setRating(rating == value ? 0 : value);
                }
            });
            starsPnl.add(stars[i]);
        }
        starsPnl.add(Box.createHorizontalStrut(8));
        starsPnl.add(ratingLbl);

        // Word wrapping keeps long comments inside the visible width instead of widening the text
        // area.
        commentsFld.setLineWrap(true);
        commentsFld.setWrapStyleWord(true);
        JPanel commentsPnl = new JPanel(new BorderLayout(0, 4));
        commentsPnl.add(new JLabel("Comments:"), BorderLayout.NORTH);
        commentsPnl.add(new JScrollPane(commentsFld), BorderLayout.CENTER);

        JPanel replyToPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        replyToPnl.add(new JLabel("Reply-to email (optional): "));
        replyToPnl.add(replyToFld);

        JButton submitBtn = new JButton("Submit");
        submitBtn.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                handleSubmit();
            }
        });
        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                handleCancel();
            }
        });
        JPanel buttonsPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonsPnl.add(cancelBtn);
        buttonsPnl.add(submitBtn);
        // Zero rows with one column stacks the three parts one below another, each the same
        // height, 6 pixels apart.
        JPanel southPnl = new JPanel(new GridLayout(0, 1, 0, 6));
        southPnl.add(replyToPnl);
        southPnl.add(submitFilesCbx);
        southPnl.add(buttonsPnl);

        add(starsPnl, BorderLayout.NORTH);
        // The comments area sits in CENTER, so it takes any extra height when the panel is
        // resized.
        add(commentsPnl, BorderLayout.CENTER);
        add(southPnl, BorderLayout.SOUTH);
        // The label is created empty, and this call gives it its "(no rating)" text before the
        // first click.
        setRating(0);
    }

    /**
     * Shows the given number of filled stars.
     */
    private void setRating(int rating){
        this.rating = rating;
        for ( int i=0; i<stars.length; i++ ){
            // With rating 3, stars 0 to 2 are filled, stars 3 and 4 are hollow, and the label
            // reads "3 of 5".
            stars[i].setText(i < rating ? STAR_ON : STAR_OFF);
        }
        ratingLbl.setText(rating == 0 ? "(no rating)" : rating + " of 5");
    }

    /**
     * The number of stars chosen, 0 (none) to 5.
     */
    public int getRating(){
        return rating;
    }

    public String getComments(){
        // Returned as typed, with no trimming; empty when nothing was entered.
        return commentsFld.getText();
    }

    public String getReplyTo(){
        // Also returned as typed. The field is optional, so an empty string is a normal answer.
        return replyToFld.getText();
    }

    /**
     * Whether the user chose to send the input and output files.
     */
    public boolean isSubmitFiles(){
        return submitFilesCbx.isSelected();
    }

    /**
     * Called when Submit is pressed.
     */
    protected void handleSubmit(){

    }

    /**
     * Called when Cancel is pressed.
     */
    protected void handleCancel(){

    }
}
