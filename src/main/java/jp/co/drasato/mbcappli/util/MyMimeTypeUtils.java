/*
 * Holds two read-only lookup tables from MIME type to file extension, one for images and one for
 * video. Each is filled once in a static block and then wrapped so that callers cannot change it.
 * Lookups match the exact key string, so a type with parameters or different letter case finds
 * nothing.
 */
package jp.co.drasato.mbcappli.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MyMimeTypeUtils {

    /** 画像のMIMEタイプと拡張子のMap マッチング:MIMEタイプ -> 拡張子 */
    public static final Map IMAGE_MAP;

    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("image/bmp", "bmp");
        aMap.put("image/gif", "gif");
        aMap.put("image/vnd.microsoft.icon", "ico");
        aMap.put("image/jpeg", "jpg");
        aMap.put("image/png", "png");
        aMap.put("image/svg+xml", "svg");
        aMap.put("image/tiff", "tif");
        aMap.put("image/webp", "webp");

        // The map is declared raw, so a lookup returns Object and the caller must cast it to
        // String.
        IMAGE_MAP = Collections.unmodifiableMap(aMap);
    }

    /** 動画のMIMEタイプと拡張子のMap マッチング:MIMEタイプ -> 拡張子 */
    public static final Map VIDEO_MAP;

    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("video/x-msvideo", "avi");
        aMap.put("video/mpeg", "mpeg");
        aMap.put("video/ogg", "ogv");
        aMap.put("video/mp2t", "ts");
        aMap.put("video/webm", "webm");
        aMap.put("video/3gpp", "3gp");
        aMap.put("video/3gpp2", "3g2");
        aMap.put("application/x-shockwave-flash", "swf");
        aMap.put("video/mp4", "mp4");
        aMap.put("video/quicktime", "mov");

        VIDEO_MAP = Collections.unmodifiableMap(aMap);
    }

}
