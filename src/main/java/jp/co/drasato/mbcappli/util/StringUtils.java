package jp.co.drasato.mbcappli.util;

/**
 * 文字列チェック・ユーティリティクラス
 *
 */
public class StringUtils {

    public static final String RADIKO_APP_PACK = "jp.radiko.Player";


    /**
     * 文字列の空チェックを行う(trim後)
     * @param str チェックする文字列
     * @return 空であれば(null,trim()の結果(length=0)がであれば)true,そうでなければfalseを返す
     */
    public static boolean isEmptyTrm(String str) {
    	return str == null || str.trim().length() == 0;
    }

    /**
     * メールアドレスのチェックを行います
     * @param mailAddress チェックするメールアドレス
     * @return 不正なメールアドレスの場合true
     */
	public static boolean isInvalidMailAddress(String mailAddress) {

		if(mailAddress.matches("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+")){
			return false;
		}
		return true;
	}

	/**
	 * 1～7まで番号を受けると対応した曜日文字列を返す
	 * @param numWeekDay 曜日番号（1=日曜日）
	 * @return　対応した曜日文字列（日 or　火 or 水 ...）
	 */
	public static String getWeekDay(int numWeekDay){
		String strWeekDay[] = {"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
		// The numbers follow Calendar.SUNDAY=1 to SATURDAY=7. Any value outside 1–7 throws
		// ArrayIndexOutOfBoundsException.
		return strWeekDay[numWeekDay-1];
	}

	/**
	 * エラー情報の変換
	 * @param e 変換する例外
	 * @return 例外クラス、メッセージ、スタックトレースを改行で連結した文字列
	 */
	public static String convertStackTrace(Exception e){
		String result = null;
		StackTraceElement[] st = e.getStackTrace();
		// Class.toString adds a prefix, e.g. "class java.io.IOException:msg".
		result = e.getClass()+":"+e.getMessage()+"\n";
		for(int i=0, il=st.length; i<il; i++){
			result += st[i].toString() +"\n";
		}
		return result;
	}
}
