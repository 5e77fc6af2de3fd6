/*
 * Shows the device's images in a grid and returns the path of the tapped one to the caller. A
 * CursorLoader queries the external image store newest first; when it finishes, the paths of files
 * that still exist are handed to the adapter. Tapping an item sets RESULT_OK with the path under
 * "url" and closes; the cancel button sets RESULT_CANCELED. The title depends on the "ocr_type"
 * extra.
 */
package com.tencent.authsdk.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.tencent.authsdk.album.AlbumAdapter;
import com.tencent.authsdk.util.ResourceLookup;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册界面。
 *
 */
public class AlbumActivity extends BaseTitleActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Columns requested from the media store; readImagePaths reads only the DATA column.
     */
    private static final String[] projection = new
            String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA
    };

    private AlbumAdapter adapter;
    private GridView gridView;
    private int selectedPosition = -1;

    /**
     * Shared by every grid cell through the adapter; it resolves the cell's position from the
     * ViewHolder stored in the view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only clicks on RelativeLayout cells are handled; other views passed here are
            // ignored.
            if (v instanceof RelativeLayout) {
                final AlbumAdapter.ViewHolder holder = (AlbumAdapter.ViewHolder) v.getTag();
                String path = (String) adapter.getItem(holder.position);

                // 返回所选图片的路径
                AlbumActivity.this.setResult(RESULT_OK, new Intent().putExtra("url", path));
                AlbumActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Type 0 picks the front-side title; any other value picks the back-side title.
        int ocrType = getIntent().getIntExtra("ocr_type", 0);

        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_album"));
        setTitleRes(ocrType == 0 ?
                ResourceLookup.getResourceId(appContext, "string", "sdk_album_front_title") :
                ResourceLookup.getResourceId(appContext, "string", "sdk_album_back_title"));

        setBackButtonVisible(true);

        // The title bar's function button acts as cancel and is handled in onClick.
        setFuncButton(ResourceLookup.getResourceId(appContext, "string", "sdk_cancle_txt"), this);
        setFuncButtonVisible(true);

        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));

        initGrid();

        // Starts loader 0 with this activity as callbacks; onCreateLoader builds the query and
        // onLoadFinished fills the grid.
        getLoaderManager().initLoader(0, null, this);
    }

    private void initGrid() {
        gridView = (GridView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_album_grid"));
        adapter = new AlbumAdapter(this, itemClickListener);
        gridView.setAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection arguments, so every external image is returned, sorted by DATE_ADDED
        // descending.
        return new CursorLoader(this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * The paths are rebuilt from the whole cursor on every load, so the grid always reflects the
     * latest query.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        ArrayList<String> paths = readImagePaths(data);
        adapter.setItems(paths);
    }

    /**
     * On reset the adapter is given null instead of a list.
     */
    @Override public void onLoaderReset(Loader loader) {
        adapter.setItems(null);
    }

    @Override
    public void onClick(View v) {
        // Only the function button is handled here; grid cells use itemClickListener.
        if (v == funcButtonText) {
            AlbumActivity.this.setResult(RESULT_CANCELED);
            finish(); // 不处理直接关闭当前界面
        }
    }

    /**
     * 从cursor中获取图片路径，并剔除一些不存在的图片。
     */
    private ArrayList<String> readImagePaths(Cursor cursor) {
        ArrayList<String> paths = new ArrayList<String>();
        // A null or empty cursor yields an empty list rather than null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Entries whose file no longer exists on disk are skipped, so only readable images
                // reach the grid.
                if (new File(path).exists()) {
                    paths.add(path);
                }
            } while (cursor.moveToNext());
        }
        return paths;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide's memory cache is cleared when leaving, freeing the thumbnails the grid loaded.
        Glide.get(AlbumActivity.this).clearMemory();
    }
}
