package com.talvario.drivewell.indicator;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the driving tips pager: the tip's background picture, with the top title in a bar
 * at the top, the main title in the centre and the tip text below it.
 */
public final class TipIndicatorFragment extends Fragment {
    private static final String ARG_TOP_TITLE = "topTitleResId";
    private static final String ARG_IMAGE = "imageResId";
    private static final String ARG_MAIN_TITLE = "mainTitleResId";
    private static final String ARG_TIP_TEXT = "tipText";

    public static TipIndicatorFragment newInstance(int topTitleResId, int imageResId, int mainTitleResId, String tipText) {
        TipIndicatorFragment fragment = new TipIndicatorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TOP_TITLE, topTitleResId);
        args.putInt(ARG_IMAGE, imageResId);
        args.putInt(ARG_MAIN_TITLE, mainTitleResId);
        args.putString(ARG_TIP_TEXT, tipText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        FrameLayout page = new FrameLayout(getActivity());

        ImageView background = new ImageView(getActivity());
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageResource(args.getInt(ARG_IMAGE));
        page.addView(background, new FrameLayout.LayoutParams(-1, -1));

        TextView topTitle = newText(args.getInt(ARG_TOP_TITLE), 18, Typeface.BOLD);
        topTitle.setBackgroundColor(0x99000000);
        page.addView(topTitle, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout centre = new LinearLayout(getActivity());
        centre.setOrientation(LinearLayout.VERTICAL);
        centre.setGravity(Gravity.CENTER_HORIZONTAL);
        centre.setBackgroundColor(0x66000000);
        centre.addView(newText(args.getInt(ARG_MAIN_TITLE), 24, Typeface.BOLD), new LinearLayout.LayoutParams(-1, -2));
        TextView tipText = newText(0, 16, Typeface.NORMAL);
        tipText.setText(args.getString(ARG_TIP_TEXT));
        centre.addView(tipText, new LinearLayout.LayoutParams(-1, -2));
        page.addView(centre, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));

        return page;
    }

    private TextView newText(int textResId, int sizeSp, int style) {
        TextView text = new TextView(getActivity());
        if (textResId != 0) {
            text.setText(textResId);
        }
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTypeface(text.getTypeface(), style);
        text.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }
}
