package jp.co.drasato.mbcappli.util;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * JSONオブジェクト内のキーに対する値を取得します。
     * 値にnullが格納されていた場合はnullを返します。
     * @param jsonObj JSONオブジェクト
     * @param key キー
     * @return キーに対する値
     */
    public static String optString(JSONObject jsonObj, String key) {
        // isNull is true for a missing key and for JSON null alike. Checking first keeps a JSON
        // null from coming back as the text "null".
        if (!jsonObj.isNull(key)) {
            return jsonObj.optString(key);
        } else {
            return null;
        }
    }

    /**
     * JSONオブジェクト内のキーに対する値を取得します。
     * 値にnullが格納されていた場合、またはキーに対する値が存在しない場合はデフォルト値を返します。
     * @param jsonObj JSONオブジェクト
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値
     */
    public static String optString(JSONObject jsonObj, String key, String defaultValue) {
        if (!jsonObj.isNull(key)) {
            // The key is present and non-null here, so defaultValue only matters if optString
            // cannot read it.
            return jsonObj.optString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }
}
