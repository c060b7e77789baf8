/*
 * Stores and reads app settings as strings in the private SharedPreferences file SpyderSettings.
 * JSON objects and arrays are kept as their text form and parsed back on read. The login token,
 * name and user and the current session sit under the key constants below, and the login and
 * session helpers are thin wrappers over the generic save and get methods. Every method opens the
 * file through MainActivity.thisMainActivity, so none can run before that field is set. Saving
 * null removes a key, and reads return null for a missing key.
 */
package com.evneno.spyderecg;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    /**
     * Preference keys; the login and session helpers read and write only through these.
     */
    public static final String currentSession = "CURRENT_SESSION";

    public static final String loginUser = "LOGIN_USER";
    public static final String loginName = "LOGIN_NAME";
    public static final String loginKey = "KEY_OAUTH";

    public static void savePreferenceString( String key, String str)
    {
        SharedPreferences sharedPref = MainActivity.thisMainActivity.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String storedValue = sharedPref.getString(key,null);
        // Any old value is removed and the new one is put in the same edit, so afterwards the key
        // holds str, or is absent when str is null.
        if(storedValue!=null)
        {
            editor.remove(key);
        }
        if (str != null) {
            editor.putString( key,str);
        } else {
            storedValue = sharedPref.getString(key,null);
            if(storedValue!=null)
                editor.remove(key);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get in this class already sees the change.
        editor.apply();
    }

    public static void savePreferenceJSONObject( String key, JSONObject jsonobj)
    {


        SharedPreferences sharedPref = MainActivity.thisMainActivity.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String storedValue = sharedPref.getString(key,null);
        if(storedValue!=null)
        {
            editor.remove(key);
        }
        if (jsonobj != null) {
            // Stored as the object's JSON text, which getPreferenceJSONObject parses back.
            editor.putString( key,jsonobj.toString());
        } else {
            storedValue = sharedPref.getString(key,null);
            if(storedValue!=null)
                editor.remove(key);
        }

        editor.apply();

    }

    public static void savePreferenceJSONArray( String key, JSONArray jsonArray)
    {


        SharedPreferences sharedPref = MainActivity.thisMainActivity.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String storedValue = sharedPref.getString(key,null);
        if(storedValue!=null)
        {
            editor.remove(key);
        }
        if (jsonArray != null) {
            editor.putString( key,jsonArray.toString());
        } else {
            storedValue = sharedPref.getString(key,null);
            if(storedValue!=null)
                editor.remove(key);
        }

        editor.apply();

    }

    public static JSONObject getPreferenceJSONObject( String key)
    {
        SharedPreferences sharedPref = MainActivity.thisMainActivity.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE);

        String storedValue = sharedPref.getString(key,null);

        if(storedValue!=null)
        {
            try {
                // Text that is not a valid object, such as an array stored under the same key,
                // logs the error and yields null, the same as a missing key.
                return new JSONObject(storedValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static JSONArray getPreferenceJSONArray( String key)
    {
        SharedPreferences sharedPref = MainActivity.thisMainActivity.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE);

        String storedValue = sharedPref.getString(key,null);

        if(storedValue!=null)
        {
            try {
                // An unparsable value also gives null, so callers cannot tell it apart from an
                // absent key.
                return new JSONArray(storedValue);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static String getPreferenceString( String key)
    {
        SharedPreferences sharedPref = MainActivity.thisMainActivity.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE);

        String storedValue = sharedPref.getString(key,null);
        if(storedValue!=null)
        {
            return storedValue;
        }

        return null;
    }

    public static String getLoginToken()
    {
        return getPreferenceString(loginKey);
    }

    public static JSONObject getLoginUser()
    {
        return getPreferenceJSONObject(loginUser);
    }

    public static boolean isLoginClinicUser()
    {
        // True only when a user is stored and its clinic_user field reads as 1; a missing field
        // counts as 0.
        JSONObject objLoginUser= getPreferenceJSONObject(loginUser);
        if(objLoginUser!=null)
            if(objLoginUser.optInt("clinic_user",0)==1)
                return true;
            else
                return false;
        else
            return false;
    }

    public static String getLoginName()
    {
        return getPreferenceString(loginName);
    }

    public static String getShortLoginName()
    {
        // Expects a stored name, as length is called on the result directly. A name longer than 10
        // characters is cut to its first 10 plus " ...", so the 14-letter name abcdefghijklmn
        // becomes "abcdefghij ...".
        String shortName = getLoginName();
        if(shortName.length() > 10)
            shortName = shortName.substring(0, 10) + " ...";
        return shortName;
    }

    public static void updateLoginToken( String token, String name )
    {
        // Each call replaces its key, or removes it for null, so a null name clears the stored
        // name.
        CommonUtil.savePreferenceString( loginKey, token );
        CommonUtil.savePreferenceString( loginName, name );
        // logging out also clears the stored user
        if( token == null )
            savePreferenceJSONObject( loginUser, null);
    }

    public static void updateLoginUser( JSONObject user )
    {
        savePreferenceJSONObject( loginUser, user);
    }


        public static void updateCurrentSession( JSONObject session )
    {
        savePreferenceJSONObject( currentSession, session);
    }

    public static JSONObject getCurrentSession()
    {
        return getPreferenceJSONObject(currentSession);
    }

    public static String getCurrentSessionId()
    {
        JSONObject objCurrentSession= getPreferenceJSONObject(currentSession);
        if(objCurrentSession!=null)
            return objCurrentSession.optString("ID", null);
        else
            return null;
    }

    public static String getCurrentSessionName()
    {
        JSONObject objCurrentSession= getPreferenceJSONObject(currentSession);
        if(objCurrentSession!=null)
            return objCurrentSession.optString("Patient_Info", null);
        else
            return null;
    }
}
