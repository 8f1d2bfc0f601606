/*
 * A Swing text field whose document completes the word being typed after the last separator
 * character. When text is appended at the end while completion is active, the fragment after the
 * last separator plus the new text is matched against the entries in order. The whole content
 * becomes the earlier text plus the first matching entry, and the added tail is selected so that
 * further typing overwrites it. setText switches completion off, and replaceSelection sends typed
 * input through the document's replace so that it goes through completion.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that auto-completes the last separated word from a list of entries.
 */
public class AutoTextField extends JTextField {

	/**
	 * Searched in order by getMatch; setDataList never leaves it null.
	 */
	private List dataList;
	private boolean isCaseSensitive = true;
	private Character[] separators;
	/**
	 * When false, insertString inserts text unchanged with no completion.
	 */
	private boolean active;

	public AutoTextField() {
		this(null, new Character[] { ' ' });
	}

	public AutoTextField(Character[] separators) {
		this(null, separators);
	}

	public AutoTextField(List data, Character[] separators) {
		this.separators = separators;
		active = true;
		setDataList(data);
		init();
	}

	private void init() {
		setDocument(new AutoDocument(this));
	}

	public void setText(String text) {
		// Cleared so programmatic text is inserted literally, then restored.
		active = false;
		super.setText(text);
		active = true;

	}

	/**
	 * Returns the first entry whose toString starts with text, e.g. entries ["apple","apricot"]
	 * and "ap" give "apple"; null when none match or the list is empty.
	 */
	private String getMatch(String text) {
		String match = null;
		for (int i = 0; i < dataList.size(); i++) {
			match = dataList.get(i).toString();
			if (match != null) {
				if (!isCaseSensitive && match.toLowerCase().startsWith(text.toLowerCase()))
					return match;
				else if (isCaseSensitive && match.startsWith(text))
					return match;
			}
		}
		return null;
	}

	// index just after the last separator, or 0 if there is none
	private int getlastIndexSeparator(String s) {
		int l = 0;
		for (char c : separators)
			l = Math.max(s.lastIndexOf(c), l);
		return l <= 0 ? 0 : l + 1;
	}

	public void replaceSelection(String content) {
		AutoDocument doc = (AutoDocument) getDocument();
		if (doc != null) {
			try {
				// Min and max of dot and mark cover a selection made in either direction.
				int start = Math.min(getCaret().getDot(), getCaret().getMark());
				int end = Math.max(getCaret().getDot(), getCaret().getMark());
				doc.replace(start, end - start, content, null);
			} catch (Exception e) {
			}
		}
	}

	class AutoDocument extends PlainDocument {

		AutoTextField textField;

		public AutoDocument(AutoTextField atf) {
			this.textField = atf;
		}

		public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			// Calls super.remove, bypassing this class's remove override, before insertString
			// applies completion.
			super.remove(offset, length);
			insertString(offset, text, attrs);

		}

		public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
			if (text == null || "".equals(text))
				return;
			if (textField.active) {
				String match = null;
				// Only appending at the end completes; inserts elsewhere are literal.
				if (offset == getLength()) {
					// Example: content "foo ba" with separator ' ' and typed "r": l is 4, prefix
					// "foo ", suffix "ba", and a match "barley" for "bar" yields "foo barley".
					int l = getlastIndexSeparator(getText(0, offset));
					String prefix = l > 1 ? getText(0, l) : "";
					String suffix = l < offset ? getText(l, offset - l) : "";
					match = getMatch(suffix + text);
					match = match != null ? prefix + match : match;
				}
				if (match != null) {
					// Selection starts just after the typed text, e.g. offset 6 with "r" selects
					// from 7, the added "ley".
					int endOffset = offset + text.length() - 1;
					super.remove(0, getLength());
					super.insertString(0, match, attr);
					setSelectionStart(endOffset + 1);
					setSelectionEnd(getLength());
				} else
					super.insertString(offset, text, attr);
			} else
				super.insertString(offset, text, attr);
		}

		public void remove(int offset, int len) throws BadLocationException {
			int selectionStart = getSelectionStart();
			if (selectionStart > 0)
				selectionStart--;
			super.remove(offset, len);
		}
	}

	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}

	public void setCaseSensitive(boolean value) {
		isCaseSensitive = value;
	}

	public List getDataList() {
		return dataList;
	}

	public final void set(List data, Character[] separators) {
		setDataList(data);
		this.separators = separators;
	}

	public final void setDataList(List data) {
		// A null list becomes empty so getMatch can iterate it.
		dataList = data != null ? data : new ArrayList();
	}
}
