package cn.belvavio.online.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Utils {
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * 模型字段以 @Expose 标注，只读写这些字段
     */
    public static Gson gson() {
        return GSON;
    }
}
