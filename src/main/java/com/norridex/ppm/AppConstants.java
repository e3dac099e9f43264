/*
 * Collects the app's shared constants and static helpers: server endpoint names, storage folder
 * names, preference access, storage selection, HTTP form posting and hex-to-text conversion. All
 * preference helpers use the default SharedPreferences, so values saved by one call are read back
 * by the others under the same key. showDestinationStorage also sets the shared flag_sdcard field,
 * which isInternal and createSdcardFolder then read. Call it before relying on that flag.
 */
package com.norridex.ppm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.util.download.HTTPRequestSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class AppConstants {
	
	/**
	 * Not final, so other code can replace the symbol at runtime; showBalance reads it on every
	 * call.
	 */
	public static String CURRENCY_SYMBOL = "Rp.";
	public static final String URL_AD = "http://ppm.bookstore.example/banner/banner.php";
	public static final String ServerAppRegister = "register_client_new2.php";
	public static final String ServerVoucherScript = "voucher.php";
	public static final String ServerCheckStatus = "check_status.php";
	public static final String ServerGetBalance = "get_balance.php";
	public static final String ServerBookList = "book.php";
	public static final String ServerSearchBook = "book_new.php";
	public static final String ServerCatList = "cat.php";
	public static final String ServerLogIn = "login_client_new2.php";
	/**
	 * Referring to SERVER_URL before its declaration is legal because it is a compile-time
	 * constant, so this concatenation is resolved at compile time. DOWNLOAD_SCRIPT below works the
	 * same way.
	 */
	public static final String BOOK_ORDERING_API = AppConstants.SERVER_URL + "change/credit_card.php";
	public static final String VoucherGetProducts = "get-products.php";
	public static final String VoucherPostProducts = "post.php";
	public static final String SERVER_USER_ACCOUNT = "client.php";
	public static final String DOWNLOAD_SCRIPT = AppConstants.SERVER_URL + "change/download_signed.php";
	public static final String TCASH_URL = "http://www.readerapp.example/tcash/";
	public static final String TSEL_URL = "http://ppm.bookstore.example/tsel/mofinalppm.php";
	public static final String VOUCHER_URL = "http://vouchers.readerapp.example/store/";
	public static final String TSEL_SMS_URL = "http://ppm.bookstore.example/tsel/moppm.php";

	public static final String URL = "http://ppm.bookstore.example/ppmadmin/api/";
	public static final String MEGAURL = "http://www.bookstore.example/admin/api/";
	public static final String SERVER_URL = "http://ppm.bookstore.example/ppmadmin/";

	public static final String SDCARD_FOLDER = "PpmIndobook";
	/**
	 * Holds the same value as SDCARD_FOLDER, so both branches of createSdcardFolder currently
	 * build the same path.
	 */
	public static final String XSDCARD_FOLDER = "PpmIndobook";
	public static final String TEXT_BALANCE = "Balance : ";
	/**
	 * Shared storage state, "internal" by default. Only showDestinationStorage changes it, so it
	 * reflects the most recent call to that method.
	 */
	public static String flag_sdcard = "internal"; 

	public static final String IMAGE_FILE = "image.pne";
	public static final String PDF_FILE = "data.pde";
	public static final String CACHE_FOLDER = "cache";	
	public static final String MAGAZINES = "magazines";

	public static final String NOTIFICATION_FILE_NAME = "norridex.indobook.notification.file_name";

	public static final int HUNDRED_PERCENT = 100;

	
	public static SpannableString showBalance(Context context){
	    // An unsaved balance loads as an empty string, so the text then ends right after the
	    // currency symbol. The underline covers the whole text, from 0 to its length.
	    SpannableString mString= new SpannableString("Balance : "+AppConstants.CURRENCY_SYMBOL + AppConstants.loadPreference(context,"balance")); 
	    mString.setSpan(new UnderlineSpan(), 0, mString.length(), 0);
	    return mString;
	}
	
	public static String showDestinationStorage(Context context){
		String s = AppConstants.loadPreference(context,"destination_storage");
		
		// An empty preference means no storage was chosen, so the primary external storage path is
		// used.
		if(s.equalsIgnoreCase("")){
			s = Environment.getExternalStorageDirectory().getPath();
		}		
		
		// Any saved path other than the primary external storage path counts as "external",
		// including a path that differs only in a trailing slash.
		if(s.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())){
			flag_sdcard  = "internal";
		}else{
			flag_sdcard  = "external";
		}
		
		return  s;
	}

	/**
	 * Gives the result of the last showDestinationStorage call, or "internal" if that method has
	 * never run.
	 */
	public static boolean isInternal() {
		return "internal".equals(flag_sdcard);
	}
	
	public static String getClientID(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // Returns an empty string when no client ID has been saved.
	    return sharedPreferences.getString("clientID", "");
	}
	
	public static void savePreference(Context context, String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putString(key, value);
	    // commit() writes synchronously and blocks the calling thread until the value is stored.
	    editor.commit();
	}

	public static String loadPreference(Context context, String key) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // Missing keys come back as an empty string, never null, so callers compare against "".
	    return sharedPreferences.getString(key,"");
	}

	public static boolean isUserAuthorized(Context context) {
		// The user counts as signed in whenever any non-empty reader ID is stored under
		// Constants.PrefKey.READER_ID.
		return !loadPreference(context, Constants.PrefKey.READER_ID).equals("");
	}

	public static void clearAllPreferences(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // Wiping every key also removes the reader ID, so isUserAuthorized returns false
	    // afterwards. GCM is unregistered only if it was registered.
	    sharedPreferences.edit().clear().commit();
	    if(GCMRegistrar.isRegistered(context)){
			GCMRegistrar.unregister(context);
		}
	}

    public static boolean createSdcardFolder(Context context) {
    	
    	// This call also updates flag_sdcard, which the branch below reads.
    	String dirPath = showDestinationStorage(context);
    	File direct;
    	
    	if(flag_sdcard.equalsIgnoreCase("internal"))
			direct = new File(dirPath+"/" + SDCARD_FOLDER);
		else
			direct = new File(dirPath+"/" + XSDCARD_FOLDER);
    	
    	// mkdir creates only the last path component, so it returns false if the parent storage
    	// path is missing. An existing folder returns true.
    	return (direct.exists() || direct.mkdir());
    }

    @SuppressLint("NewApi")
	public static void internetHoneyComb(){
		// On API levels from HONEYCOMB_MR2 up, this lifts all StrictMode thread checks for the
		// calling thread, which lets it perform network calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
	}

    public static String postData(Context context,String Url, List<NameValuePair> nameValuePairs) {
        // The string "error" is returned whenever the request throws, so callers must check for
        // it, not for null.
        String result = "error";
        HttpPost httppost = new HttpPost(Url);
        
        HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpClient client = new DefaultHttpClient(httpParameters);   
		// Registered before execute so the same client also handles HTTPS.
		HTTPRequestSender.registerHttps(client);

        try {
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response =  client.execute(httppost);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String sResponse;
            // readLine drops line breaks, so a multi-line response comes back joined into a single
            // line.
            while ((sResponse = reader.readLine()) != null) {
            builder.append(sResponse);
            }
            result= builder.toString();
        }
        catch (ClientProtocolException e) {
            Toast.makeText(context,e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch (IOException e) {
        	 Toast.makeText(context,e.getMessage(), Toast.LENGTH_LONG).show();
        }
        finally {
            // Runs on success and on failure, so every call releases its client's connections.
            client.getConnectionManager().shutdown();
        }
        
        return result;        
    }
    
    public static String dycrpt(String input){ 
		
		StringBuffer sb = new StringBuffer(input);

		// Reverses the whole input before decoding, so for example "1234" is decoded as "4321".
		return convertHexToString(sb.reverse().toString()); 

	} 
     
	public static String convertHexToString(String hex){ 

	  StringBuilder sb = new StringBuilder();
	  StringBuilder temp = new StringBuilder();

	  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
	  for( int i=0; i<hex.length()-1; i+=2 ){

	      //grab the hex in pairs
	      String output = hex.substring(i, (i + 2));
	      //convert hex to decimal
	      int decimal = Integer.parseInt(output, 16);
	      //convert the decimal to character
	      sb.append((char)decimal);

	      // Collects the decimal values without separators, only for the console print below.
	      temp.append(decimal);
	  }
	  System.out.println("Decimal : " + temp.toString());

	  return sb.toString();
	} 
}
