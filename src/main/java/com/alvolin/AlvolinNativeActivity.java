/*
 * Unity native activity that keeps registered listeners and forwards its result, back-press and
 * create callbacks to each of them in registration order, after the superclass handles the event.
 * On create it first shows the custom message, then stores any inbound app-link target URL in a
 * static field of another class.
 */
package com.alvolin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

import bolts.AppLinks;

public class AlvolinNativeActivity extends UnityPlayerNativeActivity {
    List<AlvolinActivityListener> listeners = new ArrayList<AlvolinActivityListener>();
	
    public AlvolinNativeActivity() {
    	Log.i("com.alvolin.AlvolinNativeActivity", "Created");
    }
	
	public void AddActivityListener( AlvolinActivityListener listener ) {
		// Null listeners are dropped, so the forwarding loops never call through a null entry.
		if( listeners!=null && listener!=null ) {
			listeners.add( listener );
		}
	}
	
	public boolean RemoveActivityListener( AlvolinActivityListener listener ) {
		if( listeners!=null && listener!=null ) {
			// Removes the first equal entry; false when it was never registered or the argument is
			// null.
			return listeners.remove( listener );
		}
		return false;
	}

	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		for( int i=0; i<this.listeners.size(); ++i ) {
			listeners.get(i).onActivityResult( requestCode, resultCode, data );
		}
	}

    public void onBackPressed() {
        super.onBackPressed();
        for( int i=0; i<this.listeners.size(); ++i ) {
            listeners.get(i).onBackPressed();
        }
    }

    @Override
	protected void onCreate( Bundle savedInstanceState ) {
		bebo.custom.Message.Start( this );
		
    	// Listeners are notified only after the superclass has created the activity; those added
    	// later miss this call.
    	super.onCreate( savedInstanceState );
		for( int i=0; i<this.listeners.size(); ++i ) {
			listeners.get(i).onCreate( savedInstanceState );
		}
		
		// App Links
        // Get the incoming intent that launched the application
	    Intent appLinkIntent = getIntent();
	     
	    // Extract the target URL from that intent
	    Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent( this, appLinkIntent );
	    // Null when the launch intent carries no app-link data, and the stored URL is then left
	    // unchanged.
	    if( targetUrl != null ) {
	        Log.i( "Activity", "App Link Target URL: " + targetUrl.toString( ) );
	        
	        // Store the incoming URL for later use
	        com.alvolin.applinks.AppLinks.targetURL = targetUrl.toString( );
	    }
    }
	
    public String toString() { return "com.alvolin.AlvolinNativeActivity"; }

}
