/*
 * Reads SIM and mobile-data state, using reflection on SubscriptionManager, TelephonyManager and
 * ConnectivityManager methods that the public API may not expose. getPhoneCount and
 * getActiveSimCount first try the public SubscriptionManager call on API 22 and up, and reach the
 * reflective helpers only when that call fails or is unavailable. The two private helpers turn any
 * reflection failure into SimReflectionException carrying the method name, and callers catch it to
 * keep a default. No state is shared between calls.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimCardUtil {
    private static final String TAG = "SimStateManagerUtil";

    /**
     * Tries three method names on SubscriptionManager in turn. The next name is tried only when
     * looking up the previous one throws NoSuchMethodException; any other exception ends the
     * search. Below API 22, or when every name fails, the result stays -1.
     */
    public static Integer getDefaultDataSimId(Context context){
        Integer getDefaultdataSimId = -1;
        try {
            Method getSubIdMethod;
            // sdk 22 及以上 getDefaultDataSubId 方法。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
                Class<?> subscriptionManagerClass = subscriptionManager.getClass(); // 获取 subscriptionManagerClass
                getSubIdMethod = subscriptionManagerClass.getMethod("getDefaultDataSubId");
                if(getSubIdMethod != null) {
                    // The invoke result is unboxed through an int cast, so a null or non-Integer
                    // return throws, is caught below and leaves -1.
                    getDefaultdataSimId = (int) getSubIdMethod.invoke(subscriptionManager);
                    return getDefaultdataSimId;
                }
            }
        } catch(NoSuchMethodException e){
            try{
                // sdk 22 及以上 getDefaultDataSubscrptionId 方法。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
                    Class<?> subscriptionManagerClass = subscriptionManager.getClass(); // 获取 subscriptionManagerClass
                    Method getSubIdMethod = subscriptionManagerClass.getMethod("getDefaultDataSubscrptionId");
                    if (getSubIdMethod != null) {
                        getDefaultdataSimId = (int) getSubIdMethod.invoke(subscriptionManager);
                        return getDefaultdataSimId;
                    }
                }
            }catch (NoSuchMethodException e1){
                try {
                    // sdk 22 及以上 getDefaultDataPhoneId 方法。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
                        Class<?> subscriptionManagerClass = subscriptionManager.getClass(); // 获取 subscriptionManagerClass
                        Method getSubIdMethod = subscriptionManagerClass.getMethod("getDefaultDataPhoneId");
                        if (getSubIdMethod != null) {
                            getDefaultdataSimId = (int) getSubIdMethod.invoke(subscriptionManager);
                            // Invokes the method a second time only to log its value.
                            QCLog.e(TAG, "" + (int) getSubIdMethod.invoke(subscriptionManager));
                            return getDefaultdataSimId;
                        }
                    }
                }catch (NoSuchMethodException e2){
                    e2.printStackTrace();
                }catch (IllegalAccessException e3){
                    e3.printStackTrace();
                }catch (InvocationTargetException e4){
                    e4.printStackTrace();
                }catch (Exception e5){
                    e5.printStackTrace();
                }
            }catch (IllegalAccessException e3){
                e3.printStackTrace();
            }catch (InvocationTargetException e4){
                e4.printStackTrace();
            }catch (Exception e5){
                e5.printStackTrace();
            }
        }catch (IllegalAccessException e3){
            e3.printStackTrace();
        }catch (InvocationTargetException e4){
            e4.printStackTrace();
        }catch (Exception e5){
            e5.printStackTrace();
        }
        return getDefaultdataSimId;
    }

    /**
     * Checked exception that lets callers catch reflection failures from both helpers as one type;
     * its message is the method name.
     */
    private static class SimReflectionException extends Exception {
        public static final long serialVersionUID = -3241033488141442594L;

        SimReflectionException(String tag) {
            super(tag);
        }
    }

    /**
     * Looks up a public no-argument method by name on the runtime TelephonyManager class and
     * returns the toString of its result, or null when the result is null. Any exception,
     * including one from a missing service, becomes SimReflectionException.
     */
    private static String callPhoneStringMethod(Context context, String methodName) throws SimReflectionException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String ret = null;
        try {
            Class<?> telephonyClass 	 = Class.forName(telephonyManager.getClass().getName());
            Class<?>[] parameters 		 = new Class[0];
            Method getSimId 			 = telephonyClass.getMethod(methodName, parameters);
            Object[] obParameter		 = new Object[0];
            Object ob_phone 			 = getSimId.invoke(telephonyManager, obParameter);
            if (ob_phone != null) {
                ret = ob_phone.toString();
            }
        } catch(Exception e) {
            QCLog.e(TAG, e.getLocalizedMessage());
            throw new SimReflectionException(methodName);
        }
        return ret;
    }

    /**
     * Works like callPhoneStringMethod but for a method taking one int. arg is parsed with
     * Integer.valueOf, so "1" passes slot 1, and a non-numeric arg fails as
     * SimReflectionException.
     */
    private static String callPhoneMethodWithArg(Context context, String methodName, String arg) throws SimReflectionException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String ret = null;
        try {
            Class<?> telephonyClass 	 = Class.forName(telephonyManager.getClass().getName());
            Class<?>[] parameters 		 = new Class[1];
            parameters[0] 				 = int.class;
            Method getSimId 			 = telephonyClass.getMethod(methodName, parameters);
            Object[] obParameter		 = new Object[1];
            if (parameters[0].getSimpleName().equals("int")) {
                obParameter[0] = Integer.valueOf(arg);
            } else {
                obParameter[0] = arg;
            }
            Object ob_phone 			 = getSimId.invoke(telephonyManager, obParameter);
            if (ob_phone != null) {
                ret = ob_phone.toString();
            }
        } catch (Exception e) {
            QCLog.e(TAG, e.getLocalizedMessage());
            throw new SimReflectionException(methodName);
        }
        return ret;
    }

    /**
     * On API 22 and up, returns the maximum number of subscriptions. Otherwise, or when that call
     * throws or the service is absent, it asks getPhoneCount reflectively and keeps 1 if that
     * throws SimReflectionException.
     */
    public static int getPhoneCount(Context context) {
        // At first attempt to use SubscriptionManager class
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null) {
                    return subscriptionManager.getActiveSubscriptionInfoCountMax();
                }
            } catch (Exception e) {// Do nothing
            }
        }
        int ret = 1;

        try {
            ret = Integer.parseInt(callPhoneStringMethod(context, "getPhoneCount"));
        } catch (SimReflectionException e) {// Do nothing
        }

        return ret;
    }

    /**
     * Counts active subscriptions on API 22 and up. The fallback guesses from SIM states: 1 if the
     * default SIM is ready, raised to 2 if slot 1 reports ready through the reflective
     * getSimState(int). E.g. default ready and slot 1 ready gives 2; default not ready and slot 1
     * failing reflection gives 0.
     */
    public static int getActiveSimCount(Context context) {
        // At first attempt to use SubscriptionManager class
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // A missing service throws here, and the exception is caught so the state-based
                // fallback below runs.
                return subscriptionManager.getActiveSubscriptionInfoCount();
            } catch (Exception e) {//Do nothing
            }
        }

        int ret = 0;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            ret = 1;
        }

        try {
            int simState = Integer.parseInt(callPhoneMethodWithArg(context, "getSimState", "1"));
            if (simState == TelephonyManager.SIM_STATE_READY) {
                ret = 2;
            }

        } catch (SimReflectionException e) { //Do nothing
        }

        return ret;
    }

    //判断该手机的移动数据是否打开
    public static boolean isMobileDataEnabled(Context context) {
        try {
            ConnectivityManager conn_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (boolean) method.invoke(conn_manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //判断手机的是否检测到SIM卡
    public static boolean isSimReady(Context context) {
        // A missing TelephonyManager counts as no SIM. Only SIM_STATE_READY counts, so absent,
        // locked or unknown states all give false.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }
}
