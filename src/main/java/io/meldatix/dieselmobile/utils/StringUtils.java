/*
 * Builds styled text for TextViews. The spannable helpers wrap the text in a SpannableString and
 * mark every non-overlapping occurrence of a literal substring with colour, bold, size, underline
 * or click spans, scanning left to right and resuming just past each match. okonch picks a word
 * form for a count. addEmojiSpan scans a view's own text for emoji names and attaches image spans
 * asynchronously as Glide delivers each image. The start/stop helpers toggle animation on the GIF
 * spans already present in a view.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;

public class StringUtils {

    /**
     * Picks one of up to three word forms for a count. With two forms, only exactly 1 takes the
     * first. With three or more (extras ignored), a tens digit of 1 gives forms[2] (11, 12, 114).
     * Otherwise a units digit of 1 gives forms[0] (1, 21), units 2 to 4 give forms[1] (3, 42), and
     * the rest give forms[2] (5, 20). Negative counts always end in forms[2], because truncating
     * division leaves a units digit between -9 and 0.
     */
    public static String okonch(int number, String... forms) {
        if (forms.length == 0) return "";
        if (forms.length == 1) return forms[0];
        if (forms.length == 2) {
            if (number == 1) {
                return forms[0];
            }
            return forms[1];
        }

        int count_mod = number / 10;
        count_mod = count_mod - (count_mod / 10 ) * 10;//tens digit

        if (count_mod == 1) { return forms[2]; }

        int count_1 = number - (number / 10) * 10;//as %10
        if (count_1 == 1) { return forms[0]; }
        if (count_1 >= 2 && count_1 <= 4) { return forms[1]; }
        return forms[2];
    }

    public static SpannableString attentionSpannable(Context context, CharSequence text, String holder) {
        SpannableString spannableString = SpannableString.valueOf(text);
        // An empty holder is returned unstyled: indexOf with an empty string matches at the search
        // start every time, so the loop below would never end.
        if (holder.isEmpty()) {
            return spannableString;
        }
        int firstSubStringIndex = 0;
        int lastIndex = 0;
        do {
            firstSubStringIndex = text.toString().indexOf(holder, lastIndex);
            if (firstSubStringIndex != -1) {
                // Matching text gets the app's text colour plus bold; each occurrence receives new
                // span objects, since one span instance can only cover one range of a Spannable.
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColor)), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming after the match end keeps occurrences from overlapping: in "aaaa" with
                // holder "aa", only positions 0 and 2 are styled.
                lastIndex = firstSubStringIndex + holder.length();
            }
        } while (firstSubStringIndex != -1);
        return spannableString;
    }

    /**
     * Marks every occurrence of each search word, ignoring case, with red text on a yellow
     * background. Each word is searched on its own from the start of the text, so overlapping
     * words stack their spans. Empty words are skipped, since an empty search string would match
     * forever at the same index.
     */
    public static SpannableString highLightSearchingWords(Context context, String[] searchWords, CharSequence text) {
        SpannableString spannableString = SpannableString.valueOf(text);
        int firstSubStringIndex = 0;
        int lastIndex = 0;
        for (String word : searchWords) {
            if (word.isEmpty()) {
                continue;
            }
            lastIndex = 0;
            do {
                firstSubStringIndex = text.toString().toLowerCase().indexOf(word.toLowerCase(), lastIndex);
                if (firstSubStringIndex != -1) {
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red)), firstSubStringIndex, firstSubStringIndex + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.yellow)), firstSubStringIndex, firstSubStringIndex + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lastIndex = firstSubStringIndex + word.length();
                }
            } while (firstSubStringIndex != -1);

        }
        return spannableString;
    }

    /**
     * Bold-only variant of the same scan; it needs no Context because no colour resource is read.
     */
    public static SpannableString nameSpannable(CharSequence text, String holder) {
        SpannableString spannableString = SpannableString.valueOf(text);
        if (holder.isEmpty()) {
            return spannableString;
        }
        int firstSubStringIndex = 0;
        int lastIndex = 0;
        do {
            firstSubStringIndex = text.toString().indexOf(holder, lastIndex);
            if (firstSubStringIndex != -1) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastIndex = firstSubStringIndex + holder.length();
            }
        } while (firstSubStringIndex != -1);
        return spannableString;
    }

    /**
     * Turns each holder occurrence into an underlined link, coloured with urlHighlightColor, that
     * opens url with ACTION_VIEW. Taps only reach a ClickableSpan when the TextView has a movement
     * method that dispatches them.
     */
    public static SpannableString urlSpannable(final Context context, CharSequence text, final String url, String holder) {
        SpannableString spannableString = SpannableString.valueOf(text);
        Log.d("StringUtils", "urlSpannable text:_" + text + "_url:_" + url + "_holder:_" + holder);
        // Same empty-holder guard as attentionSpannable; the log line above runs first, so empty
        // holders are logged too.
        if (holder.isEmpty()) {
            return spannableString;
        }
        int firstSubStringIndex = 0;
        int lastIndex = 0;
        do {
            firstSubStringIndex = text.toString().indexOf(holder, lastIndex);
            if (firstSubStringIndex != -1) {
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Log.d("StringUtils", "onClick: " + url);
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url)));
                        }
                    }
                }, firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.urlHighlightColor)), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastIndex = firstSubStringIndex + holder.length();
            }
        } while (firstSubStringIndex != -1);
        return spannableString;
    }

    /**
     * Enlarges each holder occurrence to 18 dp (the true flag makes the size density-independent)
     * and makes it heavier: the medium sans-serif family from Lollipop on, plain bold before that.
     */
    public static SpannableString themeTitleSpannable(CharSequence title, String holder) {
        SpannableString spannableString = SpannableString.valueOf(title);
        if (holder.isEmpty()) {
            return spannableString;
        }
        int firstSubStringIndex = 0;
        int lastTopicTitleIndex = 0;
        do {
            firstSubStringIndex = title.toString().indexOf(holder, lastTopicTitleIndex);
            if (firstSubStringIndex != -1) {
                spannableString.setSpan(new AbsoluteSizeSpan(18, true), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    spannableString.setSpan(new TypefaceSpan("sans-serif-medium"), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                lastTopicTitleIndex = firstSubStringIndex + holder.length();
            }
        } while (firstSubStringIndex != -1);
        return spannableString;
    }

    /**
     * Like urlSpannable, but a tap runs callback.onCall instead of starting an activity; the same
     * link colour and underline are applied.
     */
    public static SpannableString clickSpannable(Context context, CharSequence text, String holder, final SimpleCallback callback) {
        SpannableString spannableString = SpannableString.valueOf(text);
        if (holder.isEmpty()) {
            return spannableString;
        }
        int firstSubStringIndex = 0;
        int lastIndex = 0;
        do {
            firstSubStringIndex = text.toString().indexOf(holder, lastIndex);
            if (firstSubStringIndex != -1) {
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        callback.onCall();
                    }
                }, firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.urlHighlightColor)), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), firstSubStringIndex, firstSubStringIndex + holder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastIndex = firstSubStringIndex + holder.length();
            }
        } while (firstSubStringIndex != -1);
        return spannableString;
    }

    /**
     * Replaces emoji names in a TextView's current text with images loaded through Glide. Names
     * are tried in the order of DieselEmoji.emojis, each from the start of the text, and every
     * accepted match starts its own load. No span is set during the scan. Each Glide callback adds
     * one span to the shared spannableString and sets it on the view again, so spans accumulate as
     * images arrive, in whatever order they finish.
     */
    public static void addEmojiSpan(final TextView textView) {
        final SpannableString spannableString = SpannableString.valueOf(textView.getText());
        boolean addedGif = false;
        int firstSubStringIndex = 0;
        int lastIndex = 0;
        for (final DieselEmoji dieselEmoji : DieselEmoji.emojis) {
            if (dieselEmoji.name.isEmpty()) {
               continue;
            }
            lastIndex = 0;
            do {
                firstSubStringIndex = textView.getText().toString().indexOf(dieselEmoji.name, lastIndex);
                if (firstSubStringIndex != -1) {
                    // matchStart is a final copy because the anonymous targets below capture it
                    // after firstSubStringIndex has moved on.
                    final int matchStart = firstSubStringIndex;
                    // skip matches glued to a letter or digit on either side
                    if ((matchStart != 0 && ("" + spannableString.charAt(matchStart - 1)).matches("[a-zA-Z0-9]")) ||
                        (dieselEmoji.name.length() + matchStart != textView.getText().length() && ("" + textView.getText().charAt(matchStart + dieselEmoji.name.length())).matches("[a-zA-Z0-9]"))) {
                        // continue in a do-while jumps to the loop condition, which is still true
                        // here, so the search resumes just past the rejected match; a name found
                        // at index 5 with a letter at index 4 is passed over this way.
                        lastIndex = matchStart + dieselEmoji.name.length();
                        continue;
                    }
                    // A GIF entry loads as an animated GIF; every other type loads as a static bitmap.
                    if (dieselEmoji.type == DieselEmoji.GIF) {
                        addedGif = true;
                        Glide.with(textView.getContext())
                                .load(dieselEmoji.path)
                                .asGif()
                                .placeholder(dieselEmoji.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(new SimpleTarget<GifDrawable>() {
                                    @Override
                                    public void onResourceReady(GifDrawable resource, GlideAnimation<? super GifDrawable> glideAnimation) {
                                        // The span is applied when the image arrives; if the view
                                        // has been given other text since the scan, it is dropped.
                                        if (!textView.getText().toString().equals(spannableString.toString())) return;
                                        spannableString.setSpan(new GifSpan(textView, resource), matchStart, matchStart + dieselEmoji.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        textView.setText(spannableString);
                                    }
                                });
                    } else {
                        Glide.with(textView.getContext())
                                .load(dieselEmoji.path).asBitmap()
                                .placeholder(dieselEmoji.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Same guard as the GIF branch. The check compares
                                        // characters only, so a view reset to identical text still
                                        // takes the span.
                                        if (!textView.getText().toString().equals(spannableString.toString())) return;
                                        spannableString.setSpan(new ImageSpan(textView.getContext(), bitmap), matchStart, matchStart + dieselEmoji.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        textView.setText(spannableString);
                                    }
                                });
                    }
                    // firstSubStringIndex still equals matchStart here; advancing past the name
                    // keeps matches of one emoji from overlapping.
                    lastIndex = firstSubStringIndex + dieselEmoji.name.length();
                }
            } while (firstSubStringIndex != -1);
        }

        // addedGif is true as soon as any GIF load was started, even if none has finished yet.
        ClickableMovementMethod link = new ClickableMovementMethod(textView, addedGif);
        textView.setMovementMethod(link);
    }

    /**
     * Stops every GifSpan across the whole text. Nothing happens for a null view, or for text that
     * is neither a SpannableString nor a SpannableStringBuilder, so other Spanned types are left
     * alone.
     */
    public static void stopAnimateEmojiSpan(TextView textView) {
        if (textView != null && (textView.getText() instanceof SpannableString || textView.getText() instanceof SpannableStringBuilder)) {
            GifSpan[] gifSpans;
            if (textView.getText() instanceof SpannableString) {
                SpannableString spannableString = (SpannableString) textView.getText();
                gifSpans = spannableString.getSpans(0, textView.getText().length(), GifSpan.class);
            } else {
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) textView.getText();
                gifSpans = spannableStringBuilder.getSpans(0, textView.getText().length(), GifSpan.class);
            }
            for (GifSpan gifSpan : gifSpans) {
                gifSpan.stopAnimating();
            }
        }
    }

    /**
     * Counterpart of stopAnimateEmojiSpan with the same type checks, restarting each GifSpan
     * found.
     */
    public static void startAnimateEmojiSpan(TextView textView) {
        if (textView != null && (textView.getText() instanceof SpannableString || textView.getText() instanceof SpannableStringBuilder)) {
            GifSpan[] gifSpans;
            if (textView.getText() instanceof SpannableString) {
                SpannableString spannableString = (SpannableString) textView.getText();
                gifSpans = spannableString.getSpans(0, textView.getText().length(), GifSpan.class);
            } else {
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) textView.getText();
                gifSpans = spannableStringBuilder.getSpans(0, textView.getText().length(), GifSpan.class);
            }
            for (GifSpan gifSpan : gifSpans) {
                gifSpan.startAnimating();
            }
        }
    }
}
