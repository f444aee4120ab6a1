package be.fleetanddrivercare.drivingapp.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.res.Resources;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;

import be.fleetanddrivercare.drivingapp.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the host shows of the app's screen: the visible texts and controls, and the taps a user makes. */
public final class Screen {
    private Screen() {
    }

    /** Why the last tap, menu, action or pick did nothing, when it was not for want of the control. */
    static String missed;
    /**
     * The reason every action gives when it finds its control but the control is disabled.
     */
    private static final String OFF = "the control is off: it takes no tap";

    /** Lets the app's own timers and background work run for about the given time. */
    public static void run(long millis) {
        // The body runs at least once, so run(0) still makes one pass. Each pass moves the main
        // looper's clock 100 ms but takes at least 20 ms of wall time, so run(3000) makes at most
        // about 150 passes: up to some 15 s of the app's scheduled time.
        long end = System.currentTimeMillis() + millis;
        do {
            Host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives the app's background threads time to progress; idling the
                // looper runs only main-thread work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller and stops at once; the final idle is skipped.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs what is due at the current clock without moving it further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views a user sees now: the activity's window, then the dialog on top of it. */
    public static View top(Activity activity) {
        // Only the latest dialog counts, and only while it shows and has a window; a dismissed one
        // leaves the activity's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * One line per described view, indented two spaces per level; a finished activity gives only
     * the home-screen line. The dialog comes first, then the window under it, the action bar and
     * action mode items, and the latest toast, which stays in every description until another
     * toast replaces it.
     */
    public static String describe(Activity activity) {
        if (activity.isFinishing()) {
            return "[the activity has finished: the home screen shows]\n";
        }
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("[dialog]\n");
            describe(dialog.getWindow().getDecorView(), out, 1);
            out.append("[under the dialog]\n");
        }
        describe(activity.getWindow().getDecorView(), out, 1);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.isShown()) {
            out.append(titles("[action bar] ", toolbar.getMenu()));
        }
        Menu mode = actionMode(activity);
        if (mode != null) {
            out.append(titles("[action mode] ", mode));
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("[last toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** The titles of a menu's visible items (an icon's too), as one line after the label; empty when none is visible. */
    private static String titles(String label, Menu menu) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                // Commas only between items; a disabled item ends in (off), e.g. [action bar]
                // "Save", "Delete" (off).
                items.append(items.length() > 0 ? ", \"" : "\"").append(item.getTitle()).append(item.isEnabled() ? "\"" : "\" (off)");
            }
        }
        return items.length() > 0 ? label + items + "\n" : "";
    }

    /** The menu of the action mode that shows, as the window shows it (its contextual bar with the mode's items), or null. */
    private static Menu actionMode(Activity activity) {
        // all() walks only visible views, so a hidden contextual bar is passed over; the first bar
        // with an item view wins.
        for (ActionBarContextView bar : all(activity.getWindow().getDecorView(), ActionBarContextView.class)) {
            List<ActionMenuView> items = all(bar, ActionMenuView.class);
            if (!items.isEmpty()) {
                return items.get(0).getMenu();
            }
        }
        return null;
    }

    private static void describe(View view, StringBuilder out, int depth) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = line(view);
        if (line != null) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a view that gave no line keep its depth, so indentation follows only
                // the views shown.
                describe(group.getChildAt(i), out, line != null ? depth + 1 : depth);
            }
        }
    }

    /**
     * Null means the view gets no line. The order of checks matters: CompoundButton and EditText
     * are TextViews, and checked later they would lose their state and hint.
     */
    private static String line(View view) {
        String id = idName(view);
        String kind = view.getClass().getSimpleName();
        if (view instanceof Spinner) {
            return kind + id + (view.isEnabled() ? " (pick)" : " (pick, off)");
        }
        if (view instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) view;
            return kind + id + " \"" + b.getText() + "\" " + (b.isChecked() ? "[x]" : "[ ]") + (b.isEnabled() ? "" : " (off)");
        }
        if (view instanceof EditText) {
            EditText e = (EditText) view;
            return kind + id + " \"" + e.getText() + "\"" + (e.getHint() != null ? " hint \"" + e.getHint() + "\"" : "");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                return null;
            }
            StringBuilder links = new StringBuilder();
            for (ClickableSpan link : links((TextView) view)) {
                Spanned spanned = (Spanned) text;
                links.append(links.length() > 0 ? ", \"" : " (links \"").append(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link))).append('"');
            }
            // Line breaks become spaces so each view stays on one line.
            return kind + id + " \"" + text.toString().replace('\n', ' ') + "\"" + (links.length() > 0 ? links + ")" : "")
                    + (view.isClickable() ? (view.isEnabled() ? " (tap)" : " (off)") : "");
        }
        // Images and other clickable views show only when they have an id name to tap them by.
        if (view instanceof ImageView && !id.isEmpty()) {
            return kind + id + (view.isClickable() ? " (tap)" : "");
        }
        if (view.isClickable() && !id.isEmpty()) {
            return kind + id + " (tap)";
        }
        return null;
    }

    /**
     * The leading space lets the result follow the class name directly; a view without an id, or
     * whose id has no resource entry, gives "".
     */
    static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** The visible view whose text or id name is the given one; "TEXT_OR_ID@N": the Nth of them on the screen (rows that share an id). */
    public static View find(View root, String textOrId) {
        List<View> found = new ArrayList<>();
        collect(root, textOrId, found);
        // The @N form is tried only when the whole string matches nothing, so a text that holds
        // "@2" itself still matches first. "row@2" is the second visible match for "row" in
        // depth-first order; an N past the last gives null.
        if (found.isEmpty() && textOrId.matches(".+@[1-9]\\d*")) {
            int n = Integer.parseInt(textOrId.substring(textOrId.lastIndexOf('@') + 1));
            collect(root, textOrId.substring(0, textOrId.lastIndexOf('@')), found);
            return found.size() >= n ? found.get(n - 1) : null;
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The id name must match exactly; text, and an EditText's hint, match ignoring case and
     * surrounding blanks. A view that matches several ways is added once.
     */
    private static void collect(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (idName(view).equals(" #" + key)
                || (view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim()))
                || (view instanceof EditText && key.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()).trim()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), key, found);
            }
        }
    }

    /** Taps the view, or the nearest clickable parent of it, as a finger would: a control that is off takes no tap. */
    public static boolean tap(Activity activity, String textOrId) {
        return tap(top(activity), textOrId);
    }

    private static boolean tap(View root, String textOrId) {
        missed = null;
        View view = find(root, textOrId);
        if (view == null) {
            // No view with that text: the text may be a link inside a longer text.
            return tapLink(root, textOrId);
        }
        // Climbs to the nearest clickable ancestor. A row of an AdapterView is clicked through the
        // list, with its position and item id, as the list's own touch handling does.
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                if (!list.isEnabled()) {
                    missed = OFF;
                    return false;
                }
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = (View) view.getParent();
        }
        if (view == null) {
            return false;
        }
        if (!view.isEnabled()) {
            missed = OFF;
            return false;
        }
        // When no ancestor is clickable the climb ends at the root, which still gets performClick;
        // missed then says nothing took the tap.
        missed = view.isClickable() ? null : "nothing there takes a tap";
        return view.performClick();
    }

    /** Taps the link of that text inside a visible text, as a finger on it does (the text's movement method calls the link). */
    private static boolean tapLink(View root, String text) {
        // The first link whose text matches, ignoring case and surrounding blanks, in depth-first
        // order.
        for (TextView view : all(root, TextView.class)) {
            for (ClickableSpan link : links(view)) {
                Spanned spanned = (Spanned) view.getText();
                if (text.equalsIgnoreCase(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().trim())) {
                    if (!view.isEnabled()) {
                        missed = OFF;
                        return false;
                    }
                    link.onClick(view);
                    return true;
                }
            }
        }
        return false;
    }

    private static ClickableSpan[] links(TextView view) {
        return view.getText() instanceof Spanned
                ? ((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class) : new ClickableSpan[0];
    }

    /** Why the last tap, menu, action or pick did nothing (null: its control is not on the screen); read once. */
    public static String missed() {
        // Read and reset, so a reason never carries over into the next step.
        String why = missed;
        missed = null;
        return why;
    }

    /** Opens the drawer as its toolbar button does, taps the item with the given title and lets the drawer close. */
    public static boolean menu(Activity activity, String title) {
        missed = null;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View button = null;
        for (int i = 0; toolbar != null && i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The drawer button is the shown toolbar ImageButton holding the very drawable of the
            // navigation icon; identity, not equality, is compared.
            if (child instanceof ImageButton && child.isShown() && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                button = child;
            }
        }
        // With a dialog on top the toolbar is covered, so nothing is tapped.
        if (button == null || top(activity) != activity.getWindow().getDecorView()) {
            missed = "the drawer button is not on the screen";
            return false;
        }
        // Finishes any slide still under way, so the click acts on a drawer at rest; the slide and
        // run after it let the drawer open and its items lay out.
        slide(activity);
        button.performClick();
        slide(activity);
        run(500);
        // Searched only inside the drawer, so a view with the same text elsewhere on the screen is
        // not tapped.
        if (!tap(activity.findViewById(R.id.navigation_drawer), title)) {
            missed = "no such item in the drawer" + (missed != null ? ", or " + missed : "");
            button.performClick(); // closes it again
        }
        slide(activity);
        run(500);
        // Success is judged by missed, not by what the tap returned.
        return missed == null;
    }

    /** The frames that a display draws while the drawer slides (opens or closes): Robolectric draws none, and a drawer moves only as it is drawn. */
    public static void slide(Activity activity) {
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms are about a second of looper time; each computeScroll moves the
        // drawer one frame further. Without a drawer layout nothing happens.
        for (int i = 0; drawer != null && i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * Taps the item with the given title of the action mode that shows (its contextual bar), else of the
     * action bar (an icon or an overflow entry), as the bar does.
     */
    public static boolean action(Activity activity, String title) {
        missed = null;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        boolean onTop = top(activity) == activity.getWindow().getDecorView();
        // The action mode comes first, so its item wins over an action bar item of the same title;
        // with a dialog on top both are null and the loop skips them.
        for (Menu menu : new Menu[]{onTop ? actionMode(activity) : null, toolbar != null && toolbar.isShown() && onTop ? toolbar.getMenu() : null}) {
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    if (!item.isEnabled()) {
                        missed = OFF;
                        return false;
                    }
                    // the item's own path: the action mode's onActionItemClicked; for the action bar, its window's
                    // onMenuItemSelected, then onOptionsItemSelected of the activity and fragments
                    ((MenuBuilder) menu).performItemAction(item, 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks the item with the given text in a visible spinner, as its drop-down does. */
    public static boolean pick(Activity activity, String text) {
        missed = null;
        for (Spinner spinner : all(top(activity), Spinner.class)) {
            SpinnerAdapter items = spinner.getAdapter();
            // Items match by their string form, trimmed, so the adapter's items must print as the
            // shown text.
            for (int i = 0; items != null && i < items.getCount(); i++) {
                if (text.equalsIgnoreCase(String.valueOf(items.getItem(i)).trim())) {
                    if (!spinner.isEnabled()) {
                        missed = OFF;
                        return false;
                    }
                    spinner.setSelection(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keys are "tag#id" strings for notifications and WebView objects for web content; values are
     * what was last reported, so put's previous value tells whether anything changed.
     */
    private static final Map<Object, Object> handedOver = new HashMap<>();

    /**
     * What the app handed to the system since the last call, beside the activities it started: the
     * notifications posted or changed (title and text), and the content given to a WebView on the screen.
     */
    public static String handedOver(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            String text = text(posted.getNotification());
            // A notification without a tag keys as "null#ID"; an unchanged one is not reported
            // again.
            if (!text.equals(handedOver.put(posted.getTag() + "#" + posted.getId(), text))) {
                out.append("[notification] ").append(text).append('\n');
            }
        }
        List<WebView> webViews = all(top(activity), WebView.class);
        // The activity's WebViews are read even under a dialog. With no dialog both lists hold the
        // same views, and the second put finds equal content and reports nothing.
        webViews.addAll(all(activity.getWindow().getDecorView(), WebView.class));
        for (WebView web : webViews) {
            org.robolectric.shadows.ShadowWebView given = shadowOf(web);
            // the content before the URL: the app loads about:blank before it gives a WebView new content
            String content = given.getLastLoadDataWithBaseURL() != null ? java.util.Objects.toString(given.getLastLoadDataWithBaseURL().data, "(no content)")
                    : given.getLastLoadData() != null ? java.util.Objects.toString(given.getLastLoadData().data, "(no content)") : given.getLastLoadedUrl();
            if (content != null && !content.equals(handedOver.put(web, content))) {
                String text = content.contains("<") ? org.jsoup.Jsoup.parse(content).text() : content;
                // Longer text is cut at 400 characters with its full length, e.g. 1200 characters
                // give the first 400 and "... (1200 characters)".
                out.append("[web view").append(idName(web)).append("] ").append(text.length() > 400 ? text.substring(0, 400) + "... (" + text.length() + " characters)" : text).append('\n');
            }
        }
        return out.toString();
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // The title is always quoted, as "null" when absent; the text is added only when present,
        // e.g. "Trip" "Saved".
        return "\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"" + (text != null ? " \"" + text + "\"" : "");
    }

    /** Taps the notification whose title or text holds the given text: its content intent is sent as the system does. */
    public static boolean tapNotification(String text) {
        missed = null;
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Matches as a case-insensitive substring of the quoted title and text; the first
            // active match is tapped.
            if (text(notification).toLowerCase().contains(text.toLowerCase())) {
                if (notification.contentIntent == null) {
                    missed = "the notification does nothing when tapped";
                    return false;
                }
                try {
                    notification.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    missed = "its content intent was cancelled";
                    return false;
                }
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(posted.getTag(), posted.getId());
                }
                return true;
            }
        }
        return false;
    }

    /** The visible views of a kind under the root. */
    static <T extends View> List<T> all(View root, Class<T> kind) {
        // Depth-first, the root first; invisible subtrees are skipped. The list is new and
        // mutable, so callers may add to it.
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (kind.isInstance(root)) {
            found.add(kind.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), kind));
            }
        }
        return found;
    }

    /** The back key: it closes the dialog on top, else goes to the activity. */
    public static void back(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
        }
    }

    /** Types into the field whose id name, text or hint is the given one. */
    public static boolean type(Activity activity, String id, String text) {
        // Matches as find does, but only the first EditText among them is typed into, so a label
        // with the same text is passed over.
        List<View> found = new ArrayList<>();
        collect(top(activity), id, found);
        for (View view : found) {
            if (view instanceof EditText) {
                ((EditText) view).setText(text);
                return true;
            }
        }
        return false;
    }
}
