/*
 * Builds and launches an Android share for a menu item, combining a text message with a screenshot
 * when possible. A DataProvider supplies the message and an optional GoogleMap. onMenuItemClick
 * creates the shared Intent and checks the external-storage write permission, then either asks for
 * it or calls doShareIntent(true). doShareIntent tries a map snapshot laid over the window image,
 * then a whole-screen file from Helpers, and finally text alone. mShareIntent is created only in
 * onMenuItemClick, so doShareIntent needs that call to have happened first.
 */
package com.welbelia.moonfacts.model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.welbelia.moonfacts.Helpers;
import com.welbelia.moonfacts.R;

import java.io.File;
import java.io.FileOutputStream;

public class SharingHandler implements MenuItem.OnMenuItemClickListener {
    /**
     * Supplies the content to share; a null from getGoogleMap selects the non-map screenshot path.
     */
    public interface DataProvider {
        String getMessage();
        GoogleMap getGoogleMap();
    }

    private DataProvider mDataProvider;
    private Intent mShareIntent;
    private Activity mActivity;

    public SharingHandler(Activity activity, DataProvider provider) {
        mActivity = activity;
        mDataProvider = provider;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // create intent sharing screen and message
        mShareIntent = new Intent();
        mShareIntent.setAction(Intent.ACTION_SEND);

        updateShareIntent();

        boolean isStoragePermissionGranted = (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without the permission, a dialog explains it and on Continue requests it with the
        // DataModel request code; no share is started on this path.
        if (! isStoragePermissionGranted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(R.string.permission_storage)
                    .setPositiveButton(R.string.do_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            ActivityCompat.requestPermissions(mActivity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    DataModel.PERMISSION_REQUEST_STORAGE);
                        }
                    });
            // Create the AlertDialog object and show the dialog
            builder.show();
        } else {
            doShareIntent(true);
        }

        // tell caller we handled it
        return true;
    }

    /**
     * Shares the current message, trying a screenshot first when addScreenshot is true.
     * performedShare records whether a branch has launched or scheduled a chooser, so the
     * text-only fallback at the end runs only when none did. With addScreenshot false, the message
     * goes out directly as text/plain.
     */
    public void doShareIntent(boolean addScreenshot) {
        String message = mDataProvider.getMessage();
        boolean performedShare = false;

        if (addScreenshot) {
            // add screen shot
            GoogleMap googleMap = mDataProvider.getGoogleMap();

            if (googleMap != null) {
                // snapshot is asynchronous: the callback composes, saves and shares later, while
                // this method returns at once.
                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {

                        // Combine screen shot of whole activity and screen shot of
                        // map. Calculate location of map within screen shot by
                        // querying current activity again
                        File imagePath = null;
                        try {

                            // The activity's root view is read through its drawing cache to get
                            // the whole window image, and the map snapshot is then painted over
                            // it.
                            View v = mActivity.findViewById(android.R.id.content).getRootView();
                            v.setDrawingCacheEnabled(true);
                            Bitmap windowBitmap = v.getDrawingCache();

                            Bitmap combinedBitmap = Bitmap.createBitmap(windowBitmap.getWidth(), windowBitmap.getHeight(), windowBitmap.getConfig());

                            Canvas comboImage = new Canvas(combinedBitmap);
                            comboImage.drawBitmap(windowBitmap, 0f, 0f, null);

                            RelativeLayout mapLayout = (RelativeLayout) mActivity.findViewById(R.id.locationMap);
                            int[] point = new int[2];
                            // The map container's screen coordinates, e.g. (0, 240), become the
                            // top-left corner at which the snapshot is drawn onto the window
                            // image.
                            mapLayout.getLocationOnScreen(point);

                            comboImage.drawBitmap(bitmap, point[0], point[1], null);

                            // save image
                            imagePath= File.createTempFile("SunFacts", ".jpg", Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES));
                            FileOutputStream fos = new FileOutputStream(imagePath);
                            combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            // Any failure while composing or saving drops the image, so the share
                            // below goes out as text/plain.
                            imagePath = null;
                        }

                        // set message and screenshot
                        mShareIntent.removeExtra(Intent.EXTRA_TEXT);
                        mShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        if (imagePath != null)
                        {
                            // The file is exposed through a FileProvider whose authority is the
                            // package name plus ".provider", so the receiving app gets a content
                            // URI rather than a file path.
                            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName()+".provider", imagePath);
                            mShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            mShareIntent.setType("*/*");
                        } else {
                            // fallback: no image (happens only if image storage failed)
                            mShareIntent.setType("text/plain");
                        }

                        try
                        {
                            mActivity.startActivity(Intent.createChooser(mShareIntent, mActivity.getString(R.string.shareTitle)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Marked as shared even though the chooser starts later inside the callback; this
                // keeps the text-only fallback below from firing as well.
                performedShare = true;
            } else {
                // Without a map, a screenshot file comes from Helpers; a null result leaves
                // performedShare false and falls through to text only.
                File imagePath = Helpers.takeScreenshotFile(mActivity);
                if (imagePath != null) {
                    // set message and screenshot
                    mShareIntent.removeExtra(Intent.EXTRA_TEXT);
                    mShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // This branch also adds the app name as subject before attaching the image
                    // URI.
                    mShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));                    Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName()+".provider", imagePath);
                    mShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    mShareIntent.setType("*/*");
                    // start app, with image having been saved already
                    mActivity.startActivity(Intent.createChooser(mShareIntent, mActivity.getString(R.string.shareTitle)));
                    performedShare = true;
                }
            }
        }

        // Reached when addScreenshot is false, or when there is no map and the Helpers screenshot
        // returned null.
        if (!performedShare) {
            // no screen shot available, share only the message
            mShareIntent.removeExtra(Intent.EXTRA_TEXT);
            mShareIntent.putExtra(Intent.EXTRA_TEXT, message);
            mShareIntent.setType("text/plain");
            try {
                // Started without a chooser; only a SecurityException is caught and logged, and
                // other failures propagate.
                mActivity.startActivity(mShareIntent);
            } catch (SecurityException e) {
                Log.e("MoonFacts", "Failed to share: " + e.getMessage());
            }
        }
    }

    private void updateShareIntent() {
        mShareIntent.removeExtra(Intent.EXTRA_TEXT);
        mShareIntent.putExtra(Intent.EXTRA_TEXT, mDataProvider.getMessage());
        mShareIntent.setType("*/*");
    }
}
