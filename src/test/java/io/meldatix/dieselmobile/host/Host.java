package io.meldatix.dieselmobile.host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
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
import org.robolectric.android.controller.ServiceController;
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
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import io.meldatix.dieselmobile.services.MyFirebaseMessagingService;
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
        boolean stopped;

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
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(intent)) {
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).controller.pause().stop().destroy();
        } else if (!stack.isEmpty() && !stack.get(stack.size() - 1).stopped) {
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

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with the activity in the stack: the screens above it close; with SINGLE_TOP it takes
     * the intent itself (true), else it closes too and a new one starts (false).
     */
    private boolean clearTop(Intent intent) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity found = entry.controller.get();
            if (!found.getClass().getName().equals(intent.getComponent().getClassName()) || found.isFinishing()) continue;
            while (stack.size() > i + 1) {
                Entry above = stack.remove(stack.size() - 1);
                if (!above.stopped) above.controller.pause().stop();
                above.controller.destroy();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                stack.remove(i);
                if (!entry.stopped) entry.controller.pause().stop();
                entry.controller.destroy();
                return false;
            }
            if (entry.stopped) {
                entry.controller.restart();
                entry.stopped = false;
            } else {
                entry.controller.pause();
            }
            entry.controller.newIntent(intent).resume();
            return true;
        }
        return false;
    }

    /** Runs the main looper (and its clock) while the app's background work answers; follows started and finished activities. */
    public void settle() {
        for (int quiet = 0, round = 0; quiet < 12 && round < 600; round++) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (IllegalStateException e) {
                // An activity that asks to be recreated (night mode changed) after it was destroyed: a device
                // ignores the request, Robolectric's controller throws.
                if (!"Cannot recreate activity since it's destroyed already".equals(e.getMessage())) throw e;
            }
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
                if (below.stopped) {
                    below.controller.restart();
                    below.stopped = false;
                }
                below.controller.resume();
                // What the result made it start (and whether it finishes too) is followed in the next round.
                return true;
            }
        }
        return changed;
    }

    /**
     * Starts one of the app's screens by its class name (in the views package unless the name has a package), on
     * top of the current one, as an instrumented test starts a screen that no other screen opens.
     */
    public Host open(String name) {
        launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                name.contains(".") ? name : "io.meldatix.dieselmobile.views." + name), -1);
        settle();
        return this;
    }

    /** Like the Home key: the top screen is paused and stopped, and the app is in the background. */
    public Host home() {
        Entry top = stack.get(stack.size() - 1);
        if (!top.stopped) top.controller.pause().stop();
        top.stopped = true;
        settle();
        return this;
    }

    /**
     * Leaves the app (every screen is closed) and opens it again from its launcher; the process, and the app's
     * memory with it, stays.
     */
    public Host restart() {
        while (!stack.isEmpty()) {
            Entry entry = stack.remove(stack.size() - 1);
            if (!entry.stopped) entry.controller.pause().stop();
            entry.controller.destroy();
        }
        return start();
    }

    /**
     * Hands the app a push message as Google's push service does. A message with a notification part (title or
     * body not null) that comes while the app is in the background is shown by the service itself: a tap on it
     * starts the launcher with the message's data as extras. Any other message goes to the app's messaging
     * service, through onMessageReceived.
     */
    public Host push(Map<String, String> data, String title, String body) {
        Context app = RuntimeEnvironment.getApplication();
        boolean notification = title != null || body != null;
        if (notification && (stack.isEmpty() || stack.get(stack.size() - 1).stopped)) {
            Intent launch = new Intent(app, SplashActivity.class);
            for (Map.Entry<String, String> pair : data.entrySet()) launch.putExtra(pair.getKey(), pair.getValue());
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("fcm_fallback_notification_channel",
                    "Misc", NotificationManager.IMPORTANCE_DEFAULT));
            int code = (int) SystemClock.uptimeMillis();
            Notification shown = new Notification.Builder(app, "fcm_fallback_notification_channel")
                    .setSmallIcon(app.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(app, code, launch,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            manager.notify("FCM-Notification:" + code, 0, shown);
        } else {
            ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
            service.get().onMessageReceived(new RemoteMessage(data, notification ? new RemoteMessage.Notification(title, body) : null));
            service.destroy();
        }
        settle();
        return this;
    }

    /** The notifications the app (or the push service for it) has posted, oldest first. */
    public List<StatusBarNotification> notifications() {
        List<StatusBarNotification> list = new ArrayList<>();
        for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            list.add(posted);
        }
        list.sort((a, b) -> Long.compare(a.getPostTime(), b.getPostTime()));
        return list;
    }

    public String notificationsText() {
        StringBuilder out = new StringBuilder();
        List<StatusBarNotification> list = notifications();
        for (int i = 0; i < list.size(); i++) {
            Notification shown = list.get(i).getNotification();
            out.append("  notification ").append(i).append(" | ").append(shown.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /**
     * Taps notification n (as notificationsText numbers them): its PendingIntent is sent (the activity it starts is
     * followed as any other), and it is taken away if it cancels itself.
     */
    public Host tapNotification(int n) {
        StatusBarNotification posted = notifications().get(n);
        try {
            posted.getNotification().contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
        }
        settle();
        return this;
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

    /** Taps the n-th shown view (from 0) with that id name, in the top window first: e.g. a button in row n of a list. */
    public Host tap(String idName, int n) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        List<View> found = new ArrayList<>();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) findAllShown(roots.get(i), id, found);
        if (n >= found.size()) throw new IllegalArgumentException("no shown view " + n + " with id " + idName);
        found.get(n).performClick();
        settle();
        return this;
    }

    private static void findAllShown(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findAllShown(group.getChildAt(i), id, found);
        }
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

    /** Opens the search field of the toolbar's menu item with that id name and submits TEXT in it. */
    public Host search(String menuIdName, String text) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(menuIdName, "id", RuntimeEnvironment.getApplication().getPackageName());
        android.view.MenuItem item = ((android.support.v7.widget.Toolbar) find("toolbar")).getMenu().findItem(id);
        if (item == null || !item.isVisible()) throw new IllegalArgumentException("no menu item " + menuIdName);
        item.expandActionView();
        settle();
        ((android.support.v7.widget.SearchView) item.getActionView()).setQuery(text, true);
        settle();
        return this;
    }

    /** The same as press. */
    public Host click(String text) {
        return press(text);
    }

    /** Sets the number picker with that id name (e.g. in a page-picker dialog) to value. */
    public Host pick(String idName, int value) {
        ((android.widget.NumberPicker) find(idName)).setValue(value);
        settle();
        return this;
    }

    /** Closes the toolbar's open search field, as the back key does before it goes back. */
    public Host collapse() {
        ((android.support.v7.widget.Toolbar) find("toolbar")).collapseActionView();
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
            if (text.length() > 0 || view instanceof EditText || view instanceof CompoundButton) {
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
