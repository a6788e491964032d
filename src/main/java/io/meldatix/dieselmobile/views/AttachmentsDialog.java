/*
 * A fragment shown over the activity's content area that lets the user pick images from a
 * horizontal list loaded by a presenter, take a photo with the camera app, or pick one from the
 * gallery, and then hands the chosen Uris to a listener. The presenter reports back through
 * onFound, onCreated, onModified and onDeleted, which build and update the adapter. Selection
 * changes from the adapter and the picture pager are kept in selectedItems and delivered only when
 * upload runs. Camera and gallery results are delivered at once instead. onFound must run before
 * the other presenter callbacks, because they use the adapter it creates.
 */
package io.meldatix.dieselmobile.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.AttachmentsAdapter;
import io.meldatix.dieselmobile.interfaces.AttachmentsInterface;
import io.meldatix.dieselmobile.interfaces.PicturePagerCallBack;
import io.meldatix.dieselmobile.presenters.AttachmentsPresenter;
import io.meldatix.dieselmobile.utils.BitmapUtils;
import io.meldatix.dieselmobile.utils.DataStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentsDialog extends Fragment implements AttachmentsInterface, AttachmentsAdapter.AttachmentAdapterInterface, PicturePagerCallBack {

    /**
     * One request code, Permissions, is used for all three permission requests, so
     * onRequestPermissionsResult cannot tell which button asked.
     */
    public static final int Permissions = 565;
    public static final int ImageCaptureRequestCode = 765;
    public static final int ImagePickRequestCode = 922;
    AttachmentsPresenter presenter;
    RecyclerView attachmentsRecyclerView;
    AttachmentsAdapter adapter;
    Activity activity;
    View camera;
    View gallery;
    View done;
    View background;

    ProgressBar progressBar;

    /**
     * The file the camera app is asked to write. It is set just before the capture intent starts
     * and reset to null after any capture or pick result with RESULT_OK. It is not saved to the
     * instance state.
     */
    File tempFile;

    OnItemSelectListener onItemSelectListener;
    boolean isSingleChooser = false;
    /**
     * This list object is passed to the adapter in onFound and to the picture pager, and both
     * report changes back through the selection callbacks below.
     */
    List<Uri> selectedItems = new ArrayList<>();

    /**
     * Adds the fragment to android.R.id.content with the back stack entry "Attachments", so Back
     * or any popBackStack call removes it. This variant allows several images to be chosen, while
     * showSingleChooseDialog below differs only in the flag.
     */
    public static void showDialog(FragmentManager fragmentManager) {
        AttachmentsDialog dialog = new AttachmentsDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSingleChooser", false);
        dialog.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction
                .add(android.R.id.content, dialog)
                .addToBackStack("Attachments")
                .commit();
    }

    public static void showSingleChooseDialog(FragmentManager fragmentManager) {
        AttachmentsDialog dialog = new AttachmentsDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSingleChooser", true);
        dialog.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction
                .add(android.R.id.content, dialog)
                .addToBackStack("Attachments")
                .commit();
    }

    /**
     * onAttach replaces this listener with the host activity when the activity implements the
     * interface, and otherwise keeps whatever was set here.
     */
    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AttachmentsPresenter(this);
        if (getArguments() != null) {
            // The default of true applies only when arguments exist but lack the key; both factory
            // methods always set it.
            isSingleChooser = getArguments().getBoolean("isSingleChooser", true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof test is already false for null, so the null check adds nothing.
        if (context != null && context instanceof OnItemSelectListener) {
            setOnItemSelectListener((OnItemSelectListener) context);
        } else
            Log.e(getClass().getSimpleName(), "must implement OnItemClickListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        background = view.findViewById(R.id.background);
        // Tapping outside the content pops the back stack and closes the dialog without delivering
        // the current selection.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        camera = view.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On API 23 and later, a missing camera or storage permission asks for both and
                // returns. The user has to tap again after granting, because the permission result
                // only reloads the list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Permissions);
                    return;
                }

                // Names the file with the current time, e.g. tempPic1700000000000.jpg. Before API
                // 24 a file Uri is passed. From API 24 a FileProvider content Uri with the
                // authority package name plus ".provider" is passed, because file Uris can no
                // longer be handed to another app there.
                tempFile = new File(BitmapUtils.getAlbumStorageDir(getString(R.string.app_name)), "tempPic" + System.currentTimeMillis() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(tempFile) : FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", tempFile));
                startActivityForResult(intent, ImageCaptureRequestCode);
            }
        });

        gallery = view.findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Permissions);
                    return;
                }
                // The gallery needs only the storage permission, so it can work when the camera
                // was denied.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");

                startActivityForResult(intent, ImagePickRequestCode);
            }
        });

        done = view.findViewById(R.id.select);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        attachmentsRecyclerView = (RecyclerView) view.findViewById(R.id.attachmentsRecyclerView);
        attachmentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // Loading starts before the permission check below; if permission is granted later,
        // onRequestPermissionsResult loads again.
        presenter.getAttachments();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Permissions);
            }
        }
    }


    /**
     * The dialog closes first, and the listener is called only with a nonempty selection, so
     * pressing done with nothing chosen just closes it.
     */
    public void upload() {
        getActivity().getSupportFragmentManager().popBackStack();
        if (onItemSelectListener != null && selectedItems.size() > 0)
            onItemSelectListener.onItemsSelected(selectedItems);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so cancelling the camera or gallery leaves the
        // dialog open and tempFile still set.
        if (resultCode == Activity.RESULT_OK) {
            // PicturePagerActivity.RequestCode is the request code passed to the picture pager in
            // onImagePreviewClick; its result carries the pager's selection under "selectedItems".
            if (requestCode == PicturePagerActivity.RequestCode) {
                // The pager's list replaces the current one only when nothing was selected or the
                // pager returned more items. With 2 selected, a result of 3 replaces them, while a
                // result of 1 keeps the 2. upload runs in both cases.
                ArrayList<Uri> items = data.getParcelableArrayListExtra("selectedItems");
                if (items != null && !items.isEmpty() && (selectedItems.isEmpty() || selectedItems.size() < items.size()))
                    selectedItems = items;
                upload();
            } else if (requestCode == ImageCaptureRequestCode || requestCode == ImagePickRequestCode) {
                // A gallery pick carries a data Uri. A capture with EXTRA_OUTPUT usually carries
                // none and falls through to the tempFile branch.
                if (data != null && data.getData() != null) {
                    Log.d("onActivityResult", "onActivityResult: " + data.getData());

                    // Poll the content resolver for up to two seconds until the file path is available
                    int waited = 0;
                    Uri uri = null;
                    // Each pass sleeps 200 ms before querying, and the test runs for waited values
                    // 0 through 2000. That gives at most 11 queries and about 2.2 s of blocking on
                    // the thread that delivers activity results.
                    while (uri == null && waited <= 2000) {
                        waited += 200;

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // A provider without a DATA column, or with no path in it, never yields
                            // a path, so the loop runs to its limit and the raw content Uri is used
                            // below.
                            if (columnIndex != -1 && cursor.moveToFirst() && !cursor.isNull(columnIndex)) {
                                uri = Uri.parse("file://" + cursor.getString(columnIndex));
                            }
                            cursor.close();
                        }
                    }

                    if (uri == null) {
                        uri = data.getData();
                    }

                    if (uri == null) {
                        Toast.makeText(getActivity(), R.string.cant_get_image, Toast.LENGTH_SHORT).show();
                    } else if (onItemSelectListener != null) {
                        // A single gallery image goes through onItemsSelected as a one-element
                        // list.
                        onItemSelectListener.onItemsSelected(Collections.singletonList(uri));
                    }
                } else if (tempFile != null && tempFile.exists()) {
                    // A camera photo is delivered through its own callback as a file Uri of the
                    // temp file.
                    if (onItemSelectListener != null)
                        onItemSelectListener.onItemFromCameraSelected(Uri.fromFile(tempFile));
                } else {
                    Toast.makeText(getActivity(), R.string.cant_get_image, Toast.LENGTH_SHORT).show();
                }
                // The dialog closes after every capture or pick result with RESULT_OK, including
                // the failure toast branch.
                getActivity().getSupportFragmentManager().popBackStack();

                // Cleared so a later pick result without data cannot deliver an older camera file.
                tempFile = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single grant reloads the list, for example storage granted but camera denied. An
        // interrupted request gives an empty grantResults and a count of 0, so nothing reloads.
        if (requestCode == Permissions) {
            int count = 0;
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_GRANTED)
                    count += 1;
            }
            Log.d(getClass().getSimpleName(), "onRequestPermissionsResult " + count);
            if (count > 0) {
                presenter.getAttachments();
            }
        }
    }

    @Override
    public void onFound(List<Uri> imageUriList) {
        // The progress bar is hidden even when the list is null, in which case no adapter is set
        // and the list stays hidden.
        progressBar.setVisibility(View.GONE);
        // The adapter is created for an empty list too, so onCreated, onModified and onDeleted
        // always find it. It keeps its own copy, because the presenter's cache list changes too.
        if (imageUriList != null) {
            adapter = new AttachmentsAdapter(isSingleChooser, new ArrayList<>(imageUriList), selectedItems, this);
            // Showing the list and setting the adapter are posted to the view's queue, so they
            // happen after the current layout pass.
            attachmentsRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    attachmentsRecyclerView.setVisibility(View.VISIBLE);
                    attachmentsRecyclerView.setAdapter(adapter);
                }
            });

        }
    }

    @Override
    public void onCreated(Uri uri) {
        // A new image goes to the front of the list and, when a picture pager has registered
        // itself in DataStorage.shared, to the front of the pager too.
        adapter.imagePaths.add(0, uri);
        adapter.notifyItemInserted(0);
        if (DataStorage.shared.picturePagerInterface != null)
            DataStorage.shared.picturePagerInterface.addItem(uri, 0);
    }

    @Override
    public void onModified(Uri uri) {
        // indexOf returns -1 for a Uri the adapter does not hold.
        int index = adapter.imagePaths.indexOf(uri);
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onDeleted(Uri uri) {
        // The index is taken before removal, because notifyItemRemoved needs the old position.
        int index = adapter.imagePaths.indexOf(uri);
        adapter.imagePaths.remove(uri);
        adapter.notifyItemRemoved(index);
        if (DataStorage.shared.picturePagerInterface != null)
            DataStorage.shared.picturePagerInterface.removeItem(uri);
    }

    @Override
    public void onImagePreviewClick(Uri uri) {
        // An empty or null selection is replaced by a fresh list before it is handed to the pager.
        if (selectedItems == null || selectedItems.isEmpty())
            selectedItems = new ArrayList<>();
        // SingleChooser is passed for single choice and Chooser otherwise; the result comes back
        // with PicturePagerActivity.RequestCode.
        startActivityForResult(PicturePagerActivity.newInstance(getActivity(), isSingleChooser ? PicturePagerActivity.SingleChooser : PicturePagerActivity.Chooser, adapter.imagePaths.indexOf(uri), adapter.imagePaths, selectedItems, this), PicturePagerActivity.RequestCode);
    }

    @Override
    public void onImageSelected(Uri uri) {
        // Adds without duplicates and, unlike onItemSelected, does not refresh the row.
        if (!selectedItems.contains(uri))
            selectedItems.add(uri);
    }

    @Override
    public void onImageDeselected(Uri uri) {
        selectedItems.remove(uri);
    }

    @Override
    public void onItemSelected(Uri uri) {
        Log.d("dialog", "onItemSelected: " + uri);
        Log.d("dialog", "selectedItems: " + selectedItems.size());
        Log.d("dialog", "selectedItems: " + selectedItems);
        // The row is refreshed only when the Uri was newly added, so it redraws in its selected
        // state.
        if (!selectedItems.contains(uri)) {
            Log.d("dialog", "!contains: ");
            selectedItems.add(uri);
            adapter.notifyItemChanged(adapter.imagePaths.indexOf(uri));
        }
    }

    @Override
    public void onItemDeselected(Uri uri) {
        Log.d("dialog", "onItemDeselected: " + uri);
        Log.d("dialog", "selectedItems: " + selectedItems.size());
        Log.d("dialog", "selectedItems: " + selectedItems);
        if (selectedItems.contains(uri)) {
            Log.d("dialog", "contains: ");
            // The position is read before removal so the matching row can be refreshed.
            int index = adapter.imagePaths.indexOf(uri);
            selectedItems.remove(uri);
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * onItemsSelected receives the list selection or a gallery pick, and onItemFromCameraSelected
     * receives the captured photo file.
     */
    public interface OnItemSelectListener {

        void onItemsSelected(List<Uri> imageList);

        void onItemFromCameraSelected(Uri uri);
    }
}
