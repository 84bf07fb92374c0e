/*
 * Provides a Swing workbench that edits an XML layout of send and receive fields, sends a request
 * or parses saved response bytes, and decodes each received field. Opening a layout fills three
 * synchronized lists of row maps keyed by column name, which back the request, static receive and
 * repeating receive tables. A side table edits the handler properties of the row selected last and
 * writes them back into that row. A request first saves the layout and then runs on a worker
 * thread. It stores the response bytes on the event thread, where arrangeData lays out each
 * receive row and decodes its bytes with that row's handler class.
 */
package com.belritro.services.business.dsp;

import com.belritro.prefs.PreferencesManager;
import com.belritro.services.business.dsp.impl.CustomTableModel;
import com.belritro.services.business.dsp.impl.HandlerCellEditor;
import com.belritro.services.business.dsp.impl.HandlerCellRenderer;
import com.belritro.services.business.dsp.impl.HandlerPropertiesTableModel;
import com.belritro.services.business.dsp.impl.LegacyHandlerAbbreviationParser;
import com.belritro.services.business.dsp.impl.ProgressBox;
import com.belritro.services.business.dsp.impl.SilverLakeDspField;
import com.belritro.services.system.dsp.handler.BinaryHandler;
import com.belritro.services.system.dsp.handler.CharHandler;
import com.belritro.services.system.dsp.handler.DSPHandlerException;
import com.belritro.services.system.dsp.handler.DatetimeHandler;
import com.belritro.services.system.dsp.handler.FillerHandler;
import com.belritro.services.system.dsp.handler.HexEncoderDecoder;
import com.belritro.services.system.dsp.handler.IDSPHandler;
import com.belritro.services.system.dsp.handler.NumericHandler;
import com.belritro.services.system.dsp.handler.PackedDecimalHandler;
import com.belritro.services.system.dsp.handler.ZonedDecimalHandler;
import com.belritro.swing.Images;
import com.belritro.swing.file.FileOpenAction;
import com.belritro.swing.panel.SwitchablePanel;
import com.belritro.swing.text.AllEventsDocumentListener;
import com.belritro.util.ArrayUtil;
import com.belritro.util.Strings;
import com.belritro.util.io.FileUtil;
import com.belritro.util.reflect.Reflect;
import com.belritro.util.xml.DOMDocumentUtil;
import com.belritro.util.xml.DocumentLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The frame owns every table, row list and action. State such as rawBytes, isHeader and
 * selectedTable is shared by the listeners, the event-thread part of sendRequest and arrangeData.
 */
public class DSPTool extends JFrame {
    private static final String HANDLER_TYPE_COL_NAME = "Type";
    public static final String NAME_COL_NAME = "Name";
	private static final String DEFAULT_VALUE_COL_NAME = "Default Value";
    private static final long serialVersionUID = 1L;
    /**
     * Started and stopped only by the two System menu actions built in the constructor.
     */
    DspMessagingRelayService relay = new DspMessagingRelayService();
    public static final String HIGHLIGHT_KEY = "HIGHLIGHT_KEY";
    private static final String TITLE = "Belritro PowerMessaging Workbench";
    private static final String DOCUMENTATION = "DOCUMENTATION";
    /**
     * Column indexes into the receive table model. The request table shares the first three: Name,
     * Type and Properties.
     */
    static final int NAME_COLUMN_NO = 0;
    public static final int HANDLER_TYPE_COLUMN_NO = 1;
    static final int HANDLER_PROPERTIES_COLUMN_NO = 2;
    static final int START_COLUMN_NO = 3;
    static final int END_COLUMN_NO = 4;
    private static final int LENGTH_COLUMN_NO = 5;    
    
    /**
     * The request table puts Default Value at 3, Length at 4 and Test Value at 5, so these indexes
     * differ from the receive ones. Row maps are keyed by column name rather than index, so one
     * map can serve either table: "Length" is both REQUESTING_TABLE_COLUMN_NAMES[4] and
     * RECEIVING_TABLE_COLUMN_NAMES[5], and buildField mixes both arrays when it fills a row.
     */
    static final int REQUESTING_LENGTH_COLUMN_NO = 4;
    static final int REQUESTING_DEFAULT_VALUE_COLUMN_NO = 3;
	static final int REQUESTING_TEST_VALUE_COLUMN_NO = 5;
	private static final String REQUEST_TITLE = "Request";
	private static final String RECEIVE_TITLE = "Receive";
    private static final String RECEIVE_STATIC_FIELDS_TITLE = "Static Field(s)";
    private static final String RECEIVE_REPEATING_FIELDS_TITLE = "Repeating Field(s)";
    /**
     * Result columns filled by arrangeData. For static rows each holds one String; for repeating
     * rows each holds a List with one entry per decoded record.
     */
    private static final int RECEIVING_RETURN_VALUE_COLUMN_NO = 6;
    private static final int RECEIVING_RETURN_HEX_COLUMN_NO = 7;
    private static final int RECEIVING_RETURN_BYTES_COLUMN_NO = 8;

    /**
     * Names and classes are parallel arrays, one entry per model column. The Properties column
     * holds a map from handler Class to that handler's list of property rows, so switching a row's
     * type keeps the properties of each type apart. getFieldsTable hides this column from view.
     */
    static final String[] REQUESTING_TABLE_COLUMN_NAMES = {NAME_COL_NAME, HANDLER_TYPE_COL_NAME, "Properties", DEFAULT_VALUE_COL_NAME, "Length", "Test Value"};
    private static final Class<?>[] REQUESTING_TABLE_COLUMN_CLASSES = {String.class, Class.class, HashMap.class, String.class, Integer.class, String.class};
    
    
    static final String[] RECEIVING_TABLE_COLUMN_NAMES = {NAME_COL_NAME, HANDLER_TYPE_COL_NAME, "Properties", "Start", "End", "Length", "Returned Value", "Returned Hex", "Returned Bytes"};
    private static final Class<?>[] RECEIVING_TABLE_COLUMN_CLASSES =    {String.class , Class.class, HashMap.class, Integer.class, Integer.class, Integer.class, String.class, String.class, String.class};
    private static final String[] PROPERTIES_TABLE_COLUMN_NAMES = {NAME_COL_NAME, "Value"};
    
    /**
     * Columns of the side table that lists the value, hex and bytes of each record for a selected
     * repeating field.
     */
    private static final String[] REPEATING_DATA_TABLE_COLUMN_NAMES = {"Value", "Hex", "Bytes"};
    private static final Class<?>[] REPEATING_DATA_COLUMN_CLASSES = new Class<?>[]{String.class, String.class, String.class};

    /**
     * These row lists are passed by reference to the table models built in getFieldsTable, so they
     * are cleared and refilled in place rather than replaced. They are synchronized because
     * sendRequest reads requestingData from its worker thread.
     */
    private List<Map<String, Object>> requestingData = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private List<Map<String, Object>> staticReceivingData = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private List<Map<String, Object>> repeatingReceivingData = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    
    
    public static final String VIEW_NAME = "com.belritro.gui.coll.main.DspTestingFrame";
    /**
     * Maps each handler simple name to its class for the Type column's cell editor; getHandlerList
     * builds it on first use.
     */
    private Map<String, Class<?>> handlerList;
    private JTextField transactionCodeTextField;
    private final JTextField requestedRecordCountField = new JTextField(7);

    /**
     * Fields table whose row was selected last. The properties editor writes its edits into this
     * table's selected row.
     */
    private JTable selectedTable;
	private JButton saveButton;
	private JButton cancelButton;
    private JLabel validationLabel = new JLabel();
    private JFileChooser fileChooser;
    private JTextField fileLocationText;
    private JTextArea documentation;
	private JTextArea handlerDocumentation;
    private JTable handlerPropertiesTable;
    private SwitchablePanel switchablePanel;
    /**
     * Holds one cached instance per handler class, used only by populatePropertiesTable to list
     * properties and documentation. arrangeData makes a fresh instance per row, so decoding does
     * not depend on this cached configuration.
     */
    private Map<Class<?>, IDSPHandler> handlers = new HashMap<Class<?>, IDSPHandler>();
    private JButton sendRequestButton;
    /**
     * Observers of the current fields table models. The list is rebuilt together with the panels,
     * and the observers are told to refresh after arrangeData re-lays the static list.
     */
    private List<Observer> listeners = new ArrayList<Observer>();
    /**
     * Bytes that the receive fields are decoded from. This is the response body, the header part
     * in header mode, or bytes read from the layout's test_value element.
     */
    private byte[] rawBytes;
	/**
	 * The whole last message, header plus body. The export action writes it out and is enabled
	 * only after sendRequest sets it.
	 */
	private byte[] completeRawBytes;



    private JTable repeatingDataTable;



	private JSplitPane rightSP;
    /**
     * True when the opened layout is itself a header layout. sendRequest then uses it as the
     * header with an empty body, and the repeating list is not decoded.
     */
    private boolean isHeader = false;
	/**
	 * Last validation error text. It is kept so that a row selection can restore it after showing
	 * a decoded value, and it is empty when all lists are valid.
	 */
	private String prevErrMsg = "";
 
    private DspMessagingService dspMessagingService;
    private Action exportAction;
    /**
     * arrangeData reads the flag for the list it is laying out. When the flag is set, rows after
     * the first are chained to the previous row's end instead of being fixed one by one.
     * handleFileSelection sets both flags to false on each load.
     */
    private boolean isResetStatic = false;
    private boolean isResetRepeating = false;
    private FileOpenAction openAction;
	private JTextField headerFileLocationText;
    private FileOpenAction headerOpenAction;
    private AbstractAction saveAction;
    private FileOpenAction importAction;
	private JFileChooser byteFileChooser;
    

