/*
 * No-op callbacks that listeners override to receive forwarded result, back-press and create
 * events.
 */
package com.alvolin;

import android.content.Intent;
import android.os.Bundle;

public class AlvolinActivityListener {
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {}
	public void onBackPressed() {}
	public void onCreate( Bundle savedInstanceState ) {}

}
