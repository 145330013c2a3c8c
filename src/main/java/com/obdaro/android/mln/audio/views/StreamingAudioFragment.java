/*
 * Shows one audio entry from its fragment arguments and follows the playback that AudioService
 * reports. While the page is started, each report sets `ours` and the button label through
 * showPlayback, and a click reads `ours` to choose between a toggle intent and a new playlist. The
 * button exists only between onCreateView and onDestroyView, so showPlayback must check it for
 * null.
 */
package com.obdaro.android.mln.audio.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.audio.AudioService;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The page of a streaming audio subcategory (a radio stream): its image and name, and a button
 * that starts the stream in {@link AudioService}, or pauses and resumes it while it plays.
 */
public class StreamingAudioFragment extends SubcategoryBaseFragment {
    /**
     * Prefixed with the class name, which keeps this key apart from other keys in the same
     * arguments bundle.
     */
    private static final String ENTRY_KEY = StreamingAudioFragment.class.getName() + ".ENTRY";

    private PlayableAudioEntry entry;
    @Nullable
    private Button button;
    @Nullable
    private Subscription playbackSubscription;
    /**
     * True when the service's current entry has this page's audio URL. It stays false until the
     * first playback report, so a click before that starts a new playlist.
     */
    private boolean ours;

    public static Fragment newInstance(PlayableAudioEntry entry) {
        final StreamingAudioFragment fragment = new StreamingAudioFragment();
        // The bundle from createArguments carries the nav uri, and the entry is added to it here
        // so that onCreate can read it back.
        final Bundle args = createArguments(entry.getNavUri());
        args.putSerializable(ENTRY_KEY, entry);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.AUDIO_STREAM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments rather than passed in, so the entry is still there when the
        // system recreates the fragment.
        entry = (PlayableAudioEntry) getArguments().getSerializable(ENTRY_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_streaming_audio, container, false);
        ((TextView) root.findViewById(R.id.streaming_title)).setText(entry.getTitle());
        ((TextView) root.findViewById(R.id.streaming_subtitle)).setText(entry.getSubtitle());
        final ImageView image = root.findViewById(R.id.streaming_image);
        // Picasso is asked to load only a non-empty URL; without one the image view keeps what the
        // layout gives it.
        if (!TextUtils.isEmpty(entry.getImageUrl())) {
            Picasso.get().load(entry.getImageUrl()).placeholder(R.drawable.image_placeholder).into(image);
        }
        button = root.findViewById(R.id.streaming_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListenClicked();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that later playback reports, which showPlayback guards with a null check,
        // never touch a view that is gone.
        button = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started; onStop unsubscribes, so a stopped page gets no reports.
        playbackSubscription = AudioService.watchPlayback(new Action1<AudioService.Playback>() {
            @Override
            public void call(AudioService.Playback playback) {
                showPlayback(playback);
            }
        });
    }

    @Override
    public void onStop() {
        if (playbackSubscription != null) {
            playbackSubscription.unsubscribe();
            playbackSubscription = null;
        }
        super.onStop();
    }

    private void showPlayback(AudioService.Playback playback) {
        // Matched by audio URL, not by object, since the service holds its own copy. For example,
        // the same URL PAUSED gives ours=true and "listen", the same URL playing gives "pause",
        // and another URL gives ours=false and "listen".
        ours = playback.getEntry() != null && playback.getEntry().getAudioUrl().equals(entry.getAudioUrl());
        if (button != null) {
            button.setText(ours && playback.getStatus() != AudioService.Playback.Status.PAUSED
                    ? R.string.streaming_pause
                    : R.string.streaming_listen);
        }
    }

    private void onListenClicked() {
        // The toggle pauses or resumes what already plays; any other case starts this entry as a
        // one-item playlist at index 0.
        if (ours) {
            requireContext().startService(AudioService.newToggleIntent(requireContext()));
        } else {
            requireContext().startService(AudioService.newPlaylistIntent(requireContext(), Lists.newArrayList(entry), 0));
        }
    }
}
