/*
 * Dialog-styled settings screen for the day-night theme mode and for where app data lives. The
 * dark and auto switches each set a DayNightConfig mode and disable the other, so at most one can
 * be turned on by the user. The location button opens StoragePicker for request 109. When it
 * returns a different path, onActivityResult moves databases, backup files, top-level files and
 * cache, in that order, from the old location to the new one on a worker thread, showing each file
 * name in a progress dialog. It then ends the process with System.exit(0).
 */
package miveren.hlibs.android.activity;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import miveren.hlibs.R;
import miveren.hlibs.android.daynight.DayNightConfig;
import miveren.hlibs.android.dialog.FixedDialog;
import miveren.hlibs.android.dialog.StoragePicker;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.models.UserConfigs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class SettingActivity extends FixedDialog {
    /**
     * The two switches each control the other's enabled state, so both fields must be set before
     * either listener can run.
     */
    private SwitchCompat switchCompatDark;
    private SwitchCompat switchCompatAuto;
    /**
     * Created on the UI thread when a move starts, and updated from the worker only through
     * runOnUiThread.
     */
    public ProgressDialog progressDialog;
    private ShareStorage shareStorage;

    /**
     * Turning dark on selects MODE_NIGHT_YES and locks the auto switch; turning it off always
     * falls back to MODE_NIGHT_NO and unlocks auto.
     */
    public final void onDarkThemeChanged(CompoundButton compoundButton, Boolean isChecked) {
        if (isChecked) {
            DayNightConfig.setMode(AppCompatDelegate.MODE_NIGHT_YES, this);
            switchCompatAuto.setEnabled(false);
        } else {
            switchCompatAuto.setEnabled(true);
            DayNightConfig.setMode(AppCompatDelegate.MODE_NIGHT_NO, this);
        }
    }

    /**
     * Same pattern for the battery-based auto mode: on locks the dark switch, and off selects
     * MODE_NIGHT_NO.
     */
    public final void onAutoThemeChanged(CompoundButton compoundButton, Boolean isChecked) {
        if (isChecked) {
            DayNightConfig.setMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, this);
            switchCompatDark.setEnabled(false);
        } else {
            switchCompatDark.setEnabled(true);
            DayNightConfig.setMode(AppCompatDelegate.MODE_NIGHT_NO, this);
        }
    }

    public void changeLocation(View v) {
        // Request code 109 is the only case onActivityResult handles.
        startActivityForResult(new Intent(this, StoragePicker.class), 109);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass through the switch untouched.
        switch (requestCode) {
            case 109:
                // A null result intent does nothing. Index 0 selects the app's internal
                // directories, and any other index n selects entry n - 1 of getExternalCacheDirs
                // for cache files.
                if (data != null) {
                    String pathOld = data.getStringExtra("_data_pre");
                    String path = data.getStringExtra("_data");
                    int oldIndex = data.getIntExtra("_data_pre_index", 0);
                    int newIndex = data.getIntExtra("_data_index", 0);
                    // Picking the current path again ends here: nothing is copied and the process
                    // keeps running. The _data_pre extra must be present, or equals throws.
                    if (pathOld.equals(path)) {
                        //ko làm gì hết!
                        return;
                    }
                    //bắt đầu tính toán các file ngay...
                    progressDialog = ProgressDialog.show(this, "Moving data", "Please wait", true);
                    // The copying runs off the UI thread; file names reach the dialog only through
                    // runOnUiThread.
                    new Thread(() -> {
                        //copy database
                        File dir;
                        File[] fs;
                        // Pass 1, databases: the source is dataDir/databases/ when the old index
                        // is 0, otherwise pathOld/databases/.
                        if (oldIndex == 0) {
                            dir = new File(Path.ensureDirectoryPath(getApplicationInfo().dataDir) + "databases/");
                        } else {
                            dir = new File(Path.ensureDirectoryPath(pathOld + "/databases/"));
                        }
                        // listFiles returns null for a missing or unreadable directory, which
                        // skips the whole pass.
                        fs = dir.listFiles();
                        if (fs != null) {
                            for (final File source : fs) {
                                try {
                                    // Only regular files are moved; subdirectories and their
                                    // contents stay behind.
                                    if (source.isFile()) {
                                        String fullfilename = source.getName();
                                        // The dialog shows the name of the file about to be
                                        // copied.
                                        runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + fullfilename));
                                        File newFull;
                                        // Index 0 targets the standard internal database path from
                                        // getDatabasePath; otherwise ShareStorage.getDbPath builds
                                        // the external name.
                                        if (newIndex == 0) {
                                            ContextWrapper cw = new ContextWrapper(SettingActivity.this);
                                            newFull = cw.getDatabasePath(fullfilename);
                                        } else {
                                            newFull = new File(new ShareStorage(this).getDbPath(fullfilename));
                                        }
                                        // A target that already exists is never overwritten: the
                                        // file is skipped and its source stays in place.
                                        if (!newFull.exists()) {
                                            int byteread = 0;
                                            byte[] buffer = new byte[1024];
                                            // Copies in 1024-byte chunks; read returns -1 at end
                                            // of file, which ends the loop.
                                            try (InputStream inStream = new java.io.FileInputStream(source.getPath());
                                                FileOutputStream outStream = new java.io.FileOutputStream(newFull.getPath())) {
                                                while ((byteread = inStream.read(buffer)) > 0) {
                                                    outStream.write(buffer, 0, byteread);
                                                }
                                                outStream.close();
                                                outStream.flush();
                                                inStream.close();
                                                // The source is deleted only after the whole copy
                                                // finished without an IOException, which turns the
                                                // copy into a move.
                                                source.delete();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A partial copy is removed, so a later move copies the file again.
                                                newFull.delete();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    //do nothing
                                }
                            }
                        }
                        // Pass 2, backup files: the source is filesDir/backup/ when the old index
                        // is 0, otherwise pathOld/backup/.
                        if (oldIndex == 0) {
                            dir = new File(Path.ensureDirectoryPath(new ContextWrapper(this).getFilesDir().getPath()) + "backup/");
                        } else {
                            dir = new File(Path.ensureDirectoryPath(pathOld) + "backup/");
                        }
                        fs = dir.listFiles();
                        if (fs != null) {
                            for (final File source : fs) {
                                try {
                                    if (source.isFile()) {
                                        String fullfilename = source.getName();
                                        runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + fullfilename));
                                        File newFull;
                                        if (newIndex == 0) {
                                            // Index 0 writes to filesDir/backup/ under the same
                                            // file name.
                                            newFull = new File(Path.ensureDirectoryPath(new ContextWrapper(this).getFilesDir().getPath()) + "backup/" + fullfilename);
                                        } else {
                                            // For an external target, the backup folder is created
                                            // first so the output stream can be opened in it.
                                            ShareStorage.ensureFolderExist(Path.ensureDirectoryPath(path) + "backup/");
                                            newFull = new File(Path.ensureDirectoryPath(path) + "backup/" + fullfilename);
                                        }
                                        if (!newFull.exists()) {
                                            int byteread = 0;
                                            byte[] buffer = new byte[1024];
                                            try (InputStream inStream = new java.io.FileInputStream(source.getPath());
                                                FileOutputStream outStream = new java.io.FileOutputStream(newFull.getPath())) {
                                                while ((byteread = inStream.read(buffer)) > 0) {
                                                    outStream.write(buffer, 0, byteread);
                                                }
                                                outStream.close();
                                                outStream.flush();
                                                inStream.close();
                                                source.delete();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A partial copy is removed, so a later move copies the file again.
                                                newFull.delete();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        //copy file
                        if (oldIndex == 0) {
                            // Pass 3, top-level files of filesDir or pathOld; the isFile check
                            // below skips subfolders such as backup, whose files the previous pass
                            // handled.
                            dir = new File(Path.ensureDirectoryPath(new ContextWrapper(this).getFilesDir().getPath()));
                        } else {
                            dir = new File(Path.ensureDirectoryPath(pathOld));
                        }
                        fs = dir.listFiles();
                        if (fs != null) {
                            for (final File source : fs) {
                                try {
                                    if (source.isFile()) {
                                        String fullfilename = source.getName();
                                        runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + fullfilename));
                                        File newFile;
                                        if (newIndex == 0) {
                                            newFile = new File(Path.ensureDirectoryPath(getFilesDir().getPath()) + fullfilename);
                                        } else {
                                            newFile = new File(Path.ensureDirectoryPath(path) + fullfilename);
                                        }
                                        // As in the earlier passes, an existing file of that name
                                        // in the target blocks the move and keeps the source.
                                        if (!newFile.exists()) {
                                            int byteread = 0;
                                            byte[] buffer = new byte[1024];
                                            try (InputStream inStream = new java.io.FileInputStream(source.getPath());
                                                FileOutputStream outStream = new java.io.FileOutputStream(newFile.getPath())) {
                                                while ((byteread = inStream.read(buffer)) > 0) {
                                                    outStream.write(buffer, 0, byteread);
                                                }
                                                outStream.close();
                                                outStream.flush();
                                                inStream.close();
                                                source.delete();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A partial copy is removed, so a later move copies the file again.
                                                newFile.delete();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        //xóa luôn cache
                        if (oldIndex == 0) {
                            // Pass 4, cache: the source is getCacheDir for index 0, else the
                            // external cache dir at oldIndex - 1; for example, oldIndex 2 reads
                            // getExternalCacheDirs(this)[1].
                            dir = new File(Path.ensureDirectoryPath(new ContextWrapper(this).getCacheDir().getPath()));
                        } else {
                            dir = new File(Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(this)[oldIndex - 1].getPath()));
                        }
                        fs = dir.listFiles();
                        if (fs != null) {
                            for (final File source : fs) {
                                try {
                                    if (source.isFile()) {
                                        String fullfilename = source.getName();
                                        runOnUiThread(() -> progressDialog.setMessage(getString(R.string.hn_move_file) + fullfilename));
                                        File newFile;
                                        if (newIndex == 0) {
                                            newFile = new File(Path.ensureDirectoryPath(new ContextWrapper(this).getCacheDir().getPath()) + fullfilename);
                                        } else {
                                            // The target side uses the same mapping, so newIndex 1
                                            // writes into getExternalCacheDirs(this)[0].
                                            newFile = new File(Path.ensureDirectoryPath(ContextCompat.getExternalCacheDirs(this)[newIndex - 1].getPath()) + fullfilename);
                                        }
                                        // Unlike the other passes, cache files overwrite: an
                                        // existing target is deleted first and the copy always
                                        // runs.
                                        if (newFile.exists()) {
                                            //nếu tồn tại thì xóa luôn để chuyển đi được
                                            newFile.delete();
                                        }
                                        int byteread = 0;
                                        byte[] buffer = new byte[1024];
                                        try (InputStream inStream = new java.io.FileInputStream(source.getPath());
                                            FileOutputStream outStream = new java.io.FileOutputStream(newFile.getPath())) {
                                            while ((byteread = inStream.read(buffer)) > 0) {
                                                outStream.write(buffer, 0, byteread);
                                            }
                                            outStream.close();
                                            outStream.flush();
                                            inStream.close();
                                            source.delete();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // A partial copy is removed, so a later move copies the file again.
                                            newFile.delete();
                                        }
                                    }
                                } catch (Exception e) {
                                    //do nothing
                                }
                            }
                        }
                        //huhu xong hết rồi....
                        runOnUiThread(() -> {
                            // Runs on the UI thread after all four passes; the process then ends,
                            // so no later code of this screen runs.
                            progressDialog.dismiss();
                            System.exit(0);
                        });
                    }
                    ).start();
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_settings);
        setTitle(getString(R.string.more_setting));
        findViewById(R.id.hn_btnChangeLocation).setOnClickListener(this::changeLocation);
        //theme
        switchCompatDark = findViewById(R.id.sw_darktheme);
        switchCompatAuto = findViewById(R.id.sw_autotheme);
        int mode = DayNightConfig.getConfigMode();
        // MODE_NIGHT_YES checks dark and locks auto, MODE_NIGHT_AUTO_BATTERY checks auto and locks
        // dark, and any other mode leaves both unchecked and enabled.
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            switchCompatDark.setChecked(true);
            switchCompatAuto.setEnabled(false);
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) {
            switchCompatDark.setEnabled(false);
            switchCompatAuto.setChecked(true);
        }
        //theme
        switchCompatDark.setOnCheckedChangeListener((compoundButton, isChecked) -> SettingActivity.this.onDarkThemeChanged(compoundButton, isChecked));
        switchCompatAuto.setOnCheckedChangeListener((compoundButton, isChecked) -> SettingActivity.this.onAutoThemeChanged(compoundButton, isChecked));
        //theme
        UserConfigs.getConfig(this);
        AppCompatTextView txt = findViewById(R.id.txtdefpath);
        // Shows the current default data path reported by StorageHelper.
        txt.setText(StorageHelper.getDefaultSDPath(this));
    }
}
