/*
 * Finds files with chosen extensions under one or more root directories on a background
 * HandlerThread, then watches each scanned directory for changes. Callers first set the extensions
 * with searchImages or searchFilesWithExtensions, then call start. The posted task walks each root
 * recursively into foundFiles, sorts the list newest first and hands it to onFinishScan. Only
 * after that does it start one FileObserver per scanned directory. Those observers keep the same
 * foundFiles list current and report creations, modifications and deletions through the same
 * CallBack until stopFileObservers ends the watching.
 */
package io.meldatix.dieselmobile.utils;

import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryScanner {

    private File[] directories;
    private HandlerThread scannerThread;
    private Handler scannerHandler;
    /**
     * Result list shared by the scan and by every MyFileObserver; start replaces it each time it
     * runs.
     */
    private List<File> foundFiles;
    /**
     * Must be set before start, since isCorrectFile iterates over it.
     */
    private String[] extensions;
    private CallBack mCallback;

    private List<FileObserver> observers;

    /**
     * onFinishScan runs on the scanner thread; the other three are called from inside
     * FileObserver.onEvent.
     */
    public interface CallBack {
        void onFinishScan(List<File> files);

        void onFileCreated(File file);
        void onFileModified(File file);
        void onFileDeleted(File file);
    }

    public DirectoryScanner(File... directories) {

        this.directories = directories;

        scannerThread = new HandlerThread("DirectoryScanner");
        scannerThread.start();

        scannerHandler = new Handler(scannerThread.getLooper());
    }

    public DirectoryScanner searchImages() {
        // Including .nomedia makes such files count as matches, so scanDirectory can see them and
        // drop that folder's files.
        return searchFilesWithExtensions(new String[]{".jpg", ".png", ".gif", ".jpeg", noMedia});
    }

    public DirectoryScanner searchFilesWithExtensions(String[] extensions) {
        this.extensions = extensions;
        return this;
    }

    public void start(final CallBack callback) {
        mCallback = callback;

        // Fresh lists on each start keep results and observers from an earlier scan out, though
        // observers from that scan are not stopped here.
        foundFiles = new ArrayList<>();
        observers = new ArrayList<>();

        scannerHandler.post(new Runnable() {
            @Override
            public void run() {

                for(final File directory : directories)
                    scanDirectory(directory);

                // Orders by lastModified descending: times 200 and 100 give -1, so the newer file
                // comes first.
                Collections.sort(foundFiles, new Comparator<Object>() {
                    @Override
                    public int compare(Object o, Object o1) {
                        long x = ((File) o).lastModified();
                        long y = ((File) o1).lastModified();
                        return (x > y) ? -1 : ((x == y) ? 0 : 1);
                    }
                });

                mCallback.onFinishScan(foundFiles);

                // Watching starts after onFinishScan, so no event can alter foundFiles while the
                // callback receives it; changes made during the scan itself are never reported.
                for (FileObserver observer: observers) {
                    observer.startWatching();
                }

            }
        });
    }

    public void stopFileObservers() {
        // Iterates over a copy of the observer list; calling this before start fails because
        // observers is still null.
        List<FileObserver> localFO = new ArrayList<>(observers);
        for(FileObserver fo : localFO) {
            fo.stopWatching();
        }
    }

    private String noMedia = ".nomedia";
    /**
     * Gathers an accepted folder's matching files in a local list and recurses into everything
     * else, so that a .nomedia file can discard the folder's own files.
     */
    private void scanDirectory(File directory) {
        if(isCorrectDirectory(directory)) {

            observers.add(new MyFileObserver(directory));
            List<File> founded = new ArrayList<>();

            for (File file : directory.listFiles()) {
                if (isCorrectFile(file, extensions)) {
                    // On a .nomedia file the folder's collected files are dropped and the loop
                    // stops, so entries listed after it, subfolders included, are never scanned;
                    // subfolders scanned earlier have already added their files to foundFiles
                    // directly.
                    if(isHidden(file)) {
                        founded.clear();
                        break;
                    }
                    founded.add(file);
                } else {
                    // Non-matching entries recurse; a plain file then fails both checks and is
                    // ignored.
                    scanDirectory(file);
                }
            }

            if (!founded.isEmpty())
                foundFiles.addAll(founded);

        } else {
            // Reached for any entry that is not an accepted directory; only a matching readable
            // file is kept, so a folder named .thumbnails is skipped with all its contents.
            if(isCorrectFile(directory, extensions))
                foundFiles.add(directory);
        }
    }

    private boolean isCorrectDirectory(File file) {
        // matches needs the whole name to be letters, digits or spaces: Camera and My Photos pass,
        // while .thumbnails and my_pics do not.
        return file.isDirectory() && file.getName().matches("^[a-zA-Z0-9 ]+") && file.listFiles() != null;
    }

    private boolean isHidden(File file) {
        return file.isFile() && file.getName().equalsIgnoreCase(noMedia);
    }

    private boolean isCorrectFile(File file, String[] extensions) {
        if(file.isFile() && file.canRead()) {

            for (String extension : extensions) {
                // Case-insensitive suffix test, so IMG.JPG matches .jpg; names starting with
                // tempPic are rejected whatever their extension.
                if (file.getName().toLowerCase().endsWith(extension.toLowerCase()) && !file.getName().startsWith("tempPic")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Watches one directory without its subfolders, so the path given to onEvent is relative to
     * that directory.
     */
    private class MyFileObserver extends FileObserver {

        File file;

        public MyFileObserver(File directory) {
            super(directory.getAbsolutePath());

            this.file = directory;
        }

        /**
         * Only one pending created path and one pending modified path are held, so a second CREATE
         * before the first file is closed replaces the first.
         */
        String createdFilePath = "";
        String modifiedFilePath = "";

        @Override
        public void onEvent(int event, String path) {
            String file = this.file.getAbsolutePath() + "/" + path;

            if(event == FileObserver.CREATE ||
                    event == FileObserver.DELETE ||
                    event == FileObserver.MODIFY ||
                    event == FileObserver.CLOSE_WRITE ||
                    event == FileObserver.CLOSE_NOWRITE) {

                File notify = new File(file);

                if(event == FileObserver.CREATE) {
                    Log.d("FileObserver", "onFileCreated(" + file + ")");
                    if (isCorrectFile(notify, extensions)) {
                        createdFilePath = file;
                    }
                } else if(event == FileObserver.MODIFY) {
                    Log.d("FileObserver", "onFileModified(" + file + ")");
                    if (isCorrectFile(notify, extensions)) {
                        modifiedFilePath = file;
                    }
                } else if(event == FileObserver.DELETE) {
                    Log.d("FileObserver", "onFileDeleted(" + file + ")");
                    // A deletion is reported only for a file that was in foundFiles, which
                    // File.equals compares by path.
                    if (foundFiles.remove(notify)) {
                        mCallback.onFileDeleted(notify);
                    }
                }

                // created or modified files are reported only once they are closed
                if(event == FileObserver.CLOSE_WRITE || event == FileObserver.CLOSE_NOWRITE) {
                    Log.d("FileObserver", "CLOSE_WRITE(" + file + ")");
                    // A close after a matching CREATE reports the file as new and puts it at index
                    // 0 to keep the newest-first order; a MODIFY recorded for the same path is
                    // cleared so it is not reported a second time.
                    if(createdFilePath != null && createdFilePath.equals(file)) {
                        foundFiles.add(0, notify);
                        mCallback.onFileCreated(notify);
                        if(modifiedFilePath.equals(createdFilePath)) {
                            modifiedFilePath = "";
                        }
                        createdFilePath = "";
                    } else if(modifiedFilePath != null && modifiedFilePath.equals(file)) {
                        mCallback.onFileModified(notify);
                        modifiedFilePath = "";
                    }
                }

            }
        }
    }
}
