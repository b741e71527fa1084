/*
 * Runs in the background to send the last seven days of step totals to the daily-step endpoint as
 * JSON, at most once per day for a logged-in user, then handles the server's reply on the UI
 * thread. doInBackground reads the user ID and the last-sent date from shared preferences, sums
 * each day's steps from the database and posts them through HttpManager.doPostJson. On a result of
 * "1", onPostExecute records today as sent and deletes step logs for the date seven days back.
 * When the server asks for details, it also starts sendDetail, a second task on the thread pool
 * that posts per-timestamp step counts. doInBackground sets mDb only after the login and date
 * checks pass, and both later steps use it only after a "1" reply, which those checks must have
 * allowed.
 */
package jp.co.drasato.mbcappli.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.drasato.mbcappli.bean.DailyStepInfo;
import jp.co.drasato.mbcappli.bean.StepInfo;
import jp.co.drasato.mbcappli.main.CustomApplication;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.SpAppURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デイリー歩数APIに接続するクラス。
 * 
 */
public class HttpTaskSendDailyStep extends AsyncTask<String, Void, String> {
	/**
	 * Returned as {"result":"-2"}, so onPostExecute parses it like a server reply and, not finding
	 * "1", does nothing.
	 */
	private static final String NOT_LOGGED_IN = "-2"; //ログインしていない
	private static final String USER_DELETED = "-4"; //ユーザが削除されている
	private static final String OTHER_DEVICE_LOGGED_IN = "-3"; //他の端末でログインした履歴がある
	
	private String text;
	/**
	 * Held weakly so the task does not keep the activity alive; both background steps read
	 * preferences through it.
	 */
	private WeakReference<Activity> parentActivityRef;
	private EnpDb mDb;
	/**
	 * Must be the CustomApplication instance, because doInBackground casts it to reach the shared
	 * model and its database.
	 */
	private Context mContext;

	public HttpTaskSendDailyStep(Context context, Activity activity) {
		mContext = context;
        parentActivityRef = new WeakReference<Activity>(activity);
    }
	
