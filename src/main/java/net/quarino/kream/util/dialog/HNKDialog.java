package net.quarino.kream.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.HashMap;

import net.quarino.kream.util.R;
import net.quarino.kream.util.transform.HNKButton;
import net.quarino.kream.util.transform.HNKCheckBox;
import net.quarino.kream.util.transform.HNKFrameLayout;
import net.quarino.kream.util.transform.HNKImageView;
import net.quarino.kream.util.transform.HNKLinearLayout;
import net.quarino.kream.util.transform.HNKScrollView;
import net.quarino.kream.util.transform.HNKTextView;

/**
 * Wraps an Android Dialog built from one fixed layout. Every section starts hidden and appears
 * once its setter is called. Named dialogs are tracked in CUR_OPENED_DIALOG, and they can be
 * suppressed through a stored "don't show again" flag.
 */
public class HNKDialog {
	// 활성화 된 Dialog Name -> Dialog Instance 테이블 정의
	static HashMap<String, HNKDialog>	CUR_OPENED_DIALOG = new HashMap<String, HNKDialog>();
	
	public enum ButtonAction {
		CLOSE,	// 버튼 클릭 시 폼 닫기 
		STAY	// 버튼 클릭 시 폼 닫지 않기
	}

	/**
	 * 하나의 버튼이 눌렸을 때 호출될 이벤트 리스너 
	 */
	public interface OnClickListener {
		/**
		 * 버튼을 클릭했을 때 호출될 콜백 
		 * @param dialog 현재 작동중인 HNKDialog의 Dialog 객체
		 * @param which Item을 클릭한 경우 item의 index
		 */
		public void onClick(Dialog dialog, int which); 
	}
	
	/**
	 * When set, the positive, negative and neutral buttons call notify() on it after their
	 * callback and dismiss. Item rows never notify it.
	 */
	Object 				mWaitNotifier;		// Dialog가 클릭 신호(wait 형태로의 기다림)를 주기 위한 객체 
	Context				mContext;			// Context
	LayoutInflater		mLayoutInflater;	// LayoutInflater
	Dialog				mDialog;			// Dialog 객체
	
	View		mMainLayout;				// Dialog전체의 컨테이너 View
	
	HNKImageView		mIconView;			// Dialog 아이콘

	HNKTextView			mTitleView;			// 타이틀 
	HNKFrameLayout		mCustomView;		// Custom View를 위한 컨테이너. setView 함수를 이용해서 컨테이너의 내용 변경이 가능합니다.
	HNKTextView			mMessageView;		// 메세지 뷰
	View				mMessageViewBody;	// 메세지뷰 컨테이너
	
	View				mButtonContainer;	// 하단 버튼 컨테이너 View
	
	HNKButton			mPositiveButton;	// Positive 버튼 View
	HNKButton			mNegativeButton;	// Negative 버튼 View
	HNKButton			mNeutralButton;		// Neutral 버튼 View
	HNKCheckBox 		mDontShowCheckbox;  // 다시 보이지 않기 체크박스
	
	String mDialogName;
	
