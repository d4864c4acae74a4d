/*
 * Holds the constants used for sharing and maps a target app's package name to a channel label.
 * Only four package names get their own label in getChannelName. Every other package, including
 * the lite and timeline variants listed in SharePackage, maps to Other.
 */
package app.share;

public abstract class ShareConstants {


    /**
     * AppBasicInfo reads the stored invite code through ChannelUtils under this key.
     */
    public final static String INVITE_CODE_KEY = "invite_code";

    /**
     * 图片分享
     */
    public final static int SHARE_TYPE_IMAGE = 1;

    /**
     * 文本分享
     */
    public final static int SHARE_TYPE_TEXT = 2;

    /**
     * 文件分享
     */
    public final static int SHARE_TYPE_FILE = 3;

    /**
     * 普通URL分享
     */
    public final static int SHARE_TYPE_URL = 256;

    /**
     * Fields declared in an interface are implicitly public, static and final, so these act as
     * plain string constants.
     */
    public interface ShareChannel {
        String WHATSAPP = "WhatsApp";
        String FACEBOOK = "Facebook";
        String MESSENGER = "Messenger";
        String ZALO = "Zalo";
        String OTHER = "Other";
    }

    public interface SharePackage {

        /**
         * LENOVO_ANYSHARE
         */
        String LENOVO_ANYSHARE_PKG = "com.lenovo.anyshare.gps";
        /**
         * whatsApp
         */
        String WHATSAPP_PKG = "com.whatsapp";
        /**
         * Twitter
         */
        String TWITTER_PKG = "com.twitter.android";
        /**
         * Facebook
         */
        String FACEBOOK_PKG = "com.facebook.katana";
        /**
         * Facebook lite
         */
        String FACEBOOK_LITE_PKG = "com.facebook.lite";
        /**
         * messenger
         */
        String MESSENGER_PKG = "com.facebook.orca";
        /**
         * messenger lite
         */
        String MESSENGER_LITE_PKG = "com.facebook.mlite";
        /**
         * Xender
         */
        String XENDER_PKG = "cn.xender";
        /**
         * Bluetooth
         */
        String BLUETOOTH_PKG = "com.android.bluetooth";

        /**
         * Unlike the entries above, these values are not in package-name form, so getChannelName
         * maps each of them to Other.
         */
        String MORE = "more";

        String COPY_URL = "copy_url";

        String WHATSAPP_STATUS = "whatsapp_status";

        String WHATSAPP_GROUP = "whatsapp_group";

        String ZALO_PKG = "com.zing.zalo";

        String ZALO_TIMELINE_PKG = "com.zing.zalo.timeline";
    }

    /**
     * A null pkg throws NullPointerException, because a switch on a String dereferences it.
     * Example: FACEBOOK_LITE_PKG matches no case and yields "Other".
     */
    public static String getChannelName(String pkg) {
        return switch (pkg) {
            case ShareConstants.SharePackage.FACEBOOK_PKG -> ShareConstants.ShareChannel.FACEBOOK;
            case ShareConstants.SharePackage.MESSENGER_PKG -> ShareConstants.ShareChannel.MESSENGER;
            case ShareConstants.SharePackage.WHATSAPP_PKG -> ShareConstants.ShareChannel.WHATSAPP;
            case ShareConstants.SharePackage.ZALO_PKG -> ShareConstants.ShareChannel.ZALO;
            default -> ShareConstants.ShareChannel.OTHER;
        };
    }

}
