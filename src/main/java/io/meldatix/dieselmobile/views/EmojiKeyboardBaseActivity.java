/*
 * Lets a subclass's screen switch between the system soft keyboard and an emoji grid panel added
 * to its layout. A subclass must call setUpKeyboards after setting its content view. That call
 * finds the root and toggle views, builds the RecyclerView panel and registers the keyboard
 * visibility listener. keyboardState is shared by the toggle button, the visibility listener, back
 * handling and onPause, and updateKeyboardToggleIcon turns it into the icon and panel visibility.
 * The panel is resized to the measured keyboard height, and emoji taps arrive in onCall, which
 * inserts them into the focused or last remembered EditText.
 */
package io.meldatix.dieselmobile.views;

import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.DieselEmojiAdapter;
import io.meldatix.dieselmobile.interfaces.KeyboardInterface;
import io.meldatix.dieselmobile.interfaces.SimpleTempCallback;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public abstract class EmojiKeyboardBaseActivity extends BaseActivity implements SimpleTempCallback<String> {

    /**
     * Current input mode; each handler that changes it then calls updateKeyboardToggleIcon so the
     * icon and panel follow.
     */
    public KeyboardState keyboardState = KeyboardState.HIDDEN;
    ViewGroup rootLayout;
    ImageView keyboardToggle;
    RecyclerView emojisPanel;
    /**
     * defaultEmojiHeight sizes the panel until calcKeyboardHeight measures the real keyboard.
     * keyboardHeight first holds the baseline offset and then the keyboard height, and
     * keyboardHasSet stops the listener from remeasuring once it is known.
     */
    int defaultEmojiHeight;
    int keyboardHeight;
    boolean keyboardHasSet;
    /**
     * EditText that regains focus and receives emoji after the soft keyboard has been closed.
     */
    EditText focusedEditText;
    KeyboardInterface keyboardInterface;
    Animation slideUp;
    /**
     * Created with the activity on the main thread, so the delayed runnable touches views on that
     * thread.
     */
    Handler emojiHandler = new Handler();
    Runnable showEmojiRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable runs 300 ms after posting, so it checks that the activity is still
            // alive before touching the panel.
            if (!isDestroyed() && !isFinishing()) {
                emojisPanel.setVisibility(View.VISIBLE);
                emojisPanel.startAnimation(slideUp);
            }
        }
    };

    /**
     * Stores the show/hide listener before delegating, so it is in place when the visibility
     * listener is registered.
     */
    public void setUpKeyboards(@IdRes int rootLayoutId, @IdRes int keyboardToggleId, SimpleTempCallback<String> emojiCallback, KeyboardInterface keyboardInterface) {
        this.keyboardInterface = keyboardInterface;
        setUpKeyboards(rootLayoutId, keyboardToggleId, emojiCallback);
    }

    public void setUpKeyboards(@IdRes int rootLayoutId, @IdRes int keyboardToggleId, SimpleTempCallback<String> emojiCallback) {
        rootLayout = (ViewGroup) findViewById(rootLayoutId);
        keyboardToggle = (ImageView) findViewById(keyboardToggleId);
        defaultEmojiHeight = (int) getResources().getDimension(R.dimen.emoji_panel_height_default);

        // The panel starts GONE at the default height and becomes visible only through
        // showEmojiRunnable.
        emojisPanel = new RecyclerView(this);
        emojisPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultEmojiHeight));
        emojisPanel.setVisibility(View.GONE);
        keyboardToggle.setVisibility(View.VISIBLE);

        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);

        updateKeyboardToggleIcon();

        // Puts the panel inside a child with id linear when there is one, otherwise appends it to
        // the root itself.
        LinearLayout linearLayout = (LinearLayout) rootLayout.findViewById(R.id.linear);
        if (linearLayout != null) {
            linearLayout.addView(emojisPanel);
        } else {
            rootLayout.addView(emojisPanel);
        }

        KeyboardVisibilityEvent.setEventListener(EmojiKeyboardBaseActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                Log.d("KeyboardVisibilityEvent", "isOpen " + isOpen + " keyboardState " + EmojiKeyboardBaseActivity.this.keyboardState);
                // The first open event measures the keyboard if the one-time layout pass did not
                // get a larger reading.
                if (isOpen && !keyboardHasSet) {
                    calcKeyboardHeight();
                }

                // In EMOJI mode the soft keyboard is kept closed: if it opens it is hidden again
                // with focus kept, and once it closes, focus and cursor go back to the remembered
                // field so emoji land there.
                if (EmojiKeyboardBaseActivity.this.keyboardState == KeyboardState.EMOJI) {
                    if (isOpen) {
                        closeSoftKeyboard(true);
                    } else {
                        if (focusedEditText != null) {
                            focusedEditText.requestFocus();
                            focusedEditText.setSelection(focusedEditText.getSelectionEnd());
                        }
                    }
                } else {
                    // Outside EMOJI mode the system keyboard's visibility alone decides between
                    // KEYBOARD and HIDDEN, and the optional listener is told.
                    if (isOpen) {
                        EmojiKeyboardBaseActivity.this.keyboardState = KeyboardState.KEYBOARD;
                        if (EmojiKeyboardBaseActivity.this.keyboardInterface != null) {
                            EmojiKeyboardBaseActivity.this.keyboardInterface.onKeyboardShow();
                        }
                    } else {
                        EmojiKeyboardBaseActivity.this.keyboardState = KeyboardState.HIDDEN;
                        if (EmojiKeyboardBaseActivity.this.keyboardInterface != null) {
                            EmojiKeyboardBaseActivity.this.keyboardInterface.onKeyboardHide();
                        }
                    }
                }
                updateKeyboardToggleIcon();

            }
        });

        emojisPanel.setHasFixedSize(true);
        // Seven emoji per row. Emoji taps reach the given callback.
        emojisPanel.setLayoutManager(new GridLayoutManager(this, 7, GridLayoutManager.VERTICAL, false));
        emojisPanel.setAdapter(new DieselEmojiAdapter(emojiCallback, this));

        keyboardToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From HIDDEN or EMOJI the button opens the soft keyboard. From KEYBOARD it
                // switches to EMOJI and hides a visible keyboard, keeping focus so the cursor
                // stays put.
                if (keyboardState == KeyboardState.HIDDEN || keyboardState == KeyboardState.EMOJI) {
                    openSoftKeyboard();
                } else {
                    keyboardState = KeyboardState.EMOJI;
                    if (KeyboardVisibilityEvent.isKeyboardVisible(EmojiKeyboardBaseActivity.this)) {
                        closeSoftKeyboard(true);
                    }
                }
                updateKeyboardToggleIcon();
                onSwitchKeyboard(keyboardState == KeyboardState.EMOJI);
            }
        });

        // Measures once after the first layout to get the baseline without a keyboard; the
        // listener then removes itself so later layouts do not remeasure.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                calcKeyboardHeight();
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    void updateKeyboardToggleIcon() {
        if (keyboardToggle != null) {
            // The icon shows the mode the button switches to: emoji while typing, keyboard
            // otherwise.
            keyboardToggle.setImageResource(keyboardState == KeyboardState.KEYBOARD ? R.drawable.ic_emoji : R.drawable.ic_keyboard);
        }
        if (emojisPanel != null) {
            if (keyboardState == KeyboardState.EMOJI) {
                // Removing a pending runnable first keeps repeated calls from stacking, and the
                // panel appears 300 ms later rather than at once.
                emojiHandler.removeCallbacks(showEmojiRunnable);
                emojiHandler.postDelayed(showEmojiRunnable, 300);
            } else {
                emojiHandler.removeCallbacks(showEmojiRunnable);
                emojisPanel.setVisibility(View.GONE);
            }
        }
    }

    void calcKeyboardHeight() {

        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = getWindow().getDecorView().getRootView().getHeight();
        // Height of the window not covered by the visible frame. Example: root 2000 px with
        // visible frame top 80 and bottom 1920 gives 2000 - 1840 = 160 without a keyboard.
        int calculatedKeyboardHeight = screenHeight - (r.bottom - r.top);

        // First measurement is the baseline without keyboard; a larger later one gives the keyboard height
        if (keyboardHeight == 0) {
            keyboardHeight = calculatedKeyboardHeight;
        } else if (calculatedKeyboardHeight > keyboardHeight) {
            keyboardHasSet = true;
            keyboardHeight = calculatedKeyboardHeight - keyboardHeight;
            emojisPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight));
        }
    }

    public void onSwitchKeyboard(boolean showEmoji) {
        if (showEmoji) {
            // Changes only the window's soft input mode flags; the toggle listener's own calls do
            // the actual showing or hiding.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    void closeSoftKeyboard(boolean saveFocus) {
        // Remembers the focused EditText before hiding, so openSoftKeyboard and onCall can return
        // to it.
        if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
            focusedEditText = (EditText) getCurrentFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            if (!saveFocus && getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            // EMOJI survives a close so the panel can stay; any other state becomes HIDDEN. The
            // state is changed only when some view has focus.
            keyboardState = keyboardState == KeyboardState.EMOJI ? KeyboardState.EMOJI : KeyboardState.HIDDEN;
        }
    }

    void openSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focusedEditText != null) {
            focusedEditText.requestFocus();
            focusedEditText.setSelection(focusedEditText.getSelectionEnd());
        }
        if (imm != null) {
            if (focusedEditText != null) {
                // Shows the keyboard for the remembered field, otherwise toggles it.
                imm.showSoftInput(focusedEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
        // Set directly here; the visibility listener also sets KEYBOARD when the keyboard actually
        // opens.
        keyboardState = KeyboardState.KEYBOARD;
    }

    public void closeAllKeyboards() {
        Log.d(getClass().getSimpleName(), "closeAllKeyboards");
        // HIDDEN is set before closeSoftKeyboard so that call does not keep EMOJI, and saveFocus
        // false also clears focus.
        keyboardState = KeyboardState.HIDDEN;

        updateKeyboardToggleIcon();
        closeSoftKeyboard(false);

        if (keyboardInterface != null) {
            keyboardInterface.onKeyboardHide();
        }
    }

    @Override
    public void onCall(String emoji) {
        // The currently focused EditText replaces the remembered one, so emoji go where the user
        // is typing.
        if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
            EditText edit = (EditText) getCurrentFocus();
            if (focusedEditText != edit) {
                focusedEditText = edit;
            }
        }
        if (focusedEditText != null) {
            // A selection is replaced by the emoji, otherwise it is inserted at the cursor. With
            // no focused or remembered field the emoji is dropped.
            if (focusedEditText.hasSelection()) {
                focusedEditText.getText().replace(focusedEditText.getSelectionStart(), focusedEditText.getSelectionEnd(), emoji);
            } else {
                focusedEditText.getText().insert(focusedEditText.getSelectionEnd(), emoji);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the emoji panel instead of leaving the screen; only from KEYBOARD or
        // HIDDEN does it reach the normal handling.
        if (keyboardState == KeyboardState.EMOJI) {
            keyboardState = KeyboardState.HIDDEN;
            if (keyboardToggle != null) {
                updateKeyboardToggleIcon();
            }
            if (keyboardInterface != null) {
                keyboardInterface.onKeyboardHide();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Closes both keyboards on pause, so the activity resumes in HIDDEN state with the panel
        // gone.
        closeAllKeyboards();
        super.onPause();
    }

    enum KeyboardState {
        HIDDEN, KEYBOARD, EMOJI
    }

}
