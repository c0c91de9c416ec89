/*
 * Lets the user pick one app language from a fixed list of eight and applies it with Lingver.
 * onCreate resets the items so only the first is selected. onViewCreated binds them to a
 * LanguagesAdapter and subscribes to its selection stream, and each emitted position becomes the
 * only selected item. The done button applies the selected item and finishes the activity.
 * onResume and onPause switch the window between a no-limits, system-UI-hidden layout and a stable
 * layout.
 */
package com.privolor.keyboard.theme.supercolor.language;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.Utility;
import com.yariksoffice.lingver.Lingver;

import java.util.Arrays;
import java.util.List;

public class LanguageFragment extends Fragment {

    private RecyclerView languagesList;
    private TextView doneButton;

    /**
     * The entries are static members of LanguageItem, so their selected flags are not owned by
     * this fragment and keep values from earlier visits until onCreate resets them; Arrays.asList
     * gives a fixed-size list.
     */
    private final List<LanguageItem> languageItems = Arrays.asList(
            LanguageItem.ENGLISH,
            LanguageItem.SPANISH,
            LanguageItem.PORTUGUESE,
            LanguageItem.FRENCH,
            LanguageItem.GERMAN,
            LanguageItem.ITALIAN,
            LanguageItem.RUSSIAN,
            LanguageItem.TURKISH
    );

    private LanguagesAdapter adapter;

    private com.privolor.keyboard.theme.supercolor.MainViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language, container, false);
    }

    @Override
    public void onPause() {
        Window window = requireActivity().getWindow();

        // Reverses the onResume window state before the activity leaves the foreground: the
        // no-limits flag is cleared and the system UI flags are replaced by the stable and
        // hide-navigation layout pair.
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        // Display cutout mode exists only from API 28; while paused the content may use the
        // cutout, whereas onResume sets NEVER.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = requireActivity().getWindow();
        Utility.setLayoutNoLimits(window);
        Utility.hideSystemUi(window);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the hosting activity, so the same instance is shared with anything else in
        // LanguageActivity.
        viewModel = new ViewModelProvider(requireActivity())
                .get(MainViewModel.class);

        //avoid having all languages pre-selected
        for (LanguageItem lang : languageItems) {
            lang.selected = false;
        }
        //preselect the first language
        LanguageItem lang = languageItems.get(0);
        lang.selected = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        doneButton = view.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this::onDoneClicked);

        languagesList = view.findViewById(R.id.rvLanguages);
        adapter = new LanguagesAdapter(languageItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        languagesList.setLayoutManager(layoutManager);
        languagesList.setAdapter(adapter);

        adapter.getSelection().subscribe(this::selectLanguage, LanguageFragment::logSelectionError);
    }

    /**
     * Keeps exactly one item selected: it clears every flag, sets the one at the emitted position
     * and redraws all rows; tapping row 3 leaves only FRENCH selected. A position outside 0..7
     * makes get throw.
     */
    private void selectLanguage(int languagePosition) {

        for (LanguageItem lang : languageItems) {
            lang.selected = false;
        }
        LanguageItem lang = languageItems.get(languagePosition);
        lang.selected = true;
        adapter.notifyDataSetChanged();
    }

    private static void logSelectionError(Throwable e) {
        Log.e("LanguageFragment", "getSelection", e);
    }

    private void onDoneClicked(View view) {
        applySelectedLanguage();
    }

    /**
     * Takes the first selected item; with the single-selection rule above it is the only one. Its
     * language code goes to Lingver, and the activity is finished because back is disabled there.
     */
    private void applySelectedLanguage() {
        LanguageItem item = null;
        for (LanguageItem lang : languageItems) {
            if (lang.selected) {
                item = lang;
                break;
            }
        }

        // With no selected item the button does nothing and the screen stays open.
        if (item != null) {
            Lingver.getInstance().setLocale(requireContext(), item.languageCode);
            requireActivity().finish();
        }
    }
}
