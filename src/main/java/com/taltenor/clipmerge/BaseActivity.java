/*
 * Base for the app's screens that gives them one merged-output folder. MainActivity sends this
 * folder's path to a merge, and the list screens read its files back and delete them by full path.
 */
package com.taltenor.clipmerge;

import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Knows the one folder that merged files go to, the app's external movies folder, which the
 * FileProvider exposes.
 */
public class BaseActivity extends AppCompatActivity {

    File getMergedDir() {
        return getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * An empty array when the folder doesn't exist yet.
     */
    File[] getMergedFiles() {
        File[] files = getMergedDir().listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Takes a full path, where Context.deleteFile takes a bare name in the app's files folder.
     */
    @Override
    public boolean deleteFile(String path) {
        // File.delete returns false rather than throwing when nothing was removed, so callers must
        // check the result.
        return new File(path).delete();
    }
}
