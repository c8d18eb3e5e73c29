/*
 * Text component with a flag for splitting words.
 */
package com.alnoro.xjet.comp.ui;

public interface TextArea extends TextComponent {

	public boolean isSplitWords();

	public void setSplitWords(boolean splitWords);
}
