/*
 * Static helpers shared across screens. Every image loader passes its URL through `resolveUrl`
 * before Glide, and `loadAvatar` falls back to a drawn initial when there is no URL. The rest
 * formats times and dates, maps extensions to icons, sorts messages by millisecond date strings,
 * hides the keyboard and builds random digit strings. The only shared state is one Random.
 */
package cn.belvavio.online.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.belvavio.online.common.ServerConfig;
import cn.belvavio.online.db.entity.MessageDbModel;

/**
 * 通用工具：图片加载、时间格式、地址拼接等
 */
public class CommonUtils {
    /**
     * Not seeded, so each run gives a different sequence.
     */
    private static final Random RANDOM = new Random();

    /**
     * 服务器相对路径拼上文件服务器地址；完整地址与本地文件路径原样返回
     */
    public static String resolveUrl(Context context, String path) {
        // Returned unchanged: null or empty input, anything with a scheme, absolute local paths,
        // or no configured file server. Otherwise a slash is added only when missing: "srv" +
        // "img/a.png" gives "srv/img/a.png", while "srv/" + "img/a.png" gives the same result.
        if (TextUtils.isEmpty(path) || path.contains("://") || path.startsWith("/") || TextUtils.isEmpty(ServerConfig.fileServer)) {
            return path;
        }
        String server = ServerConfig.fileServer;
        return server.endsWith("/") ? server + path : server + "/" + path;
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(resolveUrl(context, url)).into(imageView);
    }

    public static void loadCourseImage(Context context, String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Center-crop fills the whole view and trims whatever overflows.
        Glide.with(context).load(resolveUrl(context, url)).apply(RequestOptions.centerCropTransform()).into(imageView);
    }

    /**
     * 加载头像；没有地址时画一个带名字末字的圆形头像（女生粉色，其他蓝色），size 为 dp
     */
    public static void loadAvatar(Context context, String name, String sex, ImageView imageView, String url, int size) {
        if (imageView == null) {
            return;
        }
        // Clearing first cancels any pending Glide load into this view, so a late network image
        // can't replace the drawn avatar. A `sex` of "女" or "2" selects the pink circle.
        if (TextUtils.isEmpty(url)) {
            Glide.with(context).clear(imageView);
            imageView.setImageBitmap(nameAvatar(name, "女".equals(sex) || "2".equals(sex), DisplayUtil.dip2px(context, size)));
        } else {
            Glide.with(context).load(resolveUrl(context, url)).apply(RequestOptions.circleCropTransform()).into(imageView);
        }
    }

    /**
     * Draws a `px`-square bitmap: a full-size circle with the name's last character at half the
     * size in text height. Ascent is negative, so subtracting `(descent + ascent) / 2` shifts the
     * baseline down and centers the glyph vertically. The name "ab" draws "b".
     */
    private static Bitmap nameAvatar(String name, boolean female, int px) {
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(female ? Color.parseColor("#FF8FA3") : Color.parseColor("#007AFF"));
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
        if (!TextUtils.isEmpty(name)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(px / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            float y = px / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(name.substring(name.length() - 1), px / 2f, y, paint);
        }
        return bitmap;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String join(List<String> list, String separator) {
        return TextUtils.join(separator, list);
    }

    /**
     * 按文件类型（扩展名）设置图标
     */
    public static void setFileIcon(String fileType, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Case and every dot are dropped, so ".JPG" and "jpg" both match "jpg". Null becomes ""
        // and gets the default icon.
        String type = fileType == null ? "" : fileType.toLowerCase(Locale.ROOT).replace(".", "");
        int icon;
        switch (type) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp":
                icon = android.R.drawable.ic_menu_gallery;
                break;
            case "mp4": case "avi": case "mov": case "mp3": case "wav": case "amr":
                icon = android.R.drawable.ic_media_play;
                break;
            default:
                icon = android.R.drawable.ic_menu_agenda;
                break;
        }
        imageView.setImageResource(icon);
    }

    /**
     * 按时间（毫秒）从旧到新排序
     */
    public static void sortByDate(List<MessageDbModel> messages) {
        Collections.sort(messages, new Comparator<MessageDbModel>() {
            @Override
            public int compare(MessageDbModel a, MessageDbModel b) {
                // Sorts in place, oldest first. `parseLong` throws NumberFormatException for a
                // null or non-numeric date, which aborts the sort.
                return Long.compare(Long.parseLong(a.getDate()), Long.parseLong(b.getDate()));
            }
        });
    }

    /**
     * 毫秒时间转为：刚刚 / N分钟前 / N小时前 / 今年内 MM-dd HH:mm / yyyy-MM-dd HH:mm
     */
    public static String formatTimeAgo(String millis) {
        // `parseLong` throws for null or non-numeric input.
        long time = Long.parseLong(millis);
        long diff = System.currentTimeMillis() - time;
        // Integer division floors each bucket: 90 s gives "1分钟前" and 3 h 59 min gives "3小时前". A
        // future time has a negative difference and also lands on "刚刚".
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 60 * 60 * 1000L) {
            return diff / (60 * 1000L) + "分钟前";
        }
        if (diff < 24 * 60 * 60 * 1000L) {
            return diff / (60 * 60 * 1000L) + "小时前";
        }
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.CHINA);
        Date date = new Date(time);
        // The year strings of the time and of now are compared. A fresh SimpleDateFormat is built
        // per call, since instances are not thread-safe.
        String pattern = year.format(date).equals(year.format(new Date())) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * 取文字中的年、月、日三组数字，转为 yyyy-MM-dd，如 "2018年3月5日 星期一" 得 "2018-03-05"
     */
    public static String formatDate(String date) {
        // The three numbers are taken in the order they appear: "2018-3-5" gives "2018-03-05", but
        // "3/5/2018" gives "0003-05-2018". Text with fewer than three numbers is returned
        // unchanged, and a number beyond int range throws.
        Matcher m = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)").matcher(date);
        if (!m.find()) {
            return date;
        }
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    public static boolean fileExists(String path) {
        // Null or empty input returns false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view nothing happens, and a keyboard that is showing stays up.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Each digit is drawn from 0 to 9 on its own, so leading zeros occur, as in "0731". A count of
     * zero or less returns "".
     */
    public static String randomDigits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    public static int dip2px(Context context, int dp) {
        return DisplayUtil.dip2px(context, dp);
    }
}
