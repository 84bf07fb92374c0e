/*
 * Modal, undecorated busy indicator for a frame. displayProgress blocks the frame's mouse input
 * through its glass pane and starts a zero-delay timer. The dialog appears only after several
 * ticks, so short operations finish without it flashing up. Calls are counted, so nested displays
 * stay up until a matching number of hideProgress calls. hideFrame then stops the timer, hides the
 * dialog and restores the cursors and the glass pane.
 */
package com.belritro.services.business.dsp.impl;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

public final class ProgressBox extends JDialog implements ActionListener {

	public ProgressBox(JFrame owner) {
		super(owner);
		construct(owner);
	}
	private static final long serialVersionUID = 1L;
	
	private Timer timer;
	private JProgressBar progressBar;
	private int counter;
	private RootPaneContainer owner;
	private int progressRequests;
    /**
     * Empty listener added to the glass pane so that it absorbs clicks meant for the frame; the
     * same instance is removed on hide.
     */
    private final MouseAdapter mouseAdapter = new MouseAdapter(){};
	private boolean displayProgressStatusLabel = false;

	private void construct(final RootPaneContainer owner) {
		setTitle("Please wait while executing service...");
		setModal(true);
        setUndecorated(true);
		this.owner = owner;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// With zero delay it ticks as fast as the event queue allows, so a tick count rather than
		// a time decides when the box appears.
		timer = new Timer(0, this);

        JPanel pane = new JPanel(new FlowLayout());
        pane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        progressBar = new JProgressBar();
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        progressBar.setIndeterminate(true);

        pane.add(progressBar);

        getContentPane().setLayout(new FlowLayout());
		getContentPane().add(pane);

		setResizable(false);
		// The user cannot close the dialog; it closes through hideFrame.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowFocusListener(new WindowAdapter(){
		    // Takes focus back whenever it loses focus while shown.
		    public void windowLostFocus(WindowEvent e){
		        if(ProgressBox.this.isVisible())ProgressBox.this.requestFocus();
		    }
		});
	}

	
	public void hideProgress() {
		synchronized(this){
			progressRequests--;
			// Extra hides clamp the count at zero instead of letting it go negative. The count is
			// checked under the same lock, so a concurrent display is not lost. The hide is queued
			// on the event thread, so a tick already showing the box runs first and cannot outlast it.
			if(progressRequests <= 0) {
			    progressRequests = 0;
			    SwingUtilities.invokeLater(new Runnable(){
			        public void run(){
			            hideFrame();
			        }
			    });
			}
		}
	}

	public void displayProgress(String label) {
	    owner.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    owner.getGlassPane().addMouseListener(mouseAdapter);
	    owner.getGlassPane().setVisible(true);
		showFrame(label);
		synchronized(this){
			progressRequests++;
		}
	}


	public final void actionPerformed(ActionEvent e) {
		// The counter starts at 0 and rises by 2 per tick, so the box is shown on the seventh
		// tick, once the counter has reached 12. setVisible on a modal dialog returns only after
		// the dialog is hidden.
		if(!isVisible() && counter > 10){
			pack();
			setLocationRelativeTo((Component) owner);
			setVisible(true);
		}else
			counter+=2;
	}
	public void setDisplayProgressStatusLabel(boolean display) {
		this.displayProgressStatusLabel = display;
	}

	final void showFrame(String label) {
		// A display while the timer is already running leaves the counter alone, so a box already
		// shown stays up and a pending box keeps its count.
		if(!timer.isRunning()) {
			timer.start();
			counter = 0;
		}
		// The caller's label is used only when setDisplayProgressStatusLabel enabled it, and a
		// null label then also shows Executing...
		if(displayProgressStatusLabel)
			progressBar.setString(label==null?"Executing...":label);
		else
			progressBar.setString("Executing...");
		((Component) owner).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	final void hideFrame() {
		timer.stop();
		this.setVisible(false);
		((Component) owner).setCursor(Cursor.getDefaultCursor());
		owner.getGlassPane().setCursor(Cursor.getDefaultCursor());
		owner.getGlassPane().removeMouseListener(mouseAdapter);
		owner.getGlassPane().setVisible(false);
	}
}
