/*
 * Stand-in for the JiGuang JVerification SDK (cn.jiguang.verifysdk.api.JVerificationInterface),
 * which no registry here serves. The members are declared exactly as
 * plugin/jiguang/JVerificationImpl calls them, including clearPreLoginCache(Context) and
 * loginAuth(Context, int, VerifyListener), which the public SDK has in other forms.
 *
 * There is no carrier gateway here, so the stand-in answers from the device's own SIM data
 * (TelephonyManager: SIM state, SIM operator MCC+MNC, line-1 number). A ready SIM of China Mobile,
 * China Unicom or China Telecom with a known 11-digit number can be verified: preLogin gives the
 * carrier ("CM", "CU", "CT") and the masked number, loginAuth a one-time token that the stand-in server issues for the number.
 * Results arrive on the main thread, as the SDK's do; the timeouts are accepted and every answer
 * comes at once.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;


public class JVerificationInterface {
    private static final String TAG = "JVerificationInterface";

    private static boolean debugMode;
    private static boolean initSuccess;
    // preLogin result kept for the next loginAuth, dropped by clearPreLoginCache or by loginAuth
    private static String cachedOperator;
    private static String cachedNumber;
    private static boolean preLoginRunning;
    private static boolean loginAuthRunning;

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Nothing here can fail to start, so init always answers 8000. */
    public static void init(Context context, final RequestCallback<String> callback) {
        synchronized (JVerificationInterface.class) {
            initSuccess = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(8000, "init success");
            }
        });
    }

    public static synchronized boolean isInitSuccess() {
        return initSuccess;
    }

    /** True when the SIM is ready and belongs to one of the three carriers. */
    public static boolean checkVerifyEnable(Context context) {
        return operatorOf(context) != null;
    }

    public static synchronized void clearPreLoginCache(Context context) {
        cachedOperator = null;
        cachedNumber = null;
    }

    public static void preLogin(Context context, int timeoutMs, final PreLoginListener listener) {
        int code;
        String content;
        String operator = null;
        String securityNum = null;
        synchronized (JVerificationInterface.class) {
            if (preLoginRunning) {
                code = 7002;
                content = "preLogin is requesting, try again later";
            } else if (!initSuccess) {
                code = 7001;
                content = "preLogin failed: not initialised";
            } else {
                operator = operatorOf(context);
                String number = operator == null ? null : numberOf(context);
                if (number == null) {
                    operator = null;
                    code = 7001;
                    content = "preLogin failed: no verifiable number on this SIM";
                } else {
                    cachedOperator = operator;
                    cachedNumber = number;
                    securityNum = number.substring(0, 3) + "****" + number.substring(7);
                    code = 7000;
                    content = "preLogin success";
                }
            }
            if (code != 7002) {
                preLoginRunning = true;
            }
        }
        final int fCode = code;
        final String fContent = content;
        final String fOperator = operator;
        final String fSecurityNum = securityNum;
        post(new Runnable() {
            @Override
            public void run() {
                if (fCode != 7002) {
                    synchronized (JVerificationInterface.class) {
                        preLoginRunning = false;
                    }
                }
                log("preLogin " + fCode + " " + fContent);
                listener.onResult(fCode, fContent, fOperator, fSecurityNum, null);
            }
        });
    }

    public static void loginAuth(Context context, int timeoutMs, final VerifyListener listener) {
        int code;
        String content;
        String operator = null;
        synchronized (JVerificationInterface.class) {
            if (loginAuthRunning) {
                code = 6004;
                content = "login is in progress";
            } else if (!initSuccess) {
                code = 6001;
                content = "get token failed: not initialised";
            } else {
                // the token is issued for the number found by preLogin, or found now
                operator = cachedOperator;
                String number = cachedNumber;
                cachedOperator = null;
                cachedNumber = null;
                if (operator == null) {
                    operator = operatorOf(context);
                    number = operator == null ? null : numberOf(context);
                }
                if (number == null) {
                    operator = null;
                    code = 6001;
                    content = "get token failed: no verifiable number on this SIM";
                } else {
                    code = 6000;
                    // the carrier's token for this number, which the stand-in server checks
                    content = standin.server.StandInServer.issueCarrierToken(number);
                }
            }
            if (code != 6004) {
                loginAuthRunning = true;
            }
        }
        final int fCode = code;
        final String fContent = content;
        final String fOperator = operator;
        post(new Runnable() {
            @Override
            public void run() {
                if (fCode != 6004) {
                    synchronized (JVerificationInterface.class) {
                        loginAuthRunning = false;
                    }
                }
                log("loginAuth " + fCode + " operator=" + fOperator);
                listener.onResult(fCode, fContent, fOperator, null);
            }
        });
    }

    /** "CM", "CU" or "CT" for a ready SIM of that carrier, else null. */
    private static String operatorOf(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        String mccMnc = tm.getSimOperator();
        if (mccMnc == null) {
            return null;
        }
        switch (mccMnc) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CM";
            case "46001": case "46006": case "46009":
                return "CU";
            case "46003": case "46005": case "46011":
                return "CT";
            default:
                return null;
        }
    }

    /** The SIM's 11-digit number (a leading 86 or +86 dropped), or null. */
    private static String numberOf(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String number;
        try {
            number = tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
        if (number == null) {
            return null;
        }
        number = number.replaceAll("[^0-9]", "");
        if (number.length() == 13 && number.startsWith("86")) {
            number = number.substring(2);
        }
        return number.length() == 11 ? number : null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }
}
