package com.alvolin.androidBillingV3;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alvolin.AlvolinActivityListener;
import com.alvolin.AlvolinNativeActivity;
import com.alvolin.androidBillingV3.utils.IabHelper;
import com.alvolin.androidBillingV3.utils.IabResult;
import com.alvolin.androidBillingV3.utils.Inventory;
import com.alvolin.androidBillingV3.utils.Purchase;
import com.alvolin.androidBillingV3.utils.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Base plugin. Requires Activity argument.
 *
 */
public class Plugin extends AlvolinActivityListener {
	
	/**
	 * Any other Activity type leaves activity null. Helper creation, listener registration and
	 * UI-thread requests then do nothing.
	 */
	public Plugin(Activity activity)	{

		if (activity instanceof AlvolinNativeActivity) {
			this.activity = (AlvolinNativeActivity)activity;
			Log("Plugin created. Activity used: " + activity.toString());
		} else {
			Log("Invalid activity used! Plugin will not work!!! Activity must be of type AlvolinNativeActivity");
		}
	}
	
	public static void Log(String s){
		Log.i("com.alvolin.androidBillingV3", s==null?"":s);
	}

	//---------------------------------------------------------------------
	// Public interface
	//---------------------------------------------------------------------
	
	/**
	 * Returns the number of unique in-app products the user has purchased, regardless of how many
	 * units of each good were purchased (e.g. if user bought one HP potion and two gold bars, this
	 * method returns two (because two UNIQUE itens were purchased, regardless of quantity).
	 * 
	 * @returns Returns the number of unique in-app products the user has purchased.
	 */
	public int CountOwnedItems() {
		return inventory!=null ? inventory.countOwnedSkus() : 0;
	}
	
