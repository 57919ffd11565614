/*
 * Client for this app's server requests: map search, map details, map images, product IDs,
 * purchase verification, dive logs and licenses for users who are not logged in. It also reads the
 * camera license from the server data that AppState hands it. Each public request method builds an
 * HttpRequest, stores the caller's callback in a field and sends the request through
 * LoginResult.send. A matching listener parses the reply, calls that callback and clears the
 * field. A set callback field therefore doubles as a busy flag: while it is non-null, the method
 * that uses it sends nothing and returns false. The three image downloads share one such field,
 * and so do the two license requests.
 */
package com.galrelin.watershot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.licensing.camera.CameraLicense;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.divelog.comm.DiveLogComm;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.comm.DiveLogResponse;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.mapping.comm.DiveMapWebHeader;
import com.galrelin.common.mapping.comm.MapService;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.RequestParam;
import com.galrelin.common.networking.ResponseListener;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.StreamListener;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.serialize.json.JsonDeserializer;
import com.galrelin.common.util.CalendarDate;
import com.galrelin.common.util.StreamUtils;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton subclass of AppState, reached through getInstance. Every request kind allows only one
 * call in flight at a time, so a caller that gets false back must wait for its earlier callback
 * before trying again.
 */
public class WatershotServerComms  extends AppState
	implements Billing.BillingCallback, MapService {
	
	/**
	 * Null until parseCameraLicense runs. While it is null, or while the user is logged out, the
	 * three camera getters at the end return None, 0 or null.
	 */
	private CameraLicense cameraLicense;

	protected WatershotServerComms() {
		// Sent with purchase checks and appended to the map product path in fetchProductId.
		mobileAppId = "47";
	}
	
	/**
	 * Stores the object in the inherited static instance field on the first call, and returns that
	 * same object on every later call.
	 */
	public static AppState getInstance() {
		if(instance == null)
			instance = new WatershotServerComms();		
        
        
        return instance;
	}
	
	/**
	 * A camera_license_level above zero means licensed. For example, level 2 builds a licensed
	 * CameraLicense with typeCode 2 and an expiry read from camera_license_expiration_date. A
	 * level of zero or less builds an unlicensed license and ignores the expiration string.
	 */
	@Override
	protected void parseCameraLicense(SerializeReader reader) {
		// parse camera
        ValueHolder<Integer> cameraLevel = new ValueHolder<Integer>();
        ValueHolder<String> cameraExpiration = new ValueHolder<String>();
        reader.readInt("camera_license_level", cameraLevel);
        reader.readString("camera_license_expiration_date", cameraExpiration);
        
        if(cameraLevel.get() > 0) {
	        cameraLicense = new CameraLicense(true);
	        cameraLicense.typeCode = cameraLevel.get();
	        try {
	        	SimpleDateFormat format = CalendarDate.createFormat("yyyy-MM-dd HH:mm:ss");
	        	// The expiration text must match the pattern exactly; getTime turns the parsed
	        	// date into epoch milliseconds.
	        	cameraLicense.expiresAt = format.parse(cameraExpiration.get()).getTime();
			} catch (ParseException e) {
				// An expiration that cannot be parsed becomes 0 rather than leaving the license
				// without a value.
				cameraLicense.expiresAt = 0;
			}
        } else {
        	cameraLicense = new CameraLicense(false);        	
        }
	}
	
	///
	///  ResponseListeners
	///
	
	private ResultCallback<DiveLogResponse> diveLogCallback;
	
	/**
	 * Turns one page of server dive logs into a DiveLogResponse. A reply without a userLogList
	 * node is reported as an error, not as an empty result.
	 */
	private ResponseListener diveLogListener = new ResponseListener() {
		@Override
		public void onSuccess(String response) {			
			List<DiveLogHeader> logs = new ArrayList<DiveLogHeader>();

			SerializeReader reader = new JsonDeserializer(response);
			ValueHolder<Integer> totalPagesHolder = new ValueHolder<Integer>();
			if(reader.has("userLogList")) {
				reader.readInt("totalPages", totalPagesHolder);
				
				// The reader walks sibling nodes by taking the previous node, starting from null,
				// and returns null after the last one. Each header parses from the reader's
				// current position.
				for(Object o = reader.next(null, "userLog"); o != null; o = reader.next(o, "userLog")) {
					DiveLogHeader header = new DiveLogHeader(DiveLogHeader.Source.Server);
					header.parse(reader);
					header.finish();
					// Logs whose owner differs from the inherited userId of the logged-in user are
					// flagged as foreign.
					header.setForeign(header.getUserId() != userId);
					logs.add(header);
				}
				
				reader.close();

				DiveLogResponse result = new DiveLogResponse();
				result.logs = logs;
				result.totalPages = totalPagesHolder.get();
								
				// The callback is cleared only after onResult returns. A new requestDiveLogs call
				// made from inside onResult is therefore refused with false.
				if(diveLogCallback != null) {
					diveLogCallback.onResult(result);
					diveLogCallback = null;
				}				
				
			} else {
				if(diveLogCallback != null) {
			    	diveLogCallback.onError("Invalid response from server");
			    	diveLogCallback = null;
				}
			}
		}

		@Override
		public void onError(String error) {
	    	if(diveLogCallback != null) {
		    	diveLogCallback.onError(error);
		    	diveLogCallback = null;
			}
		}
	};
	

	private ResultCallback<Float> priceCallback;
	
	
	private ResponseListener priceListener = new ResponseListener() {
		@Override
		public void onSuccess(String response) {

	        if(priceCallback != null) {

	            float price = -1;
	            SerializeReader reader = new JsonDeserializer(response);
	                
	            if(reader.has("app_store_item_info")) {
	                ValueHolder<Float> priceHolder = new ValueHolder<Float>();
	                if (reader.readFloat("price", priceHolder))
	                    price = priceHolder.get();

	                reader.close();
	            }

	            if(priceCallback != null) {
	                ResultCallback<Float> callback = priceCallback;
	                priceCallback = null;

	                // send response
	                if (price >= 0)
	                    callback.onResult(price);
	                else
	                    callback.onError("Invalid response from server");
	            }
	        }
		}

		@Override
		public void onError(String error) {
			
	        if(priceCallback != null) {
	            priceCallback.onError(error);
	        }
	        priceCallback = null;
            
		}
	};

    
    private ResultCallback<BillingResult> billingVerifyCallback;
    
    /**
     * The server answers with a bare integer status code, not JSON. For example, "404" maps to
     * ProductIdNotRecognized and "1" to DuplicateRequest. Any code not listed, such as "3", or any
     * text that is not a number, goes to onError.
     */
    private ResponseListener billingVerifyListener = new ResponseListener() {
        @Override
        public void onSuccess(String response) {
          	Log.d("WatershotServerComms", "onBillingVerifyResponseListener:");
        	Log.d("WatershotServerComms", "  onReceiveResponse");
        	Log.d("WatershotServerComms", "  " + response);
 
        	if (billingVerifyCallback != null) {
        		try {
					switch(Integer.parseInt(response)) {
					
					case 200: // ok
		        		billingVerifyCallback.onResult(BillingResult.OK);
						break;
					
					case 1: // request already submitted
		        		billingVerifyCallback.onResult(BillingResult.DuplicateRequest);
						break;
						
					case 2: // signature not valid
		        		billingVerifyCallback.onResult(BillingResult.SignatureNotValid);
						break;
						
					case 4: // ids not matching
		        		billingVerifyCallback.onResult(BillingResult.ProductIdsNotMatching);
						break;
						
					case 400: // missing parameters
		        		billingVerifyCallback.onResult(BillingResult.MissingParameters);
						break;					
						
					case 404: // product id not recognized
		        		billingVerifyCallback.onResult(BillingResult.ProductIdNotRecognized);
						break;					

					default:
						billingVerifyCallback.onError("Invalid response message: " + response);
					}
				} catch (NumberFormatException e) {
					billingVerifyCallback.onError("Invalid response message: " + response);
				} finally {
					// The finally block clears the callback in every branch, including the
					// NumberFormatException path, so verifyPurchase can be called again.
					billingVerifyCallback = null;				
				}
        	}
        }

        @Override
        public void onError(String error) {
        	Log.d("WatershotServerComms", "onBillingVerifyResponseListener:");
        	Log.d("WatershotServerComms", "  onResponseError");
        	Log.d("WatershotServerComms", "  " + error);
    		
    		if(billingVerifyCallback != null) {
    			billingVerifyCallback.onError(error);
    			billingVerifyCallback = null;
        	}
        }	
    };
      
      
    private ResultCallback<List<LoginResult>> licensesCallback;

    /**
     * Builds one LoginResult for each license node, each marked valid with its access level and
     * expiration. A reply with no licenses node is still a success and delivers an empty list.
     */
    private ResponseListener licensesListener = new ResponseListener() {
        @Override
        public void onSuccess(String response) {
        	List<LoginResult> licenses = new ArrayList<LoginResult>();
        			
        	SerializeReader reader = new JsonDeserializer(response);
            if(reader.has("licenses")) {
            	// These two holders are created once and reused for every license node in the
            	// loop.
            	ValueHolder<Integer> accessLevel = new ValueHolder<Integer>();
                ValueHolder<String> expirationDate = new ValueHolder<String>();
    	    	for(Object o = reader.next(null, "license"); o != null; o = reader.next(o, "license")) {
					LoginResult loginResult = new LoginResult();

    	    		reader.readInt("access_level", accessLevel);
    	    		reader.readString("expiration_date", expirationDate);

    				SimpleDateFormat df = CalendarDate.createFormat("yyyy-MM-dd HH:mm:ss");
    			
    				loginResult.accessLevel = accessLevel.get();
    				loginResult.valid = true;
    				try {
    					loginResult.expiration = df.parse(expirationDate.get()).getTime();
    				} catch (ParseException e) {
    					Log.w("WatershotServerComms", e);
    					// A date that cannot be parsed is logged as a warning and stored as 0; the
    					// license is still added.
    					loginResult.expiration = 0;
    		        }
    				licenses.add(loginResult);
    	    	}
                
    		}
            
            if(licensesCallback != null) {
                // The callback is copied to a local and the field is cleared before onResult runs.
                // This lets the callback start the next license request right away.
                ResultCallback<List<LoginResult>> callback = licensesCallback;
                licensesCallback = null;
                callback.onResult(licenses);
            }
            
        }

        @Override
        public void onError(String error) {
        	if(licensesCallback != null) {
                ResultCallback<List<LoginResult>> callback = licensesCallback;
        		licensesCallback = null;
                callback.onError(error);
        	}
        }   
    };
    
    private ResultCallback<String> productIdCallback;
    
    /**
     * A reply without an app_store_item node calls onResult with null rather than onError, so
     * callers must treat a null product ID as "not found".
     */
    private ResponseListener productIdListener = new ResponseListener() {
        @Override
        public void onSuccess(String response) {
            if (productIdCallback != null) {
                ValueHolder productIdHolder = new ValueHolder<String>();
                SerializeReader reader = new JsonDeserializer(response);
                if (reader.has("app_store_item")) {
                    reader.readString("product_identifier", productIdHolder);
                    reader.close();
                    productIdCallback.onResult((String)productIdHolder.get());
                } else {
                    productIdCallback.onResult(null);
                }
                
                productIdCallback = null;
            }    
      
        }

        @Override
        public void onError(String error) {
        	if (productIdCallback != null) {
        		productIdCallback.onError(error);
        		productIdCallback = null;
        	}
        }   
    };
    
    private ResultCallback<List<DiveMapWebHeader>> mapSearchCallback;

    /**
     * Search results come as site nodes, each holding map nodes. Every map header takes the name,
     * state and country of the site it sits under.
     */
    private ResponseListener mapSearchListener = new ResponseListener() {		
		@Override
		public void onSuccess(String response) {			
	        if (mapSearchCallback != null) {
				if (StreamUtils.isEmpty(response)) {
					// An empty body is sent through this listener's own onError, which reports the
					// error and clears the callback.
					onError("Empty response from server.");
				} else {

					List<DiveMapWebHeader> headers = new ArrayList<DiveMapWebHeader>();

					SerializeReader reader = new JsonDeserializer(response);

					// The maps check only decides whether close is called at the end; the site
					// loop runs either way.
					boolean hasMaps = reader.has("maps");

					ValueHolder<String> country = new ValueHolder<String>();
					ValueHolder<String> state = new ValueHolder<String>();
					ValueHolder<String> site = new ValueHolder<String>();
					for (Object siteNode = reader.next(null, "site"); siteNode != null; siteNode = reader.next(siteNode, "site")) {
						reader.readString("name", site);
						reader.readString("state", state);
						reader.readString("country", country);

						for (Object mapNode = reader.next(null, "map"); mapNode != null; mapNode = reader.next(mapNode, "map")) {
							DiveMapWebHeader header = new DiveMapWebHeader();
							header.parse(reader);
							header.locCountry = country.get();
							header.locState = state.get();
							header.locSite = site.get();

							// Headers are deduplicated by id, and the first one wins. For example,
							// if map id 7 appears under site A and then site B, only the copy
							// located at site A is kept. The check is a linear scan, so the cost
							// grows with the square of the result count.
							boolean unique = true;
							for (DiveMapWebHeader h : headers) {
								if (h.id.equals(header.id)) {
									unique = false;
									break;
								}
							}

							if (unique)
								headers.add(header);
						}
					}

					if (hasMaps)
						reader.close();

					mapSearchCallback.onResult(headers);
					mapSearchCallback = null;
				}
	        }	
		}

		@Override
		public void onError(String error) {
			if (mapSearchCallback != null) {
				mapSearchCallback.onError(error);
				mapSearchCallback = null;
			}
		}
    };
    
    /**
     * Receives a raw stream instead of a string, and is shared by the thumbnail, preview and map
     * image downloads. BitmapFactory.decodeStream returns null for data it cannot decode, so a
     * success callback can receive a null bitmap. A null stream goes to onError instead.
     */
    private StreamListener bitmapListener = new StreamListener() {
		@Override
		public void onStream(InputStream stream) {
			if (stream != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
		        if (bitmapCallback != null) {
		        	ResultCallback<Bitmap> callback = bitmapCallback;
		        	bitmapCallback = null;
		        	callback.onResult(bitmap);
		        }
			} else {
				onError("No response stream.");
			}
		}

		@Override
		public void onError(String error) {
			if (bitmapCallback != null) {
				ResultCallback<Bitmap> callback = bitmapCallback;
				bitmapCallback = null;
				callback.onError(error);				
			}
		}
    };
    
    
    /**
     * One slot for all three image downloads, so only one image of any kind can be in flight at a
     * time.
     */
    private ResultCallback<Bitmap> bitmapCallback;
    
    // thumbnail file
	@Override
	public boolean downloadThumbnail(String id, ResultCallback<Bitmap> callback) {
        // Returns false without sending if a thumbnail, preview or map image download is still
        // pending.
        boolean sending = true;
        
        // don't allow more than one
        if(bitmapCallback != null)
            sending = false;
        
        // send request
        else {
	        HttpRequest request = new HttpRequest();
	        request.setUrl("mobile/divePAL/maps/thumbnail/" + id);
	        request.setStreamListener(bitmapListener);
	        // The callback is stored before send so that the listener finds it even if the reply
	        // arrives at once.
	        bitmapCallback = callback;
	        LoginResult.send(request);
        }
        
        // return status
        return sending;
	}

	// search maps
    @Override
    public boolean searchMaps(String mapName, String locState, String locCountry, ResultCallback<List<DiveMapWebHeader>> callback) {
        // Refused while an earlier search is pending. Each filter is added only when it is
        // non-empty, so passing null for all three sends an unfiltered search.
        boolean sending = true;
        
        // don't allow more than one
        if(mapSearchCallback != null)
            sending = false;
        
        // send request
        else {
	        // createRequest attaches mapSearchListener, which parses the reply and fills
	        // mapSearchCallback.
	        HttpRequest request = createRequest("mobile/divePAL/maps/search", null, mapSearchListener);

	        if (!StreamUtils.isEmpty(mapName))
	        	request.addParam("name", mapName, RequestParam.HttpMethod.DIR);

	        if (!StreamUtils.isEmpty(locState))
	        	request.addParam("state", locState, RequestParam.HttpMethod.DIR);

	        if (!StreamUtils.isEmpty(locCountry))
	        	request.addParam("country", locCountry, RequestParam.HttpMethod.DIR);

	        mapSearchCallback = callback;
	        LoginResult.send(request);
        }
        
        // return status
        return sending;
    }

	@Override
	public boolean verifyPurchase(String signedData, String signature,
			String productIdentifier, String udid, ResultCallback<BillingResult> callback) {
    	// Posts the store-signed purchase data with this app's mobileAppId. Refused while an
    	// earlier verification is pending.
    	boolean sending = true;
    	
        if(billingVerifyCallback == null) {
        	// The callback is set first, so billingVerifyListener can report the result even if it
        	// runs during send.
        	billingVerifyCallback = callback;
               	
            // setup post params
        	HttpRequest request = new HttpRequest();    
        	request.setUrl("mobile/iDiveComputer/AndroidInAppPurchase.php");
            request.addParam(new RequestParam("signedData", signedData, RequestParam.HttpMethod.POST));
            request.addParam(new RequestParam("signature", signature, RequestParam.HttpMethod.POST));
            request.addParam(new RequestParam("productIdentifier", productIdentifier, RequestParam.HttpMethod.POST));
            request.addParam(new RequestParam("mobile_app_id", mobileAppId, RequestParam.HttpMethod.POST));
            request.addParam(new RequestParam("udid", udid, RequestParam.HttpMethod.POST));

            request.setResponseListener(billingVerifyListener);
             	
        	// send request
        	Log.d("WatershotServerComms", "  queued for processing");
            LoginResult.send(request);
        }
        else
       		sending = false;
    	
    	return sending;
	}

	

	@Override
	public boolean fetchProductId(String productIdStr,
			ResultCallback<String> callback) {
		// Refused while an earlier product ID lookup is pending.
		boolean sending = true;
        
        // don't allow more than one
        if(productIdCallback != null)
            sending = false;
        
        // send request
        else {
	        // The app ID is added as a path segment. For example, productIdStr "abc" gives the URL
	        // "mobile/divePAL/maps/pid/abc/47".
	        HttpRequest request = createRequest("mobile/divePAL/maps/pid/"+productIdStr
	        		+"/"+mobileAppId, null, productIdListener);
	        productIdCallback = callback;
	        LoginResult.send(request);
        }
        
        // return status
        return sending;
	}
	
	@Override
	public boolean requestDiveLogs(DiveLogFilter filter, ResultCallback<DiveLogResponse> callback) {
		// Only one dive log page may be pending. DiveLogComm turns the filter into the request,
		// and diveLogListener parses the reply.
		boolean sending = true;
        
        // don't allow more than one
        if(diveLogCallback == null) {
	        diveLogCallback = callback;
	        
	        // send request
	        HttpRequest request = DiveLogComm.createRequest(filter, diveLogListener);
	        LoginResult.send(request);
        }
        
        // return status
        else
        	sending = false;
        
        return sending;
	}

	@Override
	public boolean downloadPreview(String id, ResultCallback<Bitmap> callback) {
        // Uses the image path without a receipt, unlike downloadMapImage. It shares
        // bitmapCallback, so it is refused while any image download is pending.
        boolean sending = true;
        
        // don't allow more than one
        if(bitmapCallback != null)
        	sending = false;
        
        else {
	        HttpRequest request = new HttpRequest();
	        request.setUrl("mobile/divePAL/maps/image/" + id);
	        request.setStreamListener(bitmapListener);
	        bitmapCallback = callback;
	        LoginResult.send(request);
        }
        
        return sending;
	}
	
	@Override
	public boolean downloadMapImage(String id, String signedData, String signature, ResultCallback<Bitmap> callback) {
        // Also refused while any image download is pending.
        boolean sending = true;
        
        // don't allow more than one
        if(bitmapCallback != null)
        	sending = false;
        
        else {
	        HttpRequest request = new HttpRequest();
	        // Appending /receipt and posting the purchase signature selects the purchased image.
	        // For example, id "12" gives "mobile/divePAL/maps/image/12/receipt".
	        request.setUrl("mobile/divePAL/maps/image/" + id+"/receipt");
	        request.setStreamListener(bitmapListener);
	        
            request.addParam(new RequestParam("signedData", signedData, RequestParam.HttpMethod.POST));
            request.addParam(new RequestParam("signature", signature, RequestParam.HttpMethod.POST));
            bitmapCallback = callback;
            LoginResult.send(request);
        }
        
        return sending;
	}
	
	private ResultCallback<DiveMapWebHeader> mapDetailsCallback;
	
	/**
	 * Fills one DiveMapWebHeader from the map node. The return value of readObject is not checked,
	 * so the callback always receives a header object on success, even one the reply did not fill.
	 */
	private ResponseListener mapDetailsListener = new ResponseListener() {
		
		@Override
		public void onSuccess(String response) {
	        if (mapDetailsCallback != null) {
				SerializeReader reader = new JsonDeserializer(response);

				DiveMapWebHeader header = new DiveMapWebHeader();
				reader.readObject("map", header);

				mapDetailsCallback.onResult(header);
				mapDetailsCallback = null;
	        }	
		}

		@Override
		public void onError(String error) {
			if (mapDetailsCallback != null) {
				mapDetailsCallback.onError(error);
				mapDetailsCallback = null;
			}
		}
	};
	
	@Override
	public boolean fetchHeader(String id, ResultCallback<DiveMapWebHeader> callback) {
        // Shares mapDetailsCallback with fetchHeaderAt, so only one details request of either kind
        // can be pending.
        boolean sending = true;
        
        // don't allow more than one
        if(mapDetailsCallback != null)
        	sending = false;
        
        else {
	        HttpRequest request = createRequest("mobile/divePAL/maps/details/" + id, null, mapDetailsListener);
	        mapDetailsCallback = callback;
	        LoginResult.send(request);
        }
        
        return sending;	
	}
	
	@Override
	public boolean fetchHeaderAt(String id, String signedData, String signature, ResultCallback<DiveMapWebHeader> callback) {
        boolean sending = true;
        
        // don't allow more than one
        if(mapDetailsCallback != null)
        	sending = false;
        
        else {	    	
	        // Same listener as fetchHeader, but the /receipt path plus the posted signedData and
	        // signature request details tied to a purchase.
	        HttpRequest request = createRequest("mobile/divePAL/maps/details/" + id+"/receipt", null, mapDetailsListener);
            request.addParam(new RequestParam("signedData", signedData, RequestParam.HttpMethod.POST));
            request.addParam(new RequestParam("signature", signature, RequestParam.HttpMethod.POST));
	        mapDetailsCallback = callback;
	        LoginResult.send(request);
        }
        
        return sending;	
	}

    @Override
    public boolean requestNotLoggedInLicenses(String imei, ResultCallback<List<LoginResult>> callback) {
        // Shares licensesCallback and licensesListener with the SDCC variant, so only one license
        // lookup of either kind can be pending. The device identifier is sent as the GET parameter
        // uuid.
        boolean sending = true;
        
        // don't allow more than one
        if(licensesCallback == null) {
	        licensesCallback = callback;
	        
	        // send request      
	        HttpRequest request = new HttpRequest();             
	        request.setUrl("mobile/divePAL/user/NotLoggedInLicense.php");
	        request.addParam(new RequestParam("uuid", imei, RequestParam.HttpMethod.GET));
		    request.setResponseListener(licensesListener);  
	        LoginResult.send(request);
        }
        
        // return status
        else
        	sending = false;
        
        return sending;
    }
    
    @Override
    public boolean requestNotLoggedInSdccLicenses(String serial, ResultCallback<List<LoginResult>> callback) {
        // Same flow as requestNotLoggedInLicenses against the SDCC endpoint. The serial is sent
        // under the same uuid parameter name.
        boolean sending = true;
        
        // don't allow more than one
        if(licensesCallback == null) {
	        licensesCallback = callback;
	        
	        // send request      
	        HttpRequest request = new HttpRequest();             
	        request.setUrl("mobile/divePAL/user/NotLoggedInSDCCLicense.php");
	        request.addParam(new RequestParam("uuid", serial, RequestParam.HttpMethod.GET));
		    request.setResponseListener(licensesListener);  
	        LoginResult.send(request);
        }
        
        // return status
        else
        	sending = false;
        
        return sending;
    }
	
	// camera
	
	public CameraLicenseType getCameraLicenseType() {
		// After logout this reports None even though a parsed license is still stored.
		return cameraLicense != null && isLoggedIn() ? cameraLicense.getType() : CameraLicenseType.None;
	}

	public long getCameraLicenseExpiration() {
		// Returns 0 when there is no license or no login, the same value stored for an expiry that
		// could not be parsed.
		return cameraLicense != null && isLoggedIn() ? cameraLicense.expiresAt : 0;
	}
	
	public CameraLicense getCameraLicenseCopy() {
		// Hands back a new CameraLicense built from the stored one, so callers never hold the
		// stored object itself. Returns null when there is no license or no login.
		return cameraLicense != null && isLoggedIn() ? new CameraLicense(cameraLicense) : null;		
	}

}
