package com.talvario.drivewell.widgets;

import android.view.View;

/**
 * Drives a button made of a clickable container, a label and a progress indicator. A disabled
 * button is dimmed and takes no clicks; a loading button hides its label, shows the progress
 * indicator and takes no clicks until loading ends.
 */
public final class ButtonStateHelper {
    final View layout;
    final View text;
    final View progress;

    private boolean enabled = true;
    private boolean loading = false;

    public ButtonStateHelper(View root, int layoutId, int textId, int progressId) {
        this.layout = root.findViewById(layoutId);
        this.text = root.findViewById(textId);
        this.progress = root.findViewById(progressId);
        // Applies the defaults at once, so a new helper shows an enabled, idle button whatever the
        // layout declared.
        apply();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    public final void setButtonEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Input validity: a valid input enables the button.
     */
    public final void setValid(boolean valid) {
        setEnabled(valid);
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        apply();
    }

    public final void showProgress(boolean show) {
        setLoading(show);
    }

    public final void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
        // setOnClickListener makes the view clickable again, so the state is applied once more.
        apply();
    }

    public final void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    private void apply() {
        // Clicks need both flags, but the dimming below follows enabled alone, so a loading button
        // stays at full opacity.
        boolean active = enabled && !loading;
        layout.setEnabled(active);
        layout.setClickable(active);
        layout.setAlpha(enabled ? 1f : 0.5f);
        // INVISIBLE rather than GONE keeps the label's space, so the button does not shrink while
        // the progress shows.
        text.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
