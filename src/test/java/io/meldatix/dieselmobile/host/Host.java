package io.meldatix.dieselmobile.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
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
        launch(intent, -1);
        settle();
        return this;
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

    /** Finds a shown view by its id name, in the top window first. */
    public View find(String idName) {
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

    public Host tap(String idName) {
        find(idName).performClick();
        settle();
        return this;
    }

    public Host type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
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

    /** Taps the shown text (in the top window first), or the nearest view around it that takes taps: a row's part. */
    public Host click(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = findText(roots.get(i), text);
            if (view == null) continue;
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
            settle();
            return this;
        }
        throw new IllegalArgumentException("no shown text " + text);
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets the number picker with that id name (e.g. in a page-picker dialog) to value. */
    public Host pick(String idName, int value) {
        ((android.widget.NumberPicker) find(idName)).setValue(value);
        settle();
        return this;
    }

    /** Picks the item with that title of the toolbar's options menu, also inside its submenus (items without an id). */
    public Host item(String title) {
        android.view.MenuItem item = menuItem(((android.support.v7.widget.Toolbar) find("toolbar")).getMenu(), title);
        if (item == null) throw new IllegalArgumentException("no menu item titled " + title);
        ((android.support.v7.view.menu.MenuItemImpl) item).invoke();
        settle();
        return this;
    }

    private static android.view.MenuItem menuItem(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) return item;
            if (item.hasSubMenu()) {
                android.view.MenuItem found = menuItem(item.getSubMenu(), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible items of the toolbar's options menu, with their id names. */
    public String options() {
        StringBuilder out = new StringBuilder();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) find("toolbar")).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            String id = item.getItemId() == 0 ? "-" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId());
            out.append("option ").append(id).append(": ").append(item.getTitle()).append('\n');
        }
        return out.toString();
    }

    /** Scrolls the list with that id (or the first shown list) down by its height, as a finger does. */
    public Host scroll(String idName) {
        View list = idName == null ? firstList(topWindow()) : find(idName);
        list.scrollBy(0, list.getHeight());
        settle();
        return this;
    }

    public Host back() {
        View top = topWindow();
        if (top != activity().getWindow().getDecorView() && top.getClass().getSimpleName().startsWith("Popup")) {
            // An open popup (such as a menu's) takes the back key first, as on a device.
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            settle();
            return this;
        }
        activity().onBackPressed();
        settle();
        return this;
    }

    /** The screen as text: the activity, then each window's shown texts with their view ids; list rows are numbered. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + activity().getClass().getSimpleName() + " ==\n");
        for (View root : windows()) describe(root, out, "");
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
