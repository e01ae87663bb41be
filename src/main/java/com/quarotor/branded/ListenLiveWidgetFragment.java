/*
 * Shows a compact "listen now" bar whose button text, icon, label and tap targets depend on which
 * player the application reports as current. Each time the fragment resumes, it picks one of three
 * setups (nothing played yet, podcasts, or any other player treated as the live stream), and each
 * setup rebinds both the button and whole-bar click listeners. The button toggles playback by
 * sending play or stop intents to the stream or podcast service and swaps a tinted play/pause
 * icon, while tapping the bar deep-links to the live or podcasts screen. Playback state is read
 * from the application at each step rather than stored here.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {

    private View parentView;
    private Button listenNowButton;
    private TextView onAirTextView;
    private RelativeLayout listenLiveWidgetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);

        // find views
        listenNowButton = parentView.findViewById(R.id.listenNowButton);
        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        // A TextView only runs marquee scrolling while selected or focused, so selecting it here
        // lets a long on-air or podcast title scroll if the layout ellipsizes it as a marquee.
        onAirTextView.setSelected(true);
        listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);

        // return view
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreateView, so playback started or stopped on
        // another screen is reflected when this fragment comes back to the foreground.
        setupButtonState();
    }

    private void setupButtonState() {
        // A null player means nothing has been played yet, PODCASTS picks the podcast setup, and
        // every other non-null player type falls through to the live setup.
        if (BrandedApplication.getContext().getCurrentPlayer() != null) {
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
                setupPodcastsButton();
            } else {
                setupListenLiveButton();
            }
        } else {
            setupDefaultButton();
        }
    }

    /**
     * Default state: the label reads "listen now", the icon is always play, and both the button
     * and the bar open the live screen instead of starting playback.
     */
    private void setupDefaultButton() {
        listenNowButton.setText(getString(R.string.listen_now));
        setPlayImage();

        // set up onAir textview
        Realm realm = Realm.getDefaultInstance();
        // The name is copied into the view before realm.close() below, because a managed OnAir
        // object can no longer be read once its Realm is closed; with no valid row the label keeps
        // whatever text it already had.
        OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null && onAir.isValid()) {
            onAirTextView.setText(onAir.getName().toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListenLive();
            }
        });
        realm.close();

        // click listener:
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListenLive();
            }
        });
    }

    /**
     * Live state: the icon reflects the current playing flag, the button toggles the stream in
     * place, and the bar still navigates to the live screen.
     */
    private void setupListenLiveButton() {
        listenNowButton.setText(getString(R.string.now_playing));
        if (BrandedApplication.getContext().isPlaying()) {
            setPauseImage();
        } else {
            setPlayImage();
        }

        // set up onAir textview
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null && onAir.isValid()) {
            onAirTextView.setText(onAir.getName().toUpperCase());
        }
        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseListenLive();
            }
        });
        // The Realm is closed only after the name has been read and the listener set, keeping
        // every Realm read between getDefaultInstance and close.
        realm.close();

        // click listener:
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goListenLive();
            }
        });
    }

    private void setupPodcastsButton() {
        listenNowButton.setText(getString(R.string.now_playing));
        if (BrandedApplication.getContext().isPlaying()) {
            setPauseImage();
        } else {
            setPlayImage();
        }

        // set up onAir textview
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // Builds "SHOW: TITLE" when the show is non-empty, e.g. show "Morning" and title "Ep 5"
        // give "MORNING: EP 5"; an empty show gives just "EP 5". getShow() must not return null,
        // since isEmpty is called on it.
        if (podcast != null) {
            String titleText;
            if (!podcast.getShow().isEmpty()) {
                titleText = podcast.getShow() + ": " + podcast.getTitle();
            } else {
                titleText = podcast.getTitle();
            }
            onAirTextView.setText(titleText.toUpperCase());
        }
        // In podcast state the button toggles the podcast service and the bar opens the podcasts
        // screen, not the live one.
        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPausePodcasts();
            }
        });

        // click listener:
        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPodcasts();
            }
        });
    }

    private void setPlayImage() {
        // set scaled play icon at the end of the button text
        Drawable unwrappedPlayerIcon = getResources().getDrawable(R.drawable.listen_live_player_play);

        // The cast requires the resource to be a bitmap drawable; the bitmap is rescaled to 10 by
        // 12 dp, converted to pixels for this screen, so the icon size is fixed regardless of the
        // source image.
        Bitmap bitmapPlay = ((BitmapDrawable) unwrappedPlayerIcon).getBitmap();
        Drawable playerIcon = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(bitmapPlay,
                        Utility.pixelsFromDP(getActivity(), 10),
                        Utility.pixelsFromDP(getActivity(), 12), true));

        // pre-lollipop ... use compat to provide tint
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            playerIcon.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            // The icon goes in the end (right) slot, after the button text.
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, playerIcon, null);
        } else {
            Drawable drawableCompat = DrawableCompat.wrap(playerIcon);
            DrawableCompat.setTint(drawableCompat, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableCompat, null);
        }
        // Leaves a 6 dp gap between the button text and the icon.
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    private void setPauseImage() {
        // set scaled pause icon at the end of the button text
        Drawable unwrappedPlayerIcon = getResources().getDrawable(R.drawable.listen_live_player_pause);

        // Uses the same 10 by 12 dp size and tint as the play icon, so swapping icons does not
        // change the button's layout.
        Bitmap bitmapPause = ((BitmapDrawable) unwrappedPlayerIcon).getBitmap();
        Drawable pauseIcon = new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(bitmapPause,
                        Utility.pixelsFromDP(getActivity(), 10),
                        Utility.pixelsFromDP(getActivity(), 12), true));

        // pre-lollipop ... use compat to provide tint
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            pauseIcon.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, pauseIcon, null);
        } else {
            Drawable drawableCompat = DrawableCompat.wrap(pauseIcon);
            DrawableCompat.setTint(drawableCompat, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableCompat, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    private void goListenLive() {
        // The cast means this fragment must be hosted by MainActivity; any other host activity
        // throws a ClassCastException when the bar or default button is tapped.
        Utility.deepLink("app://listenlive", "", (MainActivity) getActivity(), null);
    }

    private void goPodcasts() {
        Utility.deepLink("app://podcasts", "", (MainActivity) getActivity(), null);
    }

    private void playPauseListenLive() {
        // Decides from the application's playing flag at tap time and swaps the icon right after
        // sending the intent, without waiting for the service to confirm the change.
        if (BrandedApplication.getContext().isPlaying()) {
            stopStreamService();
            setPlayImage();
        } else {
            startStreamService();
            setPauseImage();
        }
    }

    private void playPausePodcasts() {
        // When no podcast is selected, neither branch does anything: no intent is sent, the icon
        // stays as it is and no analytics are logged.
        if (BrandedApplication.getContext().isPlaying()) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopPodcastService();
                setPlayImage();

                // Each toggle logs two events for the selected podcast, the second tagging the
                // "listen now bar" as the place the action came from.
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        } else {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                startPodcastService();
                setPauseImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }
    }

    /**
     * ContextCompat.startForegroundService calls startForegroundService on API 26 and later and
     * startService before that; the action string tells the service whether to play or stop.
     */
    private void startStreamService() {
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        serviceIntent.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void stopStreamService() {
        Intent serviceIntent = new Intent(getActivity(), StreamService.class);
        serviceIntent.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_STOP");
        // Stopping is also sent through startForegroundService, so the service receives the stop
        // request as an intent with this action rather than through stopService.
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void startPodcastService() {
        // Podcast intents use the same action strings as the stream ones; only the target service
        // class differs.
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    private void stopPodcastService() {
        Intent serviceIntent = new Intent(getActivity(), PodcastService.class);
        serviceIntent.setAction("com.quarotor.xlcountry1007.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    // no instance state is saved for this widget
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