	/**
	 * Passing a null name gives an unnamed dialog. It is not registered, show() ignores the
	 * don't-show preference for it, and its checkbox cannot be made visible.
	 */
	public HNKDialog(Context context, String dialogName)
	{
		this(context);
		if(dialogName != null)
		{
			mDialogName = dialogName;
			HNKDialog d = CUR_OPENED_DIALOG.get(dialogName);
			if( d != null)
			{
				// An earlier dialog with the same name that is still on screen gets cancelled.
				// Either way, the name is then remapped to this instance.
				if(d.isShowing())
				{
					d.cancel();	
				}
				else
				{
					CUR_OPENED_DIALOG.remove(dialogName);
				}
			}
			CUR_OPENED_DIALOG.remove(dialogName);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface di) {
					if(CUR_OPENED_DIALOG.get(mDialogName) == HNKDialog.this)
						CUR_OPENED_DIALOG.remove(mDialogName);
				}
			});
			CUR_OPENED_DIALOG.put(dialogName, this);		
		}
	}
	
	public HNKDialog( Context context )
	{
		mContext = context;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mDialog = new Dialog(context);
		// Removes the platform title bar, because the title comes from the layout's own title
		// view. The transparent window background lets the layout's own background show instead.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touching outside does not close the dialog unless setCanceledOnTouchOutside(true) is
		// called later.
		mDialog.setCanceledOnTouchOutside(false);

		mDialog.setContentView(R.layout.layout_hnk_dialog);
		
		// 컨테이너 할당
		mMainLayout = mDialog.findViewById(R.id.hnkdialog_layout);
				
		// 아이콘 컨테이너
		mIconView = (HNKImageView)mDialog.findViewById(R.id.hnkdialog_title_icon);
		
		// 타이틀 뷰 할당
		mTitleView = (HNKTextView)mDialog.findViewById(R.id.hnkdialog_title);
		
		// 커스텀 뷰 할당
		mCustomView = (HNKFrameLayout)mDialog.findViewById(R.id.hnkdialog_custom);
		// 메세지 뷰 할당 
		mMessageView = (HNKTextView)mDialog.findViewById(R.id.hnkdialog_message);
		mMessageViewBody = mDialog.findViewById(R.id.hnkdialog_message_body);
		
		// 버튼 컨테이너 할당
		mButtonContainer 	= mDialog.findViewById(R.id.hnkdialog_btn_container);
		
		mPositiveButton     = (HNKButton)mDialog.findViewById(R.id.hnkdialog_btn_positive);
		mNegativeButton     = (HNKButton)mDialog.findViewById(R.id.hnkdialog_btn_negative);
		mNeutralButton      = (HNKButton)mDialog.findViewById(R.id.hnkdialog_btn_neutral);
		mDontShowCheckbox = (HNKCheckBox)mDialog.findViewById(R.id.checkbox_don_show_again);
		
		// 컨테이너 뷰의 최소 가로 길이를 화면 가로의 80%로 지정
		DisplayMetrics dm = new DisplayMetrics();
		mDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080 px wide display gives a minimum width of 864 px. This is computed
		// once at construction and is not updated on rotation.
		int minWidth = (int) (dm.widthPixels*0.8f);
		
		mMainLayout.setMinimumWidth(minWidth);
		
		// 초기엔 감추어져 있는 것으로..
		mIconView.setVisibility(View.GONE);
		mTitleView.setVisibility(View.GONE);
		mCustomView.setVisibility(View.GONE);
		mMessageViewBody.setVisibility(View.GONE);

		mButtonContainer.setVisibility(View.GONE);
		
		mPositiveButton.setVisibility(View.GONE);
		mNegativeButton.setVisibility(View.GONE);
		mNeutralButton.setVisibility(View.GONE);

	}
	
	/**
	 * 내부 dialog 객체를 반환합니다.
	 */
	public Dialog getDialog()
	{
		return mDialog;
	}
	
	public boolean isShowing() {
		return mDialog == null ? false : mDialog.isShowing();
	}
	
	/**
	 * Touch outside 영역 처리 
	 * @param cancel 터치영역 밖 인식 여부 
	 */
	public void setCanceledOnTouchOutside(boolean cancel)
	{
		if(mDialog != null)
			mDialog.setCanceledOnTouchOutside(cancel);
	}
	
	/**
	 * Dialog를 화면에 보여줍니다. 
	 * @return Dialog 쇼잉 여부
	 */
	public boolean show()
	{
		boolean result = false;
		
		if(mDialogName != null)
		{
			SharedPreferences sp = mContext.getSharedPreferences("hnk_dialog", Context.MODE_PRIVATE);
			// The key is "dont_show_again_" plus the dialog name, in the "hnk_dialog" preferences.
			// Only the positive button writes this key.
			boolean dontShow = sp.getBoolean("dont_show_again_" + mDialogName, false);
			if(dontShow)
			{
				return result;
			}
		}
		if(mDialog != null)
			mDialog.show();
	
		return true;
	}
	
	/**
	 * Dialog를 Dismiss하고 닫습니다.
	 */
	public void dismiss()
	{
		if(mDialog != null)
			mDialog.dismiss();
	}
	
	/**
	 * Dialog를 Cancel합니다.
	 */
	public void cancel()
	{
		if(mDialog != null)
			mDialog.cancel();
	}
	
	/**
	 * Dialog를 Cancel 가능 유무를 지정합니다.
	 * @param flag Cancelable Flag
	 */
	public void setCancelable(boolean flag)
	{
		if(mDialog != null)
			mDialog.setCancelable(flag);
	}
	
	/**
	 * Dialog의 아이콘을 설정합니다. 
	 * @param resId Drawable 아이콘 리소스 아이디
	 */
	public void setIcon(int resId)
	{
		mIconView.setImageResource(resId);
		mIconView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Dialog의 상단 제목을 설정합니다.
	 * @param title 제목 
	 */
	public void setTitle(String title)
	{
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Dialog의 상단 제목을 설정합니다.
	 * @param titleId 제목 문자열 아이디
	 */
	public void setTitle(int titleId)
	{
		mTitleView.setText(titleId);
		mTitleView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Dialog의 본문을 설정합니다. 
	 * @param message 메세지 내용 
	 */
	public void setMessage(String message)
	{
		mMessageView.setText(message);
		mMessageViewBody.setVisibility(View.VISIBLE);
		mCustomView.setVisibility(View.GONE);
	}

	/**
	 * Dialog의 본문을 설정합니다.
	 * @param messageId 메세지 문자열 아이디
	 */
	public void setMessage(int messageId)
	{
		mMessageView.setText(messageId);
		mMessageViewBody.setVisibility(View.VISIBLE);
		mCustomView.setVisibility(View.GONE);
	}

	/**
	 * 본문 겸 Dialog 버튼을 설정합니다. 버튼 클릭 시 dialog는 닫힙니다.
	 * @param items 버튼 아이템 들 (문자열)
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setItems(String[] items, final OnClickListener callback)
	{
		setItems(items, ButtonAction.CLOSE, callback);
	}

	/**
	 * 본문 겸 Dialog 버튼을 설정합니다. 버튼 클릭 시 dialog는 닫힙니다.
	 * @param itemIds 버튼 아이템들 (Resource ID)
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setItems(int[] itemIds, final OnClickListener callback)
	{
		setItems(itemIds, ButtonAction.CLOSE, callback);
	}

	/**
	 * 본문 겸 Dialog 버튼을 설정합니다. 버튼 클릭 시 dialog 닫기를 지정할 수 있습니다.
	 * @param items 버튼 아이템 들 (문자열)
	 * @param action 버튼이 클릭 된 후 다이얼로그 뷰의 수행동작 (Close or Stay)
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setItems(String[] items, final ButtonAction action, final OnClickListener callback)
	{
		// 버튼 설정
		mCustomView.removeAllViews();
		
		HNKLinearLayout ll = new HNKLinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics());

		for(int i = 0 ; i < items.length ; i++)
		{
			// Copied into a final local so each click listener keeps its own row index, not the
			// loop variable.
			final int index = i;
			View v = mLayoutInflater.inflate(R.layout.layout_hnk_dialog_item, null);
			HNKTextView tv = (HNKTextView)v.findViewById(R.id.hnkdialog_btn);
			tv.setText(items[index]);
			tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(callback != null)
					{
						callback.onClick(mDialog, index);
					}
					if(action == ButtonAction.CLOSE)
					{
						mDialog.dismiss();
					}
				}
			});
			LinearLayout.LayoutParams llp
						= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if(i != items.length - 1)
			{
			}
			ll.addView(v,llp);
		}

		HNKScrollView sv = new HNKScrollView(mContext);
		sv.setVerticalScrollBarEnabled(false);
		sv.addView(ll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mCustomView.addView(sv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mCustomView.setVisibility(View.VISIBLE);
		mMessageViewBody.setVisibility(View.GONE);
	}
	
	/**
	 * 본문 겸 Dialog 버튼을 설정합니다.
	 * @param itemIds 버튼 아이템들 (Resource ID)
	 * @param action 버튼이 클릭 된 후 다이얼로그 뷰의 수행동작
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setItems(int[] itemIds, final ButtonAction action, final OnClickListener callback)
	{
		// 버튼 설정
		mCustomView.removeAllViews();
		
		HNKLinearLayout ll = new HNKLinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics());

		for(int i = 0 ; i < itemIds.length ; i++)
		{
			final int index = i;
			View v = mLayoutInflater.inflate(R.layout.layout_hnk_dialog_item, null);
			HNKTextView tv = (HNKTextView)v.findViewById(R.id.hnkdialog_btn);
			tv.setText(itemIds[index]);
			tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(callback != null)
					{
						callback.onClick(mDialog, index);
					}
					if(action == ButtonAction.CLOSE)
					{
						mDialog.dismiss();
					}
				}
			});
			LinearLayout.LayoutParams llp
						= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if(i != itemIds.length - 1)
			{
			}
			ll.addView(v,llp);
		}
	
		HNKScrollView sv = new HNKScrollView(mContext);
		sv.setVerticalScrollBarEnabled(false);
		sv.addView(ll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mCustomView.addView(sv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mCustomView.setVisibility(View.VISIBLE);
		mMessageViewBody.setVisibility(View.GONE);
	}

	/**
	 * 커스텀 뷰를 부모 크기에 맞추어 설정합니다.  
	 * @param customView 다이얼로그에 표시될 커스텀 뷰
	 */
	public void setView(View customView)
	{
		setView(customView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * 지정한 크기로 커스텀 뷰를 설정합니다.  
	 * @param customView 다이얼로그에 표시될 커스텀 뷰
	 * @param width 커스텀 뷰의 가로 길이
	 * @param height 커스텀 뷰의 세로 길이
	 */
	public void setView(View customView, int width, int height)
	{
		mCustomView.removeAllViews();
		mCustomView.addView(customView, width, height);
		mCustomView.setVisibility(View.VISIBLE);
		mMessageViewBody.setVisibility(View.GONE);
	}
	
	/**
	 * Positive 버튼을 설정합니다. 클릭 되었을 때 dialog는 닫힙니다.
	 * @param title 버튼명    
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setPositiveButton(String title, final OnClickListener callback)
	{
		setPositiveButton(title, ButtonAction.CLOSE, callback);
	}

	/**
	 * Positive 버튼을 설정합니다. 클릭 되었을 때 dialog는 닫힙니다.
	 * @param titleId 버튼명 (String Resource아이디) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setPositiveButton(int titleId, final OnClickListener callback)
	{
		setPositiveButton(titleId, ButtonAction.CLOSE, callback);
	}
	
	/**
	 * Positive 버튼을 설정합니다. 
	 * @param title 버튼명 
	 * @param action 버튼 클릭 시 다이얼로그의 행동 (닫기 : ButtonAction.CLOSE / 스테이 : ButtonAction.STAY) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setPositiveButton(String title, final ButtonAction action, final OnClickListener callback)
	{
		mPositiveButton.setText(title);
		mPositiveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The callback runs before dismiss. So with STAY, or inside the callback, the
				// dialog is still showing.
				if(callback != null)
				{
					callback.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
				}
				if(action == ButtonAction.CLOSE)
				{
					mDialog.dismiss();	
				}
				// Notify comes after dismiss, so a thread waiting in HNKDialogQueue resumes only
				// once this dialog is closed.
				if(mWaitNotifier != null)
				{
					synchronized(mWaitNotifier)
					{
						mWaitNotifier.notify();
					}
				}
				// The checked state is saved only when the checkbox is visible. A hidden checkbox
				// never changes the stored flag. commit() writes synchronously on the UI thread.
				if(mDontShowCheckbox != null && mDontShowCheckbox.getVisibility() == View.VISIBLE)
				{
					boolean checked = mDontShowCheckbox.isChecked();
					SharedPreferences.Editor edit = mContext.getSharedPreferences("hnk_dialog", Context.MODE_PRIVATE).edit();
					edit.putBoolean("dont_show_again_"+mDialogName, checked);
					edit.commit();
				}
			}
		});
		mButtonContainer.setVisibility(View.VISIBLE);
		mPositiveButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Positive 버튼을 설정합니다. 
	 * @param titleId 버튼명 (String Resource아이디) 
	 * @param action 버튼 클릭 시 다이얼로그의 행동 (닫기 : ButtonAction.CLOSE / 스테이 : ButtonAction.STAY) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setPositiveButton(int titleId, final ButtonAction action, final OnClickListener callback)
	{
		mPositiveButton.setText(titleId);
		mPositiveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(callback != null)
				{
					callback.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
				}
				if(action == ButtonAction.CLOSE)
				{
					mDialog.dismiss();	
				}
				if(mWaitNotifier != null)
				{
					synchronized(mWaitNotifier)
					{
						mWaitNotifier.notify();
					}
				}
				if(mDontShowCheckbox != null && mDontShowCheckbox.getVisibility() == View.VISIBLE)
				{
					boolean checked = mDontShowCheckbox.isChecked();
					SharedPreferences.Editor edit = mContext.getSharedPreferences("hnk_dialog", Context.MODE_PRIVATE).edit();
					edit.putBoolean("dont_show_again_"+mDialogName, checked);
					edit.commit();
				}
			}
		});
		mButtonContainer.setVisibility(View.VISIBLE);
		mPositiveButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Negative 버튼을 설정합니다. 클릭 되었을 때 dialog는 닫힙니다.
	 * @param title 버튼명 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setNegativeButton(String title, final OnClickListener callback)
	{
		setNegativeButton(title, ButtonAction.CLOSE, callback);
	}

	/**
	 * Negative 버튼을 설정합니다. 클릭 되었을 때 dialog는 닫힙니다.
	 * @param titleId 버튼명 (String Resource 아이디) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setNegativeButton(int titleId, final OnClickListener callback)
	{
		setNegativeButton(titleId, ButtonAction.CLOSE, callback);
	}
	
	/**
	 * Negative 버튼을 설정합니다. 
	 * @param title 버튼명 
	 * @param action 버튼 클릭 시 다이얼로그의 행동 (닫기 : ButtonAction.CLOSE / 스테이 : ButtonAction.STAY) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setNegativeButton(String title, final ButtonAction action, final OnClickListener callback)
	{
		mNegativeButton.setText(title);
		mNegativeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(callback != null)
				{
					callback.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
				}
				if(action == ButtonAction.CLOSE)
				{
					mDialog.dismiss();	
				}
				if(mWaitNotifier != null)
				{
					synchronized(mWaitNotifier)
					{
						mWaitNotifier.notify();
					}
				}
			} 
		});
		mButtonContainer.setVisibility(View.VISIBLE);
		mNegativeButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Negative 버튼을 설정합니다. 
	 * @param titleId 버튼명 (String Resource 아이디) 
	 * @param action 버튼 클릭 시 다이얼로그의 행동 (닫기 : ButtonAction.CLOSE / 스테이 : ButtonAction.STAY) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setNegativeButton(int titleId, final ButtonAction action, final OnClickListener callback)
	{
		mNegativeButton.setText(titleId);
		mNegativeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(callback != null)
				{
					callback.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
				}
				if(action == ButtonAction.CLOSE)
				{
					mDialog.dismiss();	
				}
				if(mWaitNotifier != null)
				{
					synchronized(mWaitNotifier)
					{
						mWaitNotifier.notify();
					}
				} 
			} 
		});
		mButtonContainer.setVisibility(View.VISIBLE);
		mNegativeButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Neutral 버튼을 설정합니다. 클릭 되었을 때 dialog는 닫힙니다.
	 * @param title 버튼명 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setNeutralButton(String title, final OnClickListener callback)
	{
		setNeutralButton(title, ButtonAction.CLOSE, callback);
	}
	
	/**
	 * Neutral 버튼을 설정합니다. 클릭 되었을 때 dialog는 닫힙니다.
	 * @param titleId 버튼명 (String Resource 아이디)
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	
	public void setNeutralButton(int titleId, final OnClickListener callback)
	{
		setNeutralButton(titleId, ButtonAction.CLOSE, callback);
	}
	
	/**
	 * Neutral 버튼을 설정합니다. 
	 * @param title 버튼명
	 * @param action 버튼 클릭 시 다이얼로그의 행동 (닫기 : ButtonAction.CLOSE / 스테이 : ButtonAction.STAY) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	
	public void setNeutralButton(String title, final ButtonAction action, final OnClickListener callback)
	{
		mNeutralButton.setText(title);
		mNeutralButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(callback != null)
				{
					callback.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
				}
				if(action == ButtonAction.CLOSE)
				{
					mDialog.dismiss();	
				}
				if(mWaitNotifier != null)
				{
					synchronized(mWaitNotifier)
					{
						mWaitNotifier.notify();
					}
				} 
			} 
		});
		mButtonContainer.setVisibility(View.VISIBLE);
		mNeutralButton.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Neutral 버튼을 설정합니다. 
	 * @param titleId 버튼명 (String Resource 아이디)
	 * @param action 버튼 클릭 시 다이얼로그의 행동 (닫기 : ButtonAction.CLOSE / 스테이 : ButtonAction.STAY) 
	 * @param callback 버튼이 클릭 되었을 때 작동할 콜백
	 */
	public void setNeutralButton(int titleId, final ButtonAction action, final OnClickListener callback)
	{
		mNeutralButton.setText(titleId);
		mNeutralButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(callback != null)
				{
					callback.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
				}
				if(action == ButtonAction.CLOSE)
				{
					mDialog.dismiss();	
				}
				if(mWaitNotifier != null)
				{
					synchronized(mWaitNotifier)
					{
						mWaitNotifier.notify();
					}
				} 
			} 
		});
		mButtonContainer.setVisibility(View.VISIBLE);
		mNeutralButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Positive 버튼 View를 반환합니다. 
	 */
	public View getPositiveButton()
	{
		return mPositiveButton;
	}
	
	/**
	 * Neutral 버튼 View를 반환합니다. 
	 */
	public View getNeutralButton()
	{
		return mNeutralButton;
	}
	
	/**
	 * Negative 버튼 View를 반환합니다. 
	 */
	public View getNegativeButton()
	{
		return mNegativeButton;
	}
	
	/**
	 * Dialog 레이아웃 안에서 id에 해당하는 View를 찾습니다.
	 * @param id View 아이디 
	 * @return 찾은 View (없으면 null)
	 */
	public View findViewById(int id)
	{
		return mMainLayout != null ? 
				mMainLayout.findViewById(id) : 
				null; 
	}
	
	/**
	 * 키 리스너를 지정합니다. 
	 * @param keyListener 키리스너
	 */
	public void setKeyListener(DialogInterface.OnKeyListener keyListener)
	{
		mDialog.setOnKeyListener(keyListener);
	}
	

	
	/**
	* 기다림 notifier를 지정합니다.
	* @param notifier 기다림 notifier
	*/
	public void setWaitNotifier(Object notifier)
	{
	mWaitNotifier = notifier;
	}
	
	/**
	* 재 표시 안하기 체크박스의 visibility를 지정합니다.
	* @param visibility checkbox visibility
	*/
	public void setDontShowCheckboxVisibility(int visibility)
	{
	if(mContext != null && mDialogName !=null)
	{
		mDontShowCheckbox.setVisibility(visibility);	
	}
	}
}
