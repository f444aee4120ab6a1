package com.talvario.drivewell;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

/**
 * One editable row of the profile screen. It is inflated into the parent's field container when it
 * is built, and it tracks whether the field is valid and whether it has changed since the last
 * load.
 */
abstract class ProfileRow {
    final EditText editText;
    final ProfileFragment parent;
    boolean valid; //field is correct. We can still edit.
    boolean dirty;  //field has changed since last refresh
    String lastValue; //last value refreshed from readValue()
    protected int minLength;
    protected int maxLength; //max allowed characters in field

    ProfileRow(ProfileFragment parent, int titleResId, int hintResId, int iconImageResId) {
        this.parent = parent;
        valid = false;
        dirty = false;
        minLength = 0;
        maxLength = 50;
        // Passing false means the row is not attached during inflation, but it still gets the
        // container's layout params; the next line adds it explicitly.
        View rowView = parent.mainActivity.getLayoutInflater().inflate(R.layout.fragment_profile_row,
                parent.fieldContainer, false); //don't attach at this point
        parent.fieldContainer.addView(rowView);
        editText = (EditText) rowView.findViewById(R.id.profileRowEditText);
        // This first filter uses the default 50. setMaxLength replaces the whole filter array, so
        // subclasses must call it again after changing maxLength.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        ((TextView) rowView.findViewById(R.id.profileRowHeader)).setText(titleResId);
        ((ImageView) rowView.findViewById(R.id.profileRowImageView)).setImageResource(iconImageResId);
        editText.setHint(hintResId);
        // Every row shares the parent's single text watcher, so any edit in any row fires the same
        // callback.
        editText.addTextChangedListener(parent.self);
    }

    final void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public final void setMaxLength(int maxLength){
        // The limit is applied to the EditText filter and to the maxLength field used by
        // isValidText.
        this.maxLength = maxLength;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    final String getText() {
        return editText.getText().toString();
    }

    /**
     * Recomputes valid and dirty from the current text. Dirty compares the raw, untrimmed text
     * with lastValue.
     */
    final void validate() {
        String text = getText();
        if (text == null) {
            valid = false;
            return;
        }
        valid = isValidText(text);
        // Empty text with no stored value counts as unchanged, so an empty optional field does not
        // count as an edit.
        if (lastValue == null && text.length() == 0) {
            dirty = false; //ignore empty text in comparison if nothing on profile
        } else {
            dirty = !text.equals(lastValue);
        }
    }

    boolean isValidText(String text) {
        // minLength is checked on the trimmed text and maxLength on the raw text. For example, "
        // " fails minLength 1 but passes the max check.
        if (text.trim().length() < minLength || text.length() > maxLength) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * dirty is cleared before the read. When the stored value is null the EditText keeps whatever
     * text it had.
     */
    final void loadFrom(Profile profile) {
        dirty = false;
        lastValue = readValue(profile);
        if (lastValue != null) {
            editText.setText(lastValue);
            // Clamped because the length filter may have cut the text shorter than lastValue.
            editText.setSelection(Math.min(lastValue.length(), maxLength)); //put cursor at end of text
        }
    }

    abstract String readValue(Profile profile); //load from profile

    abstract void writeValue(Profile profile); //save to profile

    abstract void onValueChanged();

    final boolean isValid() {
        return valid;
    }

    final void notifyIfChanged() {
        if (dirty) {
            onValueChanged();
        }
    }
}
