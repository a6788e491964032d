package io.meldatix.dieselmobile.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.meldatix.dieselmobile.views.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: starts SplashActivity and each activity that the app
 * starts, hands results back when one finishes, lets the main looper run the app's network callbacks, and
 * finds, shows and taps views. The start command (AppHost) and the tests drive the app through it.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    public final List<String> external = new ArrayList<>();

    /** Starts the launcher activity and lets the app run until it has settled. */
    public Host start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    public Host start(Intent intent) {
        // A device's package manager lists the device's features; Robolectric's lists none (null). This one is a phone.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        if (packageManager.getSystemAvailableFeatures() == null) {
            for (String name : new String[]{PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_TELEPHONY}) {
                FeatureInfo feature = new FeatureInfo();
                feature.name = name;
                shadowOf(packageManager).addSystemAvailableFeature(feature);
            }
        }
        // A device's shared storage is /storage/emulated/0; Robolectric's is a folder named external-cache, a name
        // that the app's picture scan skips as it skips hidden folders.
        try {
            Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage").resolve("emulated/0");
            Files.createDirectories(storage);
            ShadowEnvironment.setExternalStorageDirectory(storage);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setSoftInputVisibilityHandler(this::keyboard);
        launch(intent, -1);
        settle();
        return this;
    }

    /** The display's height while no soft keyboard covers it (0 until the keyboard first opens). */
    private int displayHeight;

    /**
     * A device's soft keyboard covers the lower part of the screen while it is shown; Robolectric only notes that
     * it was asked for, and gives every window the display's size as its visible frame. While the keyboard is
     * shown, the host takes 2/5 off the display's height, so that the app's keyboard listeners
     * (KeyboardVisibilityEvent) see it open and close.
     */
    private void keyboard(boolean visible) {
        if (displayHeight == 0) displayHeight = ShadowDisplay.getDefaultDisplay().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible ? displayHeight * 3 / 5 : displayHeight);
        for (View root : windows()) root.requestLayout();
    }

    /** As on a device, the soft keyboard goes away when another screen comes to the front. */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(null, 0);
    }

    /** Puts a copy of a file of this machine on the device's shared storage, as a user copies a picture to a phone. */
    public File put(String path) {
        File source = new File(path);
        File copy = new File(Environment.getExternalStorageDirectory(), source.getName());
        try {
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return copy;
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            external.add(intent.toString());
            System.out.println("[outside the app] " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).controller.pause().stop().destroy();
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        hideKeyboard();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and its clock) while the app's background work answers; follows started and finished activities. */
    public void settle() {
        for (int quiet = 0, round = 0; quiet < 12 && round < 600; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean changed = follow();
            // Robolectric's Activity.getCurrentFocus answers only what was set on it; a device's answers the focused view.
            if (activity() != null) shadowOf(activity()).setCurrentFocus(activity().getWindow().getDecorView().findFocus());
            quiet = changed ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean follow() {
        boolean changed = false;
        Activity top = activity();
        if (top == null) return false;
        ShadowActivity.IntentForResult next;
        // Robolectric records each start twice, with and without its request code: both records are taken.
        while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            launch(next.intent, next.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            entry.controller.pause().stop().destroy();
            changed = true;
            if (wasTop) hideKeyboard();
            if (wasTop && !stack.isEmpty()) {
                Entry below = stack.get(stack.size() - 1);
                if (entry.requestCode >= 0) {
                    shadowOf(below.controller.get()).callOnActivityResult(entry.requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                below.controller.resume();
            }
        }
        return changed;
    }

    /** The views of every window, the top one (a dialog or menu) last. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        for (View view : views) if (view.isShown() && !roots.contains(view)) roots.add(view);
        return roots;
    }

    private View topWindow() {
        List<View> roots = windows();
        return roots.isEmpty() ? activity().getWindow().getDecorView() : roots.get(roots.size() - 1);
    }

    /** Finds a shown view by its id name, in the top window first; "ID#N" is the N-th (from 1) shown one, in screen order. */
    public View find(String idName) {
        if (idName.contains("#")) return nth(idName.substring(0, idName.indexOf('#')), Integer.parseInt(idName.substring(idName.indexOf('#') + 1)));
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findShown(roots.get(i), id);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no shown view with id " + idName);
    }

    private static View findShown(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View nth(String idName, int n) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : windows()) collect(root, id, found);
        if (n < 1 || n > found.size()) throw new IllegalArgumentException("no shown view " + idName + "#" + n);
        return found.get(n - 1);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /**
     * Taps the shown view that shows exactly this text (the top window first): the nearest clickable view holding
     * it, or the item of a list (such as a popup menu) holding it.
     */
    public Host press(String text) {
        List<View> roots = windows();
        View found = null;
        for (int i = roots.size() - 1; i >= 0 && found == null; i--) found = findText(roots.get(i), text);
        if (found == null) throw new IllegalArgumentException("no shown text " + text);
        View target = found;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            (target.isClickable() ? target : found).performClick();
        }
        settle();
        return this;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps into the text field with that id, as a user does before typing: it takes the focus and the soft keyboard opens. */
    public Host focus(String idName) {
        View field = find(idName);
        field.requestFocus();
        shadowOf(activity()).setCurrentFocus(field);
        ((InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, 0);
        keyboard(true);
        settle();
        return this;
    }

    public Host tap(String idName) {
        find(idName).performClick();
        settle();
        return this;
    }

    /** Focuses the field first, as a user does before typing (some screens check the focused field). */
    public Host type(String idName, String text) {
        TextView field = (TextView) find(idName);
        field.requestFocus();
        // On a device Activity.getCurrentFocus reads the window's focus; Robolectric's answers what it is told.
        shadowOf(activity()).setCurrentFocus(field);
        field.setText(text);
        settle();
        return this;
    }

    /** Taps row n of the list with that id (or of the first shown list when idName is null). */
    public Host row(String idName, int n) {
        View list = idName == null ? firstList(topWindow()) : find(idName);
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(n);
            settle();
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(n);
            if (holder == null) throw new IllegalArgumentException("no row " + n);
            holder.itemView.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
        }
        settle();
        return this;
    }

    private static View firstList(View view) {
        if (view.isShown() && (view instanceof RecyclerView || view instanceof AdapterView)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks an item of the current activity's options menu by its id name. */
    public Host menu(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (!shadowOf(activity()).clickMenuItem(id)) throw new IllegalArgumentException("no menu item " + idName);
        settle();
        return this;
    }

    public Host back() {
        activity().onBackPressed();
        settle();
        return this;
    }

    private int toastsSeen;

    /** The screen as text: the activity, then each window's shown texts with their view ids; list rows are numbered.
     *  A toast shown since the last call ends it (the latest, when there were several). */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + activity().getClass().getSimpleName() + " ==\n");
        for (View root : windows()) describe(root, out, "");
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    public boolean shows(String text) {
        return screen().contains(text);
    }

    private void describe(View view, StringBuilder out, String row) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() > 0 || view instanceof EditText) {
                String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
                out.append(row).append(idName(view)).append(": ").append(text.toString().replace('\n', ' ')).append(state).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof RecyclerView || view instanceof AdapterView;
            if (list) out.append("[list ").append(idName(view)).append("]\n");
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                String childRow = row;
                if (view instanceof RecyclerView) childRow = "  row " + ((RecyclerView) view).getChildAdapterPosition(child) + " | ";
                else if (view instanceof AdapterView) childRow = "  row " + (((AdapterView<?>) view).getFirstVisiblePosition() + i) + " | ";
                describe(child, out, childRow);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }

    /** Saves a PNG of the top window (Robolectric's native graphics draws it). */
    public void png(String path) throws IOException {
        View root = topWindow();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
