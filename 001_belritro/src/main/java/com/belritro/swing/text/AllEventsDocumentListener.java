/*
 * Routes a Swing document's insert, remove and attribute-change events into the single updated
 * method, so a subclass handles every edit in one place.
 */
package com.belritro.swing.text;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener whose three events all call updated.
 */
public abstract class AllEventsDocumentListener implements DocumentListener {

    public abstract void updated(DocumentEvent e);

    public void insertUpdate(DocumentEvent e) {
        updated(e);
    }

    public void removeUpdate(DocumentEvent e) {
        updated(e);
    }

    public void changedUpdate(DocumentEvent e) {
        updated(e);
    }
}
