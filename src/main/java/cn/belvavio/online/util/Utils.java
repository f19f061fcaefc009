package cn.belvavio.online.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Utils {
    /**
     * Built once and shared; a built Gson can be used from any thread.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Reads every model field, whether or not it is marked @Expose (TimeLineCommonModel and XueXiModel are not)
     */
    public static Gson gson() {
        return GSON;
    }
}
