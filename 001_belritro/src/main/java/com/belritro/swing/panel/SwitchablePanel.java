/*
 * A BorderLayout panel that holds one component in its centre and swaps it on showComponent.
 */
package com.belritro.swing.panel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Shows one component at a time; showComponent replaces it.
 */
public class SwitchablePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public SwitchablePanel(Component component) {
        super(new BorderLayout());
        showComponent(component);
    }

    public void showComponent(Component component) {
        removeAll();
        add(component, BorderLayout.CENTER);
        // Without revalidate and repaint the new child may not be laid out or drawn.
        revalidate();
        repaint();
    }
}
