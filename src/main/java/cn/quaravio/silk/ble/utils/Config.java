/*
 * Stores, reads and removes string entries in the private "user_info" SharedPreferences file of
 * the MainApplication instance, using the key names declared here. Saving uses commit, which
 * writes before it returns. Removal uses apply, which returns before the write reaches disk.
 */
package cn.quaravio.silk.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.quaravio.silk.MainApplication;

public class Config {
    public static final String USERINFO_FILE_NAME = "user_info";

    public static final String USER_ACCOUNT = "user_account" ;
    public static final String USER_UNIQUE_ID = "user_unique_id";
    public static final String USER_CURRENT_MOBILE = "user_current_mobile";
    public static final String USER_KEYSTORE_CERT_ID = "phone_unlock_cert_id_";
    public static final String USER_KEYSTORE_CERT = "phone_unlock_id_";
    public static final String USER_KEYSTORE_AES_KEY = "user_aes_key";
    public static final String USER_DOE_AES_KEY = "user_aes_doe_key" ;
    public static final String USER_DOE_CERT = "phone_unlock_doe_id_";
    public static final String USER_DOE_CERT_ID = "phone_unlock_doe_cert_id_";

    /**
     * MainApplication.getInstance() must already be set. commit performs the write synchronously
     * on the calling thread.
     */
    public static void saveUserInfoStringValue(String key,String value){
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(USERINFO_FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static String getUserInfoStringValue(String key){
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(USERINFO_FILE_NAME,Context.MODE_PRIVATE);
        // A missing key reads as "", so callers cannot tell an absent entry from a stored empty
        // string.
        String resultStr = sharedPreferences.getString(key,"");
        return resultStr;
    }

    public static void remove(String key) {
        try{
            Context context = MainApplication.getInstance();
            // The key is removed only if present. Any exception is printed and logged through
            // AppLog rather than thrown to the caller.
            if (context.getSharedPreferences(USERINFO_FILE_NAME, Context.MODE_PRIVATE).contains(key)) {
                SharedPreferences.Editor editor = context.getSharedPreferences(USERINFO_FILE_NAME, Context.MODE_PRIVATE).edit();
                editor.remove(key);
                editor.apply();
            }
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("remove e -> " + e.toString());
        }
    }
}
