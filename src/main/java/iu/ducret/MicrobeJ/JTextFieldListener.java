/*
 * Checks a text field as the user types by tinting its background. Each insertion or removal
 * re-checks the whole text against the current regular expression, painting white on a full match
 * and pale red otherwise. Checking is on only if the rule given at construction is non-empty.
 * setRule swaps the pattern later without changing that flag.
 */
package iu.ducret.MicrobeJ;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JTextFieldListener implements DocumentListener {

    public final JTextField target;
    public String regex;
    public boolean active;
    private final Color wrong;
    private final Color good;
    public static final String ALPHANUMERIC = "[A-Za-z0-9_;.-]+";
    /**
     * Matches "-3.5" and "12." but not ".5", because a digit must come before the point.
     */
    public static final String NUMBER = "[-]{0,1}[0-9]+[.]{0,1}[0-9]*";
    public static final String RANGE = "[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*[-]{1}[-]{0,1}[a-z0-9]+[.]{0,1}[0-9]*";
    public static final String CRITERIA = "[A-Za-z0-9_;+-/<>=.]+";
    public static final String INTEGER = "[-]{0,1}[0-9]*";
    
    public JTextFieldListener(JTextField target,String regex) {
        this.target = target;
        this.regex = regex;
        this.active = regex.length() > 0;
        this.wrong = new Color(255,204,204);
        this.good = Color.white;
    }
    
    public void setRule(String regex) {
        this.regex = regex;
    }
    
    private void updateData() {
        String data = target.getText();
        
        if (active) {
            if (data.matches(regex)) {
                target.setBackground(good);
            } else {
                // An empty field counts as valid only under the ALPHANUMERIC rule, whose +
                // otherwise needs at least one character.
                if (regex.equals(ALPHANUMERIC) && (data.length() == 0)) {
                    target.setBackground(good);
                } else
                target.setBackground(wrong);
            }
        } else
            target.setBackground(good);
            
    }
    
    public void changedUpdate(DocumentEvent e) {
        
    }

    public void insertUpdate(DocumentEvent e) {
        updateData();
    }

    public void removeUpdate(DocumentEvent e) {
        updateData();
    }


}
