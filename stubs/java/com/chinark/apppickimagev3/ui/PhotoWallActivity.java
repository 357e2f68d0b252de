/*
 * Stand-in for the AppPickImageV3 photo picker library (not served by any registry here): PhotoWallActivity,
 * written from the app's callers.
 */
package com.chinark.apppickimagev3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures from the device's gallery, newest first. In single mode a tap returns the
 * picture at once; otherwise between the least and the most count pictures are ticked and
 * returned with the confirm button. The result carries "code" 100 and the file paths under
 * "paths"; back returns RESULT_CANCELED.
 */
public class PhotoWallActivity extends AppCompatActivity {
    private static final String EXTRA_SINGLE = "single";
    private static final String EXTRA_MIN = "min";
    private static final String EXTRA_MAX = "max";

    private boolean single;
    private int minCount;
    private int maxCount;
    private final List<String> photos = new ArrayList<String>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private PhotoAdapter adapter;
    private Button confirmButton;
    private TextView emptyView;

    public static Intent createIntent(Context context, boolean single, int minCount, int maxCount) {
        Intent intent = new Intent(context, PhotoWallActivity.class);
        intent.putExtra(EXTRA_SINGLE, single);
        intent.putExtra(EXTRA_MIN, minCount);
        intent.putExtra(EXTRA_MAX, maxCount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall);
        single = getIntent().getBooleanExtra(EXTRA_SINGLE, false);
        minCount = getIntent().getIntExtra(EXTRA_MIN, 0);
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));

        GridView grid = (GridView) findViewById(R.id.photo_wall_grid);
        emptyView = (TextView) findViewById(R.id.photo_wall_empty);
        confirmButton = (Button) findViewById(R.id.photo_wall_confirm);
        confirmButton.setVisibility(single ? View.GONE : View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.size() < minCount) {
                    Toast.makeText(PhotoWallActivity.this, "请至少选择" + minCount + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    finishWith(selected);
                }
            }
        });
        findViewById(R.id.photo_wall_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = photos.get(position);
                if (single) {
                    ArrayList<String> one = new ArrayList<String>();
                    one.add(path);
                    finishWith(one);
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() < maxCount) {
                    selected.add(path);
                } else {
                    Toast.makeText(PhotoWallActivity.this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
                }
                updateConfirm();
                adapter.notifyDataSetChanged();
            }
        });
        updateConfirm();
        new LoadPhotosTask().execute();
    }

    private void updateConfirm() {
        confirmButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putExtra("code", 100);
        data.putStringArrayListExtra("paths", paths);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private class LoadPhotosTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> paths = new ArrayList<String>();
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null, null,
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).isFile()) {
                        paths.add(path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return paths;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            photos.clear();
            photos.addAll(result);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public String getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo_wall, parent, false);
            }
            String path = getItem(position);
            SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.photo_wall_image);
            image.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(image.getController())
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(path)))
                            .setResizeOptions(new ResizeOptions(200, 200)).build())
                    .build());
            View check = convertView.findViewById(R.id.photo_wall_check);
            check.setVisibility(!single && selected.contains(path) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