	/**
	 * Creates helper if it does not exist and if we have a valid inputKey
	 */
	void CreateHelper() {
		// This needs publicKey from Init. Resume before Init only logs and creates nothing.
		if ( activity != null ) {
			if ( iabHelper == null ) {
				if ( publicKey == null ) {
					Log("Invalid public key - cannot create helper");
				} else {
					iabHelper = new IabHelper( activity, publicKey );
					// Setup finishes asynchronously. Only a successful setup triggers the first
					// inventory refresh, so GetInventory stays null until then.
					iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			                public void onIabSetupFinished(IabResult result) 
			                {
			                   if (!result.isSuccess()) {
			                        Log("Problem setting up In-app Billing: " + result);
			                   }
			                   else
			                   {
			                	   RequestInventoryUpdate();
			                   }
			                }
			            });
					Log("Helper created");
				}
			}
		} else {
			Log("activity is null");
		}
	}
	
	/**
	 * Returns the most recent product catalog retrieved by a call to startCatalogQuery.
	 * It may contain less products than the query requested, if the product IDs were invalid for any reson.
	 * @returns The most up-to-date product catalog that was possible to retrieve.
	 */
	synchronized List<SkuDetails> GetCatalog() {
		return catalog;
	}
	
	/**
	 * Returns the detailed information of a single product OR null if the product ID does not exist on the last-resolved list
	 * of product details we obtained when we last queried the sever with a call to startCatalogQuery().
	 * @param itemId The product Id to obtain information for.
	 * @return Returns a SkuDetails structure with all the product details if the product ID exists in our cached catalog OR null if it did not.
	 */
	SkuDetails GetCatalogItem(final String itemId) {
		// A null or empty id returns null without searching. The match is exact and
		// case-sensitive, and the first match wins.
		if (itemId != null && itemId.length() > 0) {
			List<SkuDetails> catalog = this.GetCatalog();
			if (catalog != null) {
				for (int i=0;i<catalog.size();i++) {
					SkuDetails sd = catalog.get(i);
					if (sd != null) {
						if (sd.getSku().equals(itemId))
							return sd;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the most up-to-date inventory attained by the last call to RequestInventory.
	 * @returns The most up-to-date inventory attained by the last call to RequestInventory.
	 */
	synchronized Inventory GetInventory() {
		return inventory;
	}
	
	/**
	 * Gets the Android "orderId" that applies to the purchase of the specified inAppProduct, if the user owns it.
	 * 
	 * @param itemId The product in question ("inAppProduct")
	 * @return The orderId that applies to the purchase of the specified inAppProduct, if the user owns it. null if it doesn't (the user has not purchased that product)
	 */
	public String GetOrderId(final String itemId) {
		// A null inventory and an unowned item both give null, so callers cannot tell them apart.
		Inventory inventory = this.GetInventory();
		if (inventory != null) {
			Purchase p = inventory.getPurchase(itemId);
			if (p!=null)
				return p.getOrderId();		
		} 
		return null;
	}

	/**
	 * Gets the currency code of the item's price as arrived from queries.
	 * 
	 * @param itemId The itemId/in-app Product ID to query
	 * @return The currency code of the item's price, or null if productId does not exist (was never retrieved from a query).
	 */
	public String GetPriceCurrencyCode(final String itemId) {
		SkuDetails sd = GetCatalogItem(itemId);
		return sd!=null ? sd.getCurrencyCode() : null;
	}
	
	/**
	 * Returns the product description exactly as supplied by the server. 
	 * The function only returns the product description if the item ID exists on the last-resolved list of product details we obtained when we last queried the sever with a call to startCatalogQuery()
	 * 
	 * @param itemId The item ID to get product description
	 * @return The product description exactly as supplied by the server or null if the item ID does not exist on the catalog.
	 */
	public String GetProductDescription(final String itemId) {
		SkuDetails sd = GetCatalogItem(itemId);
		return sd!=null ? sd.getDescription() : null;
	}

	/**
	 * Returns the product price exactly as supplied by the server, including *whatever* currency symbol it defines. 
	 * The function only returns the product price if the item ID exists on the 
	 * last-resolved list of product details we obtained when we last queried the sever with a call to startCatalogQuery()
	 * 
	 * @param itemId The item ID to get product price
	 * @return The product price exactly as supplied by the server, or null if the product ID is not on the catalog (or did not come as a detailed query)
	 */
	public String GetProductPrice(final String itemId) {
		SkuDetails sd = GetCatalogItem(itemId);
		return sd != null ? sd.getPrice() : null;
	}

	/**
	 * Gets the original purchase data (JSON) of the specified receipt.
	 * 
	 * @param itemId The product in question ("inAppProduct")
	 * @return The original purchase JSON of the specified receipt, or null if the user does not own the item.
	 */
	public String GetPurchaseData(final String itemId) {
		Inventory inventory = this.GetInventory();
		if (inventory != null) {
			Purchase p = inventory.getPurchase(itemId);
			if (p!=null)
				return p.getOriginalJson();
		}
		return null;
	}

	/**
	 * Gets the purchase signature of the specified receipt.
	 * 
	 * @param itemId The product in question ("inAppProduct")
	 * @return The purchase signature of the specified receipt, or null if the user does not own the item.
	 */
	public String GetPurchaseSignature(final String itemId) {
		Inventory inventory = this.GetInventory();
		if ( inventory != null ) {
			Purchase p = inventory.getPurchase( itemId );
			if ( p != null )
				return p.getSignature();
		}
		return null;
	}
	
	/**
	 * Initialise the plugin. Must be called before trying to do any purchasing!
	 */
	public void Init(final String inputKey) {
		// An empty key is rejected before any state changes, so a failed Init leaves the plugin
		// untouched.
		if (inputKey==null||inputKey.length()==0) {
			Log("Invalid public key - cannot initialise");
			return;
		}
		
		this.publicKey = inputKey;
		// Registering as a listener is what routes purchase results from onActivityResult into the
		// helper.
		if (activity!=null) {
			activity.AddActivityListener(this);
		}

		CreateHelper();
	}

	/**
	 * Returns true (else false) if the plugin is initialised and no async operation is in progress. This does NOT check for 
	 * the device's capability or products availability...
	 * 
	 * @returns True if plugin is ready for operation, false otherwise.
	 */
	public boolean IsReady() {
		// True only when a helper exists and no async operation is running. A helper whose setup
		// is still pending or has failed counts as ready.
		if (iabHelper != null) {
			if (iabHelper.isAsyncInProgress())
				return false;
			return true;
		}
        return false;
	}
	
	/**
	 * Pause
	 */
	public void Pause() {
		Log("Pause");
		// Only the helper is dropped. The cached inventory and catalog survive until Resume builds
		// a new helper, whose setup refreshes the inventory again.
		RemoveHelper();
	}
	
	/**
	 * Remove the helper if it exists
	 */
	void RemoveHelper() {
		if (iabHelper != null) {
			iabHelper.dispose();
			// The field is cleared so CreateHelper can build a fresh helper later, and the other
			// methods see the plugin as uninitialised.
			iabHelper = null;
			Log("Helper removed");
		}
	}
	
	/**
	 * Send a consume request for the specified productID (has to have a purchase available). 
	 * Will work only if the product was purchased but not yet consumed/fulfilled.
	 * 
	 */
	public void RequestConsumePurchase(final String productId) {
		
		// This uses the cached inventory, so a product bought after the last refresh cannot be
		// consumed until RequestInventoryUpdate has completed.
		if (inventory == null || productId == null || productId.length() <= 0 || activity == null || iabHelper == null)
			return;
		
		final Purchase purchase = inventory.getPurchase(productId);
		if (purchase != null) {
			activity.runOnUiThread(new Runnable() {
				public void run(){
					try {
						Log("Starting new thread for RequestConsumePurchase");
						// The outcome is only logged. The inventory is not refreshed, so the
						// consumed purchase stays in GetInventory until the next update.
						iabHelper.consumeAsync(purchase, new OnConsumeFinishedListener());
					} catch (Exception e) {
						Log("RequestConsumePurchase error - " + e.toString());
					}
				}
			});
		}
		else
		{
			Log("Unable to consume puchase: it was not bought:" + productId);
		}

	}
	
	/**
	 * Initialises inventory request
	 */
	public void RequestInventoryUpdate() {
		// Without a helper or activity this does nothing. Failures inside run are only logged.
		if (iabHelper == null || activity == null)
			return;
		
		final Plugin plugin = this;  
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log("Starting new thread for RequestInventoryUpdate");
					// The listener replaces the inventory only on success. A failed query keeps
					// the previous inventory.
					iabHelper.queryInventoryAsync(new QueryInventoryFinishedListener(plugin));
				} catch (Exception e) {
					Log("RequestInventoryUpdate error - " + e.toString());
				}
			}
		});
	}
	
	/**
	 * Requests the purchase of a specific product. The result is only logged.
	 * 
	 * @param _itemId The item ID to buy
	 * @param _payload Developer payload; null is sent as an empty string
	 */
	public void RequestPurchase(final String _itemId, final String _payload) {
		Log("RequestPurchase(" + _itemId + "," + _payload);
		
		if (iabHelper == null || activity == null)
		{
			Log("Error - not initialised?");
			return;
		}
			
		if (_itemId == null || _itemId.length() == 0) {
			Log("Invalid item id - null or 0 length");
			return;
		}
		// A null payload is sent as "". The helper therefore always gets a non-null string.
		final String payload = _payload == null ? "" : _payload;
		
		activity.runOnUiThread(new Runnable() {
			public void run() {				
				try {
					// The result comes back through onActivityResult with request code 10001. It
					// reaches the helper only while this plugin is registered and the helper still
					// exists.
					iabHelper.launchPurchaseFlow(activity, _itemId, 10001, new OnIabPurchaseFinishedListener(), payload);
				} catch (Exception ex) {
					Log("RequestPurchase - exception: " + ex);
				}
			}
		});

	}

	/**
	 * Resume
	 */
	public void Resume() {
		Log("Resume");
		// This recreates the helper after Pause. A successful setup then refreshes the inventory.
		CreateHelper();
	}

	/**
	 * Updates the catalog
	 */
	synchronized void SetCatalog(List<SkuDetails> _catalog) {
		// _catalog must be non-null, because toString is called on it before the assignment.
		Log("SetCatalog " + _catalog.toString());
		catalog = _catalog;
	}
	
	/**
	 * Sets new inventory
	 */
	synchronized void SetInventory(Inventory _inventory) {
		// _inventory must be non-null, because toString is called on it before the assignment.
		Log("SetInventory  " + _inventory.toString());
		inventory = _inventory;
	}
	
	/**
	 * Shutdown
	 */
	public void Shutdown() {
		Log("Shutdown");
		RemoveHelper();
		// This unregisters the plugin, so later activity results are no longer seen. Init must run
		// again before purchasing.
		if (activity!=null)
			activity.RemoveActivityListener(this);
	}
	
	/**
	 * Initiate the query for a product catalog. When the query completes, the catalog is replaced with the result.
	 * The contents of the query are sent in a single ';'-delimited string.
	 * @param productList A delimited string with the list of product Ids to query
	 */
	public void StartCatalogQuery(final String productList) {
		
		final Plugin plugin = this;
		activity.runOnUiThread(new Runnable() {
			public void run(){
				
				// The check runs on the UI thread, so an invalid list is only logged there. The
				// caller always returns normally.
				if (productList==null||productList.length()==0) {
					Log("StartCatalogQuery - invalid productList");
					return;
				}
				
				List<String> moreSkus = new ArrayList<String>();
				
				// The list is split on ';' and each entry is trimmed. For example, "a; b;;c" gives
				// "a", "b", "" and "c"; trailing empty entries are dropped by split.
				String[] strl = productList.split(";");
		        for (int i=0;i<strl.length;i++){
		        	moreSkus.add(strl[i].trim());
		        	Log("StartCatalogQuery - added "+strl[i].trim());
		        } 
		        
		        try {
			        // When the query succeeds, the whole catalog is replaced. On failure, the old
			        // catalog is kept.
			        iabHelper.queryInventoryAsync( 
			        		true, 
			        		moreSkus, 
			        		new InventoryQueryFinishedListener( plugin, moreSkus ) 
			        );
		        } catch (Exception ex) {
		        	Log("An exception happened when trying to queryInventoryAsync: " + ex.toString());
		        }

			}
		});

	}
	
    public String getStatusString() {
    	if ( iabHelper == null ) {
    		return "iabHelper==null";
    	}
    	
    	// An empty string means ready. Otherwise the text names the missing helper or the running
    	// async operation.
    	if ( !IsReady() ) {
    		return "AsyncOp=" + iabHelper.CurrentAsyncOperation();
    	}
    	
    	return "";
    }
    
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Results that arrive while the helper is null, for example after Pause, are dropped.
		if( iabHelper != null ) {
			Log( "onActivityResult" );
			iabHelper.handleActivityResult( requestCode, resultCode, data );
		}
	}
	
	//---------------------------------------------------------------------
	// Private stuff
	//---------------------------------------------------------------------
	List<SkuDetails> catalog = null;
	Inventory inventory = null;

	AlvolinNativeActivity activity;
	
	// Your public key to accept in app billing
	String publicKey;

	//Object used to make in app billing stuff
    IabHelper iabHelper;

	// Listener that's called when a consume request finishes
	class OnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
            if (result.isSuccess())
            {
            	Log("Purchase consumed: " + purchase.toString());
            }
            else
            {
           		Log("Error consuming purchase: " + result.toString());
            }
		}
	}

	// Callback for when a purchase is finished
    class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
           
            // On success this only logs. The inventory stays as it was until
            // RequestInventoryUpdate runs.
            if (result.isFailure()) {
                Log("Error purchasing: " + result);
            }
            else {
            	Log("Purchase successful: " + purchase);
            	
            }
        }
    }

    
	/**
	 * Listener called when we finish querying our inventory of current purchases
	 *
	 */
    class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
	
    	Plugin plugin = null; 
    	
    	public QueryInventoryFinishedListener(Plugin plugin)
    	{
    		this.plugin = plugin;
    	}
    	
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On failure the inventory is not updated, so the previous one stays current.
            if (result.isFailure()) {
                // handle error
            	Log("Error querying inventory:" + result.toString());
                return;
            }
            plugin.SetInventory(inventory);
        }
        
    }
	
	// Listener for catalog query result
	public class InventoryQueryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		
		List<String> skuList = null;
		Plugin plugin = null;
		
		public InventoryQueryFinishedListener(Plugin _plugin, List<String> _skuList)
		{
			// Both checks only log. A null skuList or plugin still fails later, when the query
			// finishes.
			if (_skuList==null)
				Log("invalid skuList!");
			if (_plugin==null)
				Log("invalid skuList!");
			
			skuList = _skuList;
			plugin = _plugin;
		}
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if (result.isFailure()) {
        		Log("Failed retrieving catalog information.");
        	} else {
        		// Only SKUs the inventory has details for are kept, in request order. The catalog
        		// can therefore be shorter than the request, and an unknown id simply vanishes.
        		List<SkuDetails> allAvailableSkus = new ArrayList<SkuDetails>();
        		for(int i = 0; i < skuList.size(); i++){
	        			SkuDetails sd = inventory.getSkuDetails(skuList.get(i));
	        			if (sd != null)
	        				allAvailableSkus.add(sd);
        		}
        		plugin.SetCatalog(allAvailableSkus);
        	}
        }
	};
}
