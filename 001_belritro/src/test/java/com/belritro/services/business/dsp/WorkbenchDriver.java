/*
 * Drives the DSPTool workbench in tests by finding its Swing components in the component tree and
 * acting on them on the event dispatch thread. onEdt and run carry each read and change to that
 * thread and back, rethrowing checked exceptions in the caller, while clickLater and the waiting
 * helpers handle clicks that open modal dialogs. Tables are found by their scroll pane's titled
 * border and buttons by their text. dispose stops the relaying service if its menu item is
 * enabled, disposes every window, then waits until the relay port is free.
 */
package com.belritro.services.business.dsp;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Test helper: finds the workbench's components and drives them on the event thread, as a user's
 * clicks would.
 */
public class WorkbenchDriver {

    final DSPTool tool;

    WorkbenchDriver() throws Exception {
        // The frame is built on the event thread, as Swing requires.
        tool = onEdt(() -> new DSPTool());
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        // Already on the event thread the call runs directly, since invokeAndWait cannot be called
        // from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        // invokeAndWait returns only after the task ran, so the result and any exception stored
        // here are set before they are read below.
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void run(Runnable action) throws Exception {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /** Clicks later, for a click that opens a modal dialog. */
    static void clickLater(AbstractButton button) {
        // invokeLater lets the test thread go on at once; a direct doClick on a button that opens
        // a modal dialog would not return until the dialog closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    static List<Component> all(Container root) {
        List<Component> found = new ArrayList<Component>();
        for (Component c : root.getComponents()) {
            found.add(c);
            // A menu's items sit in its popup menu, not in getComponents, so recursing there finds
            // items such as Stop Relaying Service.
            if (c instanceof JMenu) {
                found.addAll(all(((JMenu) c).getPopupMenu()));
            } else if (c instanceof Container) {
                found.addAll(all((Container) c));
            }
        }
        return found;
    }

    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : all(root)) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        // The first button in tree order with exactly this text wins.
        throw new AssertionError("No button " + text);
    }

    JMenuItem menuItem(String text) {
        return (JMenuItem) button(tool.getJMenuBar(), text);
    }

    /** The table in the scroll pane titled title. */
    JTable table(String title) {
        return (JTable) scrollPane(title).getViewport().getView();
    }

    JScrollPane scrollPane(String title) {
        for (JScrollPane sp : find(tool.getContentPane(), JScrollPane.class)) {
            if (sp.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) sp.getBorder()).getTitle())) {
                return sp;
            }
        }
        throw new AssertionError("No table " + title);
    }

    /** The Add, Remove or other button beside the table titled title. */
    AbstractButton buttonBeside(String title, String text) {
        return button(scrollPane(title).getParent(), text);
    }

    Object value(String title, int row, String column) throws Exception {
        return onEdt(() -> {
            JTable t = table(title);
            // Reads through the model, so row is a model index and the column is found by its
            // name.
            return t.getModel().getValueAt(row, ((javax.swing.table.AbstractTableModel) t.getModel()).findColumn(column));
        });
    }

    int rows(String title) throws Exception {
        return onEdt(() -> table(title).getRowCount());
    }

    void select(String title, int row) throws Exception {
        // Selects the single row, replacing any earlier selection.
        run(() -> table(title).setRowSelectionInterval(row, row));
    }

    /** The showing modal dialog that holds a component of type, waiting for it to open. */
    static <T extends Component> T waitForDialogWith(Class<T> type) throws Exception {
        // Polls every 100 ms for up to 15 seconds, looking at windows on the event thread.
        long until = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < until) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, type).isEmpty()) {
                        return find((JDialog) w, type).get(0);
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with " + type.getSimpleName());
    }

    /** Answers the file chooser that clicking opener shows with f. */
    static void chooseFile(AbstractButton opener, File f) throws Exception {
        clickLater(opener);
        // The chooser is found only once its dialog shows; approveSelection then closes it with f
        // as the choice.
        JFileChooser chooser = waitForDialogWith(JFileChooser.class);
        run(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }

    /** Waits for the condition; an error dialog the workbench shows meanwhile fails the test. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < until) {
            if (onEdt(condition)) {
                return;
            }
            String error = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // Any showing dialog holding a JOptionPane counts as an error, and its message
                    // fails the test at once instead of waiting out the timeout.
                    if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JOptionPane.class).isEmpty()) {
                        return String.valueOf(find((JDialog) w, JOptionPane.class).get(0).getMessage());
                    }
                }
                return null;
            });
            if (error != null) {
                fail("The workbench showed: " + error);
            }
            Thread.sleep(100);
        }
        // Reached after 15 seconds with the condition still false and no error dialog showing.
        fail("Timed out");
    }

    void dispose() throws Exception {
        run(() -> {
            // The click runs on the event thread; the wait below runs afterwards on the test
            // thread, so the relay can release its port.
            if (menuItem("Stop Relaying Service").isEnabled()) {
                menuItem("Stop Relaying Service").doClick();
            }
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        RelayTestSupport.waitForRelayStopped();
    }
}
