/*
 * Runs process on a background thread while a modal wait dialog is shown, then dismisses the
 * dialog and calls postprocess on the thread that constructed the task. Work starts in this
 * constructor, so process may run before a subclass constructor finishes.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public abstract class TaskWithProgress
   {
   public abstract void process();
   public abstract void postprocess();

   public TaskWithProgress(Activity caller)
      {
      final ProgressDialog progress = ProgressDialog.show(caller,"",caller.getString(R.string.please_wait),true);
      // The no-argument Handler binds to the constructing thread's Looper, so the task must be
      // built on a thread with one, such as the UI thread.
      final Handler handler = new Handler()
         {
         @Override  public void handleMessage( Message msg )
            {
            try{progress.dismiss();}catch(Throwable exc){}
            postprocess();
            }
         };
      new Thread()
         {
         public void run()
            {
            try{
            process();
            }catch (Exception ez)
               {
               ez.getLocalizedMessage();
               }
            // Sent even when process threw an Exception, so postprocess still runs.
            handler.sendEmptyMessage(0);
            }
         }.start();
      }
   }
