/*
 * Provides three static helpers that mark script lines in a JTextPane. One turns lines listed in a
 * parser exception red, one turns a single zero-based line blue, and one adds a highlighter mark
 * to a one-based line without changing the text. The first two split the text on LF after dropping
 * CR. They then insert the lines bottom-up at offset 0, each followed by "\n", so the text keeps
 * its order but always ends with a newline.
 */
package callalin;

import java.awt.Color;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import sbgc.script_parser.manager.CommandException;
import sbgc.script_parser.manager.ParserException;

public class ScriptHighlighter {

    /*
     * Highlights lines with errors in scripts text panel (error lines in red)
     */
    public static void highlightScriptErrors(JTextPane textPane, ParserException parserException) {

        String[] cmd = textPane.getText().replace("\r", "").split("\n");
        Document doc = textPane.getDocument();

        // The lines are already saved in cmd, so the pane can be emptied before rebuilding.
        textPane.setText("");

        StyleContext styleContext = new StyleContext();

        List<CommandException> excList = null;
        int excNum = -1;
        if (parserException != null) {
            excList = parserException.getErrors();
            excNum = excList.size() - 1;
        }
        
        for (int i = cmd.length -1; i >= 0; i--) {
                Color color = null;
                if (excNum >= 0 && (i+1) == excList.get(excNum).getLineNum()) {
                    color = Color.RED;
                    excNum--;
                } else {
                    color = Color.BLACK;
                }
                // Each line gets a fresh unnamed style carrying only its colour.
                Style style = styleContext.addStyle("", null);
                StyleConstants.setForeground(style, color);
                try {
                    doc.insertString(0, cmd[i] + "\n", style);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ScriptHighlighter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
    }
    /*
     * Highlights the line with the given (zero-based) number in blue
     */
    public static void highlightProgramLine(JTextPane textPane, int lineNumber) {

        String[] cmd = textPane.getText().replace("\r", "").split("\n");
        DefaultStyledDocument doc = new DefaultStyledDocument();
        // The pane gets a new document, so listeners registered on the old document see no further
        // changes.
        textPane.setDocument(doc);

        StyleContext styleContext = new StyleContext();
        
        for (int i = cmd.length -1; i >= 0; i--) {
                Color color = null;
                // A lineNumber outside 0..cmd.length-1 leaves every line black.
                if (i == lineNumber) {
                    color = Color.BLUE;
                } else {
                    color = Color.BLACK;
                }
                Style style = styleContext.addStyle("", null);
                StyleConstants.setForeground(style, color);
                try {
                    doc.insertString(0, cmd[i] + "\n", style);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ScriptHighlighter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
    }

    /*
     * Highlights the line with the given (one-based) number using the text pane highlighter
     */
    public static void highlightProgramLine2(JTextPane textPane, int lineNumber) {
        Highlighter h = textPane.getHighlighter();
        // Existing marks are cleared first, so a lineNumber of 0 or below only clears.
        h.removeAllHighlights();

        // Parse code text
        if (lineNumber > 0) {
            lineNumber--;
            String[] cmd = textPane.getText().replace("\r", "").split("\n");

            int pos = 0;
            for (int i = 0; i < cmd.length; i++) {
                if (i == lineNumber) {
                    try {
                        h.addHighlight(pos, pos + cmd[i].length(), DefaultHighlighter.DefaultPainter);
                        // Moving the caret to the start of the line scrolls it into view.
                        textPane.setCaretPosition(pos);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                pos += cmd[i].length() + 1;
            }
        }
    }
}
