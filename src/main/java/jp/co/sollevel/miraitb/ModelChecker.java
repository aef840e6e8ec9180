/*
 * Identifies the device maker and model from android.os.Build. The maker must equal the given name
 * after lowercasing, and the model checks also need the lowercased Build.MODEL to contain a model
 * code. Example: a device with maker "SHARP" and a model string containing "WX04SH" passes isSharp
 * and isSharp_WX04SH but not isSharp205SH.
 */
package jp.co.sollevel.miraitb;

import android.os.Build;

/**
 * 端末のメーカーと機種のチェッカー
 *
 */
public class ModelChecker implements Constants{
    
    /**
     * メーカーがSHARPの場合trueを返す
     * @return boolean
     */
    public static boolean isSharp(){
        if(Build.MANUFACTURER.toLowerCase().equals("sharp")){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean isHTC_HTL22(){
        // The maker is matched exactly but the model only by substring, so any model name
        // containing "htl22" qualifies.
        if(Build.MANUFACTURER.toLowerCase().equals("htc") && Build.MODEL.toLowerCase().contains("htl22")){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean isHuawei_HW03E(){
        if(Build.MANUFACTURER.toLowerCase().equals("huawei") && Build.MODEL.toLowerCase().contains("hw-03e")){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean isSharp205SH(){
        if(Build.MANUFACTURER.toLowerCase().equals("sharp") && Build.MODEL.toLowerCase().contains("205sh")){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean isSharp_WX04SH(){
        if(Build.MANUFACTURER.toLowerCase().equals("sharp") && Build.MODEL.toLowerCase().contains("wx04sh")){
            return true;
        }else{
            return false;
        }
    }
    
}
