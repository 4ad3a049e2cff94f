/*
 * Saves and loads one string under the key "user-conf" in the app's default SharedPreferences.
 */
package com.zm.ccupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class EvleTixUpdateConf {
    
    private final String USER_CONF = "user-conf";
    
    public EvleTixUpdateConf() {
    }

    /**
     * Returns "" when the context is null, nothing is saved or any exception is thrown.
     */
    public String loadConf(Context context){
        String tag = "";
        try {
            if(context == null){
                return "";
            }
            else{
                
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if(sp != null){
                    tag = sp.getString(USER_CONF, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag;
    }
    
    /**
     * Null or empty values are ignored, so this method cannot clear a stored value. commit writes
     * synchronously before returning.
     */
    public void saveConf(Context context,String conf){
        if(context == null || TextUtils.isEmpty(conf)){
            return;
        }
        try{
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if(sp != null){
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null){
                    editor.putString(USER_CONF, conf);
                    editor.commit();
                }
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

}
