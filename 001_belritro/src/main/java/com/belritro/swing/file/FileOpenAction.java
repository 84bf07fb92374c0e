/*
 * A Swing action that hands opening to its IFileOpener, and keeps a newline-separated list of
 * recent paths for each key in the recentFiles preferences node. The opener receives the action
 * itself, so it can record an opened file through addToRecentFiles.
 */
package com.belritro.swing.file;

import com.belritro.prefs.PreferencesManager;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Opens a file chosen by the user through its IFileOpener and remembers the last files opened.
 */
public class FileOpenAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private static final String RECENT_VIEW = "recentFiles";

    public interface IFileOpener {
        void openFile(File f, FileOpenAction action);

        void openUserFile(FileOpenAction action);
    }

    private final String key;
    private final int maxRecent;
    private final IFileOpener opener;

    public FileOpenAction(String key, int maxRecent, IFileOpener opener) {
        this.key = key;
        this.maxRecent = maxRecent;
        this.opener = opener;
    }

    public void actionPerformed(ActionEvent e) {
        opener.openUserFile(this);
    }

    /**
     * Keeps the last maxRecent paths under key, newest first, one line a path.
     */
    public void addToRecentFiles(File f) {
        String path = f.getAbsolutePath();
        StringBuilder recent = new StringBuilder(path);
        String stored = PreferencesManager.getInstance().getPreferredValue(RECENT_VIEW, key, "");
        int count = 1;
        // The new path takes the first slot and is skipped in the old list, so it appears only
        // once; with maxRecent 3, path b and stored "a\nb\nc" give "b\na\nc". An empty store
        // splits to one empty string, which is skipped.
        for (String old : stored.split("\n")) {
            if (count >= maxRecent) {
                break;
            }
            if (!old.isEmpty() && !old.equals(path)) {
                recent.append('\n').append(old);
                count++;
            }
        }
        PreferencesManager.getInstance().setPreferredValue(RECENT_VIEW, key, recent.toString());
    }
}
