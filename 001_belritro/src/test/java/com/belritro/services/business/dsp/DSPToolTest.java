/*
 * Drives the workbench window end to end. Each test first copies Header.xml, MB1001.xml and
 * 1001.hex into a fresh temporary directory. It then opens files through the File Location and
 * Header File ".." buttons, edits the field tables, and checks the tables, the files written and
 * the states of buttons and menu items. Swing components are read and changed inside onEdt or run,
 * and waitFor covers changes that land after a call returns. Tests that send a request start the
 * relaying service first and wait for it through RelayTestSupport.
 */
package com.belritro.services.business.dsp;

import static com.belritro.services.business.dsp.WorkbenchDriver.button;
import static com.belritro.services.business.dsp.WorkbenchDriver.chooseFile;
import static com.belritro.services.business.dsp.WorkbenchDriver.find;
import static com.belritro.services.business.dsp.WorkbenchDriver.onEdt;
import static com.belritro.services.business.dsp.WorkbenchDriver.run;
import static com.belritro.services.business.dsp.WorkbenchDriver.waitFor;
import static com.belritro.services.business.dsp.WorkbenchDriver.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belritro.services.system.dsp.handler.HexEncoderDecoder;
import com.belritro.services.system.dsp.handler.PackedDecimalHandler;
import com.belritro.services.system.dsp.handler.CharHandler;
import com.belritro.util.io.FileUtil;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The workbench's jobs, driven in its real window on copies of the shipped layouts.
 */
public class DSPToolTest {

    /**
     * Names of the request, static receive and repeating receive tables; status messages call the
     * first one Request, as in "Field name in row #1 for Request cannot be empty."
     */
    private static final String REQUEST = "Fields(s)";
    private static final String STATIC = "Static Field(s)";
    private static final String REPEATING = "Repeating Field(s)";

    /**
     * Saves, exports and imports go to the copies in this directory, not to the files under
     * RelayTestSupport.LAYOUTS.
     */
    private File work;
    private WorkbenchDriver w;

    @Before
    public void openWorkbench() throws Exception {
        work = Files.createTempDirectory("workbench").toFile();
        // Only these three are copied; tests that need other files, such as MB1002.xml or
        // reply.bin, write them into work themselves.
        for (String name : new String[] { "Header.xml", "MB1001.xml", "1001.hex" }) {
            Files.copy(new File(RelayTestSupport.LAYOUTS, name).toPath(), new File(work, name).toPath());
        }
        w = new WorkbenchDriver();
    }

    @After
    public void closeWorkbench() throws Exception {
        w.dispose();
    }

    /** The File Location and the Header File ".." buttons; call on the event thread, as the next. */
    private List<AbstractButton> dotButtons() {
        // Callers take index 0 for File Location and index 1 for Header File, so another ".."
        // button placed ahead of them would shift both.
        return find(w.tool.getContentPane(), AbstractButton.class).stream().filter(b -> "..".equals(b.getText())).toList();
    }

