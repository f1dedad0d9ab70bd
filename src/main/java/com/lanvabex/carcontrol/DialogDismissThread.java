/*
 * Background thread that wakes every 100 ms until it is interrupted, then dismisses the start
 * activity's progress dialog. Interrupting it is how other code closes the search dialog.
 */
package com.lanvabex.carcontrol;

//Handles dismissing the progress dialog once the thread is interrupted
public class DialogDismissThread extends Thread
{

	public DialogDismissThread(StartAnimActivity activity)
  	{
        super();
        this.activity = activity;
  	}


   public void run()
   {
       while(!isInterrupted())
       {
           try
		    {
		       sleep(100);
		    }
		    catch(InterruptedException e)
		    {
				e.printStackTrace();
				break;
		    }
       }

       activity.progressDialog.dismiss();
   }
   
    final  StartAnimActivity activity;	   

}
