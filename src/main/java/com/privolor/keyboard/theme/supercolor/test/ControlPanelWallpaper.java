/*
 * Developer screen for the paired live wallpaper: one button deletes that wallpaper's downloaded
 * folder under the "downloadedThemes/" apps directory and reports the result by log and toast, the
 * other opens the app's own live-wallpaper deep link with an ACTION_VIEW intent.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;

public class ControlPanelWallpaper extends Activity {

    private final View.OnClickListener deleteClickListener = this::onDeleteClick;
    private final View.OnClickListener deeplinkClickListener = this::onDeeplinkClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_wallpaper);
        findViewById(R.id.cp_wallpaper_delete).setOnClickListener(deleteClickListener);
        findViewById(R.id.cp_wallpaper_launch_deeplink).setOnClickListener(deeplinkClickListener);
    }

    private void onDeleteClick(View v) {
        String pairedLwShortname = ThemeSettings.getPairedLwShortname(this);
        File themesDir = AppDiskManagerBase.getAppsDir(this, "downloadedThemes/");
        // The folder name is "com.privolor.livewallpaper." plus the paired shortname; a null shortname
        // gives the folder name ending in "null".
        File wallpaperDir = new File(themesDir, "com.privolor.livewallpaper." + pairedLwShortname);
        Log.d("ControlPanelWallpaper", "wallpaper dir " + wallpaperDir.getAbsolutePath());
        if (wallpaperDir.exists()) {
            boolean isDeleted = deleteRecursively(wallpaperDir);
            // The message reflects only the delete of the top folder, which fails if anything
            // inside it could not be removed first.
            String message = isDeleted ? "Wallpaper deleted" : "Error trying to delete wallpaper";
            Log.d("ControlPanelWallpaper", message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            Log.d("ControlPanelWallpaper", "Wallpaper directory not found");
            Toast.makeText(this, "Wallpaper directory not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void onDeeplinkClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("app://supercolor?mainfeature=lw"));
        startActivity(intent);
    }

    /**
     * Deletes children depth first and ignores their results; the return value is that of deleting
     * the given file itself, so it is true only when everything under it is gone. Example: for dir
     * holding a.txt and sub/b.txt, b.txt goes before sub, both files and sub go before dir, and
     * the result is true.
     */
    private boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) deleteRecursively(child);
        }

        return directory.delete();
    }
}
