/*
 * Shows one image full screen from either a local file or a URL, chosen by the TYPE extra. The
 * image loads on a background thread into the img field while a progress bar shows. The share,
 * delete and edit buttons all act on the same PATH extra, and edit reopens the image in
 * HandwritingActivity, optionally as a named project. The bitmap is recycled by back, by either
 * delete-dialog button, by edit's OK and by onDestroy, and each button clears img so later checks
 * skip it.
 */
package com.hl.sketchtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hl.sketchtalk.components.BitmapWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class GalleryImageViewerActivity extends Activity {
    /**
     * Holds the activity so anonymous listeners and threads can pass it as a Context and post work
     * to the UI thread.
     */
    GalleryImageViewerActivity self;
    ImageView btnBack, btnShare, btnEdit, btnDelete, imgReview;
    LinearLayout infoLayout;
    TextView info, numVote;
    ProgressBar loading;

    ImageView leftCacheImageView, rightCacheImageView;

    /**
     * Written by a loader thread and read and recycled on the UI thread. It is null until loading
     * finishes and again after a button releases it.
     */
    BitmapWrapper img;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galleryviewer);

        self = this;
        imgReview = (ImageView) findViewById(R.id.img_review);
        btnBack = (ImageView) findViewById(R.id.btn_back);
        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnEdit = (ImageView) findViewById(R.id.btn_edit);
        btnDelete = (ImageView) findViewById(R.id.btn_delete);

        infoLayout = (LinearLayout) findViewById(R.id.info_layout);
        numVote = (TextView) findViewById(R.id.num_vote);
        info = (TextView) findViewById(R.id.txt_info);
        loading = (ProgressBar) findViewById(R.id.prog_loading);

        final String path = getIntent().getStringExtra("PATH");
        // A missing TYPE defaults to 0, which treats PATH as a file and hides the info panel. Any
        // other value treats PATH as a web address.
        final int pathType = getIntent().getIntExtra("TYPE", 0);
        if (pathType == 0) {
            loadBigImageFromFile(path);
            infoLayout.setVisibility(View.GONE);
        } else {
            loadBigImageFromURL(path);
        }

        final String projectName = getIntent().getStringExtra("PROJECTNAME");
        // Runs after the TYPE branch, so a project name shows the info panel again even for a file
        // image. It also hides sharing.
        if (projectName != null) {
            infoLayout.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);
            info.setText("▶" + projectName);

            numVote.setText("Project Name : " + projectName);

            btnShare.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is cleared after recycling so that onDestroy, which checks for null
                // first, does not touch the bitmap again.
                if (img != null && img.isUsable()) {
                    img.recycle();
                    img = null;
                }
                finish();
            }
        });
        // The listener stays attached but the button is hidden, so leaving through the system back
        // key relies on onDestroy to release the bitmap.
        btnBack.setVisibility(View.GONE);

        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = path;

                // PATH is the image's full path, as in delete and edit, or with a non-zero TYPE
                // its web address.
                Uri mImageShareUri = pathType == 0 ? Uri.fromFile(new File(url)) : Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, mImageShareUri);
                startActivity(intent);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(self);
                ab.setMessage(R.string.delete);
                ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes whatever file is at PATH without checking TYPE. For a web
                        // address, nothing is deleted unless a local file happens to have that
                        // name.
                        File file = new File(path);
                        if (file.exists())
                            file.delete();

                        if (img != null && img.isUsable()) {
                            img.recycle();
                            img = null;
                        }
                        finish();
                    }
                });
                // Cancel also releases the bitmap and closes the viewer, so either answer leaves
                // the screen.
                ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (img != null && img.isUsable()) {
                            img.recycle();
                            img = null;
                        }
                        finish();
                    }
                });
                ab.show();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = new AlertDialog.Builder(self);
                // The prompt depends on whether the image belongs to a named project.
                if (projectName != null)
                    ab.setMessage(R.string.load_project);
                else
                    ab.setMessage(R.string.new_back);

                ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(self, HandwritingActivity.class);
                        if (projectName != null)
                            i.putExtra("PROJECTNAME", projectName);
                        // The current time gives each launch a distinct TIMESTAMP value, even when
                        // PATH repeats.
                        i.putExtra("TIMESTAMP", System.currentTimeMillis());
                        i.putExtra("PATH", path);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing HandwritingActivity in the
                        // task and closes the screens above it. The new extras are delivered to
                        // that instance instead of building a new one.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                        // finish only marks the activity to close after this callback returns, so
                        // the bitmap release below still runs. The second finish has no further
                        // effect.
                        finish();

                        if (img != null && img.isUsable()) {
                            img.recycle();
                            img = null;
                        }
                        finish();
                    }
                });
                ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Unlike in the delete dialog, Cancel here leaves the viewer open, so the
                    // shown bitmap is kept for onDestroy to release.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                ab.show();
            }
        });
    }

    /**
     * Shows the spinner, then downloads and decodes the image on a new thread, and a null path
     * does nothing. If opening or decoding throws, the exception is dropped and the spinner stays
     * visible.
     */
    public void loadBigImageFromURL(final String path) {
        if (path != null) {
            // Called from onCreate on the UI thread, so runOnUiThread runs this at once rather
            // than queuing it.
            self.runOnUiThread(new Runnable() {
                public void run() {
                    loading.setVisibility(View.VISIBLE);
                }
            });

            Thread thread = new Thread(new Runnable() {
                @SuppressWarnings("resource")
                public void run() {
                    try {
                        URL imageURL = new URL(path);
                        HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                        // The bitmap is built on this worker thread, but it reaches the view only
                        // through runOnUiThread, since Android views may be touched only on the UI
                        // thread.
                        img = new BitmapWrapper(bis);

                        bis.close();

                        self.runOnUiThread(new Runnable() {
                            public void run() {
                                imgReview.setImageBitmap(img.getBitmap());
                                loading.setVisibility(View.GONE);
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Follows the same flow as loadBigImageFromURL, but decodes straight from the file path with
     * no stream to close.
     */
    public void loadBigImageFromFile(final String path) {
        if (path != null) {
            self.runOnUiThread(new Runnable() {
                public void run() {
                    loading.setVisibility(View.VISIBLE);
                }
            });

            Thread thread = new Thread(new Runnable() {
                @SuppressWarnings("resource")
                public void run() {
                    try {
                        String imgFilePath = path;

                        img = new BitmapWrapper(imgFilePath);

                        self.runOnUiThread(new Runnable() {
                            public void run() {
                                imgReview.setImageBitmap(img.getBitmap());
                                loading.setVisibility(View.GONE);
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the bitmap however the activity ends. Buttons that already released it set img
        // to null, so this check skips it.
        if (img != null && img.isUsable())
            img.recycle();
        super.onDestroy();
    }
}
