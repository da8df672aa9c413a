/*
 * Shows a paged grid of icon thumbnails loaded from an icon pack archive and reports the icon the
 * user taps. The constructor builds 36 fixed cells, flattens the files of every top-level
 * directory of the decoded pack into mIconElemList, and then shows page 0. setPage fills the cells
 * from that list and tags each cell with the icon's position in it. A tap decodes that position
 * again through getIcon, hands the Drawable to the listener and stores the position in the
 * "IconMaker" preferences, which getPrevSelectedIcon reads back.
 */
package net.quarino.kream.util.iconmaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import net.quarino.kream.filechunk.FileChunkManager;
import net.quarino.kream.filechunk.FileChunkManager.TMDirectory;
import net.quarino.kream.filechunk.FileChunkManager.TMFile;
import net.quarino.kream.util.R;

public class HNKIconMakerListView extends LinearLayout {
	private int ICON_ELEM_ROW = 6;
	private int ICON_ELEM_COL = 6;
	/**
	 * Cells per page, 6*6 = 36; field initializers run in order, so this must stay below ROW and
	 * COL.
	 */
	private int ICON_ELEM_COUNT = ICON_ELEM_ROW*ICON_ELEM_COL;
	/**
	 * Replaced in the constructor by a dimension resource before any cell is sized.
	 */
	private int ICON_SIZE = 80;
	
	private LayoutInflater mInflater;
	private Vector<ImageView> mImageViewList = new Vector<ImageView>();
	/**
	 * Flat list across all pack folders; cell tags and the saved "iconShapeIndex" are positions in
	 * this list.
	 */
	private Vector<TMFile> mIconElemList = new Vector<TMFile>();
	private TextView mCurrentPageTextView;
	private SharedPreferences mPref;
	/**
	 * Index of the last page, not a page count.
	 */
	private int mMaxPage=0;
	
	private int mCurrentPage = 0;
	
	public HNKIconMakerListView(Context context,String iconPackPath) {
		super(context);
		
		mPref = context.getSharedPreferences("IconMaker",Context.MODE_PRIVATE);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = mInflater.inflate(R.layout.layout_ui_iconmaker_list,null);
		addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.iconlist_container);
		mImageViewList.clear();
		// Must run before the loops, because every cell and row is sized from ICON_SIZE.
		ICON_SIZE = getResources().getDimensionPixelOffset(R.dimen.crop_topsub_control_height);
		for( int j = 0; j < ICON_ELEM_COL; j ++ )
		{
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			for( int i = 0; i < ICON_ELEM_ROW; i ++)
			{
				ImageView iv = new ImageView(context);
				ll.addView(iv,ICON_SIZE,ICON_SIZE);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is read at click time, so it follows whatever setPage last
						// assigned to this cell.
						Object tag = iv.getTag();
						// empty cells carry no index
						if( tag == null )
							return ;
						int index = (Integer)tag;
						Drawable d = getIcon(index);
						if( mIconSelectListener != null && d != null )
						{
							mIconSelectListener.onIconSelect(d);
							// The index is saved only when a listener exists and the icon decoded;
							// commit writes synchronously.
							mPref.edit().putInt("iconShapeIndex", index).commit();
						}
					}
				});
				
				// Cells are appended row by row, so list position i shows icon page*36+i.
				mImageViewList.add(iv);
			}
			container.addView(ll,ICON_SIZE*ICON_ELEM_ROW,ICON_SIZE);
		}
		
		findViewById(R.id.iconlist_prev).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if( mCurrentPage > 0 )
				{
					mCurrentPage--;
					setPage(mCurrentPage);
				}
			}
		});
		
		findViewById(R.id.iconlist_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if( mCurrentPage < mMaxPage )
				{
					mCurrentPage++;
					setPage(mCurrentPage);
				}
			}
		});
		mCurrentPageTextView = (TextView)findViewById(R.id.iconlist_current_page);
		
		try
		{
			// Any exception while decoding or listing is logged, leaving mIconElemList with
			// whatever was added before it.
			FileChunkManager fcm = new FileChunkManager("ktm20121026");
			TMDirectory rootPath = fcm.decodeTMF(iconPackPath);
			
			TMDirectory iconFolderList[] = rootPath.listDirectories();
			
			for( int i = 0; i < iconFolderList.length; i ++ )
			{
				TMFile iconList[] = iconFolderList[i].listFiles();
				for( int j = 0; j < iconList.length; j ++ ) {
					mIconElemList.add(iconList[j]);
				}
			}
		}
		catch( Exception e ) {
			Log.e("HNKIconMakerListView", "Failed to load icon pack: " + iconPackPath, e);
		}
		
		// Integer division gives the last page index, not a count: (80-1) icons / 36 cells = 2, so
		// pages 0 to 2, shown as "1 / 3".
		mMaxPage = (mIconElemList.size()-1)/ICON_ELEM_COUNT;

		setPage(mCurrentPage);
	}
	
	public void setPage(int page) {
		// Out-of-range pages are ignored without changing the cells.
		if( page < 0 || page > mMaxPage )
			return ;
		mCurrentPageTextView.setText((mCurrentPage+1)+" / "+(mMaxPage+1));
		
		// Example: page 2 starts at 72, so cell 5 shows icon 77.
		int elemIndex = page*ICON_ELEM_COUNT;
		
		for( int i = 0; i < mImageViewList.size(); i ++ ) {
			ImageView iv = mImageViewList.get(i);
			if( iv != null ) {
				try
				{
					if( elemIndex+i < mIconElemList.size() ) {
						TMFile iconFile = mIconElemList.get(i+elemIndex);
						if( iconFile != null )
						{
							byte[] b = iconFile.getByte();
							ByteArrayInputStream is = new ByteArrayInputStream(b);
							Drawable d = Drawable.createFromStream(is,null);
							iv.setImageDrawable(d);
							// The absolute index lets the click handler and getIcon address the
							// same list entry.
							iv.setTag(i+elemIndex);
							is.close();
						}
					} else {
						// Cells past the end are cleared so icons from the previous page do not
						// linger and taps on them do nothing.
						iv.setImageDrawable(null);
						iv.setTag(null);
					}
				}
				catch( Exception e ) {}
			}
		}
	}
	
	public Drawable getPrevSelectedIcon() {
		// Defaults to 0, the first icon, when nothing has been saved yet.
		int index = mPref.getInt("iconShapeIndex",0);
		return getIcon(index);
	}
	
	public Drawable getIcon(int index) {
		Drawable drawable = null;
		// Returns null for an index past the end, a null entry or bytes that fail to decode; each
		// call decodes a new Drawable.
		if( index < mIconElemList.size() ) {
			try {
				TMFile iconFile = mIconElemList.get(index);
				if( iconFile != null )
				{
					byte[] b = iconFile.getByte();
					ByteArrayInputStream is = new ByteArrayInputStream(b);
					drawable = Drawable.createFromStream(is,null);
					is.close();
				}
			} catch( Exception e ) {}
		}
		return drawable;
	}
	
	private OnIconSelectListener mIconSelectListener;
	public void setOnIconSelectListener(OnIconSelectListener listener) {
		mIconSelectListener = listener;
	}
	
	public interface OnIconSelectListener {
		public void onIconSelect(Drawable iconDrawable);
	}
}
