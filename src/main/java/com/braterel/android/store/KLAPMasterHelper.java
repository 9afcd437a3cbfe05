/*
 * Sends and fetches one payment record on a backend, keyed by the account email saved in shared
 * preferences. postPaymentInfo builds a JSON body and runs PostTask, while getPaymentInfo appends
 * the encoded email to the query and runs GetTask. Both tasks call getJSONFromUrl off the main
 * thread and pass the outcome to the stored listener in onPostExecute. The backend base comes from
 * the klap.backend system property, with a fixed default. Each listener field holds only the most
 * recent caller's listener.
 */
package com.braterel.android.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.braterel.android.store.payment.KLAPPaymentHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class KLAPMasterHelper {

    /**
     * Read once at class load, so changing the system property later has no effect on POST_URL or
     * GET_URL.
     */
    private static final String BACKEND = System.getProperty("klap.backend", "https://store-backend.example");
    private static final String POST_URL = BACKEND + "/paymentinfo";
    /**
     * The device id is concatenated directly after the equals sign, so it must already be
     * URL-encoded.
     */
    private static final String GET_URL = BACKEND + "/paymentinfo?deviceId=";

	private Context mContext;
	private OnPostPaymentInfo mOnPostPaymentInfo;
	private OnGetPaymentInfo mOnGetPaymentInfo;

	public KLAPMasterHelper(Context context) {
		mContext = context;
	}

	/**
	 * If building the JSON fails, this returns without starting a request or calling the listener.
	 * A null email leaves deviceId out of the body, because org.json put with a null value removes
	 * the key.
	 */
	public void postPaymentInfo(int paymentType, long purchaseTime, OnPostPaymentInfo listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", getEmail());
			jsonObject.put("paymentType", paymentType);
			jsonObject.put("purchaseTime", purchaseTime);
			jsonObject.put("purchaseApp", mContext.getPackageName());
		} catch (JSONException e) {
			return;
		}
        
		new PostTask().execute(POST_URL, jsonObject.toString());
        
        // The listener is read only when the task finishes, so a later postPaymentInfo call on the
        // same helper replaces the listener that earlier pending posts will notify.
        mOnPostPaymentInfo = listener;
	}
    
    /**
     * Success means the response body parsed as JSON and its statusCode field equals 201. A
     * missing field, any other value or a failed request all yield false.
     */
    private class PostTask extends AsyncTask<String, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject response = getJSONFromUrl(params[0], params[1]);
            if (response != null) {
                try {
                    if (response.getInt("statusCode") == HttpURLConnection.HTTP_CREATED) {
                        return true;
                    }
                } catch (JSONException e) {
                    return false;
                }
            }

            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (mOnPostPaymentInfo != null) {
                    mOnPostPaymentInfo.onPostPaymentInfoSuccess();
                }
            } else {
                if (mOnPostPaymentInfo != null) {
                    mOnPostPaymentInfo.onPostPaymentInfoError(new KLAPException("Something went wrong!"));
                }
            }
        }
    }
    
    /**
     * With no stored email, deviceId stays null and string concatenation sends the literal text
     * null as the query value.
     */
    public void getPaymentInfo(OnGetPaymentInfo listener) {
        String deviceId = getEmail();
        try {
            if (deviceId != null) {
                deviceId = URLEncoder.encode(deviceId, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // On failure, deviceId keeps the raw, unencoded email.
            e.printStackTrace();
        }
        new GetTask().execute(GET_URL + deviceId);
        
        mOnGetPaymentInfo = listener;
    }
    
    /**
     * Issues a GET with no body and returns the parsed JSON, or null on any failure.
     */
    private class GetTask extends AsyncTask<String, Void, JSONObject> {
        
        @Override
        protected JSONObject doInBackground(String... params) {
            return getJSONFromUrl(params[0], null);
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                if (mOnGetPaymentInfo != null) {
                    int paymentType = 0;
                    long purchaseTime = 0;
                    // A reply missing either field still counts as success: values read before the
                    // failure are kept and the rest stay 0. For example, a body with only
                    // paymentType 2 reports (2, 0).
                    try {
                        paymentType = result.getInt("paymentType");
                        purchaseTime = result.getLong("purchaseTime");
                    } catch (JSONException e) {
                    }
                    mOnGetPaymentInfo.onGetPaymentInfoSuccess(paymentType, purchaseTime);
                }
            } else {
                if (mOnGetPaymentInfo != null) {
                    mOnGetPaymentInfo.onGetPaymentInfoError(new KLAPException("Something went wrong!"));
                }
            }
        }
    }
	
	/**
	 * A non-null param switches the request to POST and writes it as the UTF-8 body; otherwise the
	 * default GET is used. Returns null when connecting, sending, reading or parsing fails, so
	 * callers treat null as one generic error.
	 */
	private JSONObject getJSONFromUrl(String url, String param) {
		// Making HTTP request
		InputStream is;
        HttpURLConnection urlConnection;
		
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
			if (param != null) {
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				
				OutputStream out = urlConnection.getOutputStream();
			    out.write(param.getBytes("UTF-8"));
			    out.close();
			}
            
			is = urlConnection.getInputStream();
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
        
        // read the response
		String json;
        try {
        	// The 8 is the reader's buffer size in characters. Each line is re-joined with a
        	// newline, which JSON parsing ignores as whitespace.
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	while ((line = reader.readLine()) != null) {
        		sb.append(line).append("\n");
        	}

        	is.close();
        	json = sb.toString();
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
         
        // try parse the string to a JSON object
        JSONObject jObj = null;
        try {
            // A reply that is not a JSON object leaves jObj null.
            jObj = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObj;
    }
    
    /**
     * Callbacks arrive on the main thread from onPostExecute. The error argument is always a
     * KLAPException with a fixed message.
     */
    public interface OnPostPaymentInfo {
        void onPostPaymentInfoSuccess();
        void onPostPaymentInfoError(Exception e);
    }

    public interface OnGetPaymentInfo {
        void onGetPaymentInfoSuccess(int paymentType, long purchaseTime);
        void onGetPaymentInfoError(Exception e);
    }
    
    /**
     * Reads the same preferences file and key that KLAPPaymentHelper.setEmail writes, and returns
     * null until an account has been picked.
     */
    public String getEmail() {
		SharedPreferences preferences = mContext.
				getSharedPreferences(KLAPPaymentHelper.KEY_SUBSCRIPTION, Context.MODE_PRIVATE);
		return preferences.getString(KLAPPaymentHelper.KEY_EMAIL, null);
	}
}
