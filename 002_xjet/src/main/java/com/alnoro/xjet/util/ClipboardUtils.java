/*
 * Reads and writes the system clipboard as text. On macOS it goes through the pbcopy and pbpaste
 * commands via ProcessUtils; on other platforms it uses the AWT system clipboard. Failures in the
 * macOS paths and in the AWT read are logged as warnings, not thrown.
 */
package com.alnoro.xjet.util;

import com.alnoro.xjet.GlobalPlugin;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ClipboardUtils {

    private static final Logger LOG = XJetLogger.getLogger();

    public static void setClipboard(String toClipboard) {
        if (GlobalPlugin.PLATFORM == GlobalPlugin.Platform.MACOSX) {
            try {
                ProcessUtils.execForOutput("pbcopy", toClipboard);
            } catch (Exception ex) {
                LOG.log(Level.WARN, "Could not copy to clipboard.", ex);
            }
        } else {
            StringSelection stringSelection = new StringSelection(toClipboard);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection is also passed as the clipboard owner.
            clipboard.setContents(stringSelection, stringSelection);
        }
    }

    public static String getClipboard() {
        if (GlobalPlugin.PLATFORM == GlobalPlugin.Platform.MACOSX) {
            try {
                return ProcessUtils.execForInput("pbpaste");
            } catch (IOException e) {
                LOG.log(Level.WARN, "Could not paste from clipboard.", e);
                // A failed pbpaste returns an empty string.
                return "";
            }
        } else {
            String clipStr = null;
            try {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipStr = (String) cb.getData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                LOG.log(Level.WARN, "Could not read system clipboard.", e);
            }
            // Unlike the macOS branch, any read failure here, including clipboard contents that
            // are not text, returns null.
            return clipStr;
        }
        
    }
}
