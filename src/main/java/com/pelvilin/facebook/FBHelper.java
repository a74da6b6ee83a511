/*
 * Bridges analytics events from the Egret game's script side to the Facebook App Events logger.
 * Registe must run first: it creates the shared static logger from the activity and registers five
 * named callbacks. Each callback parses its JSON message, pulls a fixed set of keys and hands them
 * to the matching log method. Each log method packs its arguments into a Bundle under standard App
 * Events parameter keys and logs one standard event. A message that is not valid JSON or lacks a
 * key only gets its exception message logged, and no event is sent.
 */
package com.pelvilin.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class FBHelper {
    /**
     * Set only by Registe. Every log method calls it directly, so calling one before Registe
     * throws a NullPointerException; inside a callback, the catch block would absorb that
     * exception.
     */
    private static AppEventsLogger logger;



    /**
     * Creates the logger before registering any callback, so a callback that fires right after
     * registration already has one. Calling it again replaces the logger and registers the same
     * five names again on the given bridge.
     */
    public static void Registe(EgretNativeAndroid nativeAndroid, Activity activity){
        logger = AppEventsLogger.newLogger(activity);

        nativeAndroid.setExternalInterface("FBLog_AchieveLevelEvent", new INativePlayer.INativeInterface(){
            public void callback(String message){
                try{
                    Log.e("Egret","FBLog:::::::FBLog_AchieveLevelEvent:::::");
                    Log.e("Egret",message);
                    // getString throws when the key is absent, so a message without "level" ends
                    // in the catch below and logs nothing. A numeric level such as 5 is read as
                    // the text "5".
                    JSONObject data = new JSONObject(message);
                    String level = data.getString("level");
                    FBHelper.logAchieveLevelEvent(level);
                }catch (Exception e){
                    Log.e("Egret",e.getMessage());
                }
            }
        });

        nativeAndroid.setExternalInterface("FBLog_CompleteTutorialEvent", new INativePlayer.INativeInterface(){
            public void callback(String message){
                try{
                    Log.e("Egret","FBLog:::::::FBLog_CompleteTutorialEvent:::::");
                    Log.e("Egret",message);
                    JSONObject data = new JSONObject(message);
                    String contentData = data.getString("contentData");
                    String contentId = data.getString("contentId");
                    // Only a value that reads as the text "1" counts as success. A JSON number 1
                    // or the string "1" gives true, while "0", true or "yes" give false.
                    boolean success = "1".equals(data.getString("success"));

                    FBHelper.logCompleteTutorialEvent(contentData,contentId,success);
                }
                catch (Exception e){
                    Log.e("Egret",e.getMessage());
                }
            }
        });
        nativeAndroid.setExternalInterface("FBLog_CompleteRegistrationEvent", new INativePlayer.INativeInterface(){
            public void callback(String message){
                try{
                    Log.e("Egret","FBLog:::::::FBLog_CompleteRegistrationEvent:::::");
                    Log.e("Egret",message);
                    JSONObject data = new JSONObject(message);
                    String registrationMethod = data.getString("registrationMethod");
                    FBHelper.logCompleteRegistrationEvent(registrationMethod);
                }
                catch (Exception e){
                    Log.e("Egret",e.getMessage());
                }
            }
        });
        nativeAndroid.setExternalInterface("FBLog_SpentCreditsEvent", new INativePlayer.INativeInterface(){
            public void callback(String message){
                try{
                    Log.e("Egret","FBLog:::::::FBLog_SpentCreditsEvent:::::");
                    Log.e("Egret",message);
                    JSONObject data = new JSONObject(message);
                    String contentId = data.getString("contentId");
                    String contentType = data.getString("contentType");
                    double totalValue = data.getDouble("totalValue");
                    FBHelper.logSpentCreditsEvent(contentId,contentType,totalValue);
                }
                catch (Exception e){
                    Log.e("Egret",e.getMessage());
                }
            }
        });

        nativeAndroid.setExternalInterface("FBLog_InitiatedCheckoutEvent", new INativePlayer.INativeInterface(){
            public void callback(String message){
                try{
                    Log.e("Egret","FBLog:::::::FBLog_InitiatedCheckoutEvent:::::");
                    Log.e("Egret",message);
                    JSONObject data = new JSONObject(message);
                    String contentId = data.getString("contentId");
                    String contentType = data.getString("contentType");
                    // getInt takes a JSON number or numeric text. A missing or non-numeric
                    // numItems aborts the whole event through the catch.
                    int numItems = data.getInt("numItems");
                    // The message has no field for this flag, so every checkout from the script
                    // side is reported with payment info available, sent as 1.
                    boolean paymentInfoAvailable = true;
                    String currency = data.getString("currency");
                    double totalPrice = data.getDouble("totalPrice");
                    // totalPrice is passed as the event's value to sum, not as a Bundle entry. A
                    // checkout of 4.99 in "USD" therefore arrives as event value 4.99, with the
                    // currency as a parameter.
                    FBHelper.logInitiatedCheckoutEvent(contentId,contentType,numItems,paymentInfoAvailable,currency,totalPrice);
                }
                catch (Exception e){
                    Log.e("Egret",e.getMessage());
                }
            }
        });
    }

    /**
     * The level is sent as text, so "12" and "012" are logged as different values.
     */
    public static void logAchieveLevelEvent(String level){
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,parameters);
    }

    public static void logInitiatedCheckoutEvent(String contentId,
                                                 String contentType,
                                                 int numItems,
                                                 boolean paymentInfoAvailable,
                                                 String currency,double totalPrice){
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
        // The boolean is stored as the int 1 or 0, not as a Bundle boolean.
        parameters.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, paymentInfoAvailable ? 1 : 0);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY,currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,totalPrice,parameters);
    }

    public static void logCompleteTutorialEvent(String content,String contentId,boolean success){
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        // Same 1 or 0 encoding as the checkout flag; a false success still logs the tutorial
        // event, with 0.
        parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, parameters);
    }

    public static void logCompleteRegistrationEvent(String registrationMethod){
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,parameters);
    }

    /**
     * totalValue becomes the event's summed value. For example, spending 50 credits logs 50.0 as
     * the value, with the content id and type as parameters.
     */
    public static void logSpentCreditsEvent(String contentId,String contentType,double totalValue){
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        logger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS,totalValue,parameters);
    }
}
