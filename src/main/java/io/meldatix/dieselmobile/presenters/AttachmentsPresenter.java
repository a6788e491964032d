/*
 * Scans external storage for images through DirectoryScanner and keeps
 * DataStorage.shared.imagePaths as a cache of their Uris that outlives any single presenter.
 * getAttachments first delivers the cached list, when it has entries, for immediate display, then
 * starts a fresh scan. The scanner callbacks update the cache and forward each change to the
 * AttachmentsInterface through a Handler on the main looper. stop ends the scanner's file
 * observers and relies on getAttachments having created the scanner.
 */
package io.meldatix.dieselmobile.presenters;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import io.meldatix.dieselmobile.interfaces.AttachmentsInterface;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.DirectoryScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages searching and updating of Uri images
 */
public class AttachmentsPresenter implements DirectoryScanner.CallBack {

    AttachmentsInterface attachmentsInterface;
    DirectoryScanner scanner;

    public AttachmentsPresenter(AttachmentsInterface attachmentsInterface) {
        this.attachmentsInterface = attachmentsInterface;
    }

    public void getAttachments() {
        // An empty cache skips the early callback, so the view gets no empty list before the scan
        // reports.
        if (DataStorage.shared.imagePaths.size() > 0) {
            attachmentsInterface.onFound(DataStorage.shared.imagePaths);
        }
        scanner = new DirectoryScanner(Environment.getExternalStorageDirectory());
        // Results and file events come back through the CallBack methods below, and each one posts
        // its view update to the main looper, so view methods run on the UI thread whichever
        // thread the scanner calls from.
        scanner.searchImages().start(this);
    }

    public void stop() {
        scanner.stopFileObservers();
    }

    @Override
    public void onFinishScan(List<File> files) {
        final List<Uri> imagePaths = new ArrayList<>();
        for (File file : files) {
            imagePaths.add(Uri.fromFile(file));
        }
        // A finished scan replaces the cache wholesale, which drops any stale entries.
        DataStorage.shared.imagePaths = imagePaths;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                attachmentsInterface.onFound(imagePaths);
            }
        });

    }

    @Override
    public void onFileCreated(final File file) {
        final Uri fileUri = Uri.fromFile(file);
        // A new file goes to the front of the cache and is skipped if already present, so there
        // are no duplicates; the view is notified either way.
        if (!DataStorage.shared.imagePaths.contains(fileUri)) {
            DataStorage.shared.imagePaths.add(0, Uri.fromFile(file));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                attachmentsInterface.onCreated(Uri.fromFile(file));
            }
        });
    }

    @Override
    public void onFileDeleted(final File file) {
        // Removal goes by Uri equality and does nothing when the Uri is absent, but the view is
        // still told about the deletion.
        DataStorage.shared.imagePaths.remove(Uri.fromFile(file));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                attachmentsInterface.onDeleted(Uri.fromFile(file));
            }
        });

    }

    @Override
    public void onFileModified(final File file) {
        // A modification leaves the file's Uri unchanged, so the cache is not touched and only the
        // view is notified.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                attachmentsInterface.onModified(Uri.fromFile(file));
            }
        });
    }
}
