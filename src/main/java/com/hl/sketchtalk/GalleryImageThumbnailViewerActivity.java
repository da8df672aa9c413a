package com.hl.sketchtalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * The gallery: one row per image saved in the SAVEPATH folder and per project preview
 * ("name.stalk"), newest first. A tap opens the image in GalleryImageViewerActivity.
 */
public class GalleryImageThumbnailViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(this);
		sv.addView(list);
		setContentView(sv);

		File[] files = new File(getIntent().getStringExtra("SAVEPATH")).listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		for (final File f : files) {
			final String name = f.getName();
			String lower = name.toLowerCase();
			if (!f.isFile() || name.startsWith("SketchTalkTmp") || !(lower.endsWith(".jpg") || lower.endsWith(".png") || lower.endsWith(".stalk")))
				continue;
			LinearLayout row = new LinearLayout(this);
			row.setPadding(10, 10, 10, 10);
			ImageView iv = new ImageView(this);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = 8;
			Bitmap thumb = BitmapFactory.decodeFile(f.getPath(), o);
			iv.setImageBitmap(thumb);
			row.addView(iv, new LinearLayout.LayoutParams(120, 120));
			TextView tv = new TextView(this);
			tv.setText(name);
			tv.setPadding(20, 0, 0, 0);
			row.addView(tv);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(GalleryImageThumbnailViewerActivity.this, GalleryImageViewerActivity.class);
					i.putExtra("PATH", f.getPath());
					i.putExtra("TYPE", 0);
					if (name.endsWith(".stalk"))
						i.putExtra("PROJECTNAME", name.substring(0, name.length() - ".stalk".length()));
					startActivity(i);
				}
			});
			list.addView(row);
		}
	}
}
