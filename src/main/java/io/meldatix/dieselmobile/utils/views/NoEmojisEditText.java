package io.meldatix.dieselmobile.utils.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

/**
 * Edit text that drops emoji characters, whether typed, pasted or set from code. Other symbols,
 * such as №, © or °, are kept.
 */
public class NoEmojisEditText extends AppCompatEditText {

    public NoEmojisEditText(Context context) {
        super(context);
        addEmojiFilter();
    }

    public NoEmojisEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addEmojiFilter();
    }

    public NoEmojisEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addEmojiFilter();
    }

    /**
     * Sets the text without its emoji; null gives an empty field.
     */
    public void setFilteredText(String text) {
        setText(text == null ? "" : removeEmojis(text));
    }

    /**
     * Added after the filters from the layout, such as maxLength, so those still apply.
     */
    private void addEmojiFilter() {
        InputFilter[] filters = getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence part = source.subSequence(start, end);
                String filtered = removeEmojis(part.toString());
                // null keeps the input as it is, spans included.
                return filtered.length() == part.length() ? null : filtered;
            }
        };
        setFilters(newFilters);
    }

    private static String removeEmojis(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (!isEmoji(codePoint)) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)   // emoticons, pictographs, flags, cards
                || (codePoint >= 0x2600 && codePoint <= 0x27BF) // miscellaneous symbols, dingbats
                || codePoint == 0x231A || codePoint == 0x231B || codePoint == 0x2328 || codePoint == 0x23CF // ⌚ ⌛ ⌨ ⏏
                || (codePoint >= 0x23E9 && codePoint <= 0x23F3) || (codePoint >= 0x23F8 && codePoint <= 0x23FA) // ⏩ ... ⏳, ⏸ ⏹ ⏺
                || (codePoint >= 0x2B05 && codePoint <= 0x2B07) || codePoint == 0x2B1B || codePoint == 0x2B1C // ⬅ ⬆ ⬇ ⬛ ⬜
                || codePoint == 0x2B50 || codePoint == 0x2B55 // ⭐ ⭕
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F) // flag tag characters
                || codePoint == 0x200D  // zero-width joiner inside emoji sequences
                || codePoint == 0xFE0F  // emoji presentation selector
                || codePoint == 0x20E3  // keycap
                || codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299;
    }
}
