package cn.belvavio.online.constants;

public final class RequestCodes {




    public final int getCodeOne() {
        return codeOne;
    }

    private static int codeOne = 1001;

    public final int getCodeTwo() {
        return codeTwo;
    }

    private static int codeTwo = 1002;

    public final int getCodeThree() {
        return codeThree;
    }

    private static int codeThree = 1003;

    public final int getMessageUpdateCode() {
        return messageUpdateCode;
    }

    private static int messageUpdateCode = 1004;

    private RequestCodes() {
        RequestCodes.instance = this;
        codeOne = 1001;
        codeTwo = 1002;
        codeThree = 1003;
    }

    public static RequestCodes instance;

    static {
        final RequestCodes instance = new RequestCodes();
    }
}
