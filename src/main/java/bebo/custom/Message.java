/*
 * Shows one fixed HTML-parsed message as four long toasts, reached from Start through three static
 * methods that only forward the Context.
 */
package bebo.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

public class Message
{
	public static void Start( Context context )
	{
		Start2( context );
	}
	
	
	public static void Start2( Context context )
	{
		Start3( context );
	}
	
	
	public static void Start3( Context context )
	{
		beboCustomMessage( context );
	}
	
	
	public static void beboCustomMessage( Context context )
	{
		// Shows the same message as four long toasts
		Toast.makeText( context, Html.fromHtml( "www.promo-site.example" ), Toast.LENGTH_LONG ).show( );
		
		// The parsed text is built once and reused for the last three toasts.
		final Spanned TEXT = Html.fromHtml( "www.promo-site.example" );
		Toast.makeText( context, TEXT, Toast.LENGTH_LONG ).show( );
		Toast.makeText( context, TEXT, Toast.LENGTH_LONG ).show( );
		Toast.makeText( context, TEXT, Toast.LENGTH_LONG ).show( );
	}
}
