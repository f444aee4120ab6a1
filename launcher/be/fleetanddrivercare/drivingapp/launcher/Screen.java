package be.fleetanddrivercare.drivingapp.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the host shows of the app's screen: the visible texts and controls, and the taps a user makes. */
public final class Screen {
    private Screen() {
    }

    /** Lets the app's own timers and background work run for about the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views a user sees now: the activity's window, then the dialog on top of it. */
    public static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("[dialog]\n");
            describe(dialog.getWindow().getDecorView(), out, 1);
            out.append("[under the dialog]\n");
        }
        describe(activity.getWindow().getDecorView(), out, 1);
        if (ShadowToast.getLatestToast() != null) {
            out.append("[last toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, int depth) {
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
                describe(group.getChildAt(i), out, line != null ? depth + 1 : depth);
            }
        }
    }

    private static String line(View view) {
        String id = idName(view);
        String kind = view.getClass().getSimpleName();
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
            return kind + id + " \"" + text.toString().replace('\n', ' ') + "\""
                    + (view.isClickable() ? (view.isEnabled() ? " (tap)" : " (off)") : "");
        }
        if (view instanceof ImageView && !id.isEmpty()) {
            return kind + id + (view.isClickable() ? " (tap)" : "");
        }
        if (view.isClickable() && !id.isEmpty()) {
            return kind + id + " (tap)";
        }
        return null;
    }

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

    /** The visible view whose text or id name is the given one. */
    public static View find(View root, String textOrId) {
        List<View> found = new ArrayList<>();
        collect(root, textOrId, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (idName(view).equals(" #" + key)
                || (view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), key, found);
            }
        }
    }

    /** Taps the view, or the nearest clickable parent of it, as a finger would. */
    public static boolean tap(Activity activity, String textOrId) {
        View view = find(top(activity), textOrId);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = (View) view.getParent();
        }
        if (view == null) {
            return false;
        }
        return view.performClick();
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

    public static boolean type(Activity activity, String id, String text) {
        View view = find(top(activity), id);
        if (!(view instanceof EditText)) {
            return false;
        }
        ((EditText) view).setText(text);
        return true;
    }
}