	@Override
	protected String doInBackground(String... str) {
		SharedPreferences pref = SpAppPref.getPref(parentActivityRef.get());
		String uuid = pref.getString("USER_ID", "");
		//未ログインは送らない
		if ("".equals(uuid))
			return "{\"result\":\""+ NOT_LOGGED_IN + "\"}";
		//実行日付
		String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		//今日すでに送信済みなら何もしない
		String past = pref.getString("sp.sports.step.send", "");
		// The dates are compared as yyyy-MM-dd strings, so a second run on the same local day
		// returns null and onPostExecute skips everything.
		if (currentDate.equals(past)) return null;
		
		List<DailyStepInfo> dailyStepsInfo = new ArrayList<DailyStepInfo>();

		Calendar cal = Calendar.getInstance();
		((CustomApplication)mContext).getModel().initDB();
		mDb = ((CustomApplication)mContext).getModel().mDb;
		// Starts from yesterday, so today's partial count is never sent.
		cal.add(Calendar.DATE, -1);
		
		long totalStep;
		int year, month, day;
		//7日分のデータを取ります
		for (int i = 0; i < 7; i++) {
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DATE);
			// Each day's date is read before stepping back, so a run on day D covers D-1 down to
			// D-7.
			cal.add(Calendar.DATE, -1);
		
			//合計歩数をDBから取ってきます
			totalStep = mDb.sumTotalStepSpan(year, month, day, 0, 0, 0, year, month, day, 23, 59, 59);
			
			//日付、歩数を格納（文字列はAPIの仕様に合わせたフォーマット）
			String date = String.format(Locale.US, "%04d%02d%02d", year, month, day);
			dailyStepsInfo.add(new DailyStepInfo(date, totalStep));
		}
		String jsondata = createJsonFromDailyStep(uuid, dailyStepsInfo);
		HttpManager httpManager = new HttpManager();
		String result = null;
		try {
			// An IOException is ignored and leaves result null; the sent date is then not stored,
			// so the next run tries again.
			result = httpManager.doPostJson(SpAppURL.URL_SEND_STEP_COUNT, jsondata, "UTF-8");
		} catch (IOException e) {
		}
		return result;
	}

	@Override
    protected void onPostExecute(final String result) {
        if(result != null){
        	//デフォ値
        	String resultCode = "-1";
        	String isNeedDetail = "";
        	int detailLogDays = 0;
        	try {
				JSONObject jdata = null;
				// A malformed reply or a missing key lands in the catch and resets the code to -1,
				// so nothing is stored or deleted.
				jdata = new JSONObject(result);
				resultCode = jdata.getString("result");
				if ("1".equals(resultCode)) {
					//処理に成功したか
					isNeedDetail = jdata.getString("isNeedDetail");
					//詳細ログの送信が必要か
					if ("1".equals(isNeedDetail)) {
						detailLogDays = jdata.getInt("detailLogDays");
						//分ごとのログ送信が必要な日付数を取得
					}
				}
        	} catch (JSONException e) {
		        e.printStackTrace();
		        resultCode = "-1";
			}
			if ("1".equals(resultCode)) {
				//正常終了
				//本日日付
				SharedPreferences.Editor prefEditor = SpAppPref.getPref(CustomApplication.getInstance()).edit();
				String curdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				// Stored only on success, which is what makes doInBackground skip any later run on
				// the same day.
				prefEditor.putString("sp.sports.step.send", curdate);
				//7日前のログを削除
				Calendar cal = Calendar.getInstance();
				// Seven days back is the oldest day just sent; its year, 1-based month and day are
				// passed to deleteSmartStepLog.
				cal.add(Calendar.DATE, -7);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DATE);
				mDb.deleteSmartStepLog(year, month, day);
				prefEditor.apply();
				if ("1".equals(isNeedDetail)) {
					//分ごとのログの送信が必要
					sendDetail(detailLogDays);
				}
			}
		}
    }

	/**
	 * Builds {"uuid":…, "daily_steps":{"yyyyMMdd":count,…}}. A repeated date overwrites the
	 * earlier entry, and a JSONException yields an empty string, which doPostJson sends as no
	 * body.
	 */
	public static String createJsonFromDailyStep(String uuid, List<DailyStepInfo> dailyStepsInfo) {
		try {
			JSONObject json = new JSONObject();
			JSONObject dailySteps = new JSONObject();
			for(DailyStepInfo dInfo: dailyStepsInfo) {
				dailySteps.put(dInfo.date, dInfo.count);
			}
			json.put("uuid", uuid);
			json.put("daily_steps", dailySteps);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String createDetailJsonFromDailyStep(String uuid, ArrayList<StepInfo> dailyStepsInfo) {
		try {
			JSONObject json = new JSONObject();
			JSONObject dailySteps = new JSONObject();
			for(StepInfo dInfo: dailyStepsInfo) {
				// Keys are the timestamps as strings; when a timestamp repeats, only the last
				// count is kept.
				dailySteps.put(String.valueOf(dInfo.timestamp), dInfo.stepcount);
			}
			json.put("uuid", uuid);
			json.put("daily_steps", dailySteps);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	private void sendDetail(final int detailLogDays) {
		//分ごとのログを送信
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Calendar cal = Calendar.getInstance();
				// Steps back detailLogDays days (3 means three days ago) and passes that date with
				// time 0, 0, 0 to getTodayStep.
				cal.add(Calendar.DATE, -detailLogDays);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DATE);
				ArrayList<StepInfo> todayInfo = mDb.getTodayStep(year, month, day, 0, 0, 0);
				//UUID取得
				SharedPreferences pref = SpAppPref.getPref(parentActivityRef.get());
				String uuid = pref.getString("USER_ID", "");
				//Jsonデータ作成
				String jsondata = createDetailJsonFromDailyStep(uuid, todayInfo);
				HttpManager httpManager = new HttpManager();
				String result = null;
				//送信
				try {
					result = httpManager.doPostJson(SpAppURL.URL_SEND_DETAIL_STEP_COUNT, jsondata, "UTF-8");
				} catch (IOException e) {
				}
				// The result is discarded because onPostExecute below is empty, so this task does
				// not retry a failed detail send.
				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//AsyncTaskの並列処理
	}
}
