package ca.weblite.pdfocrx.controllers.swing;

import java.awt.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.*;
import static org.junit.Assert.*;

/**
 * Drives the controllers' windows from a test: calls on the event thread, finds components, waits
 * for dialogs and clicks buttons.
 */
class SwingDriver {

    static void edt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static <T> T edt(Callable<T> c) throws Exception {
        Object[] out = new Object[1];
        edt(() -> { try { out[0] = c.call(); } catch (Exception e){ throw new RuntimeException(e); } });
        return (T)out[0];
    }

    /** Waits until the condition, checked on the event thread, holds. */
    static void await(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while ( !edt(cond::getAsBoolean) ){
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static <T> List<T> find(Container c, Class<T> type){
        List<T> out = new ArrayList<>();
        for ( Component child : c.getComponents() ){
            if ( type.isInstance(child) ) out.add(type.cast(child));
            if ( child instanceof Container ) out.addAll(find((Container)child, type));
        }
        return out;
    }

    static <T> T find(Container c, Class<T> type, Predicate<T> p){
        return find(c, type).stream().filter(p).findFirst().orElse(null);
    }

    /** The showing dialog of that title, once it shows. */
    static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        await("dialog " + title, () -> {
            for ( Window w : Window.getWindows() ){
                if ( w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()) ) found[0] = (JDialog)w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void click(Container c, String text) throws Exception {
        edt(() -> assertTrue("No button " + text, press(c, text)));
    }

    /** Clicks the showing button, or the menu item, of that text. */
    static boolean press(Container c, String text){
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()) && (x.isShowing() || x instanceof JMenuItem));
        if ( b != null ) b.doClick();
        return b != null;
    }
}
