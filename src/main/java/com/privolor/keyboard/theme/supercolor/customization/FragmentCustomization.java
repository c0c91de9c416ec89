/*
 * Lets the user pick a keyboard font and a key sound from two horizontal rows of option views, and
 * shows a looping preview video, or a static thumbnail when video is unsupported or fails.
 * onViewCreated builds the font and sound name lists, creates one option view per name through
 * addOptions, then applies the saved choices. Each click goes to applyFont or applySound, which
 * mark exactly the matching view active, save the name to a private preferences file and broadcast
 * the change. A SoundPool is rebuilt and reloaded in onResume and released in onPause, and
 * soundIds only holds ids from the current pool. Activity-scoped view models drive the loading
 * overlay and native ad results.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.BackInterstitialViewModel;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FragmentCustomization extends BaseFragment {
    private static final String TAG = "FCustomization";

    /**
     * fontNames and soundNames hold the raw resource arrays, while fontList and soundList are the
     * ordered lists actually shown, with fixed leading entries added before the array contents.
     */
    LinearLayout fontContainer, soundContainer;
    String[] fontNames;
    String[] soundNames;
    List<String> fontList;
    List<String> soundList;

    /**
     * Mirrors the names most recently passed to applyFont and applySound, so it always matches the
     * saved preferences after those calls.
     */
    public static class Config {

        public String fontName;

        public String soundName;

    }

    Config selection = new Config();
    /**
     * Keyed by option name and filled by addOptions; applyFont and applySound look up every list
     * name here, so the options must be added before either apply method runs.
     */
    HashMap<String, ViewSoundFontOption> fontOptions = new HashMap<>();
    HashMap<String, ViewSoundFontOption> soundOptions = new HashMap<>();

    private FirebaseAnalytics analytics;

    //Sound pool
    private SoundPool soundPool;
    /**
     * Maps a sound asset name to its SoundPool id; only nonzero ids are stored, and the map is
     * cleared whenever the pool is released so no id from a released pool is reused.
     */
    private HashMap<String, Integer> soundIds = new HashMap<>();

    private VideoView videoView;
    private ImageView wallpaperThumb;
    private View hideBlackVideo;
    private View loadingVideoView;
    private ViewGroup nativeAdContainer;

    private ViewGroup loadingContainer;
    private CustomizationViewModel customizationViewModel;

    private BackInterstitialViewModel interstitialViewModel;

    private AdmobNativePresenter adPresenter;

    /**
     * Single preferences file shared by the static getters below and by applyFont and applySound;
     * the keys used here must match the keys written there.
     */
    public static SharedPreferences getCustomSelectionPrefs(Context ctx) {
        return ctx.getSharedPreferences("pref_custom_selections", Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultFont only when no font has been saved yet; a saved name is returned as
     * stored, even if it is no longer in the font list.
     */
    public static String getSavedFontSelection(Context ctx, String defaultFont) {
        return getCustomSelectionPrefs(ctx).getString("font.settings.custom.selection", defaultFont);
    }

    public static String getSavedSoundSelection(Context ctx, String defaultSound) {
        return getCustomSelectionPrefs(ctx).getString("sound.settings.custom.selection", defaultSound);
    }

    /**
     * Creates one option view per name in list order and adds it to container. Every item except
     * the last gets a right margin of space, so with three items and space 48 the margins are 48,
     * 48 and 0. A duplicate name adds two views, but the map keeps only the later one.
     */
    private void addOptions(int space, LinearLayout container, HashMap<String, ViewSoundFontOption> options, List<String> optionList, boolean isFonts) {
        for (int i = 0; i < optionList.size(); i++) {
            String name = optionList.get(i);
            ViewSoundFontOption item = new ViewSoundFontOption(getContext());
            if (isFonts) {
                item.setFont(name);
            } else {
                item.setSound(name);
            }

            options.put(name, item);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            int rightMargin = 0;
            if (i != optionList.size() - 1) {
                rightMargin = space;
            }

            lp.setMargins(0, 0, rightMargin, 0);
            container.addView(item, lp);

            // The listener captures name and isFonts per item, so each view applies its own
            // option; only user clicks log analytics, while the initial apply calls in
            // onViewCreated do not.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFonts) {
                        applyFont(name);
                        Bundle bundle = new Bundle();
                        bundle.putString("Custom_Font", "Click");
                        analytics.logEvent("Customization", bundle);
                    } else {
                        applySound(name, true);
                        Bundle bundle = new Bundle();
                        bundle.putString("Custom_Sound", "Click");
                        analytics.logEvent("Customization", bundle);
                    }
                }
            });

            // Turns off the platform click sound on sound options so that only the sampled key
            // sound is heard.
            if (!isFonts) {
                item.setSoundEffectsEnabled(false);
            }
        }
    }

    /**
     * "noSound" is the sentinel placed first in soundList; it is never loaded into the pool and
     * never played.
     */
    private boolean isRealSound(String soundname) {
        return !"noSound".equals(soundname);
    }

    /**
     * Loads every real sound into the current pool; onResume calls it right after resetSoundPool,
     * which has just emptied soundIds.
     */
    private void loadSounds() {
        for (int i = 0; i < soundList.size(); i++) {
            String soundname = soundList.get(i);
            if (isRealSound(soundname)) {
                loadSound(getContext(), soundname);
            }
        }
    }

    /**
     * If selected is not in fontList, every view is set inactive but the name is still saved and
     * broadcast.
     */
    private void applyFont(String selected) {
        selection.fontName = selected;
        for (int i = 0; i < fontList.size(); i++) {
            String font = fontList.get(i);
            boolean isActive = selected.equals(font);
            ViewSoundFontOption view = fontOptions.get(font);
            view.setActive(isActive);
        }

        // The preference is written first and the broadcast sent after, so a receiver reading the
        // preferences sees the new font.
        getCustomSelectionPrefs(getContext()).edit().putString("font.settings.custom.selection", selected).apply();
        PrefReceiver.sendPrefsBroadcast(getContext(), true);
    }

    /**
     * playSound is true only for user clicks, so restoring the saved sound on screen open is
     * silent. Any exception from the loop, the save or playback is caught and reported with the
     * selected name attached as a crash key, so one bad sound cannot crash the fragment.
     */
    private void applySound(String selected, boolean playSound) {
        try {
            selection.soundName = selected;
            for (int i = 0; i < soundList.size(); i++) {
                String soundname = soundList.get(i);
                ViewSoundFontOption view = soundOptions.get(soundname);
                boolean isActive = selected.equals(soundname);
                view.setActive(isActive);
            }

            getContext().getSharedPreferences("pref_custom_selections", Context.MODE_PRIVATE).edit().putString("sound.settings.custom.selection",
                    selected).apply();
            PrefReceiver.sendPrefsBroadcast(getContext(), true);

            // Plays only when the sound is a real asset; "noSound" still gets selected and saved.
            if (playSound && isRealSound(selected)) {
                Integer soundId = soundIds.get(selected);
                playSound(soundId);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("selectedSound", selected);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Skips names already in soundIds. A zero id from SoundPool.load means the load failed, and a
     * missing asset makes openFd throw; either way the name stays out of the map.
     */
    protected void loadSound(Context ctx, String soundname) {
        if (soundIds.containsKey(soundname)) {
            return;
        }

        int soundId = 0;
        try {
            AssetFileDescriptor afd = ctx.getResources().getAssets().openFd(soundname);
            // SoundPool loads asynchronously, so a sound requested right after this call may not
            // be ready yet.
            soundId = soundPool.load(afd, 1);
            afd.close();
        } catch (IOException ioe) {
            Log.e(TAG, "loadSoundAsset", ioe);
        }

        if (soundId != 0) {
            soundIds.put(soundname, soundId);
        }
    }

    /**
     * Plays at half volume on both channels, priority 1, no loop and normal rate. It returns true
     * only for a positive stream id, because SoundPool.play returns 0 on failure.
     */
    protected boolean playSound(int soundId) {
        float volume  = 0.5f;
        int streamId = soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        Log.d(TAG, "doPlay " + soundId + " streamId " + streamId);
        return streamId > 0;
    }


    @Override
    public int getLayoutResId() {
        return R.layout.fragment_step_1;
    }

    /**
     * Releasing here means every resume must rebuild the pool and reload all sounds, which
     * onResume does.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseSoundPool();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Replaces any pool left from onViewCreated or an earlier resume, then refills soundIds
        // for the new pool.
        resetSoundPool();
        loadSounds();

        // videoView is only non-null when setUpVideoView ran, which happens when the device
        // supports video.
        if (videoView != null) {
            showVideoView();
            // Restarting a stopped video brings the loading overlays back; they stay up until the
            // rendering-start info hides them again.
            if (!videoView.isPlaying()) {
                showLoadingViews();
                videoView.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoView != null) {
            videoView.pause();
        }
    }

    protected void createSoundPool() {
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder().setAudioAttributes(att).build();
    }

    /**
     * Release happens before creation so the old pool's native resources are freed first; release
     * also clears soundIds.
     */
    protected void resetSoundPool() {
        if (soundPool != null) {
            releaseSoundPool();
        }

        createSoundPool();
    }

    /**
     * soundIds is cleared even when the pool is already null, and the field is set to null
     * afterwards so resetSoundPool knows it must build a new pool.
     */
    private void releaseSoundPool() {
        try {
            soundIds.clear();

            if (soundPool == null) {
                return;
            }
            soundPool.release();
            soundPool = null;
        } catch (Exception e) {
            Log.e(TAG, "releaseSoundPool", e);
        }
    }

    private void setUpVideoView(View view) {
        videoView = view.findViewById(R.id.fragment_customization_video_view);
        hideBlackVideo = view.findViewById(R.id.fragment_customization_hide_black_video);
        wallpaperThumb = view.findViewById(R.id.fragment_customization_imgWallpaperThumb);
        loadingVideoView = view.findViewById(R.id.fragment_customization_loadingVideoView);

        //We compute the width based on the default value ratio and the height
        final float desiredVideoHeight = getResources().getDimension(R.dimen.lw_video_player_height);
        // The width follows the fixed height-to-width ratio 0.822. For example, a height of 300 px
        // gives 300 / 0.822 = 364.96, rounded to a width of 365 px.
        final float height = Math.round(desiredVideoHeight);
        final float computedWidth = height / 0.822f;
        final int width = Math.round(computedWidth);

        Log.d(TAG, "setUpVideoView" +
                " - desiredVideoHeight " + desiredVideoHeight +
                " computedWidth " + computedWidth +
                " width " + width +
                " height " + height);

        // These params replace the layout's own size and center the player inside its
        // RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, (int) height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);

        final String keyboardKey = ThemeUtils.getKeyboardDisplayName();
        // The preview URL is built from the current keyboard display name.
        Uri uri = Uri.parse(Utility.getPreviewVideoUrl(getContext(), keyboardKey));
        videoView.setVideoURI(uri);
        videoView.setZOrderOnTop(false);

        showVideoView();

        videoView.setOnPreparedListener(preparedListener);
        // On a playback error, the video and overlays are hidden and the thumbnail is shown
        // instead. Returning true marks the error as handled, so VideoView does not show its own
        // error dialog.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "what: " + what + " extra: " + extra);
                hideVideoView();
                hideLoadingViews();
                showWallpaperThumb();
                return true;
            }
        });

        // Starting state is thumbnail hidden and overlays shown; either the rendering-start info
        // or the error listener ends it.
        hideWallpaperThumb();
        showLoadingViews();

    }

    private void hideVideoView() {
        if (videoView == null) return;
        videoView.setVisibility(View.GONE);
    }

    private void showVideoView() {
        if (videoView == null) return;
        videoView.setVisibility(View.VISIBLE);
    }

    private void showWallpaperThumb() {
        if (wallpaperThumb != null) {
            wallpaperThumb.setVisibility(View.VISIBLE);
        }
    }

    private void hideWallpaperThumb() {
        if (wallpaperThumb != null) {
            wallpaperThumb.setVisibility(View.GONE);
        }
    }

    private void hideLoadingViews() {
        if (loadingVideoView != null) {
            loadingVideoView.setVisibility(View.GONE);
        }
        if (hideBlackVideo != null) {
            hideBlackVideo.setVisibility(View.GONE);
        }
    }

    private void showLoadingViews() {
        if (loadingVideoView != null) {
            loadingVideoView.setVisibility(View.VISIBLE);
        }
        if (hideBlackVideo != null) {
            hideBlackVideo.setVisibility(View.VISIBLE);
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.d(TAG, "onPrepared");
            // Looping is turned on here because the player only exists once the video is prepared.
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.d(TAG, "onInfo what " + what + " extra " + extra);
                    // The overlays are only removed once the first video frame is actually drawn,
                    // so the viewer never sees a black surface; other info codes return false and
                    // are left unhandled.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        hideLoadingViews();
                        hideWallpaperThumb();
                        return true;
                    }
                    return false;
                }
            });
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        // Must be set before any option click or the apply button can log events.
        analytics = FirebaseAnalytics.getInstance(getActivity());

        nativeAdContainer = view.findViewById(R.id.native_ad_container);

        ImageButton arrowBack_button = view.findViewById(R.id.fragment_customization_arrow_back);
        arrowBack_button.setOnClickListener(backClickListener);

        Button applyKeyboardTheme_button = view.findViewById(R.id.fragment_customization_apply_theme);
        applyKeyboardTheme_button.setOnClickListener(applyClickListener);

        fontContainer = view.findViewById(R.id.horizontalScrollFont);
        soundContainer = view.findViewById(R.id.horizontalScrollSound);

        // Getting the fonts
        fontNames = getResources().getStringArray(R.array.fonts);

        //Adding default font to font list
        fontList = new ArrayList<>();
        // The default font always comes first, and array entries that match it ignoring case are
        // skipped so it appears once. For example, default "Roboto" with the array ["roboto",
        // "Serif"] gives ["Roboto", "Serif"].
        String defaultFont = getResources().getString(R.string.font);
        fontList.add(defaultFont);

        for (int i = 0, c = fontNames.length; i < c; i++) {
            if (!fontNames[i].toLowerCase().equals(fontList.get(0).toLowerCase())) {
                fontList.add(fontNames[i]);
            }
        }

        // Getting the sounds
        soundNames = getResources().getStringArray(R.array.sounds);

        // add first 'noSound' and others
        soundList = new ArrayList<>();
        // "noSound" is always at index 0 of soundList.
        soundList.add("noSound");

        // The pool is otherwise made first in onResume, which runs after this.
        if (soundPool == null) {
            createSoundPool();
        }
        int soundId = 0;
        try {
            // This probe load only decides whether "key.ogg" is listed; its id is not stored in
            // soundIds, and onResume rebuilds the pool anyway.
            AssetFileDescriptor afd = getContext().getResources().getAssets().openFd("key.ogg");
            soundId = soundPool.load(afd, 1); //Saving result to check if the key.ogg sound is available for use
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (soundId != 0) {
            soundList.add("key.ogg"); //Adding default key sound only if found in assets folder
        }

        //Adding sounds list which should have 'noSound' and default sound
        if (soundList.isEmpty())
            soundList = Arrays.asList(getResources().getStringArray(R.array.sounds));
        else {
            // Appends every array entry after the fixed leading entries; unlike fonts, duplicates
            // are not filtered out.
            int l = soundNames.length;
            for (int i = 0; i < l; i++) {
                soundList.add(soundNames[i]);
            }
        }

        // Falls back to the default font at index 0 when nothing has been saved yet.
        selection.fontName = getSavedFontSelection(getContext(), fontList.get(0));

        if (soundId != 0)
            //If key.ogg is available selecting as default ot otherwise selecting 'noSound' as default
            selection.soundName = getSavedSoundSelection(getContext(), soundList.get(1));
        else
            selection.soundName = getSavedSoundSelection(getContext(), soundList.get(0));

        Log.d(TAG, "sounds_local_array " + soundNames.length);
        Log.d(TAG, "fonts_local_array " + fontNames.length);
        Log.d(TAG, "fonts_list " + fontList);
        Log.d(TAG, "sounds_list " + soundList);

        // 16-dip space between options
        int space = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        // The views must exist before applyFont and applySound mark one of them active, and sounds
        // are applied without playback.
        addOptions(space, fontContainer, fontOptions, fontList, true);
        applyFont(selection.fontName);
        addOptions(space, soundContainer, soundOptions, soundList, false);
        applySound(selection.soundName, false);

        // For FirebaseLogging Event
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "Customization");
        analytics.logEvent("Show_Screen", bundle);

        // Without video support, the thumbnail is shown right away and its RelativeLayout parent
        // is made transparent.
        if (Utility.isVideoSupported(getActivity())) {
            setUpVideoView(view);
        } else {
            ImageView wallpaperThumbView = view.findViewById(R.id.fragment_customization_imgWallpaperThumb);
            if (wallpaperThumbView != null) {
                wallpaperThumbView.setVisibility(View.VISIBLE);
            }
            RelativeLayout relativeLayout = (RelativeLayout) wallpaperThumbView.getParent();
            relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Hidden at first; afterwards only the view model's showLoading value toggles it.
        loadingContainer = view.findViewById(R.id.fragment_customization_loading);
        loadingContainer.setVisibility(View.GONE);

        if (getActivity() != null) {
            // The view models are scoped to the activity, so their LiveData is shared with other
            // fragments of that activity, while the observers are tied to this fragment's
            // lifecycle.
            customizationViewModel = ViewModelProviders.of(getActivity()).get(CustomizationViewModel.class);

            customizationViewModel.getNativeAdLiveData().observe(this, new Observer<NativeAdResult>() {
                @Override
                public void onChanged(NativeAdResult nativeAdResult) {
                    displayNative(nativeAdResult);
                }
            });

            customizationViewModel.getShowLoading().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isVisible) {
                    Log.d(TAG, "getShowLoading - onChanged " + isVisible);
                    setLoadingVisible(isVisible);
                }
            });

            interstitialViewModel = ViewModelProviders.of(getActivity()).get(BackInterstitialViewModel.class);
        }

        adPresenter = new AdmobNativePresenter(getContext());
    }

    private void setLoadingVisible(boolean visible) {
        loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Error results are ignored; load is called only on results that are neither isFiban nor
     * isAdmobUnified.
     */
    private void displayNative(NativeAdResult nativeAdResult) {
        Log.d(TAG, "displayNative");
        if (nativeAdResult.isError()) {
            Log.d(TAG, "displayNative - error. Skipping.");
            return;
        }

        if (!nativeAdResult.isFiban() && !nativeAdResult.isAdmobUnified()) {
            nativeAdResult.load();
        }
    }

    /**
     * Logs the apply click first, then hands the activity to Main.applyTheme.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("label", "apply_kb");
            analytics.logEvent("buttonClick", bundle);
            Main.applyTheme(getActivity());
        }
    };

    /**
     * Goes back through the activity's normal back handling, so the same path runs as for the
     * system back button.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            getActivity().onBackPressed();
        }
    };

}
