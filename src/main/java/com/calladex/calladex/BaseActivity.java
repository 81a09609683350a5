package com.calladex.calladex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

abstract public class BaseActivity extends FragmentActivity {

    Handler auxHandler;
    
    // Notification dialog and its visibility indicator
    protected AlertDialog networkDialog = null;
    public boolean alreadyShowingNetworkError = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Register message handler for this activity (it can be overwritten by any inheriting activity)
        CallaDexApplication app = (CallaDexApplication ) getApplication();
        Handler handl = getBaseHandler();
        if (handl == null) {
         // create a handler to handle connections
           if (auxHandler == null) {
        	   auxHandler = new Handler() {
        	        @Override
        	        public void handleMessage(Message msg) {
        	            switch(msg.what) {
        	            	case CallaDexApplication.HANDLER_NOTIFICATION_CONNECTION_ERROR:
        	            		String errorString = (String) msg.obj;
        	                    showConnectionLostMessage(errorString);
        	                    break;
        	                default:
        	                    break;
        	            }
        	        }

        	    };
           }
           handl = auxHandler;
        }
        app.setHandler(handl);
    }
    
    protected Handler getBaseHandler()
    {
    // By default there is no handler. An activity can overwrite this. In any case,
    // if null is returned, a handler to centralize network error communication will be set
    	return null;
    }
    
    protected void showConnectionLostMessage(String message)
    {
    	if((!alreadyShowingNetworkError)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                   .setTitle("Note")
                   .setCancelable(true)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       public void onCancel(DialogInterface dialog) {
                            alreadyShowingNetworkError = false;
                       }
                   });
            networkDialog = builder.show();
            alreadyShowingNetworkError = true;
    	}
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Deregister the base handler for this activity, unless another activity has set its own
        CallaDexApplication app = (CallaDexApplication ) getApplication();
        Handler handl = getBaseHandler();
        if (app.getHandler() == (handl != null ? handl : auxHandler))
            app.setHandler(null);
    }
   
    protected void hideConnectionLostMessage()
    { 	
    	if(networkDialog!=null)
    	{
    		networkDialog.dismiss();
    		networkDialog = null;
    	}
   		alreadyShowingNetworkError = false;
    }
    
    @Override 
    protected void onDestroy() {
    	hideConnectionLostMessage();
    	super.onDestroy();
    }
}
