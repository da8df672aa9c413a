/*
 * Shows a list of dialog builders one after another. show() walks the list on the calling thread
 * and builds and shows each dialog on the UI thread. It then blocks until a Positive, Negative or
 * Neutral button click notifies that dialog's waiter, and only then moves on.
 */
package net.quarino.kream.util.dialog;

import android.app.Activity;

import java.util.ArrayList;

public class HNKDialogQueue {

    public interface DialogBuildRunnable
    {
        public HNKDialog createDialogAndReturnInHere();
    }
    
    private ArrayList<DialogBuildRunnable> mDialogQueue = new ArrayList<DialogBuildRunnable>();
    Activity mActivity;
    public HNKDialogQueue(Activity activity)
    {
        mActivity = activity;
    }
    
    /**
     * Inserts at the given index with ArrayList rules, so at must be from 0 up to the current
     * size.
     */
    public void addDialogJob(int at, DialogBuildRunnable r)
    {
        mDialogQueue.add(at, r);
    }
    
    public void addDialogJob(DialogBuildRunnable r)
    {
        mDialogQueue.add(mDialogQueue.size(), r);
    }
    
    public void show()
    {
        if(mDialogQueue.size() == 0 ||
           mActivity == null)
        {
            return;
        }
        
        // 다이얼로그를 하나씩 UI 스레드에서 띄우고, 버튼이 눌릴 때까지 기다린 뒤 다음으로 넘어갑니다.
        for(int i = 0 ; i < mDialogQueue.size() ; i++)
        {
            final DialogBuildRunnable r = mDialogQueue.get(i);
            
            final Object waiter = new Object();
            
            Runnable dialogRunnable = new Runnable(){

                @Override
                public void run() {
                    
                    HNKDialog hnkdialog = r.createDialogAndReturnInHere();
                    hnkdialog.setWaitNotifier(waiter);
                    hnkdialog.show();
                    
                }
                
            };
            // The calling thread then waits on waiter, so show() must run off the UI thread;
            // there, the wait would block the very click meant to end it.
            mActivity.runOnUiThread(dialogRunnable);
            
            synchronized(waiter)
            {
                try {
                    waiter.wait();
                } catch (InterruptedException e) {
                    // An interrupt restores the flag and skips every remaining dialog.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
    
}
