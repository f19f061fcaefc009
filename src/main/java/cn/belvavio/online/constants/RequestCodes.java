/*
 * Keeps four integer request codes, 1001 to 1004, in static fields and exposes them through
 * instance getters on one object that the static block builds at class load and stores in
 * instance.
 */
package cn.belvavio.online.constants;

public final class RequestCodes {




    public final int getTitleClickCode() {
        return titleClickCode;
    }

    private static int titleClickCode = 1001;

    public final int getContactRefreshCode() {
        return contactRefreshCode;
    }

    private static int contactRefreshCode = 1002;

    public final int getAvatarUpdateCode() {
        return avatarUpdateCode;
    }

    private static int avatarUpdateCode = 1003;

    public final int getMessageUpdateCode() {
        return messageUpdateCode;
    }

    private static int messageUpdateCode = 1004;

    private RequestCodes() {
        RequestCodes.instance = this;
        titleClickCode = 1001;
        contactRefreshCode = 1002;
        avatarUpdateCode = 1003;
    }

    public static RequestCodes instance;

    static {
        // Runs after the field initializers above, so the constructor's assignment to instance is
        // what callers read.
        new RequestCodes();
    }
}