    /**
     * Matches the label text exactly, trailing space included (the code field is looked up as
     * "Transaction Code: "), and returns the next component in WorkbenchDriver.all's order, cast
     * to JTextField. A label that is not found fails with an AssertionError carrying its text.
     */
    private JTextField fieldAfter(String label) {
        List<Component> all = WorkbenchDriver.all(w.tool.getContentPane());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof JLabel && label.equals(((JLabel) all.get(i)).getText())) {
                return (JTextField) all.get(i + 1);
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Waits until File Location ends with the name, because the field may only be set after
     * chooseFile returns.
     */
    private void open(String name) throws Exception {
        chooseFile(onEdt(() -> dotButtons().get(0)), new File(work, name));
        waitFor(() -> fieldAfter("File Location:").getText().endsWith(name));
    }

    /**
     * Send Request is enabled only once a header is set, so waiting for it tells that the header
     * has been taken.
     */
    private void openWithHeader() throws Exception {
        open("MB1001.xml");
        chooseFile(onEdt(() -> dotButtons().get(1)), new File(work, "Header.xml"));
        waitFor(() -> button(w.tool.getContentPane(), "Send Request").isEnabled());
    }

    /**
     * Returns the first label containing "cannot be empty", or "" when none shows, so comparing it
     * with a full message also checks that the message is shown.
     */
    private String status() throws Exception {
        return onEdt(() -> find(w.tool.getContentPane(), JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t != null && t.contains("cannot be empty")).findFirst().orElse(""));
    }

    /**
     * Writes through the JTable at the view column that findColumn's model index maps to, so a
     * moved column still gets the right cell; the table's model must be an AbstractTableModel or
     * the cast fails.
     */
    private void setCell(String table, int row, String column, Object value) throws Exception {
        run(() -> {
            JTable t = w.table(table);
            t.setRowSelectionInterval(row, row);
            t.setValueAt(value, row, t.convertColumnIndexToView(((javax.swing.table.AbstractTableModel) t.getModel()).findColumn(column)));
        });
    }

    /**
     * The relay has to be running before Send Request; waitForRelay holds until it is, and
     * waitForReply then waits for the reply to be shown.
     */
    private void sendAndWait() throws Exception {
        run(() -> w.menuItem("Start Relaying Service").doClick());
        RelayTestSupport.waitForRelay();
        run(() -> button(w.tool.getContentPane(), "Send Request").doClick());
        waitForReply();
    }

    /** The workbench fills the tables from its own thread and enables Export when it is done. */
    private void waitForReply() throws Exception {
        waitFor(() -> button(w.tool.getContentPane(), "Export Response Bytes").isEnabled());
    }

    /**
     * Expected decoded reply: static row 0 a text value, static row 1 the Long 2, and repeating
     * row 2 a list with one Double for each repeat.
     */
    private void assertRepliedValuesShown() throws Exception {
        waitForReply();
        assertEquals("JANE DOE", w.value(STATIC, 0, "Returned Value"));
        assertEquals(2L, w.value(STATIC, 1, "Returned Value"));
        assertEquals(Arrays.asList(1500.25, -20.5), w.value(REPEATING, 2, "Returned Value"));
    }

    @Test
    public void openingALayoutFillsTheTablesAndTakesTheCodeFromItsName() throws Exception {
        open("MB1001.xml");
        assertEquals(2, w.rows(REQUEST));
        assertEquals("CUSTOMER_NUMBER", w.value(REQUEST, 0, "Name"));
        assertEquals(2, w.rows(STATIC));
        assertEquals(4, w.rows(REPEATING));
        // The packed decimal field in repeating row 2 spans positions 14 to 19.
        assertEquals(PackedDecimalHandler.class, w.value(REPEATING, 2, "Type"));
        assertEquals(14, w.value(REPEATING, 2, "Start"));
        assertEquals(19, w.value(REPEATING, 2, "End"));
        // The code field shows 1001 for MB1001.xml, and the next test gets 1002 for MB1002.xml,
        // matching the digits of each file name.
        assertEquals("1001", onEdt(() -> fieldAfter("Transaction Code: ").getText()));
    }

    @Test
    public void aLayoutWithSavedBytesButNoReceiveFieldsOpens() throws Exception {
        // A layout with one send field, an empty receive element and saved bytes, so opening has
        // to cope with bytes but no receive fields.
        Files.write(new File(work, "MB1002.xml").toPath(), ("<MBASE><send><fieldlist repeat='false'><field><name>CUSTOMER_NUMBER</name>"
                + "<length>10</length></field></fieldlist></send><receive/><test_value><bytes>AAAAZcHB</bytes></test_value></MBASE>").getBytes());
        open("MB1002.xml");
        assertEquals(1, w.rows(REQUEST));
        assertEquals("1002", onEdt(() -> fieldAfter("Transaction Code: ").getText()));
    }

    @Test
    public void aHeaderFileIsChosenOrTheOpenFileIsEditedAsHeader() throws Exception {
        open("MB1001.xml");
        assertFalse(onEdt(() -> button(w.tool.getContentPane(), "Send Request").isEnabled()));
        chooseFile(onEdt(() -> dotButtons().get(1)), new File(work, "Header.xml"));
        waitFor(() -> button(w.tool.getContentPane(), "Send Request").isEnabled());

        // The first check box makes the open file serve as the header, so the Header File text
        // empties and its ".." button is disabled.
        run(() -> find(w.tool.getContentPane(), JCheckBox.class).get(0).doClick());
        assertEquals("", onEdt(() -> fieldAfter("Header File:").getText()));
        assertFalse(onEdt(() -> dotButtons().get(1).isEnabled()));
        // Header.xml is then opened as the layout itself; code 1001 is typed in and set as the
        // first request field's default value before sending.
        open("Header.xml");
        run(() -> fieldAfter("Transaction Code: ").setText("1001"));
        setCell(REQUEST, 0, "Default Value", "1001");
        assertTrue(onEdt(() -> button(w.tool.getContentPane(), "Send Request").isEnabled()));
        sendAndWait();
        // With the header as the layout, the reply is shown in the header's own static fields,
        // rows 1 and 4 here.
        assertEquals("AA", w.value(STATIC, 1, "Returned Value"));
        assertEquals("N", w.value(STATIC, 4, "Returned Value"));
    }

    @Test
    public void receiveFieldsAreAddedRemovedAndInsertedBeforeAndAfter() throws Exception {
        open("MB1001.xml");
        // Positions are 1-based and inclusive: row 0 spans 1 to 20 and ACCOUNT_COUNT in row 1
        // spans 21 to 23, so Add appends a row starting at 24.
        run(() -> w.buttonBeside(STATIC, "Add").doClick());
        assertEquals(3, w.rows(STATIC));
        assertEquals(24, w.value(STATIC, 2, "Start"));
        w.select(STATIC, 2);
        run(() -> w.buttonBeside(STATIC, "Remove").doClick());
        assertEquals(2, w.rows(STATIC));

        w.select(STATIC, 1);
        // Insert Before on row 1 puts an unnamed row at index 1 with Start 21, and pushes
        // ACCOUNT_COUNT down to row 2.
        popup(STATIC, "Insert Before");
        assertEquals(3, w.rows(STATIC));
        assertEquals(null, w.value(STATIC, 1, "Name"));
        assertEquals(21, w.value(STATIC, 1, "Start"));
        assertEquals("ACCOUNT_COUNT", w.value(STATIC, 2, "Name"));
        w.select(STATIC, 2);
        // Insert After on row 2 adds an unnamed row at index 3 starting at 24.
        popup(STATIC, "Insert After");
        assertEquals(4, w.rows(STATIC));
        assertEquals(null, w.value(STATIC, 3, "Name"));
        assertEquals(24, w.value(STATIC, 3, "Start"));
    }

    private void popup(String table, String item) throws Exception {
        run(() -> {
            JTable t = w.table(table);
            // A right-button press at (5,5) with the popup-trigger flag set; the menu has to be
            // open when dispatchEvent returns, or getSelectedPath()[0] fails.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            button(menu, item).doClick();
        });
    }

    @Test
    public void theTypeAndHandlerPropertiesAreEditedWithTheirDocumentation() throws Exception {
        open("MB1001.xml");
        // Selecting the packed decimal field loads its handler properties, here decimal = 2, into
        // Properties and the type's documentation into the first text area.
        w.select(REPEATING, 2);
        assertEquals("decimal", w.value("Properties", 0, "Name"));
        assertEquals("2", w.value("Properties", 0, "Value"));
        assertTrue(onEdt(() -> find(w.tool.getContentPane(), JTextArea.class).get(0).getText()).contains("packed decimal"));
        w.select("Properties", 0);
        // Selecting a property row shows that property's description in the second text area.
        assertEquals("Number of decimal places.", onEdt(() -> find(w.tool.getContentPane(), JTextArea.class).get(1).getText()));
        run(() -> w.table("Properties").setValueAt("3", 0, 1));
        // A field's Properties value maps the handler class to a list of Name/Value row maps, so
        // the "3" written into the Properties table lands in the field itself.
        Map<?, ?> stored = (Map<?, ?>) w.value(REPEATING, 2, "Properties");
        assertEquals("3", ((Map<?, ?>) ((List<?>) stored.get(PackedDecimalHandler.class)).get(0)).get("Value"));

        // Starts editing request row 1 at column 1, whose editor is a combo box of seven types;
        // choosing CharHandler sets the Type and fills Properties, whose first row is method.
        JComboBox<?> combo = onEdt(() -> {
            JTable t = w.table(REQUEST);
            t.editCellAt(1, 1);
            return (JComboBox<?>) t.getEditorComponent();
        });
        assertEquals(7, (int) onEdt(combo::getItemCount));
        assertEquals(0, w.rows("Properties"));
        run(() -> combo.setSelectedItem("CharHandler"));
        assertEquals(CharHandler.class, w.value(REQUEST, 1, "Type"));
        assertEquals("method", w.value("Properties", 0, "Name"));
    }

    @Test
    public void aLengthChangeReLaysStartAndEnd() throws Exception {
        open("MB1001.xml");
        // Length 25 on static row 0 makes its End 25 (Start 1 + 25 − 1) and moves row 1 from
        // 21..23 to 26..28, keeping its length of 3.
        setCell(STATIC, 0, "Length", 25);
        assertEquals(25, w.value(STATIC, 0, "End"));
        assertEquals(26, w.value(STATIC, 1, "Start"));
        assertEquals(28, w.value(STATIC, 1, "End"));
    }

    @Test
    public void anEmptyNameOrLengthIsReportedAndDisablesSave() throws Exception {
        open("MB1001.xml");
        AbstractButton save = onEdt(() -> button(w.tool.getContentPane(), "Save"));
        // A name of one space counts as empty; rows in the message are numbered from 1.
        setCell(REQUEST, 0, "Name", " ");
        assertEquals("Field name in row #1 for Request cannot be empty.", status());
        assertFalse(onEdt(save::isEnabled));
        setCell(REQUEST, 0, "Name", "CUSTOMER_NUMBER");
        assertTrue(onEdt(save::isEnabled));
        // A null length gets the length message for row #2 and disables Save again.
        setCell(REQUEST, 1, "Length", null);
        assertEquals("Field length in row #2 for Request cannot be empty.", status());
        assertFalse(onEdt(save::isEnabled));
    }

    @Test
    public void saveByButtonMenuAndCtrlSWritesTheLayoutThatReopensAlike() throws Exception {
        open("MB1001.xml");
        File layout = new File(work, "MB1001.xml");
        // Each of the three save paths, the Save button, the Save menu item and Ctrl+S, has to
        // write the file; a different default value each time shows which save wrote it.
        setCell(REQUEST, 0, "Default Value", "111");
        run(() -> button(w.tool.getContentPane(), "Save").doClick());
        assertTrue(new String(Files.readAllBytes(layout.toPath())).contains("<value>111</value>"));
        setCell(REQUEST, 0, "Default Value", "222");
        run(() -> w.menuItem("Save").doClick());
        assertTrue(new String(Files.readAllBytes(layout.toPath())).contains("<value>222</value>"));
        setCell(REQUEST, 0, "Default Value", "333");
        // processKeyBindings runs the key event through the bindings of the table and its
        // ancestors, so a Ctrl+S bound higher up is reached from the table.
        run(() -> SwingUtilities.processKeyBindings(new KeyEvent(w.table(REQUEST), KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S, 's')));
        assertTrue(new String(Files.readAllBytes(layout.toPath())).contains("<value>333</value>"));

        // Reopening reads the saved file back; tables, type, start and properties must match the
        // first load, with only the default value changed.
        open("MB1001.xml");
        assertEquals("333", w.value(REQUEST, 0, "Default Value"));
        assertEquals(2, w.rows(STATIC));
        assertEquals(4, w.rows(REPEATING));
        assertEquals(14, w.value(REPEATING, 2, "Start"));
        assertEquals(PackedDecimalHandler.class, w.value(REPEATING, 2, "Type"));
        Map<?, ?> stored = (Map<?, ?>) w.value(REPEATING, 2, "Properties");
        assertEquals("2", ((Map<?, ?>) ((List<?>) stored.get(PackedDecimalHandler.class)).get(0)).get("Value"));
    }

    @Test
    public void sendRequestShowsTheRelaysReplyInTheTables() throws Exception {
        openWithHeader();
        // a property row left selected keeps its field's properties through the reply
        w.select(REPEATING, 2);
        w.select("Properties", 0);
        sendAndWait();
        assertRepliedValuesShown();
        // Returned Hex shows the field's raw bytes as lower-case hex: three bytes for
        // ACCOUNT_COUNT's positions 21 to 23.
        assertEquals("f0f0f2", w.value(STATIC, 1, "Returned Hex"));
        w.select(REPEATING, 2);
        // Reselecting repeating row 2 fills the received data table with one row for each repeat,
        // in order.
        assertEquals(2, w.rows("Repeating Fields Received Data"));
        assertEquals(1500.25, w.value("Repeating Fields Received Data", 0, "Value"));
        assertEquals(-20.5, w.value("Repeating Fields Received Data", 1, "Value"));
    }

    @Test
    public void exportedReplyAndHexBase64AndRawFilesImportIntoTheTables() throws Exception {
        openWithHeader();
        sendAndWait();
        // The expected reply is the hex text in 1001.hex turned into bytes; the export must be
        // exactly its Base64.
        byte[] reply = HexEncoderDecoder.toByte(new String(FileUtil.readEntireFile(new File(work, "1001.hex"), 1024)));
        File exported = new File(work, "reply.b64");
        chooseFile(onEdt(() -> button(w.tool.getContentPane(), "Export Response Bytes")), exported);
        waitFor(() -> exported.length() > 0);
        assertEquals(Base64.encodeBytes(reply), new String(Files.readAllBytes(exported.toPath())));

        File raw = new File(work, "reply.bin");
        Files.write(raw.toPath(), reply);
        // The same reply is imported as hex text, as Base64 and as raw bytes in turn; Cancel
        // clears the returned values first, and waiting for row 0 to empty shows that each import
        // brings fresh values, not those left from the send.
        for (File f : new File[] { new File(work, "1001.hex"), exported, raw }) {
            run(() -> button(w.tool.getContentPane(), "Cancel").doClick());
            waitFor(() -> w.value(STATIC, 0, "Returned Value") == null);
            chooseFile(onEdt(() -> button(w.tool.getContentPane(), "Import Response Bytes")), f);
            assertRepliedValuesShown();
        }
    }

    @Test
    public void configureShowsDspPropertiesAndSavesTheEditedText() throws Exception {
        // Edits the real dsp.properties on the test classpath, so its bytes are kept first and
        // written back in finally even when an assertion fails.
        File properties = new File(DSPTool.class.getClassLoader().getResource("dsp.properties").toURI());
        byte[] original = Files.readAllBytes(properties.toPath());
        try {
            AbstractButton configure = onEdt(() -> w.menuItem("Configure"));
            WorkbenchDriver.clickLater(configure);
            JTextArea text = waitForDialogWith(JTextArea.class);
            // The dialog's text area holds the file's text, which includes dsp.port=6004.
            assertTrue(onEdt(text::getText).contains("dsp.port=6004"));
            run(() -> {
                text.append("# edited in the workbench\n");
                // The dialog's Save writes the edited text back to the same file, so the file ends
                // with the appended line.
                button(SwingUtilities.getWindowAncestor(text), "Save").doClick();
            });
            assertTrue(new String(Files.readAllBytes(properties.toPath())).endsWith("# edited in the workbench\n"));
        } finally {
            Files.write(properties.toPath(), original);
        }
    }

    @Test
    public void configureWithoutDspPropertiesOnTheClasspathSavesToAChosenFile() throws Exception {
        URL classes = DSPTool.class.getProtectionDomain().getCodeSource().getLocation();
        URL logging = LogFactory.class.getProtectionDomain().getCodeSource().getLocation();
        // Loads only the application's classes and commons-logging over the platform loader, and
        // its findResource hides dsp.properties, so the workbench built through it starts as if
        // the file were absent.
        ClassLoader withoutProperties = new URLClassLoader(new URL[] { classes, logging }, ClassLoader.getPlatformClassLoader()) {
            public URL findResource(String name) {
                return "dsp.properties".equals(name) ? null : super.findResource(name);
            }
        };
        // This second window is created through that loader, separate from the one the other tests
        // use.
        JFrame tool = onEdt(() -> (JFrame) withoutProperties.loadClass(DSPTool.class.getName()).getConstructor().newInstance());
        WorkbenchDriver.clickLater(button(tool.getJMenuBar(), "Configure"));
        JTextArea text = waitForDialogWith(JTextArea.class);
        // Without the file, Configure opens with empty text, and Save asks for a file to write to.
        assertEquals("", onEdt(text::getText));
        run(() -> text.setText("dsp.port=6004\n"));
        File chosen = new File(work, "dsp.properties");
        chooseFile(onEdt(() -> button(SwingUtilities.getWindowAncestor(text), "Save")), chosen);
        waitFor(() -> chosen.length() > 0);
        assertEquals("dsp.port=6004\n", new String(Files.readAllBytes(chosen.toPath())));
    }

    @Test
    public void stopRelayCancelAndExit() throws Exception {
        run(() -> w.menuItem("Start Relaying Service").doClick());
        RelayTestSupport.waitForRelay();
        // Stopping switches the menu items back, Start enabled and Stop disabled;
        // waitForRelayStopped then waits until the service is down.
        run(() -> w.menuItem("Stop Relaying Service").doClick());
        assertTrue(onEdt(() -> w.menuItem("Start Relaying Service").isEnabled()));
        assertFalse(onEdt(() -> w.menuItem("Stop Relaying Service").isEnabled()));
        RelayTestSupport.waitForRelayStopped();

        open("MB1001.xml");
        run(() -> w.buttonBeside(REQUEST, "Add").doClick());
        assertEquals(3, w.rows(REQUEST));
        // Cancel drops the unsaved added row, which brings the request table back to the 2 rows
        // read from the file.
        run(() -> button(w.tool.getContentPane(), "Cancel").doClick());
        assertEquals(2, w.rows(REQUEST));

        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test can read Exit's status without
        // ending the JVM; checkPermission is empty so everything else is allowed, and finally
        // restores the previous manager.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            public void checkPermission(Permission perm) {
            }
        });
        try {
            run(() -> w.menuItem("Exit").doClick());
            fail("Exit did not exit");
        } catch (SecurityException e) {
            // Exit has to call System.exit with status 0; if run returns normally, fail reports
            // that no exit happened.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
