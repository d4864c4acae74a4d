/*
 * Holds the Android package names of several common UPI payment apps as string constants.
 */
package app.upi;

public class UpiAppPackages {
    // 定义常见UPI应用包名
    public static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";
    public static final String PHONEPE_PACKAGE = "com.phonepe.app";
    public static final String PAYTM_PACKAGE = "net.one97.paytm";
    public static final String BHIM_PACKAGE = "in.org.npci.upiapp";
    public static final String AMAZON_PAY_PACKAGE = "in.amazon.mShop.android.shopping";
}
