/*
 * Stand-in for the multi-image-selector library's MultiImageSelectorActivity (package
 * me.nereo.multi_image_selector), which is not served here. A plain activity that lists the
 * device's images (the media store's, plus the files in the public DCIM, Pictures and Download
 * folders), newest first, and returns the chosen paths as the library does: the "select_result"
 * string list, for "select_count_mode" 0 (one tap picks one) or 1 (up to "max_select_count",
 * confirmed with the button). The "show_camera" extra is not supported.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {

    private final List<File> images = new ArrayList<>();
    private ListView listView;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean multi = getIntent().getIntExtra("select_count_mode", 1) == 1;
        maxCount = getIntent().getIntExtra("max_select_count", 9);

        findImages();
        // Rows show only file names, where the library shows a grid of thumbnails; a
        // "default_list" of preselected paths is ignored.
        List<String> names = new ArrayList<>();
        for (File image : images) {
            names.add(image.getName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multi
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, names));
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (multi) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnChecked();
                }
            });
            root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!multi) {
                    returnChecked();
                } else if (listView.getCheckedItemCount() > maxCount) {
                    listView.setItemChecked(position, false);
                }
            }
        });
    }

    private void returnChecked() {
        ArrayList<String> result = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Paths come back in list order, newest first, not in the order the user tapped them as in
        // the library.
        for (int i = 0; i < images.size(); i++) {
            if (checked.get(i)) result.add(images.get(i).getAbsolutePath());
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
        finish();
    }

    private void findImages() {
        List<String> seen = new ArrayList<>();
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    File file = new File(cursor.getString(0));
                    if (file.isFile() && !seen.contains(file.getAbsolutePath())) {
                        seen.add(file.getAbsolutePath());
                        images.add(file);
                    }
                }
                cursor.close();
            }
        } catch (Exception ignored) {
            // No media store here: the folders below are still listed.
        }

        // Scanning these public folders adds files the media store may not list, which the
        // library's media store query alone does not find.
        String[] folders = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOWNLOADS};
        for (String folder : folders) {
            addImages(Environment.getExternalStoragePublicDirectory(folder), seen);
        }

        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    private void addImages(File dir, List<String> seen) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addImages(file, seen);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)")
                    && !seen.contains(file.getAbsolutePath())) {
                seen.add(file.getAbsolutePath());
                images.add(file);
            }
        }
    }
}
