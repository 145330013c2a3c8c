/*
 * Shows a dialog with a seek bar for choosing a font size index and reports every change at once
 * to the hosting activity, which must implement FontSizeChangeListener. create stores the starting
 * index in the fragment arguments and onCreate reads it back. onCreateDialog sets the seek bar to
 * that index before attaching its listener. The OK button only dismisses the dialog, since each
 * change has already been reported.
 */
package com.obdaro.android.mln.articles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import com.obdaro.android.mln.R;

public class FontSizeSelectionDialogFragment extends DialogFragment
{
    /**
     * Built from DialogFragment's simple name rather than this class's, giving the key
     * DialogFragment.CURRENT_SIZE_INDEX.
     */
    private static final String CURRENT_SIZE_INDEX = DialogFragment.class.getSimpleName()
                                                                                          +
                                                     ".CURRENT_SIZE_INDEX";

    /**
     * Index used when no argument is stored.
     */
    private int initSize = 2;

    public FontSizeSelectionDialogFragment() {}

    /**
     * Use this rather than the bare constructor: onCreate reads getArguments() without a null
     * check, and arguments survive fragment recreation.
     */
    public static FontSizeSelectionDialogFragment create(int currentSizeIndex) {
        FontSizeSelectionDialogFragment fragment = new FontSizeSelectionDialogFragment();
        Bundle b = new Bundle();
        b.putInt(CURRENT_SIZE_INDEX, currentSizeIndex);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSize = getArguments().getInt(CURRENT_SIZE_INDEX, 2);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.article_font_resize_dialog,
                null);
        final SeekBar fontSizeSeeker = rootView.findViewById(R.id.sizeSeeker);
        // Set before the listener is attached, so the starting position is not reported to the
        // host.
        fontSizeSeeker.setProgress(initSize);
        fontSizeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FragmentActivity activity = getActivity();
                if (activity instanceof FontSizeChangeListener) {
                    ((FontSizeChangeListener) activity).onFontSizeChanged(progress);
                } else {
                    // Throws when the host activity does not implement the listener, on the first
                    // progress change.
                    throw new IllegalStateException("FontSizeSelector should only be launched from a " +
                                                    "FontSizeChangeListener");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //not used
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.font_size_dialog_title)
                .setPositiveButton(R.string.font_size_dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                })
                .setView(rootView)
                .create();
    }

    /**
     * Implemented by host activities; fontSizeIndex is the seek bar's progress value.
     */
    public interface FontSizeChangeListener
    {
        public void onFontSizeChanged(int fontSizeIndex);
    }
}
