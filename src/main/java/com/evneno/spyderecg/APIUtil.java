/*
 * Sends form-encoded POST requests to the app's backend through one shared Volley queue. Replies
 * and failures are funnelled into APIInterface.onResponse with the parsed JSON, its code and the
 * name of the method that sent the request. Each public call returns silently if any argument is
 * null. Otherwise it builds a StringRequest whose getParams merges the device and app fields of
 * getBaseParams with its own fields, and queues it. getSession, startSession, stopSession,
 * getUserDetail and updateUser attach a bearer token when CommonUtil.getLoginToken returns one;
 * the other four calls send none. The activity argument must also be a Context, since it is cast
 * to one for the queue and for the file log.
 */
package com.evneno.spyderecg;

import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import app.storage.FileLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUtil {
    /**
     * Reported with every request as app_version through getBaseParams.
     */
    public static final String appVersion = "1.7.14";
    /**
     * Every endpoint URL is this base plus a relative path such as mobile/login, so the base must
     * end with a slash.
     */
    public static final String endpointBase = "https://staging.ecg-backend.example/";
    /**
     * Both device fields are read once, when the class loads. For example, manufacturer M and
     * model N give the model string "M: N".
     */
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String model = Build.MANUFACTURER + ": " + Build.MODEL;

    /**
     * Builds a new mutable HashMap on each call, so a request can add its own fields without
     * touching other requests. A request field with the same key overwrites a base field.
     */
    public static Map<String, String> getBaseParams(){
        Map<String, String> baseparams = new HashMap<>();
        baseparams.put("os", "Android");
        baseparams.put("os_version", osVersion);
        baseparams.put("model", model);
        baseparams.put("app_version", appVersion);
        return baseparams;
    }

    /**
     * The queue all calls share, made on the first call from the application context, so it holds
     * no activity.
     */
    static RequestQueue requestQueue;

    /**
     * Synchronized so that two first calls on different threads cannot each create a queue.
     */
    static synchronized RequestQueue getRequestQueue(Context context){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The body must parse as JSON and contain "code"; a body that does not gets the generic error
     * of errorHandler with code "N/A". Any other exception, including one thrown from onResponse,
     * is swallowed.
     */
    public static void successHandler(String response, APIInterface activity, String originProcedure){
        try {
            JSONObject obj = new JSONObject(response);
            // The whole parsed object is passed on, so implementations can read fields beyond
            // "code". The code argument is the same value, taken out for convenience.
            activity.onResponse(obj, obj.getString("code"), originProcedure);
        } catch (JSONException e) {
            // Wrapping the JSONException in a VolleyError leaves it with no networkResponse, which
            // is what sends errorHandler down its "N/A" path.
            errorHandler(new VolleyError(e), activity, originProcedure);
        } catch (Exception e) {
        }
    }

    /**
     * An error body is parsed and passed on like a normal reply. With no response or no body, a
     * generic object is built instead: its code is the HTTP status or "N/A" when no response
     * arrived, e.g. {"code":"N/A","message":"Generic Error Occurred"}. A body that is not JSON or
     * lacks "code" gets the same generic object, with the HTTP status as its code.
     */
    public static void errorHandler(VolleyError error, APIInterface activity, String originProcedure){
        // Worked out before the branch, because both generic objects below use it.
        String statusCode;
        if(error.networkResponse != null){
            statusCode = String.valueOf(error.networkResponse.statusCode);
        } else {
            statusCode = "N/A";
        }
        // A response with a body is first tried as a server reply. For example, a 401 whose body
        // is {"code":"E1"} reaches onResponse with code "E1", not "401".
        if(error.networkResponse != null && error.networkResponse.data != null){
            String data;
            try {
                // The body is decoded as UTF-8 whatever charset the response declares.
                data = new String(error.networkResponse.data , "UTF-8");
                JSONObject obj = new JSONObject(data);
                // A JSON body with "code" reaches the callback exactly as a successful reply
                // would, so the call itself does not tell the implementation that HTTP failed.
                activity.onResponse(obj, obj.getString("code"), originProcedure);
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("code", statusCode);
                    obj.put("message", "Generic Error Occurred");
                    // Here the code argument and the object's "code" are both the HTTP status,
                    // e.g. a 502 with an HTML body gives "502".
                    activity.onResponse(obj, statusCode, originProcedure);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return;

        }else {
            try {
                // With no response the code is "N/A"; with a response but an empty body it is the
                // bare status, e.g. {"code":"500","message":"Generic Error Occurred"}.
                error.printStackTrace();
                JSONObject obj = new JSONObject();
                obj.put("code", statusCode);
                obj.put("message", "Generic Error Occurred");
                activity.onResponse(obj, statusCode, originProcedure);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends username and password as form fields with no Authorization header. The reply comes
     * later, delivered by Volley (on the main thread by default) to successHandler or errorHandler
     * tagged "dsLogin". The class lock covers only building and queueing, not the network call.
     */
    public synchronized static void dsLogin(final APIInterface activity, final String username, final String password ){
        // Missing arguments end the call with no request and no callback at all.
        if(activity == null || username == null || password == null){return;};
        try {
            String url = endpointBase + "mobile/login";
            // A StringRequest hands the raw body to successHandler, which does the JSON parsing.
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "dsLogin");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "dsLogin");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            // All calls share one RequestQueue, so its worker threads are started only once.
            RequestQueue rQueue = getRequestQueue((Context) activity);
            // add only queues the request and returns, so the method returns before any reply
            // arrives.
            rQueue.add(postRequest);

        } catch (Exception ex) {
            // Exceptions while building or queueing go only to the file log, and the activity
            // hears nothing.
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Posts device_id to mobile/getDeviceSession. Unlike dsLogin, it attaches the stored login
     * token.
     */
    public synchronized static void getSession(final APIInterface activity, final String deviceId){
        if(activity == null || deviceId == null){return;};
        try {
            String url = endpointBase + "mobile/getDeviceSession";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "getSession");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "getSession");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    // device_id is the only field beyond the base set.
                    params.put("device_id", deviceId);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    // The token is read when Volley builds the request, so a token stored after
                    // getSession was called is still used.
                    String authHeader = CommonUtil.getLoginToken();
                    // A null token leaves the header out instead of sending "Bearer null".
                    if(authHeader != null){
                        headers.put("Authorization", "Bearer " + authHeader);
                    }

                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * All five string fields are required. The form keys differ from the parameter names, e.g.
     * patientInfo is sent as patient_info and patientGender as gender.
     */
    public synchronized static void startSession(final APIInterface activity, final String patientInfo, final String patientAge, final String patientGender, final String duration, final String deviceId){
        if(activity == null || patientInfo == null || patientAge == null || patientGender == null || duration == null || deviceId == null){return;};
        try {
            String url = endpointBase + "mobile/startSession";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "startSession");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "startSession");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    params.put("patient_info", patientInfo);
                    params.put("duration", duration);
                    params.put("gender", patientGender);
                    params.put("device_id", deviceId);
                    params.put("age", patientAge);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    String authHeader = CommonUtil.getLoginToken();
                    // Same header rule as getSession: a stored token T gives "Authorization:
                    // Bearer T".
                    if(authHeader != null){
                        headers.put("Authorization", "Bearer " + authHeader);
                    }
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Posts session_id and device_id with the bearer token. The reply is tagged "stopSession", so
     * one shared callback can tell it from a startSession reply.
     */
    public synchronized static void stopSession(final APIInterface activity, final String sessionId, final String deviceId){
        if(activity == null || sessionId == null || deviceId == null){return;};
        try {
            String url = endpointBase + "mobile/stopSession";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "stopSession");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "stopSession");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    params.put("device_id", deviceId);
                    params.put("session_id", sessionId);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    String authHeader = CommonUtil.getLoginToken();
                    if(authHeader != null){
                        headers.put("Authorization", "Bearer " + authHeader);
                    }
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Sends only the base device fields, so nothing user-specific goes out besides the bearer
     * token, if one is stored.
     */
    public synchronized static void getUserDetail(final APIInterface activity){
        if(activity == null){return;};
        try {
            String url = endpointBase + "mobile/getUser";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "getUserDetail");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "getUserDetail");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Returns the base map directly; it is freshly built on each call, so nothing
                    // is shared between requests.
                    return getBaseParams();
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    String authHeader = CommonUtil.getLoginToken();
                    if(authHeader != null){
                    headers.put("Authorization", "Bearer " + authHeader);
                    }
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Copies every entry of paramDictionary over the base fields, so a dictionary key such as "os"
     * replaces the base value. No token is sent.
     */
    public synchronized static void registerUser(final APIInterface activity, final Map<String, String> paramDictionary){
        if(activity == null || paramDictionary == null){return;};
        try {
            String url = endpointBase + "mobile/register";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "registerUser");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "registerUser");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    // The dictionary is read at send time, so changes the caller makes before the
                    // request goes out are included.
                    for (String paramKey: paramDictionary.keySet()) {
                        params.put(paramKey, paramDictionary.get(paramKey));
                    }
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    // Prints the headers map, which here holds only Content-Type.
                    System.out.println("HEADERS : " + headers);
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Same merge as registerUser, but sent with the bearer token to mobile/updateUser.
     */
    public synchronized static void updateUser(final APIInterface activity, final Map<String, String> paramDictionary){
        if(activity == null || paramDictionary == null){return;};
        try {
            String url = endpointBase + "mobile/updateUser";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "updateUser");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "updateUser");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    for (String paramKey: paramDictionary.keySet()) {
                        params.put(paramKey, paramDictionary.get(paramKey));
                    }
                    // Prints the merged fields, including every value the caller supplied.
                    System.out.println("PARAMS : " + params);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    String auth = CommonUtil.getLoginToken();
                    if(auth != null){
                        headers.put("Authorization", "Bearer " + auth);
                    }

                    // Only header names are logged so the bearer token stays out of the output
                    System.out.println("HEADERS : " + headers.keySet());
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Posts user_id with no Authorization header, and the reply is tagged "checkUserVerification".
     */
    public synchronized static void checkUserVerification(final APIInterface activity, final String userId){
        if(activity == null || userId == null){return;};
        try {
            String url = endpointBase + "mobile/checkUserVerification";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "checkUserVerification");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "checkUserVerification");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    params.put("user_id", userId);
                    System.out.println("PARAMS : " + params);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    System.out.println("HEADERS : " + headers);
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Same shape as checkUserVerification, with the same user_id field and no Authorization
     * header, but posted to mobile/requestVerificationEmail.
     */
    public synchronized static void requestVerificationEmail(final APIInterface activity, final String userId){
        if(activity == null || userId == null){return;};
        try {
            String url = endpointBase + "mobile/requestVerificationEmail";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            successHandler(response, activity, "requestVerificationEmail");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorHandler(error, activity, "requestVerificationEmail");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = getBaseParams();
                    params.put("user_id", userId);
                    System.out.println("PARAMS : " + params);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    System.out.println("HEADERS : " + headers);
                    return headers;
                }
            };
            RequestQueue rQueue = getRequestQueue((Context) activity);
            rQueue.add(postRequest);

        } catch (Exception ex) {
            FileLogger.writeLog("Upload parameters:" + ex, (Context) activity);
        }
    }

    /**
     * Receives every reply and every normalised error. code is the reply's "code" string, or the
     * HTTP status or "N/A" for generic errors. originProcedure names the APIUtil method that sent
     * the request, e.g. "dsLogin". An implementation must also be a Context, since APIUtil casts
     * it to one.
     */
    public interface APIInterface{
        public void onResponse(JSONObject response, String code, String originProcedure);
    }
}
