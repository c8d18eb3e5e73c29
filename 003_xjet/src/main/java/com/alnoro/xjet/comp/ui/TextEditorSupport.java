/*
 * Supplies keyboard and mouse editing for a TextEditor and registers itself as both kinds of
 * listener in the constructor. It owns the cursor position, the editing flag and a selection held
 * as substring bounds, with -1 meaning none. Each edit builds a new string and passes it to
 * editor.updateText. onDraw must be called every frame, because it drives key repeat and keeps the
 * cursor visible while a key is held.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.subsys.ui.XJetWindow;
import com.alnoro.xjet.util.ClipboardUtils;

import javax.vecmath.Point2f;

public class TextEditorSupport implements KeyListener, MouseListener {

	// Virtual key codes
	private static final char VK_BACK_SPACE = '\b';
	private static final char VK_SHIFT = 0x10;
	private static final char VK_CONTROL = 0x11;
	private static final char VK_ALT = 0x12;
	private static final char VK_ESCAPE = 0x1b;
	private static final char VK_END = 0x23;
	private static final char VK_HOME = 0x24;
	private static final char VK_LEFT = 0x25;
	private static final char VK_RIGHT = 0x27;
	private static final char VK_DELETE = 0x2e;
	private static final char VK_C = 'C';
	private static final char VK_V = 'V';

	// Modifier flags
	private static final int SHIFT_DOWN_MASK = 1;
	private static final int CTRL_DOWN_MASK = 4;

	private TextEditor editor;

	/**
	 * Stores the typed character, so a key reported with character 0 counts as not held and never
	 * repeats. keyReleased and releaseKeys clear it.
	 */
	private char pressedKey = 0;
	private int pressedFlags = -1;
	private char pressedVirtualKey = 0;
	private int repeatIdx = 0;
	private long repeatTime = 0;
	private int selectionStart = -1;
	private int selectionEnd = -1;
	private int cursorPos = 0;
	private int dragStartPos = 0;
	/**
	 * A press less than 200 ms after the last release selects all. Because this starts at 0, the
	 * first press never counts.
	 */
	private long mouseReleaseTime;
	/**
	 * showCursor measures the blink phase from this time, so key activity restarts the cursor in
	 * its visible half.
	 */
	private long cursorDrawTrigger = 0;

	private boolean editing = false;

	public TextEditorSupport(TextEditor editor) {
		this.editor = editor;
		editor.addKeyListener(this);
		editor.addMouseListener(this);
	}

	public void onDraw() {
		// Example: a key pressed at t=0 and an onDraw call at t=510 repeats once, since 510 > 500
		// with repeatIdx 0, and sets repeatTime to 510. The next repeat needs a call after t=590,
		// since the 80 ms interval now applies.
		if (pressedKey != 0) {
			long currTime = System.currentTimeMillis();
			long dt = currTime - repeatTime;
			//repeat?
			if ((repeatIdx == 0 && dt > 500) || (repeatIdx > 0 && dt > 80)) {
				processKey(pressedKey, pressedFlags, pressedVirtualKey);
				repeatTime = currTime;
				repeatIdx++;
			}
			cursorDrawTrigger = currTime;
		}
	}

	@Override
	public boolean keyPressed(char aChar, int modifierFlags, char virtualKey) {
		pressedKey = aChar;
		pressedFlags = modifierFlags;
		pressedVirtualKey = virtualKey;
		repeatIdx = 0;
		// Restarting the clock here makes the first repeat delay count from the press. The key is
		// then handled once straight away.
		repeatTime = System.currentTimeMillis();
		return processKey(aChar, modifierFlags, virtualKey);
	}

	private boolean processKey(char aChar, int modifierFlags, char virtualKey) {
		// A disabled editor, or one not in editing mode, returns false so the key is not consumed.
		// In editing mode every key is consumed, even a modifier on its own.
		if (!editor.isEnabled())
			return false;

		if (editor.isEditing()) {
			cursorDrawTrigger = System.currentTimeMillis();

			String text = editor.getText();
			// Shift with an arrow compares against this to tell which end of the selection the
			// cursor was on.
			int oldCursorPos = cursorPos;
			switch (virtualKey) {
				// Cancel
				case VK_ESCAPE:
					editor.fireSimpleEvent(BaseTextEditor.EVENT_CANCELED, editor.getText());
					editor.setEditing(false);
					break;

				// Modifier keys alone do nothing
				case VK_SHIFT:
				case VK_CONTROL:
				case VK_ALT:
					break;

				// Delete
				case VK_DELETE:
					// Delete key
					if (selectionStart != -1) {
						// Remove the selection
						text = text.substring(0, selectionStart) + text.substring(selectionEnd);
						cursorPos = selectionStart;
						selectionEnd = -1;
						selectionStart = -1;
						editor.updateText(text);
					} else if (cursorPos == text.length())
						break;
					else {
						// Removes the character after the cursor without moving it: "abc" with the
						// cursor at 1 becomes "ac", with the cursor still at 1.
						text = text.substring(0, cursorPos) + text.substring(cursorPos + 1);
						editor.updateText(text);
					}

					break;

				// Backspace
				case VK_BACK_SPACE:
					if (selectionStart != -1) {
						// Remove the selection
						text = text.substring(0, selectionStart) + text.substring(selectionEnd);
						cursorPos = selectionStart;
						selectionEnd = -1;
						selectionStart = -1;
						editor.updateText(text);
					} else if (cursorPos == 0)
						break;
					else {
						// Remove character
						cursorPos--;
						// The cursor has already moved back, so this removes the character before
						// the old position: "abc" at 2 becomes "ac" at 1.
						text = text.substring(0, cursorPos) + text.substring(cursorPos + 1);
						editor.updateText(text);
					}
					break;

				// Move to beginning
				case VK_HOME:
					cursorPos = 0;
					editor.cursorPosUpdated();
					break;

				// Move to end
				case VK_END:
					cursorPos = text.length();
					editor.cursorPosUpdated();
					break;

				// Move left
				case VK_LEFT:
					cursorPos--;
					cursorPos = Math.max(0, cursorPos);
					// Trace with no selection and the cursor at 3: the cursor goes to 2 and the
					// selection becomes 2 to 3. A second press leaves the end at 3 and moves the
					// start to 1.
					if ((modifierFlags & SHIFT_DOWN_MASK) > 0) {
						// select text: the end the cursor was at follows it, the other stays
						if (selectionStart < selectionEnd && selectionEnd == oldCursorPos)
							selectionEnd = cursorPos;
						else {
							if (selectionStart == -1)
								selectionEnd = cursorPos + 1;
							selectionStart = cursorPos;
						}
					}
					editor.cursorPosUpdated();
					break;

				// Move right
				case VK_RIGHT:
					cursorPos++;
					cursorPos = Math.min(cursorPos, text.length());
					// Trace with no selection and the cursor at 1: the cursor goes to 2 and the
					// selection becomes 1 to 2.
					if ((modifierFlags & SHIFT_DOWN_MASK) > 0) {
						// select text: the end the cursor was at follows it, the other stays
						if (selectionStart < selectionEnd && selectionStart == oldCursorPos)
							selectionStart = cursorPos;
						else {
							if (selectionStart == -1)
								selectionStart = cursorPos - 1;

							selectionEnd = cursorPos;
						}
					}
					editor.cursorPosUpdated();
					break;

				// Paste
				// Paste from system clipboard
				case VK_V:
					// A null clipboard leaves the text unchanged, though the key still counts as
					// consumed. Otherwise the paste event carries the pasted string and fires
					// after updateText.
					if ((modifierFlags & CTRL_DOWN_MASK) > 0) {
						String clipboard = ClipboardUtils.getClipboard();
						if (clipboard != null) {
							int pastedLength = clipboard.length();
							// The cursor advances first, so cursorPos - pastedLength is the old
							// cursor. Example: "abcd" at 2, pasting "XY", gives "abXYcd" with the
							// cursor at 4.
							cursorPos += pastedLength;

							// Add to text
							text = text.substring(0, cursorPos - pastedLength) + clipboard + text.substring(cursorPos - pastedLength);
							editor.updateText(text);

							editor.fireEvent(new SimpleEvent(BaseTextEditor.EVENT_PASTE, clipboard));
						}
						break;
					}
					// without control the key is typed as a character

				// Copy
				// Copy to system clipboard
				case VK_C:
					// Copies only the selected range, and copies nothing when there is no
					// selection. A plain V also arrives here, fails this test as well, and falls
					// through into default.
					if ((modifierFlags & CTRL_DOWN_MASK) > 0) {
						if (selectionStart != -1)
							ClipboardUtils.setClipboard(text.substring(selectionStart, selectionEnd));
						break;
					}
					// without control the key is typed as a character

				default:
					// Enter
					if (aChar == '\r') {
						editor.fireSimpleEvent(BaseTextEditor.EVENT_CONFIRMED, text);
						editor.setEditing(false);

					} else {
						// Insert typed character
						if (selectionStart == -1) {
							// Example: "ac" with the cursor at 1 and 'b' typed gives "abc" with
							// the cursor at 2.
							cursorPos++;
							text = text.substring(0, cursorPos - 1) + aChar + text.substring(cursorPos - 1);
							editor.updateText(text);

						} else {
							// Typing over a selection replaces it: "abcd" with the selection 1 to
							// 3 and 'X' typed gives "aXd" with the cursor at 2.
							cursorPos = selectionStart + 1;
							text = text.substring(0, selectionStart) + aChar + text.substring(selectionEnd);
							selectionEnd = -1;
							selectionStart = -1;
							editor.updateText(text);
						}
					}
					break;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean keyReleased(char aChar, int modifierFlags, char virtualKey) {
		// Clears the held key whichever key is released, which stops repeating, and always reports
		// the event as consumed.
		pressedKey = 0;
		return true;
	}

	@Override
	public boolean mousePressed(Point2f position, Point2f relative, MouseButton button) {
		if (button == MouseButton.RIGHT)
			return true;

		cursorPos = editor.mouseToTextPos(position);
		dragStartPos = cursorPos;

		if (!editor.isEditing())
			editor.setEditing(true);

		XJetWindow.getCurrentWindow().takeKeyboardFocus();

		// A second press soon after a release selects the whole text; any other press clears the
		// selection.
		if (System.currentTimeMillis() - mouseReleaseTime < 200) {
			selectionStart = 0;
			selectionEnd = editor.getText().length();

		} else {
			selectionEnd = -1;
			selectionStart = -1;
		}

		return true;
	}

	@Override
	public boolean mouseReleased(Point2f position, Point2f relative, MouseButton button) {
		mouseReleaseTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public boolean mouseDragged(Point2f position, Point2f relative, MouseButton button) {
		cursorPos = editor.mouseToTextPos(position);

		// The selection runs in order between the anchor and the mouse: an anchor at 5 dragged to
		// 2 gives 2 to 5. Returning to the anchor clears the selection.
		if (cursorPos != dragStartPos) {
			selectionStart = Math.min(cursorPos, dragStartPos);
			selectionEnd = Math.max(cursorPos, dragStartPos);
		} else {
			selectionEnd = -1;
			selectionStart = -1;
		}

		return true;
	}

	@Override
	public void mouseMoved(Point2f position, Point2f relative) {
	}

	@Override
	public void mouseEntered(Point2f position, Point2f relative) {
	}

	@Override
	public void mouseLeft(Point2f position, Point2f relative) {
	}

	@Override
	public boolean mouseWheel(Point2f position, Point2f relative, MouseWheel wheel, int amount) {
		return true;
	}

	void setSelection(int start, int end) {
		selectionStart = start;
		selectionEnd = end;
	}

	int getSelectionStart() {
		return selectionStart;
	}

	int getSelectionEnd() {
		return selectionEnd;
	}

	void setCursorPos(int cursorPos) {
		this.cursorPos = cursorPos;
	}

	int getCursorPos() {
		return cursorPos;
	}

	boolean showCursor() {
		// The cursor is visible during the first 500 ms of each second since the last trigger:
		// 1200 ms later gives 200, shown, and 1700 ms later gives 700, hidden.
		return (System.currentTimeMillis() - cursorDrawTrigger) % 1000 < 500;
	}

	void releaseKeys() {
		pressedKey = 0;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		// Returning early on an unchanged value means the editing event fires only on a real
		// change. Leaving editing drops the selection, and releasing keys stops a held key from
		// repeating afterwards.
		if (editing == this.editing)
			return;
		this.editing = editing;
		editor.fireSimpleEvent(BaseTextEditor.EVENT_EDITING, editing);

		if (!this.editing)
			setSelection(-1, -1);

		releaseKeys();
	}
}
