/*
 * Wraps an android.util Pair of two strings so a spinner item carries a key apart from its shown
 * text.
 */
package jp.co.drasato.mbcappli.adapter;

import android.util.Pair;

//スピナー拡張時、「IDと」「表記」の別にするために作成する拡張クラス
public class KeyValuePair extends Pair<String,String>{
    public KeyValuePair(String key,String value){
        super(key,value);
    }

    public String getKey(){
        return first;
    }

    public String getValue(){
        return second;
    }
}