	/**
	 * Built once and shared by the System menu item and the button in the request panel, so
	 * enabling it updates both. It starts disabled; sendRequest enables it after a response is
	 * captured, and handleFileSelection disables it again.
	 */
	private Action getExportAction(){
    	if(exportAction==null){
    		exportAction = new AbstractAction(){
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					saveRawBytes();
				}    			
    		};
    		exportAction.putValue(Action.NAME, "Export Response Bytes");
    		exportAction.putValue(Action.SHORT_DESCRIPTION, "Export Raw Bytes");
    		exportAction.putValue(Action.LONG_DESCRIPTION, "Export Raw Bytes");
    		exportAction.setEnabled(false);
    	}
    	return exportAction;
    }

    /**
     * Imports stored response bytes as if they had just been received. checkSendButtonStatus
     * enables it once the layout path, and the header path unless in header mode, are set; no
     * transaction code is needed. A choice made through the dialog is stored in the preferences
     * and added to the action's recent files.
     */
    private FileOpenAction getImportAction() {
		if (importAction == null) {
			importAction = new FileOpenAction("rawByteImportFile", 25,
					new FileOpenAction.IFileOpener() {
						public void openFile(File f, FileOpenAction a) {
							importRawBytes(f);
						}
						public void openUserFile(FileOpenAction a) {
							String openPath = PreferencesManager
									.getInstance().getPreferredValue(getName(),
											getName(), null);
							// With no stored path, the dialog opens in the working directory.
							if (openPath == null)
								openPath = ".";
							getByteFileChooser().setCurrentDirectory(
									new File(openPath));
							int result = getByteFileChooser().showOpenDialog(
									DSPTool.this);
							if (result == JFileChooser.APPROVE_OPTION) {
								File selectedFile = getByteFileChooser()
										.getSelectedFile();
								String selectedPath = importRawBytes(selectedFile);
								PreferencesManager.getInstance()
										.setPreferredValue(getName(),
												getName(), selectedPath);
								getImportAction()
										.addToRecentFiles(selectedFile);
							}
						}
					});
			importAction.putValue(Action.NAME, "Import Response Bytes");
			importAction.putValue(Action.SHORT_DESCRIPTION, "Import Raw Bytes");
			importAction.putValue(Action.LONG_DESCRIPTION, "Import Raw Bytes");
			importAction.setEnabled(false);
		}
		return importAction;
	}
    
    /**
     * Reads the whole file and picks an encoding: hex text first, then Base64, otherwise the bytes
     * as they are. Hex is tried first because hex digits are also valid Base64 characters, so
     * Base64 would misread hex text. The chosen bytes go to sendRequest with a record count of
     * "1", and sendRequest parses them instead of sending a request. The path is returned even
     * when reading fails, so the caller still records it.
     */
    protected String importRawBytes(File file) {
		try {
			byte[] fileBytes = FileUtil.readEntireFile(file, 1024);
			byte[] decodedBase16;
			try {
				// Any Throwable from hex decoding only means that the file is not hex text.
				decodedBase16 = HexEncoderDecoder.toByte(new String(fileBytes));
			} catch (Throwable t) {
				decodedBase16 = null;
			}
			byte[] decodedBase64 = Base64.decode(fileBytes, 0, fileBytes.length);
			byte[] toParse;
			if (decodedBase16 != null) {
				toParse = decodedBase16;
			} else if (decodedBase64 != null) {
				toParse = decodedBase64;
			} else {
				toParse = fileBytes;
			}
			// The current transaction code is passed along, but sendRequest uses it only when it
			// actually sends a request.
			sendRequest(getTransactionCodeTextField().getText(), "1", toParse);
		} catch (IOException e) {
			showError(e);
		}
		return file.getAbsolutePath();
	}
	
	/**
	 * Builds, on first use, the property editor shared by all fields tables. Its rows are maps
	 * with Name, Value and DOCUMENTATION keys, filled by populatePropertiesTable.
	 */
	private JTable getHandlerPropertiesEditorTable(){
        if(handlerPropertiesTable==null){
            handlerPropertiesTable = new JTable(new HandlerPropertiesTableModel());
            handlerPropertiesTable.setPreferredScrollableViewportSize(new Dimension(250,100));
            handlerPropertiesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
                public void valueChanged(ListSelectionEvent e) {
                    int index = getHandlerPropertiesEditorTable().getSelectedRow();
                    // Show the documentation of the selected property
                    if(index!=-1){
                        documentation.setText((String) ((HandlerPropertiesTableModel)getHandlerPropertiesEditorTable().getModel()).getRow(index).get(DOCUMENTATION));
                    } else {
                    	documentation.setText("");
                    }
                }});
            // Writes the edited properties back to whichever table was selected last.
            handlerPropertiesTable.getModel().addTableModelListener(new TableModelListener(){

				public void tableChanged(TableModelEvent e) {
				
					// Without a selected row in the last selected fields table, the edit has no
					// row to go to.
					if(selectedTable==null || selectedTable.getSelectedRow()==-1)return;
					// Only an edited cell is written back. A whole new list, as a new selection
					// or a cleared editor sets, is no edit and must not erase the properties.
					if(e.getColumn() == TableModelEvent.ALL_COLUMNS)return;
					// Only an edit made while a property row is selected is written back.
					int handlerPropIndex = getHandlerPropertiesEditorTable().getSelectedRow();
					if(handlerPropIndex == -1)return;
				
				    // Only properties with a non-empty Value are kept. They are stored under the
				    // row's handler class inside the row's Properties map, and the map is changed
				    // in place and then set again so the fields model sees the change. Example:
				    // for a CharHandler row with x = "3" and y = "", the map gets
				    // CharHandler.class mapped to the single row x. When nothing is left, the
				    // Properties cell is set to null.
				    List data = ((HandlerPropertiesTableModel) getHandlerPropertiesEditorTable().getModel()).getData();
				    List clone = new ArrayList();
				    for (Iterator iter = data.iterator(); iter.hasNext();) {
				        Map m = (Map) iter.next();
				        if(m.get("Value") ==null || "".equals(m.get("Value"))) {
			        	
				            continue;
				        }
				        clone.add(m);
				    }
				    if(clone.size() != 0){
					    Map m = (Map)selectedTable.getModel().getValueAt(selectedTable.getSelectedRow(), HANDLER_PROPERTIES_COLUMN_NO);
					    if(m == null)m = new HashMap(1);
					    m.put(selectedTable.getModel().getValueAt(selectedTable.getSelectedRow(), HANDLER_TYPE_COLUMN_NO), clone);
						selectedTable.getModel().setValueAt(m, selectedTable.getSelectedRow(), HANDLER_PROPERTIES_COLUMN_NO);
				    } else {
						selectedTable.getModel().setValueAt(null, selectedTable.getSelectedRow(), HANDLER_PROPERTIES_COLUMN_NO);
				    }
				}
        	
            });
        }
        return handlerPropertiesTable;
    }
	
	/**
	 * Builds the whole frame and shows it. The look and feel is set first so that every component
	 * created here takes it; a failure is only printed, and the default look stays.
	 */
	public DSPTool() {
		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		} catch (InstantiationException e2) {
			e2.printStackTrace();
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
		} catch (UnsupportedLookAndFeelException e2) {
			e2.printStackTrace();
		}
	    // The window icon is set only when the image is found on the classpath.
	    URL location = getClass().getClassLoader().getResource("images/profiteraicon.gif");
		if(location!=null)setIconImage(new ImageIcon(location,"images/profiteraicon.gif").getImage());
		setTitle(TITLE);
        // Creating the save button here also builds saveAction. The toolbar below reads that
        // action straight from the field.
        saveButton = new JButton(getSaveAction());
        cancelButton = new JButton("Cancel");
        
		JScrollPane propertiesSP = new JScrollPane(getHandlerPropertiesEditorTable());
		propertiesSP.setBorder(createTitledBorder("Properties"));
        JPanel propertiesPanel = new JPanel(new BorderLayout());
        propertiesPanel.add(propertiesSP,BorderLayout.CENTER);
        documentation = new JTextArea();
        documentation.setLineWrap(true);
        documentation.setWrapStyleWord(true);
        documentation.setEditable(false);
        JScrollPane documentationSP = new JScrollPane(documentation);
        documentationSP.setPreferredSize(new Dimension(250,150));
        documentationSP.setBorder(createTitledBorder("Property Documentation"));
        
        // The read-only text areas take the scroll pane's background so they do not look like
        // editable fields.
        documentation.setBackground(documentationSP.getBackground());
		
		handlerDocumentation = new JTextArea();
		handlerDocumentation.setLineWrap(true);
		handlerDocumentation.setWrapStyleWord(true);
		handlerDocumentation.setEditable(false);
		handlerDocumentation.setBackground(documentationSP.getBackground());
		JScrollPane handlerDocumentationSP = new JScrollPane(handlerDocumentation);
		handlerDocumentationSP.setPreferredSize(new Dimension(250,150));
		handlerDocumentationSP.setBorder(createTitledBorder("Handler Documentation"));
		propertiesPanel.add(handlerDocumentationSP, BorderLayout.NORTH);
							
				
		// allTrue marks every column of the repeating-data table editable. Its rows are replaced
		// each time a repeating field is selected.
		CustomTableModel tableModel = new CustomTableModel(REPEATING_DATA_TABLE_COLUMN_NAMES, REPEATING_DATA_COLUMN_CLASSES, allTrue(REPEATING_DATA_COLUMN_CLASSES.length), new ArrayList<Map<String,Object>>());
        repeatingDataTable = new JTable(tableModel);
        repeatingDataTable.setPreferredScrollableViewportSize(new Dimension(250,200));
        JScrollPane repeatingDataSP = new JScrollPane(repeatingDataTable);
        repeatingDataSP.setBorder(createTitledBorder("Repeating Fields Received Data"));
		
		propertiesPanel.add(documentationSP, BorderLayout.SOUTH);
		
		// rightSP must exist before getFieldsPanel() runs, because that method sets its divider
		// and adds a listener that moves it.
		rightSP = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		rightSP.setTopComponent(propertiesPanel);
		rightSP.setBottomComponent(repeatingDataSP);
		rightSP.setOneTouchExpandable(true);
		rightSP.setDividerLocation(600);
        
        JMenuItem item;
        Action action;
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("System");
		menuBar.add(menu);
        JMenu configureMenu = new JMenu("Configuration");
		menuBar.add(configureMenu);
        JMenuItem configureItem;
        Action configureAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {

				showConfigureDialog();
			}};
		configureAction.putValue(Action.NAME, "Configure");
		configureAction.putValue(Action.SHORT_DESCRIPTION, "Configure");
        configureItem = new JMenuItem(configureAction);
        configureMenu.add(configureItem);
        
        
        final Action startRelayAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				try {
					relay.start();
					// Inside the anonymous action, setEnabled is the action's own method, so a
					// started relay greys out Start. If start throws, Start stays enabled.
					setEnabled(false);
				} catch (Exception e1) {
					showError(e1);
				}
			}};
		startRelayAction.putValue(Action.NAME, "Start Relaying Service");
		startRelayAction.putValue(Action.SHORT_DESCRIPTION, "Start Relaying Service");
        item = new JMenuItem(startRelayAction);
        menu.add(item);
        
        
        final Action stopRelayAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				relay.stop();
				setEnabled(false);
			}};
		stopRelayAction.putValue(Action.NAME, "Stop Relaying Service");
		stopRelayAction.putValue(Action.SHORT_DESCRIPTION, "Stop Relaying Service");
        item = new JMenuItem(stopRelayAction);
        menu.add(item);
        // Stop starts disabled because the relay is not running at start-up.
        stopRelayAction.setEnabled(false);
        
        // These two listeners keep Start and Stop in opposite states. Example: Start runs and
        // disables itself, so its listener enables Stop. Stop's listener then asks to disable
        // Start, which is already disabled, so no further event follows.
        startRelayAction.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if("enabled".equals(evt.getPropertyName())){
					stopRelayAction.setEnabled(!(Boolean)evt.getNewValue());
				}
				
			}});
        stopRelayAction.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if("enabled".equals(evt.getPropertyName())){
					startRelayAction.setEnabled(!(Boolean)evt.getNewValue());
				}
				
			}});
        menu.addSeparator();
        
        // The same action objects back these menu items and the request panel buttons, so their
        // enabled states stay in step.
        item = new JMenuItem(getExportAction());
        menu.add(item);
        item = new JMenuItem(getImportAction());
        menu.add(item);


        item = new JMenuItem(getSaveAction());
        menu.add(item);

        
        
	    action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
		    	System.exit(0);
			}};
	    action.putValue(Action.NAME, "Exit");
	    action.putValue(Action.SHORT_DESCRIPTION, "Exit");
	    item = new JMenuItem(action);
        menu.addSeparator();
	    menu.add(item);
        
		JToolBar toolbar = new JToolBar();
        toolbar.add(saveAction);
        
		JPanel fileChooserPanel = new JPanel();
		fileChooserPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 4, 4));
		fileChooserPanel.add(new JLabel("File Location:"));
		fileChooserPanel.add(getFileLocationText());
		
		// The layout chooser button uses the open action as its listener, which is how a file
		// reaches openFile.
		JButton b = new JButton("..");
		b.addActionListener(getOpenAction());
		fileChooserPanel.add(b);
		final JButton headerOpen = new JButton("..");
		headerOpen.addActionListener(getHeaderOpenAction());
		// In header mode the opened layout is itself the header, so the separate header path is
		// cleared and its chooser is disabled. The send state is then rechecked because the header
		// file is no longer required.
		final JCheckBox cb = new JCheckBox("Edit as Header File");
		cb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				isHeader = cb.isSelected();
				headerOpen.setEnabled(!isHeader);
				if(isHeader){
					getHeaderFileLocationText().setText("");
				}
				checkSendButtonStatus();
			}});
		fileChooserPanel.add(cb);
		fileChooserPanel.add(new JLabel("Header File:"));
		fileChooserPanel.add(getHeaderFileLocationText());
		fileChooserPanel.add(headerOpen);
		
		
		setJMenuBar(menuBar);
        
		// The fields panels are rebuilt and swapped into this panel each time a layout is loaded.
		switchablePanel = new SwitchablePanel(getFieldsPanel());
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(fileChooserPanel, BorderLayout.NORTH);
		leftPanel.add(switchablePanel, BorderLayout.CENTER);
		JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainPanel.setLeftComponent(leftPanel);
		mainPanel.setRightComponent(rightSP);
		mainPanel.setDividerLocation(900);        
		mainPanel.setOneTouchExpandable(true);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar,BorderLayout.PAGE_START);
		getContentPane().add(mainPanel);
		// Ctrl+S anywhere in the focused window clicks the Save button, so it runs the same save
		// action as the button.
		String ctrlSPressed = "ctrl S SAVE";
		mainPanel.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl S"), ctrlSPressed);
		mainPanel.getActionMap().put(ctrlSPressed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveButton.doClick();
			}
		});
		
        JPanel bPanel = new JPanel();
        bPanel.setLayout(new BoxLayout(bPanel, BoxLayout.X_AXIS));
        bPanel.add(validationLabel);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        bPanel.add(buttonPanel);
        // Save stays disabled until a layout is loaded or the lists pass validation.
        getSaveAction().setEnabled(false);
        // Cancel reloads the layout from disk through handleFileSelection, which drops unsaved
        // table edits. With no file chosen, it only clears the captured bytes.
        cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				handleFileSelection();
			}
        });
        
        getContentPane().add(bPanel, BorderLayout.SOUTH);

		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The frame fills the screen width and the screen height less 30 pixels.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dimension = new Dimension(d.width, d.height - 30);
		setSize(dimension);
		setVisible(true);
	}
	
	/**
	 * Writes the three row lists and rawBytes as XML, through DSPXMLOutputter, to the layout path.
	 * With no path yet, a chooser asks for one and the path is kept in the text field; cancelling
	 * the chooser aborts the save. sendRequest also calls this first, because it reloads the
	 * layout from disk.
	 */
	private Action getSaveAction(){
	        if(saveAction==null){
	        	saveAction = new AbstractAction("Save", Images.loadClasspathIcon("save16.gif")){
    	        	
					public void actionPerformed(ActionEvent e) {
						if("".equals(getFileLocationText().getText())){
		                    int result = getXmlFileChooser().showOpenDialog(DSPTool.this);
		                    if(result!=JFileChooser.APPROVE_OPTION){
		                        return;
		                    }
		                    getFileLocationText().setText(getXmlFileChooser().getSelectedFile().getAbsolutePath());
		
		                }
		                try {
		                    DSPXMLOutputter outputter = new DSPXMLOutputter();
		                    String s = outputter.getStringOutput(requestingData, staticReceivingData, repeatingReceivingData, rawBytes);
		
		                    FileWriter writer = new FileWriter(getFileLocationText().getText()); 
		                    writer.write(s); 
		                    writer.flush();
		                    writer.close();
		                } catch (IOException e1) {
		                	showError(e1);
		                }
					}
	        	};    	        	        	
	        }		
			return saveAction;
		}
	
	/**
	 * Shows the configuration file found on the classpath in a modal dialog for free editing. The
	 * call blocks here until the dialog is closed.
	 */
	private void showConfigureDialog(){
		String content = "";
		InputStream in = getClass().getClassLoader().getResourceAsStream(DspMessagingService.DSP_CONFIGURATION_FILE_NAME);
		// Without dsp.properties on the classpath the text starts empty, and Save asks for the file.
		try (BufferedReader r = new BufferedReader(in == null ? new StringReader("") : new InputStreamReader(in))) {
			// Reads in blocks of up to 5000 characters until read returns -1.
			StringBuffer sb = new StringBuffer(5000);
			char[] characters = new char[5000];
			for(int read = r.read(characters); read > -1; read = r.read(characters)){
				sb.append(characters, 0, read);
			}
			content = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		final JDialog dialog = new JDialog(this, "PowerMessaging Configuration", true);
		JPanel editingPanel = new JPanel(new BorderLayout());
		final JTextArea editingArea = new JTextArea(content, 10 , 1);
		editingPanel.add(new JScrollPane(editingArea));
		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				 // Save writes back to the file the classpath resource came from. When there is no
				 // such resource, it writes to a file the user picks. The text is encoded with the
				 // platform default charset. The dialog closes only after a successful write, so
				 // after a failure the text stays for another try.
				 URL url = getClass().getClassLoader().getResource(DspMessagingService.DSP_CONFIGURATION_FILE_NAME);
				 File f;
				 if(url == null){
					 JFileChooser fileChooser = new JFileChooser();
					 int result = fileChooser.showOpenDialog(DSPTool.this);
					 	if(result!=JFileChooser.APPROVE_OPTION){
	                        return;
	                    }
					 f = fileChooser.getSelectedFile();
				 } else {
					 f = new File(url.getFile());
				 }
				 try {
					FileOutputStream fos = new FileOutputStream(f);
					fos.write(editingArea.getText().getBytes());
					fos.close();
					dialog.dispose();
				} catch (FileNotFoundException e1) {
					showError(e1);
				} catch (IOException e1) {
					showError(e1);
				}
			}});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		editingPanel.add(buttonPanel, BorderLayout.SOUTH);
		dialog.getContentPane().add(editingPanel);
		dialog.setSize(700, 350);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	/**
	 * Gives every titled panel the same bold 11-point Dialog font.
	 */
	public static Border createTitledBorder(String title) {
		TitledBorder titledBorder = new TitledBorder(title);
		titledBorder.setTitleFont(new Font("Dialog", Font.BOLD, 11));
		return titledBorder;
	}

	/**
	 * Sends a request, or parses existingResponseToParse when it is not null, using the layout
	 * files named in the text fields. The layout is saved first so the files loaded below match
	 * the tables. The work runs on a new thread behind a progress box, and every failure hides the
	 * box and shows the error.
	 */
	private void sendRequest(final String transactionCode, final String recordsToRetrieve, final byte[] existingResponseToParse) {
        getSaveAction().actionPerformed(null);
        final ProgressBox progressBox = new ProgressBox(this);
        progressBox.setDisplayProgressStatusLabel(true);
        progressBox.displayProgress("   Processing request...  ");
		Runnable runnable = new Runnable() {
			public void run() {
		        // The arguments map each request field name to its Default Value, not its Test
		        // Value; when two rows share a name, the later row wins. RECORDS_TO_RETRIEVE
		        // carries the record count text exactly as typed.
		        Map<String, Object> args = new HashMap<String, Object>(requestingData.size() + 2);
		        for (int i = 0; i < requestingData.size(); i++) {
		            Map<String, Object> m = requestingData.get(i);
		            String fieldName = (String) m.get(REQUESTING_TABLE_COLUMN_NAMES[NAME_COLUMN_NO]);
		            args.put(fieldName, m.get(DEFAULT_VALUE_COL_NAME));
		        }
		        args.put("RECORDS_TO_RETRIEVE", recordsToRetrieve);
		        try {
			        Document header, body;
			        // In header mode the opened layout serves as the header, and a layout with no
			        // fields serves as the body. Otherwise the header file and the opened layout
			        // are loaded separately.
			        if(isHeader){
			        	header= DocumentLoader.loadDocument(new File(getFileLocationText().getText()));
			        	body = getEmptyBodyDocument();
			        } else {
			        	header = DocumentLoader.loadDocument(new File(getHeaderFileLocationText().getText()));
			        	body = DocumentLoader.loadDocument(new File(getFileLocationText().getText()));
			        }
			        
			        Map<String, Object> result;
			        if(existingResponseToParse != null){
			        	result = getDspMessagingService().parse(existingResponseToParse, header, body, -1, null);
			        	
			        } else {
			        	result = getDspMessagingService().sendRequest(transactionCode, args, header, body, -1, null);
			        }
    				Object bodyLength = result.get(DspMessagingService.MESSAGE_BODY_BYTE_LENGTH);
	        		// The response is split at the end of the message using the body length. For
	        		// 100 bytes with a body of 60, the header is bytes 0 to 39 and the body is
	        		// bytes 40 to 99. Without the length the whole message counts as header.
	        		int responseBodyLength = bodyLength == null ? 0 : ((Integer)bodyLength).intValue();
					byte[] fullMessageBytes = (byte[]) result.get("BYTES");
	        		// getSubsetOfByteArray copies up to, but not including, its end index, so the
	        		// two parts cover the message without overlap.
	        		byte[] headerBytes = getSubsetOfByteArray(0,fullMessageBytes.length - responseBodyLength, fullMessageBytes);
	        		byte[] bodyBytes = getSubsetOfByteArray(fullMessageBytes.length - responseBodyLength,fullMessageBytes.length,fullMessageBytes);
	        		// The bytes and the tables that show them change on the event thread only.
	        		SwingUtilities.invokeAndWait(new Runnable() {
	        			// Header mode decodes the header part, otherwise the body is decoded; the
	        			// tables are then re-laid against the new bytes.
	        			public void run() {
			        		completeRawBytes = fullMessageBytes;
			        		if(isHeader){
			        			rawBytes = headerBytes;
			        		} else {
			        			rawBytes = bodyBytes;
			        		}
				            mergeResultIntoTableData(result);
				            getExportAction().setEnabled(true);
	        			}
	        		});
		            // invokeAndWait has returned by now, so the tables are already updated when
		            // the progress box closes.
		            progressBox.hideProgress();
		        } catch (Exception e) {
					progressBox.hideProgress();
		            showError(e);        
		        }
			}
		};
		new Thread(runnable).start();
	}


	/**
	 * A minimal layout with an empty send list, one static receive list and one repeating receive
	 * list. It is used as the body in header mode so the service gets a layout that has no body
	 * fields.
	 */
	private Document getEmptyBodyDocument() {
		return DocumentLoader.parseDocument("<MBASE><send><fieldlist repeat='false'/></send><receive><fieldlist repeat='false' /><fieldlist repeat='true'/></receive></MBASE>");
	}

	/**
	 * Re-lays and decodes both receive lists against the bytes just stored; the result map itself
	 * is not read here. Nothing is done when both lists are empty. Laying out the static list also
	 * re-lays the repeating list, because the repeating records start where the static fields end.
	 */
	private void mergeResultIntoTableData(Map result) {
		if(staticReceivingData.size()==0 && repeatingReceivingData.size() == 0) return;
		arrangeData(staticReceivingData, 0, 0);
		arrangeData(repeatingReceivingData, 0, 0);
	}

	/**
	 * Writes the whole last message as Base64 text to a chosen file, a form that importRawBytes
	 * accepts back. With no captured message it shows an error instead.
	 */
	private void saveRawBytes(){
		if(completeRawBytes==null) {
			showErrorMessage("No raw bytes being captured in the last request. Please try again.");
			return;
		}
		
		JFileChooser fileChooser = new JFileChooser();
		if(fileChooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION){
			try {
				FileOutputStream fos = new FileOutputStream(fileChooser.getSelectedFile());
				fos.write(Base64.encodeBytes(completeRawBytes).getBytes());
				fos.close();
			} catch (UnsupportedEncodingException e) {
				showErrorMessage(e.getMessage());		
			} catch (IOException e) {
				showErrorMessage(e.getMessage());
			}
		}
	}
	
	private void showErrorMessage(String message){
		JOptionPane.showMessageDialog(this, message, "DSP Tool - Error", JOptionPane.ERROR_MESSAGE);
	}	
	
	/**
	 * Copies the bytes from startingPos up to, but not including, endingPos. Example: 0 and 40
	 * give the first 40 bytes. A start of -1 or a null array gives null.
	 */
	private byte[] getSubsetOfByteArray(int startingPos, int endingPos, byte[] ba){
		if(startingPos==-1 || ba==null) return null;
		byte[] bytes = new byte[endingPos-startingPos];
		for(int i=startingPos; i < endingPos; i++){
			bytes[i-startingPos] = ba[i];
		}
		return bytes;
	}

	/**
	 * Built once. Each edit of the code rechecks whether Send may be enabled.
	 */
	private JTextComponent getTransactionCodeTextField() {
		if (transactionCodeTextField == null) {
			transactionCodeTextField = new JTextField(10) ;
			transactionCodeTextField.getDocument().addDocumentListener(new AllEventsDocumentListener(){
				public void updated(DocumentEvent e) {
					checkSendButtonStatus();
				}});
		}
		return transactionCodeTextField;
	}

	/**
	 * Enables Send only when the layout path is set, the header path is set unless in header mode,
	 * and the transaction code is not blank. Import copies the state from before the code check,
	 * so it needs only the files. Example: both files chosen and no code leaves Send disabled and
	 * Import enabled.
	 */
	private void checkSendButtonStatus() {
		getSendButton().setEnabled(true);
		if(null == Strings.nullifyIfBlank(getFileLocationText().getText())) getSendButton().setEnabled(false);
		if(!isHeader && null == Strings.nullifyIfBlank(getHeaderFileLocationText().getText())) getSendButton().setEnabled(false);
		getImportAction().setEnabled(getSendButton().isEnabled());
		if(null == Strings.nullifyIfBlank(getTransactionCodeTextField().getText())) getSendButton().setEnabled(false);
	}

	/**
	 * Built once and disabled until checkSendButtonStatus allows it. A click sends with the
	 * transaction code and the record count text exactly as typed.
	 */
	private JButton getSendButton() {
		if(sendRequestButton == null) {
			sendRequestButton = new JButton("Send Request")	;
			sendRequestButton.setToolTipText("Send Request");
			sendRequestButton.setEnabled(false);
			getSendButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
                    String transactionCode = getTransactionCodeTextField().getText();
                    String recordCount = requestedRecordCountField.getText();
                    sendRequest(transactionCode, recordCount,null);
				}
			});
			
		}
		return sendRequestButton;
	}
    /**
     * Rebuilds the request panel and the two receive panels over the same row lists. The observer
     * list is cleared first, because each new table adds its model's observer and the old tables
     * are dropped. The shared transaction code field and Send button move into the new panel,
     * since Swing removes a component from its old parent when it is added again. The record count
     * is reset to 2 on each rebuild.
     */
    private JSplitPane getFieldsPanel(){
    	listeners.clear();
    	JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    	JPanel requestPanel = getFieldsPanel(REQUESTING_TABLE_COLUMN_NAMES, REQUESTING_TABLE_COLUMN_CLASSES, requestingData, REQUEST_TITLE, "Fields(s)", documentation);
    	getTransactionCodeTextField().setPreferredSize(new Dimension(150,23));
		requestedRecordCountField.setText("2");
    	JPanel debugPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    	debugPanel.add(new JLabel("Transaction Code: "));
    	debugPanel.add(getTransactionCodeTextField());
    	debugPanel.add(getSendButton());
        debugPanel.add(new JLabel(" Records to retreive: "));
        debugPanel.add(requestedRecordCountField);
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
		JButton saveRawBytesButton = new JButton(getExportAction());
		topPanel.add(debugPanel);
		topPanel.add(saveRawBytesButton);
		topPanel.add(new JButton(getImportAction()));
		requestPanel.add(topPanel, BorderLayout.NORTH);
		sp.setTopComponent(requestPanel);
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		JPanel staticDataPanel = getFieldsPanel(RECEIVING_TABLE_COLUMN_NAMES, RECEIVING_TABLE_COLUMN_CLASSES, staticReceivingData, RECEIVE_TITLE, RECEIVE_STATIC_FIELDS_TITLE, documentation);
		bottomPanel.add(staticDataPanel);
		JPanel repeatingDataPanel = getFieldsPanel(RECEIVING_TABLE_COLUMN_NAMES, RECEIVING_TABLE_COLUMN_CLASSES, repeatingReceivingData, RECEIVE_TITLE, RECEIVE_REPEATING_FIELDS_TITLE, documentation);
		bottomPanel.add(repeatingDataPanel);
		rightSP.setDividerLocation(510);
		bottomPanel.setBorder(createTitledBorder(RECEIVE_TITLE));
		sp.setBottomComponent(bottomPanel);
    	sp.setOneTouchExpandable(true);
    	sp.setDividerLocation(300);    
    	// Keeps the right-hand split in line with this one. Example: with a frame height of 1000
    	// and this divider moved to 300, the right divider goes to 300 + 30 + (1000 - 70 - 300) /
    	// 2 = 645.
    	sp.addPropertyChangeListener("dividerLocation", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				rightSP.setDividerLocation(((Number)evt.getNewValue()).intValue() + 30 + (getHeight()-70-((Number)evt.getNewValue()).intValue())/2);
			}});
    	return sp;    	
    }

    
    
	/**
	 * Reloads the layout named in the file field, replacing all row lists and any test bytes. The
	 * bytes are cleared before the empty-path check, so Cancel with no file still drops them. The
	 * lists are cleared in place because the table models hold them.
	 */
	private void handleFileSelection() {
        handlerDocumentation.setText("");
        getExportAction().setEnabled(false);
        try {
        	rawBytes = null;
        	completeRawBytes = null;
            if("".equals(getFileLocationText().getText()))return;
            requestingData.clear();
            staticReceivingData.clear();
            repeatingReceivingData.clear();

            isResetStatic = false;
            isResetRepeating = false;
            File file = new File(getFileLocationText().getText());
            Document document;
			try {
				document = DocumentLoader.loadDocument(file);
			} catch (RuntimeException e) {
				// Runtime failures from the loader are wrapped so that the single IOException
				// catch below reports them.
				throw new IOException(e);
			}            
            Element send = DOMDocumentUtil.getFirstChildElementWithName("send", document.getDocumentElement());
                    
            Element receive = DOMDocumentUtil.getFirstChildElementWithName("receive", document.getDocumentElement());

            Element testValue = DOMDocumentUtil.getFirstChildElementWithName("test_value", document.getDocumentElement());
            
            // Maps the type abbreviations in the document to handler instances. buildField uses it
            // to turn an abbreviation into a class name.
            Map<String, IDSPHandler> handlers = new LegacyHandlerAbbreviationParser().getHandlers(document);
            // The send side has one target list, so every send fieldlist, repeating or not, goes
            // into requestingData.
            loadAllFieldListsInUserInterface(send, new List[]{requestingData}, handlers);
            // An optional test_value element may carry Base64 response bytes, which become
            // rawBytes, and name/value pairs that fill the Test Value of request rows.
            if(testValue!=null){
                Element bytes = DOMDocumentUtil.getFirstChildElementWithName("bytes", testValue);
                if(bytes!=null){
                	String byteText = DOMDocumentUtil.getNodeChildText(bytes).trim();
                	if(!byteText.isEmpty()){
                		rawBytes = Base64.decode(byteText);
                	}
                }
                Element fields = DOMDocumentUtil.getFirstChildElementWithName("fieldlist", testValue);
                if(fields!=null){
                    Element[] children = DOMDocumentUtil.getChildElementsWithName("field", fields);
                    for (int i = 0; i < children.length; i++) {
                        Element field = children[i];
                        Element name = DOMDocumentUtil.getFirstChildElementWithName("name", field);
                        Element value = DOMDocumentUtil.getFirstChildElementWithName("value", field);
                        // Each value goes only to the first request row with that name. A name
                        // that matches no row is ignored.
                        for (int a = 0; a < requestingData.size(); a++) {
                            Map m = requestingData.get(a);
                            String nameValue = DOMDocumentUtil.getNodeChildText(name).trim();
                            String valueValue = DOMDocumentUtil.getNodeChildText(value).trim();
                            if (nameValue.equals(m.get(REQUESTING_TABLE_COLUMN_NAMES[NAME_COLUMN_NO]))) {
                                m.put(REQUESTING_TABLE_COLUMN_NAMES[REQUESTING_TEST_VALUE_COLUMN_NO], valueValue);
                                break;
                            }
                        }
                    }
                }
            }

            // Receive fieldlists are split between the static and repeating lists by their repeat
            // attribute.
            loadAllFieldListsInUserInterface(receive,new List[]{staticReceivingData,  repeatingReceivingData}, handlers);
            
            // The new panels are shown first, and then any stored test bytes are decoded into
            // them.
            switchablePanel.showComponent(getFieldsPanel());
            getSaveAction().setEnabled(true);
            cancelButton.setEnabled(true);
            if(rawBytes!=null){
            	arrangeData(staticReceivingData, 0, 0);
            	arrangeData(repeatingReceivingData, 0, 0);
            }
        } catch (IOException e) {
        	showError(e);
        } catch (ClassNotFoundException e) {
        	showError(e);
		}
    }

	/**
	 * Shows the error message in a dialog and prints the stack trace.
	 */
	private void showError(Throwable error) {
		JOptionPane.showMessageDialog(this, error.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		error.printStackTrace();
	}

    /**
     * Turns each fieldlist under the element into rows. prevEnd tracks the last byte covered, with
     * positions counted from 1. A field whose declared start lies past that point gets a FILLER
     * row for the gap before it. Example: a 5-byte field with no start covers 1 to 5; a 3-byte
     * field declared at 10 then gives a 4-byte filler at 6 to 9, followed by the field at 10 to
     * 12, and prevEnd becomes 12.
     */
    private void loadAllFieldListsInUserInterface(Element sendOrReceiveElement, List[] list, Map handlers) throws ClassNotFoundException{
        Element[] listOfFieldLists = DOMDocumentUtil.getChildElementsWithName("fieldlist", sendOrReceiveElement);
        for (int a = 0; a < listOfFieldLists.length; a++) {
            Element fieldList = listOfFieldLists[a];
            // The repeat attribute counts as true when it starts with T in either case. A missing
            // attribute reads as the empty string under DOM, and so as false. With a single target
            // list, even repeating lists go into list[0].
            boolean repeat = fieldList.getAttribute("repeat").toUpperCase().startsWith("T");
            List<Map<String, Object>> l = null;
            if (repeat && list.length > 1) {
                l = (List<Map<String, Object>>)list[1];
            } else {
                l = (List<Map<String, Object>>)list[0];
            }
            Element[] children = DOMDocumentUtil.getChildElementsWithName("field", fieldList);
            int prevEnd = 0;
            for (int i = 0; i < children.length; i++) {
                Element fieldElement = children[i];
            	SilverLakeDspField dspField = new SilverLakeDspField(fieldElement);
            	int expectedNextEnd = prevEnd + dspField.getByteLength();
            	Map fieldMap = buildField(dspField, handlers, prevEnd);
                int startForDummyField = prevEnd + 1;
            	prevEnd = expectedNextEnd;
                // When the declared start falls at or before the expected point, no filler is
                // added and prevEnd stays at the expected end rather than the declared one.
                if(dspField.getStartLocation()!=null){
                	int actualNextEnd = dspField.getStartLocation() + dspField.getByteLength() - 1;  
                	if(actualNextEnd > expectedNextEnd){
                		// Fill the gap up to the declared start with a filler field
                		Document d = fieldList.getOwnerDocument();
                		// The filler element is created in the layout's document only to build the
                		// row; it is never attached to the document.
                		Element filler = d.createElement("field");
                		Node name = filler.appendChild(d.createElement("name"));
                		name.appendChild(d.createTextNode("FILLER"));
                		Node length = filler.appendChild(d.createElement("length"));
                		length.appendChild(d.createTextNode(""+(actualNextEnd-expectedNextEnd)));
                		l.add(buildField(new SilverLakeDspField(filler), handlers, startForDummyField - 1));
                		prevEnd = actualNextEnd;
                	}
                }
                // The field row is added after any filler, so the rows stay in byte order.
                l.add(fieldMap);
            }
        }
    }

    /**
     * Turns one field into a row map. Start is the declared start or previousEnd + 1, and end is
     * start + length - 1, so a 4-byte field after end 10 covers 11 to 14. The handler type is
     * first looked up as an abbreviation and replaced by that handler's class name. An unknown
     * class name makes Class.forName throw, and the exception reaches handleFileSelection's error
     * dialog.
     */
    private Map<String, Object> buildField(SilverLakeDspField dspField, Map<String, IDSPHandler> handlers, int previousEnd) throws ClassNotFoundException {
    	Integer start = dspField.getStartLocation();
    	int length = dspField.getByteLength();
    	if(start == null) start = Integer.valueOf(previousEnd+1);
        int end = start + length - 1;
        String value = dspField.getDefaultFieldValue().trim();
        Map<String, Object> m = new HashMap<String, Object>(4);
        m.put(REQUESTING_TABLE_COLUMN_NAMES[NAME_COLUMN_NO], dspField.getName());
        m.put(REQUESTING_TABLE_COLUMN_NAMES[REQUESTING_LENGTH_COLUMN_NO], Integer.valueOf(length));
        m.put(REQUESTING_TABLE_COLUMN_NAMES[REQUESTING_DEFAULT_VALUE_COLUMN_NO],value);
        String handlerImpl = dspField.getHandlerType();
        if(handlers!=null && handlers.containsKey(handlerImpl))
            handlerImpl = handlers.get(handlerImpl).getClass().getName();
        Class<?> c = Class.forName(handlerImpl);
        m.put(REQUESTING_TABLE_COLUMN_NAMES[HANDLER_TYPE_COLUMN_NO], c);
        // Stored properties, when present, are filed under the resolved class, matching how the
        // properties editor reads and writes them.
        List l = dspField.getHandlerPropertiesListForWorkbench();
        if(l!=null) {
            Map map = new HashMap(1);
            map.put(c,l);
            m.put(REQUESTING_TABLE_COLUMN_NAMES[HANDLER_PROPERTIES_COLUMN_NO],map);
        }
    	m.put(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO], start);
    	m.put(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO], Integer.valueOf(end));
        return m;
    }

    /**
     * Checks that each row's Name is not blank and that its Length is either a Number or non-blank
     * text. It reports the first bad row, counted from 1, and remembers the message. Example: a
     * blank name in the third request row gives "Field name in row #3 for Request cannot be
     * empty."
     */
    private boolean isFieldListOk(List<Map<String, Object>> fieldList, String title){

    	for (int i = 0; i < fieldList.size(); i++) {
    		Map<String, Object> m= fieldList.get(i);
    		if(Strings.nullifyIfBlank(m.get(REQUESTING_TABLE_COLUMN_NAMES[NAME_COLUMN_NO])) == null){
    			validationLabel.setText("Field name in row #"+(i+1) + " for " + title +" cannot be empty.");
    			prevErrMsg = validationLabel.getText();
    			return false;
    		}
			Object lengthValue = m.get("Length");
			if(!(lengthValue instanceof Number)){
    			if(Strings.nullifyIfBlank(m.get("Length")) == null){
    				validationLabel.setText("Field length in row #"+(i+1)+ " for " + title+ " cannot be empty.");
    				prevErrMsg = validationLabel.getText();
    				return false;
    			}
			}
    	}
    	
    	return true;
    }
    
    /**
     * Save is disabled first and enabled again only when all three lists pass, checked in the
     * order request, static, repeating. The first failing list stops the check and keeps its
     * message.
     */
    private void validateAllFieldLists(){
    	getSaveAction().setEnabled(false);
    	if(!isFieldListOk(requestingData, REQUEST_TITLE)){
    		return;
    	}
    	if(!isFieldListOk(staticReceivingData, RECEIVE_STATIC_FIELDS_TITLE)){
    		return;		
    	}
    	if(!isFieldListOk(repeatingReceivingData, RECEIVE_REPEATING_FIELDS_TITLE)){
    		return;		
    	}
    	getSaveAction().setEnabled(true);
    	validationLabel.setText("");
    	prevErrMsg = "";
    }

    /**
     * Builds one table with Add and Remove buttons over a row list. Receive panels, recognised by
     * the Receive title, get no border of their own because their parent has one. They also get a
     * popup for inserting rows and a listener that re-lays positions after edits.
     */
    private JPanel getFieldsPanel(String[] columnNames, Class[] columnClasses, final List data, final String title, String subTitle, final JTextArea documentation){
        JPanel panel = new JPanel(new BorderLayout());
        
        if(!RECEIVE_TITLE.equals(title)){
           	panel.setBorder(createTitledBorder(title));
        } 
        
        final JTable table = getFieldsTable(columnNames, columnClasses, data);
        JButton addButton = new JButton("Add", Images.loadClasspathIcon("images/add16.gif"));
        addButton.setToolTipText("Add Field");
        addButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A new row defaults to BinaryHandler. In a receive list it starts one byte after
                // the last row's end, or at 0 when that end is unset.
                Map m = new HashMap(1);
                m.put(HANDLER_TYPE_COL_NAME, BinaryHandler.class);
                if(RECEIVE_TITLE.equals(title) && data.size()!=0){
                	Map prevMap = (Map)data.get(data.size()-1);
                	Integer prevEnd = (Integer)prevMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO]);
                	m.put(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO],Integer.valueOf(prevEnd==null? 0:prevEnd.intValue() + 1));
                }
                data.add(m);
                ((CustomTableModel) table.getModel()).setData(data);
            }
        });
        final JButton deleteButton = new JButton("Remove", Images.loadClasspathIcon("images/delete16.gif"));
        deleteButton.setToolTipText("Remove Field");
        deleteButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Remove is enabled only while a row is selected. In receive lists, the rows from
                // the removed index onward are re-laid, and the properties editor is emptied
                // because its row is gone.
                int selectedRow = table.getSelectedRow();
                data.remove(selectedRow);
                if(RECEIVE_TITLE.equals(title) && data.size()!=0)
                	arrangeData(data, selectedRow, START_COLUMN_NO);
                ((CustomTableModel) table.getModel()).setData(data);
                ((HandlerPropertiesTableModel)getHandlerPropertiesEditorTable().getModel()).setData(Collections.EMPTY_LIST);
            }
        });
        deleteButton.setEnabled(false);
        
      
        JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
		toolBar.add(addButton);
		toolBar.add(deleteButton);
		
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		topPanel.add(toolBar);
				
		JScrollPane requestingSP = new JScrollPane(table);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		requestingSP.setBorder(createTitledBorder(subTitle));
		panel.add(topPanel, BorderLayout.EAST);
		panel.add(requestingSP, BorderLayout.CENTER);

		
        
        
        // Selecting a row makes this table the target of property edits. It fills the editor and
        // the handler documentation for the row's type, and for the repeating list it fills the
        // per-record side table. For a highlighted row, the label shows the decoded error text,
        // unless a validation error is pending, which then takes its place.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (table.getSelectedRow() == -1) {
                    ((HandlerPropertiesTableModel) getHandlerPropertiesEditorTable().getModel()).setData(Collections.EMPTY_LIST);
                    deleteButton.setEnabled(false);
                    if(data.equals(repeatingReceivingData)){
                    	((CustomTableModel) repeatingDataTable.getModel()).setData(Collections.EMPTY_LIST);
                    }
                } else {
                	deleteButton.setEnabled(true);
                    selectedTable = table;
                    Map m = ((CustomTableModel) table.getModel()).getRow(table.getSelectedRow());
                    if(m!=null){
                        Class c = (Class) m.get(columnNames[HANDLER_TYPE_COLUMN_NO]);
                        if(c!=null){
                            String doc = populatePropertiesTable(c, (Map)m.get(columnNames[HANDLER_PROPERTIES_COLUMN_NO]));
                            handlerDocumentation.setText(doc);
                        }
                    }
                	
                    if(data.equals(repeatingReceivingData)){
                    	((CustomTableModel) repeatingDataTable.getModel()).setData(extractRepeatingDataFromList(m));
                    }
                	if(m.get(HIGHLIGHT_KEY)!=null){
                		if("".equals(prevErrMsg)){
                			validationLabel.setText(String.valueOf(m.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO])));
                		} else {
                			validationLabel.setText(prevErrMsg);
                		}
                	} else {
            			validationLabel.setText(prevErrMsg);
                	}
                }
            }
        });
        // Every change revalidates all three lists. With a row selected, only a change in the Type
        // column reloads the editor, so the new type shows its own stored properties or none.
        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
            	validateAllFieldLists();
                if (table.getSelectedRow() == -1) {
                    ((HandlerPropertiesTableModel) getHandlerPropertiesEditorTable().getModel()).setData(Collections.EMPTY_LIST);
                } else {
                    if (e.getColumn() != HANDLER_TYPE_COLUMN_NO) return;
                    Map m = ((CustomTableModel) table.getModel()).getRow(table.getSelectedRow());
                    if(m!=null){
                        Class c = (Class) m.get(columnNames[HANDLER_TYPE_COLUMN_NO]);
                        if(c!=null){
                            populatePropertiesTable(c, (Map)m.get(columnNames[HANDLER_PROPERTIES_COLUMN_NO]));
                        }
                    }
                }
                
            }
        });
        if(RECEIVE_TITLE.equals(title)){
        	final JPopupMenu tablePopupMenu = new JPopupMenu();
        	// Builds a new list with an empty row before the selected one, starting one byte after
        	// the previous row's end. It then refills the shared list in place and re-lays it from
        	// the insert point. At row 0, the selected row itself serves as the previous row.
        	// Example: with row ends 10 and 15 and row 1 selected, the new row starts at 11.
        	Action insertBefore = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    int selectedRow = table.getSelectedRow();
                    List l = new ArrayList(data.size() + 1);
                    Map prevMap = (Map)data.get(selectedRow==0? 0:selectedRow-1);
                    for (int i = 0; i < selectedRow; i++){
                        l.add(data.get(i));
                    }
                    Map m = new HashMap(1);
                    Integer prevEnd = (Integer)prevMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO]);
                    m.put(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO],prevEnd==null? Integer.valueOf(0):Integer.valueOf(prevEnd.intValue() + 1));
                    l.add(m);
                    for (int i = selectedRow ; i < data.size(); i++){
                        l.add(data.get(i));
                    }
                    data.clear();
                    data.addAll(l);
                   	arrangeData(data,selectedRow, START_COLUMN_NO);
                    ((CustomTableModel)table.getModel()).fireTableDataChanged();
                }
            };
            insertBefore.putValue(Action.NAME, "Insert Before");
            insertBefore.putValue(Action.SHORT_DESCRIPTION, "Insert Before");
            // Works like Insert Before, but inserts after the selected row, which also serves as
            // the previous row. Example: with row ends 10 and 15 and row 0 selected, the new row
            // starts at 11 and lands at index 1.
            Action insertAfter = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    int selectedRow = table.getSelectedRow();
                    List l = new ArrayList(data.size() + 1);
                    Map prevMap = (Map)data.get(selectedRow);
                    for (int i = 0; i <= selectedRow; i++){
                        l.add(data.get(i));
                    }
                    Map m = new HashMap(1);
                    Integer prevEnd = (Integer)prevMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO]);
                    m.put(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO],prevEnd==null? Integer.valueOf(0):Integer.valueOf(prevEnd.intValue() + 1));
                    l.add(m);
                    for (int i = selectedRow + 1; i < data.size(); i++){
                        l.add(data.get(i));
                    }
                    data.clear();
                    data.addAll(l);
                    arrangeData(data,selectedRow, START_COLUMN_NO);
                    ((CustomTableModel)table.getModel()).fireTableDataChanged();
                }
            };
            insertAfter.putValue(Action.NAME, "Insert After");
            insertAfter.putValue(Action.SHORT_DESCRIPTION, "Insert After");
            tablePopupMenu.add(insertBefore);
            tablePopupMenu.add(insertAfter);

        	// The popup is checked on both press and release because platforms report the popup
        	// trigger on different events. It opens only over a selected row.
        	table.addMouseListener(new MouseAdapter(){
                public final void mousePressed(MouseEvent e) {
                    if( (table.getSelectedRow() != -1) && (e.isPopupTrigger())){
                    	tablePopupMenu.show(table, e.getX(), e.getY());
                    }
                }
                public final void mouseReleased(MouseEvent e) {
                    if( (table.getSelectedRow() != -1) && (e.isPopupTrigger()))
                    	tablePopupMenu.show(table, e.getX(), e.getY());
                }});
            // Edits to Start, End, Length or Type in a receive table re-lay the rows from the
            // edited one. The edited column decides what is recomputed, and the whole table is
            // then refreshed.
            table.getModel().addTableModelListener(new TableModelListener(){
				public void tableChanged(TableModelEvent e) {
					if(!(table.getSelectedRow()==-1) && ((START_COLUMN_NO==e.getColumn()) || (END_COLUMN_NO == e.getColumn()) || (LENGTH_COLUMN_NO == e.getColumn()) || (HANDLER_TYPE_COLUMN_NO == e.getColumn()))) {
						arrangeData(data, table.getSelectedRow(), e.getColumn());
						((CustomTableModel)table.getModel()).fireTableDataChanged();
					}
					
				}});
        }
        return panel;
    }
	/**
	 * Zips the per-record value, hex and byte lists of a repeating row into one side-table row per
	 * record. arrangeData grows the three lists together, so index i refers to the same record in
	 * each. A row not yet decoded gives an empty list.
	 */
	private List extractRepeatingDataFromList(Map selectedRow) {
		List values = (List) selectedRow.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO]);
		List ba = (List) selectedRow.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO]);
		List hex = (List) selectedRow.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO]);
		if(values == null) return Collections.EMPTY_LIST; 
		List l = new ArrayList(values.size());
		for(int i=0; i<values.size();i++){
			Map m = new HashMap(3);
			m.put(REPEATING_DATA_TABLE_COLUMN_NAMES[0], values.get(i));
			m.put(REPEATING_DATA_TABLE_COLUMN_NAMES[1], hex.get(i));
			m.put(REPEATING_DATA_TABLE_COLUMN_NAMES[2], ba.get(i));
			l.add(m);
		}
		return l;
	}

	/**
	 * Tells each table model observer to refresh, passing null for both arguments.
	 */
	private void notifyListeners(){
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).update(null, null);
		}
	}
    /**
     * Fills the property editor for handler class c and returns the handler's documentation. The
     * handler is created once per class with its no-argument constructor and then cached. Each
     * property name becomes an editor row holding its documentation and the stored value from the
     * row's Properties map, and the cached handler is configured with the same values. When the
     * handler lists no properties, the editor keeps its previous rows. Errors are shown in a plain
     * dialog.
     */
    private String populatePropertiesTable(Class c, Map storedProperties){
     IDSPHandler handler = handlers.get(c);
        Map properties;
        try {
            if(handler==null){
                handler = (IDSPHandler) Reflect.invokeConstructor(c, null, null);
                handlers.put(c, handler);
               }
            properties = handler.getProperties();
            List storedPropertiesList = null;
            if(storedProperties!=null)
                storedPropertiesList = (List) storedProperties.get(c);
            if(properties!=null){
                Map handlerConfig = new HashMap(properties.size());
            	List l = new ArrayList(properties.size());
                for(Iterator i = properties.keySet().iterator(); i.hasNext();){
                    Object name = i.next();
                    Map map = new HashMap(3);
                    map.put(PROPERTIES_TABLE_COLUMN_NAMES[0], name);
                    map.put(DOCUMENTATION, properties.get(name));
                    Object value = getValueInList(storedPropertiesList, name);
                    map.put(PROPERTIES_TABLE_COLUMN_NAMES[1], value);
                    l.add(map);
                    handlerConfig.put(name, value); 
                }
                handler.configure(handlerConfig);
                ((HandlerPropertiesTableModel)getHandlerPropertiesEditorTable().getModel()).setData(l);
            }
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(this, e1.getMessage());
            e1.printStackTrace();
        }
        return handler.getDocumentation();
    }

    /**
     * Recomputes Start, End and Length for the rows from beginIndex, decodes each static row from
     * rawBytes, and then decodes the repeating list record by record. columnIndex names the value
     * the user changed. After a Start change End is kept and Length follows; after an End change
     * Length follows; after a Length change End follows; any other index keeps the values as read.
     * Missing or zero values count as 1.
     */
    private void arrangeData(final List data, int beginIndex, int columnIndex) {
        // The repeating list is matched by identity, as two empty lists are equal. It is always
        // re-laid from row 0, because each record is decoded from the top.
        boolean isRepeating = data == repeatingReceivingData;
        if(isRepeating){
            beginIndex = 0;
        }
        for(int i = beginIndex; i < data.size();i++){
            Map currMap =	(Map)data.get(i);
            Integer len = (Integer)currMap.get(REQUESTING_TABLE_COLUMN_NAMES[REQUESTING_LENGTH_COLUMN_NO]) ;
            Integer start = (Integer)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO]);
            Integer end = (Integer)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO]);
            int currLength = (len!=null && len.intValue()!=0)? len.intValue(): 1;
            int currStart = (start!=null && start.intValue()!=0)? start.intValue(): 1;
            int currEnd = (end!=null && end.intValue()!=0)? end.intValue(): 1;
            int prevEnd = 0;
            // In the reset mode for this list, row 0 under columnIndex 0 gets its End from Start
            // and Length, and later rows read the previous row's end so they are chained directly
            // after it.
            if(((!isRepeating && isResetStatic) || (isRepeating && isResetRepeating))){
                if(i==0 && columnIndex==0 && currEnd!=currStart + currLength -1){
                    currEnd = currStart + currLength -1;
                }
                if(i!=0 && ((i!=beginIndex || columnIndex==START_COLUMN_NO))){                    
                    Map prevMap = (Map)data.get(i-1);
                    if(prevMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO])!=null)
                        prevEnd =  ((Integer)prevMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO])).intValue();
                }
            }
            
            // Example: start 11 and length 4 after a Length change give end 14. Start 11 and end 9
            // after an End change give length -1, so length becomes 1 and end becomes 11.
            if(prevEnd == 0){
                if(columnIndex==START_COLUMN_NO){
                    if(currEnd<currStart){
                        currEnd = currStart;
                    }
                	currLength = currEnd - currStart + 1;
                } else if(columnIndex==END_COLUMN_NO){
                    currLength = currEnd - currStart + 1;
                    if(currLength <= 0){
                        currLength =1;
                        currEnd = currStart;
                    }
                } else if(columnIndex==LENGTH_COLUMN_NO){
                    if(currLength <=0){
                        currLength =1;
                        currEnd = currStart;
                    } else {
                        currEnd = currStart + currLength - 1;
                    }
                }
            } else {
                // Chained rows start right after the previous end and keep their length, so a
                // 4-byte row after end 14 covers 15 to 18.
                currStart = prevEnd + 1;
                currLength = currLength == 0 ? 1 : currLength;
                currEnd = currStart + currLength -1;
            }
            currMap.put(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO], Integer.valueOf(currStart));
            currMap.put(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO], Integer.valueOf(currEnd));
            currMap.put(RECEIVING_TABLE_COLUMN_NAMES[LENGTH_COLUMN_NO], Integer.valueOf(currLength));
            
           	// Static rows take length bytes from rawBytes starting at Start - 1, because Start
           	// counts from 1. Bytes past the end of rawBytes stay zero. Example: start 6 and length
           	// 4 read indexes 5 to 8.
           	if(rawBytes!=null && !isRepeating){
            	int index=currStart -1;
            	byte[] ba = new byte[currLength];
            	for(int a=0; a<ba.length && index<rawBytes.length; a++, index++){
            		ba[a] = rawBytes[index];
            	}
            	IDSPHandler handler;
            	try {
            		// Any earlier highlight is dropped before decoding. A fresh handler per row,
            		// configured from the row's stored properties for its type, decodes the bytes
            		// with the Cp1047 charset name. A handler error puts its message in the value
            		// and highlights the row; other errors only put their message in the value.
            		currMap.remove(HIGHLIGHT_KEY);
            		handler = (IDSPHandler) Reflect.invokeConstructor((Class<?>)(currMap.get(RECEIVING_TABLE_COLUMN_NAMES[HANDLER_TYPE_COLUMN_NO])), null, null);
                	Map storedProperties = (Map)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[HANDLER_PROPERTIES_COLUMN_NO]);
                	if(storedProperties!=null){
                		List storedPropertiesList = (List)storedProperties.get(currMap.get(RECEIVING_TABLE_COLUMN_NAMES[HANDLER_TYPE_COLUMN_NO]));
                		configureHandler(handler, storedPropertiesList);
                	} 
					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO], HexEncoderDecoder.toHex(ba));
					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO], getBytesArrayInString(ba));
					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO], handler.getValue(ba, "Cp1047"));
            	} catch(DSPHandlerException e){
            		currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO], e.getMessage());
           			currMap.put(HIGHLIGHT_KEY, "FF0000");
				} catch (Exception e1) {
					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO], e1.getMessage());
				}
           	} else {
				// Without bytes, and for every repeating row, the results are cleared. For the
				// repeating rows, this empties the per-record lists before the loop below fills
				// them.
				currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO], null);
				currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO], null);
				currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO], null);
			}
        }
        // Repeating records are read after the static part. The stream first skips the last static
        // End, which equals the number of static bytes, and then reads record after record until
        // it is empty. Within a record, each row skips the gap from the previous row's end to its
        // own start. Example: with a static end of 20 and rows at 1 to 5 and 6 to 8, 8-byte
        // records are read from byte 20 on.
        if(isRepeating && rawBytes!=null && !isHeader){
        	ByteArrayInputStream bis = new ByteArrayInputStream(rawBytes);
        	if(staticReceivingData.size() !=  0 && staticReceivingData.get(staticReceivingData.size()-1) != null){
            Integer prevEnd = (Integer)staticReceivingData.get(staticReceivingData.size()-1).get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO]);
            if(prevEnd != null){
            	bis.skip(prevEnd.longValue());
            }
        	}
        	if(data.size() != 0 ){
        		int numOfBytesSkip = 0;
        		int prevColumnEndPosition = 0;
        		while(bis.available() != 0){
        			for(int i =beginIndex; i<data.size();i++){
        				Map currMap =	(Map)data.get(i);
        				Integer startPos = (Integer)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[START_COLUMN_NO]);
        				Integer len = (Integer)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[LENGTH_COLUMN_NO]) ;
        				byte[] ba = new byte[len.intValue()];
        				// prevColumnEndPosition is not reset between records, so the first row of
        				// a later record asks for a negative skip, which skips nothing in
        				// ByteArrayInputStream; each record therefore follows the last directly.
        				// When the stream ends within a record, the rest of that record's array
        				// stays zero.
        				numOfBytesSkip = startPos.intValue() - prevColumnEndPosition -1;
        				try{
        					bis.skip(numOfBytesSkip);
        					if(bis.available()!=0) bis.read(ba);
        					IDSPHandler handler = (IDSPHandler) Reflect.invokeConstructor((Class<?>)(currMap.get(RECEIVING_TABLE_COLUMN_NAMES[HANDLER_TYPE_COLUMN_NO])), null, null);
        					Map storedProperties = (Map)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[HANDLER_PROPERTIES_COLUMN_NO]);
        					if(storedProperties!=null){
        						List storedPropertiesList = (List)storedProperties.get(currMap.get(RECEIVING_TABLE_COLUMN_NAMES[HANDLER_TYPE_COLUMN_NO]));
        						configureHandler(handler, storedPropertiesList);
        					}
        					// Results are appended to the row's lists, one entry per record, so
        					// the three lists grow together.
        					List l = (List)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO]);
        					if(l == null) l = new ArrayList(1);
        					l.add(HexEncoderDecoder.toHex(ba));
        					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO], l);
        					l = (List)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO]);
        					if(l == null)l = new ArrayList(1);
        					l.add(getBytesArrayInString(ba));
        					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO], l);
        					l = (List)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO]);
        					// The highlight is cleared only when a new value list starts, so one
        					// failing record keeps the row highlighted for the whole pass.
        					if(l == null) {
        						l = new ArrayList(1);
        						currMap.remove(HIGHLIGHT_KEY);
        					}
        					if(ba != null ){
        						try{
        							l.add(handler.getValue(ba, "Cp1047"));
        						}catch(Exception e){
        							l.add(e.getMessage());
                        			currMap.put(HIGHLIGHT_KEY, "FF0000");        							        							
        						}
        					} else {
        						l.add(ba);
        					}
        					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO], l);
        				} catch(Exception e){
        					List l = (List)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO]);
        					if(l == null) l = new ArrayList(1);
        					l.add(null);
        					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_HEX_COLUMN_NO], l);
        					l = (List)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO]);
        					if(l == null)l = new ArrayList(1);
        					l.add(null);
        					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_BYTES_COLUMN_NO], l);
        					l = (List)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO]);
        					if(l == null) l = new ArrayList(1);
        					l.add(null);
        					currMap.put(RECEIVING_TABLE_COLUMN_NAMES[RECEIVING_RETURN_VALUE_COLUMN_NO], l);
        					currMap.put(HIGHLIGHT_KEY, "FF0000");
        				}
        				Integer prevColumnEndPositionInt= (Integer)currMap.get(RECEIVING_TABLE_COLUMN_NAMES[END_COLUMN_NO]);
        				if(prevColumnEndPositionInt!=null)prevColumnEndPosition = prevColumnEndPositionInt.intValue();
        			}
        		}
        	}
        }        
        // After the static list changes, the repeating list is re-laid too, since its records
        // start at the static end. The table models are then told to refresh.
        if(data == staticReceivingData){
        	arrangeData(repeatingReceivingData, 0, 0);
        	notifyListeners();
        }
    }

	/**
	 * Joins the signed byte values with commas; for example, bytes -63 and 5 give "-63,5". A null
	 * array gives null.
	 */
	private String getBytesArrayInString(byte[] ba) {
		if(ba == null)return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ba.length; i++) {
			sb.append(ba[i]);
			if(i!=ba.length-1)sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Configures a handler with every property it lists, using each stored value, or null when
	 * none was stored.
	 */
	private void configureHandler(IDSPHandler handler, List storedPropertiesList) {
       if(handler.getProperties()!=null){
           Map properties = handler.getProperties();
           Map handlerConfig = new HashMap(properties.size());
           for(Iterator a = properties.keySet().iterator(); a.hasNext();){
               Object name = a.next();
               handlerConfig.put(name, getValueInList(storedPropertiesList,name)); 
           }
           handler.configure(handlerConfig);
       }
    }
    /**
     * Returns the Value of the first row map that holds name among any of its values. It returns
     * null when the list is null or has no such row. Example: a row with Name "x" and Value "3"
     * gives "3" for name "x".
     */
    private Object getValueInList(List list, Object name){
        if(list!=null) {
        for (int i = 0; i < list.size(); i++) {
                Map m = (Map)list.get(i);
                if(m.containsValue(name)) return m.get("Value");
            }
        }
        return null;
    }
    
    /**
     * Returns a flag array of the given length with every entry set to true.
     */
    private boolean[] allTrue(int length){
        boolean[] editable = new boolean[length];
        for (int i = 0; i < editable.length; i++) {
            editable[i] = true;
        }
        return editable;
    }


    /**
     * Builds a table over the list. Start and End are read-only because arrangeData computes them.
     * The model's observer is registered only once. The Properties column is removed from the view
     * alone, so the model keeps the indexes of the column arrays, and those are the indexes the
     * listeners compare with event columns.
     */
    private JTable getFieldsTable(String[] columnNames, Class[] columnClasses, List data){
        boolean editable[] = allTrue(columnClasses.length);
        int start = ArrayUtil.indexOf("Start",columnNames);
        if(start!=-1) editable[start] = false;
        int end = ArrayUtil.indexOf("End",columnNames);
        if(end !=-1)editable[end] = false;

        CustomTableModel tableModel = new CustomTableModel(columnNames, columnClasses, editable, data);
        JTable table = new JTable(tableModel);
        if(!listeners.contains(tableModel.getListener()))
        	listeners.add(tableModel.getListener());
        TableColumnModel cm = table.getColumnModel();
        TableColumn col;
        int columnCount = cm.getColumnCount();
        // Type cells get an editor that offers the handler list, and every cell uses the handler
        // renderer. The first three columns are 150 pixels wide and the rest are 100.
        for (int i = 0; i < columnCount; i++) {
            col = cm.getColumn(i);
			col.setHeaderValue(columnNames[i]);
            if(i==HANDLER_TYPE_COLUMN_NO) {
                col.setCellEditor(new HandlerCellEditor(getHandlerList()));
            }
            col.setCellRenderer(new HandlerCellRenderer());
			if(i < 3) col.setPreferredWidth(150);
			else col.setPreferredWidth(100);
		}
        if(cm.getColumnCount()>HANDLER_PROPERTIES_COLUMN_NO)
            cm.removeColumn(cm.getColumn(HANDLER_PROPERTIES_COLUMN_NO));
        return table;
    }

    /**
     * The preferences class is set before the frame is built, because the file actions read and
     * write their paths through the preferences.
     */
    public static void main(String[] args) {
    	PreferencesManager.getInstance().setPreferencesClass(DSPTool.class);
        new DSPTool();
    }

    /**
     * Registers seven handler classes, keyed by simple name, for the Type column editor.
     */
    private Map<String, Class<?>> getHandlerList() {
        if(handlerList==null){
            handlerList = new HashMap<String, Class<?>>();
            handlerList.put(BinaryHandler.class.getSimpleName(), BinaryHandler.class);
            handlerList.put(CharHandler.class.getSimpleName(), CharHandler.class) ;
            handlerList.put(DatetimeHandler.class.getSimpleName(), DatetimeHandler.class);
            handlerList.put(FillerHandler.class.getSimpleName(), FillerHandler.class);
            handlerList.put(NumericHandler.class.getSimpleName(), NumericHandler.class);
            handlerList.put(PackedDecimalHandler.class.getSimpleName(), PackedDecimalHandler.class);
            handlerList.put(ZonedDecimalHandler.class.getSimpleName(), ZonedDecimalHandler.class);            
        }
        return handlerList;
    }


	/**
	 * Built once, so the last folder is kept between uses. It lists directories and files ending
	 * in .xml, in either case.
	 */
	private JFileChooser getXmlFileChooser() {
		if(fileChooser==null){
			fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new FileFilter(){
				public boolean accept(File f) {
					return f.getName().toLowerCase().endsWith(".xml")||f.isDirectory();
				}
				public String getDescription() {
					return "*.xml";
				}});
		}
		return fileChooser;
	}
	/**
	 * Accepts every file, because response bytes may be stored in any file.
	 */
	private JFileChooser getByteFileChooser() {
		if(byteFileChooser==null){
			byteFileChooser = new JFileChooser();
			byteFileChooser.setFileFilter(new FileFilter(){
				public boolean accept(File f) {
					return true;
				}
				public String getDescription() {
					return "All Files";
				}});
		}
		return byteFileChooser;
	}

	/**
	 * Opens a layout through openFile, either from the dialog or from the recent files list. A
	 * dialog choice is stored in the preferences and added to the recent files.
	 */
	private FileOpenAction getOpenAction() {
		if (openAction == null) {
			openAction = new FileOpenAction("transactionFile", 25,
					new FileOpenAction.IFileOpener() {
						public void openFile(File f, FileOpenAction a) {
							DSPTool.this.openFile(f);
						}
						public void openUserFile(FileOpenAction a) {
							String openPath = PreferencesManager
									.getInstance().getPreferredValue(getName(),
											getName(), null);
							if (openPath == null)
								openPath = ".";
							getXmlFileChooser().setCurrentDirectory(
									new File(openPath));
							int result = getXmlFileChooser().showOpenDialog(
									DSPTool.this);
							if (result == JFileChooser.APPROVE_OPTION) {
								File selectedFile = getXmlFileChooser()
										.getSelectedFile();
								String selectedPath = DSPTool.this.openFile(selectedFile);
								PreferencesManager.getInstance()
										.setPreferredValue(getName(),
												getName(), selectedPath);
								getOpenAction()
										.addToRecentFiles(selectedFile);
							}
						}
					});
		}
		return openAction;
	}
	/**
	 * Works like the layout action, but only records the header path and rechecks the send state.
	 */
	private FileOpenAction getHeaderOpenAction() {
		if (headerOpenAction == null) {
			headerOpenAction = new FileOpenAction("headerFile", 25,
					new FileOpenAction.IFileOpener() {
						public void openFile(File f, FileOpenAction a) {
							headerFileSelected(f);
						}
						public void openUserFile(FileOpenAction a) {
							String openPath = PreferencesManager
									.getInstance().getPreferredValue(getName(),
											getName(), null);
							if (openPath == null)
								openPath = ".";
							getXmlFileChooser().setCurrentDirectory(
									new File(openPath));
							int result = getXmlFileChooser().showOpenDialog(
									DSPTool.this);
							if (result == JFileChooser.APPROVE_OPTION) {
								File selectedFile = getXmlFileChooser()
										.getSelectedFile();
								headerFileSelected(selectedFile);
								PreferencesManager.getInstance()
										.setPreferredValue(getName(),
												getName(), selectedFile.getAbsolutePath());
								getHeaderOpenAction()
										.addToRecentFiles(selectedFile);
							}
						}
					});
		}
		return headerOpenAction;
	}

	/**
	 * A read-only field whose path changes only through the choosers and the save dialog;
	 * checkSendButtonStatus reads it.
	 */
	private JTextField getFileLocationText() {
		if (fileLocationText == null) {
			fileLocationText = new JTextField();
			fileLocationText.setColumns(25);
			fileLocationText.setEnabled(true);
			fileLocationText.setEditable(false);
		}
		return fileLocationText;
	}


	private JTextField getHeaderFileLocationText() {
		if (headerFileLocationText == null) {
			headerFileLocationText = new JTextField();
			headerFileLocationText.setColumns(25);
			headerFileLocationText.setEnabled(true);
			headerFileLocationText.setEditable(false);
		}
		return headerFileLocationText;
	}


	/**
	 * Created on first use and reused for later requests.
	 */
	private DspMessagingService getDspMessagingService() {
		if(dspMessagingService==null){
			dspMessagingService = new DspMessagingService();
		}
		return dspMessagingService;
	}

	/**
	 * Sets the path and reloads the tables, then takes a transaction code from names starting with
	 * MB: the text between MB and the first dot. Example: MB1234.xml gives 1234. A name without a
	 * dot makes substring throw; the exception is caught, so the code field keeps its text.
	 */
	public String openFile(File selectedFile) {
		String selectedPath = selectedFile.getAbsolutePath();
		getFileLocationText().setText(selectedPath);
		// Clears the current data and loads the tables from the selected file
		handleFileSelection();
		try{
			String fileName = selectedFile.getName();
			if(fileName.startsWith("MB")){
				getTransactionCodeTextField().setText(fileName.substring(2, fileName.indexOf('.')));
			}
		}catch(Throwable t){}
		checkSendButtonStatus();
		return selectedPath;
	}


	/**
	 * Records the header path and rechecks whether Send and Import may be enabled.
	 */
	private void headerFileSelected(File f) {
		getHeaderFileLocationText().setText(f.getAbsolutePath());
		checkSendButtonStatus();
	}
	
}
