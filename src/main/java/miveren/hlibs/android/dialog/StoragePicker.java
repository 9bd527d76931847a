/*
 * Lists the storage paths from StorageHelper, marks the current default, and on a pick switches
 * the default if the target has room. Each row is a JSON object holding a path, a display name and
 * its index in the list; tapping the row and checking its radio button both call selectStorage. A
 * successful pick stores the new default, returns both the new and previous path and index as the
 * result, then closes.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.list.LazyCardViewAdapter;
import miveren.hlibs.java.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoragePicker extends FixedDialog {

    public static final int DEF_STORAGE_PICKER_CODE = 0x6d;
    public JSONArray sdPaths;

    /**
     * Compares the free space on the target with the size of the current default's folder. On a
     * shortfall it shows an alert and stays open; otherwise it commits the change. An empty path
     * only shows a toast.
     */
    public void selectStorage(JSONObject object) {
        String path = JSON.getString(object, "path");
        String oldPath = StorageHelper.getDefaultSDPath(StoragePicker.this);
        int oldPathIndex = StorageHelper.getPathIndex(StoragePicker.this);
        if (!"".equals(path)) {
            // replace removes every "files/" substring, so a path such as /a/files/ is measured at
            // /a/, on both the old and the new side.
            final File oldFile = new File(Path.ensureDirectoryPath(oldPath).replace("files/", ""));
            long currentFolderSize = Storages.getDirectorySize(oldFile);
            final File newFile = new File(Path.ensureDirectoryPath(path).replace("files/", ""));
            long availableSpace = Storages.getAvailableSize(newFile);
            // The target needs 500000 more than the current folder's size: with a folder of
            // 2000000, 2400000 available fails and 2500000 passes.
            if (availableSpace < 500000 + currentFolderSize) {
                String size = Storages.formatSize(currentFolderSize);
                new AlertDialog.Builder(StoragePicker.this).setIcon(
                        android.R.drawable.ic_popup_disk_full)
                        .setTitle("Not enough free memory")
                        .setMessage("You need " + size + " free size on this storage")
                        .setOnCancelListener(dialog -> {
                        }).setNegativeButton("OK", (dialog, which) -> {
                }).show();
            } else {
                // The default is saved before the result is sent, so callers reading StorageHelper
                // after the result already see the new path.
                StorageHelper.setDefaultSDPath(StoragePicker.this, path, JSON.getInt(object, "_path_index"));
                Intent data = new Intent();
                data.putExtra("_data", path);
                data.putExtra("_data_pre", oldPath);
                data.putExtra("_data_index", JSON.getInt(object, "_path_index"));
                data.putExtra("_data_pre_index", oldPathIndex);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            Toast.makeText(this, "Path is empty!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_storage_picker);

        String oldPath = StorageHelper.getDefaultSDPath(StoragePicker.this);
        sdPaths = StorageHelper.getListSDPath(StoragePicker.this);
        List<JSONObject> array = new ArrayList<>();
        for (int i = 0; i < sdPaths.length(); i++) {
            JSONObject object = new JSONObject();
            JSON.put(object, "path", JSON.getStringJA(sdPaths, i));
            // Index 0 is named as internal storage. Later entries are numbered by their index, so
            // the second path shows the storage string followed by 1.
            if (i == 0) {
                JSON.put(object, "name", getString(R.string.hn_intenal_storage));
            } else {
                JSON.put(object, "name", getString(R.string.hn_storage) + " " + i);
            }
            JSON.put(object, "_path_index", i);
            array.add(object);
        }

        RecyclerView rv = findViewById(R.id.hn_rv_list_storages);
        rv.setLayoutManager(new LinearLayoutManager(StoragePicker.this));
        rv.setAdapter(new LazyCardViewAdapter<>(array, R.layout.hn_item_list_storage, (convertView, i, obj) -> {
            String path = JSON.getString(obj, "path");
            AppCompatRadioButton rdPicked = convertView.findViewById(R.id.hn_rd_picked);
            if (oldPath.equals(path)) {
                rdPicked.setChecked(true);
            } else {
                rdPicked.setChecked(false);
            }
            rdPicked.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    selectStorage(obj);
                }
            });
            ((TextView) convertView.findViewById(R.id.hn_tv_title)).setText(JSON.getString(obj, "name"));
            ((TextView) convertView.findViewById(R.id.hn_tv_path)).setText(path);
            convertView.setOnClickListener(v -> selectStorage(obj));
        }));

    }
}
