/*
 * Shows a swipeable full-screen pager of images in one of three modes: Viewer offers sharing,
 * while Chooser and SingleChooser let taps toggle a selection that the upload view returns to the
 * caller. newInstance hands the image list, the selection list and an optional selection callback
 * over through DataStorage.shared; onCreate reads them and onDestroy resets them. The activity
 * also registers itself there so other code can add or remove pages while it is open. fillPager
 * builds the adapter and keeps the title counter and checkbox in step with the current page.
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.PicturePagerAdapter;
import io.meldatix.dieselmobile.interfaces.PicturePagerCallBack;
import io.meldatix.dieselmobile.interfaces.PicturePagerInterface;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.DepthPageTransformer;
import io.meldatix.dieselmobile.utils.views.MultiTouchViewPager;
import io.meldatix.dieselmobile.utils.views.SwipeBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PicturePagerActivity extends SwipeBaseActivity implements PicturePagerInterface {
    /**
     * Modes read from the type extra; only Viewer shows the share button, the other two show the
     * checkbox and upload bar.
     */
    public static final int Viewer = 1;
    public static final int Chooser = 2;
    public static final int SingleChooser = 3;
    /**
     * Starts with nothing selected and no callback.
     */
    public static Intent newInstance(final Context context, final int type, final int currentItem, final List<Uri> imagePaths) {
        return newInstance(context, type, currentItem, imagePaths, new ArrayList<Uri>(), null);
    }

    public static final int RequestCode = 834;
    public static final String SelectedItemsExtraName = "selectedItems";

    /**
     * The lists travel through the DataStorage singleton rather than the intent, as copies, so
     * later changes by the caller do not reach the pager; it must be called before the activity
     * starts, since onCreate reads whatever is stored there then.
     */
    public static Intent newInstance(final Context context, final int type, final int currentItem, final List<Uri> imagePaths, final List<Uri> selectedItems, PicturePagerCallBack callBack) {
        final Intent intent = new Intent(context, PicturePagerActivity.class)
                .putExtra("type", type)
                .putExtra("currentItem", currentItem);

        DataStorage.shared.picturePagerActivityImagePaths = new ArrayList<>(imagePaths);
        DataStorage.shared.picturePagerActivitySelectedItems = new ArrayList<>(selectedItems);
        DataStorage.shared.picturePagerCallBack = callBack;

        return intent;
    }

    int picturePagerType;
    int imagesCount;
    int currentItem = 0;
    PicturePagerAdapter adapter;
    List<Uri> imagePaths = new ArrayList<>();
    List<Uri> selectedItems = new ArrayList<>();
    TextView title;
    MultiTouchViewPager pager;
    CheckBox checkBox;
    View checkboxBackground;
    View share;
    View uploadLayout;
    View upload;
    View close;
    View close2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture_pager);
        Analytics.openView(this);

        // Without extras the fields keep their declared defaults; a missing key in present extras
        // falls back to Viewer and page 0.
        if (getIntent().getExtras() != null) {
            picturePagerType = getIntent().getExtras().getInt("type", Viewer);
            currentItem = getIntent().getExtras().getInt("currentItem", 0);
        }

        // The activity works on the stored lists themselves, so selection edits also change the
        // lists held in DataStorage until onDestroy replaces them.
        imagePaths = DataStorage.shared.picturePagerActivityImagePaths;
        selectedItems = DataStorage.shared.picturePagerActivitySelectedItems;

        title = (TextView) findViewById(R.id.title);
        pager = (MultiTouchViewPager) findViewById(R.id.view_pager);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        checkboxBackground = findViewById(R.id.checkboxBackground);
        close = findViewById(R.id.close);
        share = findViewById(R.id.share);
        uploadLayout = findViewById(R.id.uploadLayout);
        close2 = findViewById(R.id.close2);
        upload = findViewById(R.id.upload);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            // Kept as fields of this listener so the subscriber can reach the request and URI;
            // each tap overwrites them with the newest request.
            DataSource<CloseableReference<CloseableImage>> dataSource;
            Uri uri;

            @Override
            public void onClick(View v) {
                // Ignores taps when the pager position is past the end of the list, such as when
                // it is empty.
                if (pager.getCurrentItem() < imagePaths.size()) {
                    uri = imagePaths.get(pager.getCurrentItem());
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(uri), PicturePagerActivity.this);
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                            // Shares only once the request has finished, then closes the data
                            // source to release the decoded image.
                            if (dataSource.isFinished()) {
                                share(uri, bitmap);
                                dataSource.close();
                            }
                        }

                        @Override
                        protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                            // A failed decode still shares, falling back to sending the URI as
                            // text.
                            if (dataSource != null) {
                                share(uri, null);
                                dataSource.close();
                            }
                        }
                    }, CallerThreadExecutor.getInstance());
                }
            }
        });

        if (picturePagerType == Viewer) {
            share.setVisibility(View.VISIBLE);

            uploadLayout.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            checkboxBackground.setVisibility(View.GONE);
        } else {
            share.setVisibility(View.GONE);

            uploadLayout.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            checkboxBackground.setVisibility(View.VISIBLE);

            close2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A copy of the selection is returned under SelectedItemsExtraName.
                    setResult(Activity.RESULT_OK, new Intent().putExtra(SelectedItemsExtraName, new ArrayList<>(selectedItems)));
                    finish();
                }
            });
        }

        fillPager();

        // Registered last, after the adapter exists, because addItem and removeItem use it;
        // onDestroy unregisters.
        DataStorage.shared.picturePagerInterface = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the adapter from the same list and returns to currentItem, which onPageSelected
        // keeps up to date.
        fillPager();
    }

    private void fillPager() {
        // imagesCount starts from the list size and is then adjusted by addItem and removeItem,
        // feeding the title.
        imagesCount = imagePaths.size();

        adapter = new PicturePagerAdapter(this, pager, imagePaths);
        adapter.setCallBack(new PicturePagerAdapter.CallBack() {
            @Override
            public void onItemTap(final int position) {
                if (picturePagerType == Chooser || picturePagerType == SingleChooser) {
                    Log.d("onItemTap", "picturePagerType " + position);
                    // Taps toggle: a selected image is removed and reported deselected. Otherwise
                    // SingleChooser first reports and clears every earlier pick, then the image is
                    // added and reported selected; for example with [A] selected, tapping B yields
                    // deselect A, then select B, leaving [B].
                    if (selectedItems.contains(imagePaths.get(position))) {
                        selectedItems.remove(imagePaths.get(position));
                        checkBox.setChecked(false);

                        if (DataStorage.shared.picturePagerCallBack != null) {
                            DataStorage.shared.picturePagerCallBack.onItemDeselected(imagePaths.get(position));
                        }
                    } else {
                        if (picturePagerType == SingleChooser) {
                            for (Uri uri : selectedItems) {
                                if (DataStorage.shared.picturePagerCallBack != null) {
                                    DataStorage.shared.picturePagerCallBack.onItemDeselected(uri);
                                }
                            }
                            selectedItems.clear();
                        }

                        selectedItems.add(imagePaths.get(position));
                        checkBox.setChecked(true);

                        if (DataStorage.shared.picturePagerCallBack != null) {
                            DataStorage.shared.picturePagerCallBack.onItemSelected(imagePaths.get(position));
                        }
                    }
                }
            }
        });

        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new DepthPageTransformer());
        // The title uses the pager's own position rather than currentItem, so it reflects where
        // the pager actually landed.
        pager.setCurrentItem(currentItem);
        updateTitle(pager.getCurrentItem() + 1);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitle(position + 1);
                currentItem = position;

                if (picturePagerType == Chooser || picturePagerType == SingleChooser) {
                    // The single checkbox is reused for every page, so it is reset to the new
                    // image's selection state on each page change.
                    checkBox.setChecked(selectedItems.contains(imagePaths.get(position)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the checkbox for the first page too, since the page listener was added after
        // setCurrentItem; the bound check avoids indexing past the list.
        if ((picturePagerType == Chooser || picturePagerType == SingleChooser) && currentItem < imagesCount)
            checkBox.setChecked(selectedItems.contains(imagePaths.get(currentItem)));
    }

    private void updateTitle(int page) {
        // Pages are 1-based; position 0 of 5 images passes page 1 and count 5 to the item_of_all
        // format.
        title.setText(getString(R.string.item_of_all, page, imagesCount));
    }

    @Override
    public void addItem(Uri uri, int index) {
        // Counter and adapter change together so the title total stays in step with the pages.
        imagesCount++;
        adapter.addItem(uri, index);
        updateTitle(pager.getCurrentItem() + 1);
    }

    @Override
    public void removeItem(Uri uri) {
        imagesCount--;
        adapter.removeItem(uri);
        updateTitle(pager.getCurrentItem() + 1);
    }

    /**
     * Prefers sending the decoded image as a file; if there is no bitmap or saving fails it sends
     * the URI as text.
     */
    private void share(Uri uri, Bitmap bitmap) {
        if (bitmap == null) {
            shareAsText(uri);
        } else {
            Uri uriForShare = saveImage(bitmap);
            if (uriForShare != null) {
                shareAsImage(uriForShare);
            } else {
                shareAsText(uri);
            }
        }
    }

    private void shareAsText(Uri uri) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        shareIntent.setType("text/*");

        startActivity(Intent.createChooser(shareIntent, null));
    }

    private void shareAsImage(Uri uri) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");

        startActivity(Intent.createChooser(shareIntent, null));
    }

    private Uri saveImage(Bitmap bitmap) {
        Uri shareUri = null;
        // Every share writes the same cache file, images/shared_image.jpg, overwriting the
        // previous one at JPEG quality 100.
        File dirPath = new File(getCacheDir(), "images");
        try {
            dirPath.mkdir();
            File file = new File(dirPath, "shared_image.jpg");
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            // FileProvider maps the file to a content URI under the packageName.provider
            // authority; any exception here, from file writing or an unmatched authority, leaves
            // null so share falls back to text.
            shareUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareUri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared state keeps a later launch from seeing this screen's callback or
        // lists, and stops addItem calls to a destroyed activity.
        DataStorage.shared.picturePagerInterface = null;
        DataStorage.shared.picturePagerCallBack = null;

        DataStorage.shared.picturePagerActivityImagePaths = new ArrayList<>();
        DataStorage.shared.picturePagerActivitySelectedItems = new ArrayList<>();
    }
}
