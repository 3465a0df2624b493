/*
 * EditText that undoes any pasted or composed insertion of two or more characters that contains a
 * character outside the ranges allowed by isAllowedChar. beforeTextChanged saves the current text
 * and cursor end. onTextChanged then checks the inserted slice with containsEmoji and, on a hit,
 * shows a toast, restores the saved text and moves the cursor to the end. ignoreChange makes the
 * change caused by that restore skip both the snapshot and the check once.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

public class ContainsEmojiEditText extends EditText {
	private int selectionPos;
	private String lastText;
	private Context context;
	/**
	 * Set just before setText(lastText) so the resulting callbacks neither overwrite the snapshot
	 * nor re-check it; onTextChanged clears it again.
	 */
	private boolean ignoreChange;
	
	public ContainsEmojiEditText(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public ContainsEmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ContainsEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init(){
		selectionPos = this.getSelectionEnd();
		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!ignoreChange){
					// Only pure insertions of at least two characters are checked, so a single
					// typed character is never inspected; a surrogate pair counts as two chars.
					if (before == 0 && count >= 2) {//表情判断
						// The slice starts at the cursor saved in beforeTextChanged, not at the
						// start argument, so it assumes the insertion happened at the cursor.
						CharSequence input = s.subSequence(selectionPos,
								selectionPos + count);
						if (containsEmoji(input
								.toString())) {
							ignoreChange = true;
							Toast.makeText(context,
									 "不支持输入Emoji表情符号", Toast.LENGTH_SHORT)
									.show();
							setText(lastText);
							CharSequence text = getText();
							if (text instanceof Spannable) {
								Spannable spanText = (Spannable) text;
								// After the undo the cursor goes to the end of the text, not back
								// to where it was.
								Selection.setSelection(spanText, text.length());

							}
						}
					}
				}else{
					ignoreChange = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(!ignoreChange){
					selectionPos = getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	public static boolean containsEmoji(String source) {
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (!isAllowedChar(codePoint)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * The surrogate range D800 to DFFF is excluded, so any half of a surrogate pair fails. For
	 * example, "a" followed by a surrogate pair fails at index 1 and containsEmoji returns true;
	 * control characters other than tab, LF, CR and 0 also fail.
	 */
	private static boolean isAllowedChar(char c) {
		return (c == 0x0)
				|| (c == 0x9)
				|| (c == 0xA)
				|| (c == 0xD)
				|| ((c >= 0x20) && (c <= 0xD7FF))
				|| ((c >= 0xE000) && (c <= 0xFFFD))
				|| ((c >= 0x10000) && (c <= 0x10FFFF));
	}
}
