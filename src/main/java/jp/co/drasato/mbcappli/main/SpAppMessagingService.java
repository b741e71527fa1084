/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a new token arrives, it saves the
 * token in shared preferences. If a user ID is stored, it also posts the token and the user's
 * saved notification settings as JSON to the token endpoint on a background thread, and records
 * the send date when a response comes back. When a message arrives, it reads the "message" entry
 * and the "data" JSON payload, picks a rotating notification ID and, on Android O and later,
 * rebuilds the notification channels once. It then posts a notification that opens SplashActivity
 * with the payload URL. Messages with highlight_flg set also start
 * StrongNotificationDialogActivity when notifications are allowed.
 */
package jp.co.drasato.mbcappli.main;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リモートプッシュ通知受信サービス
 */

public class SpAppMessagingService extends FirebaseMessagingService {
	/**
	 * While true, onMessageReceived logs every key and value of each incoming data payload.
	 */
	final static boolean DEBUG = true;
	final static String TAG = "SpAppMessagingService";
	/**
	 * push_status and push_city_code are assigned in onNewToken from the same preference keys and
	 * defaults that feed the uploaded JSON.
	 */
	private String push_city_code;
	private String rcvend;
	private String rcvstart;
	private String push_status;
	private String url;
	
	@Override
	public void onNewToken(String token) {
		// The superclass runs first; the rest of the method persists the token and optionally
		// uploads it.
		super.onNewToken(token);
		Log.d(TAG, "Refreshed token: " + token);

		SharedPreferences pref = SpAppPref.getPref(this);
		
		// 前回登録したトークンと同じなら何もしない
		String oldToken = pref.getString("PUSH_TOKEN", "");
		// On first run the stored token defaults to "", so any real token passes. A repeated token
		// returns here with no upload, and the last send date is left as it was.
		if( oldToken.equals(token) ){
			return;
		}

		// トークンを内部に保存
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("PUSH_TOKEN", token);
		// commit() writes synchronously, so the new token is stored before the user check and
		// before any upload starts.
		editor.commit();
		
		// ログイン中ならアップロードする
		String usrId = pref.getString("USER_ID", "");
		// An empty USER_ID means nobody is logged in. The token stays saved locally, but nothing
		// is sent.
		if( usrId.equals("") ){
			return;
		}
		
		// プッシュ登録用のステータス、City Codeを格納しておく
		push_status = pref.getString("PUSH_STATUS", "1");
		push_city_code = pref.getString("PUSH_CITY_CODE", "46201");
	
		// 送信データを作成
		JSONObject jsonData = new JSONObject();
		// The defaults apply only to keys never written. Status is "1", city code is "46201", the
		// time is 0, and most toggles are true. PUSH_ADVISORY, PUSH_EVENING_NEWS and PUSH_KAZAN
		// default to false.
		String status = pref.getString("PUSH_STATUS", "1");
		String citycode = pref.getString("PUSH_CITY_CODE", "46201");
		String furusatocode = pref.getString("PUSH_FURUSATO_CODE", "");
		boolean pushAsaichi = pref.getBoolean("PUSH_ASAICHI", true);
		boolean asaichiSun = pref.getBoolean("ASAICHI_SUN", true);
		boolean asaichiMon = pref.getBoolean("ASAICHI_MON", true);
		boolean asaichiTue = pref.getBoolean( "ASAICHI_TUE", true);
		boolean asaichiWed = pref.getBoolean( "ASAICHI_WED", true);
		boolean asaichiThu = pref.getBoolean( "ASAICHI_THU", true);
		boolean asaichiFri = pref.getBoolean( "ASAICHI_FRI", true);
		boolean asaichiSat = pref.getBoolean( "ASAICHI_SAT", true);
		int asaichiTime = pref.getInt( "ASAICHI_TIME", 0 );
		boolean pushEruption = pref.getBoolean( "PUSH_ERUPTION", true);
		boolean eruptionArea1 = pref.getBoolean( "ERUPTION_AREA1", true);
		boolean eruptionArea2 = pref.getBoolean( "ERUPTION_AREA2", true);
		boolean eruptionArea3 = pref.getBoolean( "ERUPTION_AREA3", true);
		boolean eruptionArea4 = pref.getBoolean( "ERUPTION_AREA4", true);
		boolean eruptionArea5 = pref.getBoolean( "ERUPTION_AREA5", true);
		boolean eruptionArea6 = pref.getBoolean( "ERUPTION_AREA6", true);
		boolean eruptionArea7 = pref.getBoolean( "ERUPTION_AREA7", true);
		boolean eruptionArea8 = pref.getBoolean( "ERUPTION_AREA8", true);
		boolean volcanicPush = pref.getBoolean( "PUSH_VOLCANIC_ASH", true);
		boolean volcanicTime = pref.getBoolean( "VOLCANIC_TIME", true);
		int volcanicStartTime = pref.getInt( "VOLCANIC_START_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_START);
		int volcanicEndTime = pref.getInt( "VOLCANIC_END_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_END);
		boolean typhoonPush = pref.getBoolean( "PUSH_TYPHOON", true);
		boolean pushWeather = pref.getBoolean( "PUSH_WEATHER_WARNING", true);
		boolean pushAdvisory = pref.getBoolean("PUSH_ADVISORY", false);
		boolean pushSediment = pref.getBoolean("PUSH_SEDIMENT_DISASTER", true);
		boolean pushTornade = pref.getBoolean("PUSH_TORNADE", true);
		boolean pushEarthquake = pref.getBoolean( "PUSH_EARTHQUAKE", true);
		boolean pushTsunami = pref.getBoolean( "PUSH_TSUNAMI", true);
		boolean pushNewsFlash = pref.getBoolean( "PUSH_NEWS_FLASH", true);
		boolean pushHomu = pref.getBoolean("PUSH_EVENING_NEWS", false);
		boolean pushMunicipality = pref.getBoolean( "PUSH_MUNICIPALITY", true);
		boolean pushBangumi = pref.getBoolean( "PUSH_BANGUMI", true);
		boolean pushPreviewFilm = pref.getBoolean( "PUSH_PREVIEW", true);
		boolean pushDeals = pref.getBoolean( "PUSH_DEALS", true);
		boolean pushKazan = pref.getBoolean( "PUSH_KAZAN", false);

		// JSONObject.put replaces a key that already exists, so the asaichi keys are written twice
		// with values read from the same preferences and the last write wins.
		try {
			jsonData.put("token", token);
			jsonData.put("status", status);
			jsonData.put("citycode", citycode);
			jsonData.put("asaichi_push", pref.getBoolean("PUSH_ASAICHI", true));
			jsonData.put("asaichi_sun", pref.getBoolean("ASAICHI_SUN", true));
			jsonData.put("asaichi_mon", pref.getBoolean("ASAICHI_MON", true));
			jsonData.put("asaichi_tue", pref.getBoolean( "ASAICHI_TUE", true));
			jsonData.put("asaichi_wed", pref.getBoolean( "ASAICHI_WED", true));
			jsonData.put("asaichi_thu", pref.getBoolean( "ASAICHI_THU", true));
			jsonData.put("asaichi_fri", pref.getBoolean( "ASAICHI_FRI", true));
			jsonData.put("asaichi_sat", pref.getBoolean( "ASAICHI_SAT", true));
			jsonData.put("asaichi_time", pref.getInt( "ASAICHI_TIME", 0 ));
			
			jsonData.put("furusato_code", furusatocode);
			jsonData.put("asaichi_push", pushAsaichi);
			jsonData.put("asaichi_sun", asaichiSun);
			jsonData.put("asaichi_mon", asaichiMon);
			jsonData.put("asaichi_tue", asaichiTue);
			jsonData.put("asaichi_wed", asaichiWed);
			jsonData.put("asaichi_thu", asaichiThu);
			jsonData.put("asaichi_fri", asaichiFri);
			jsonData.put("asaichi_sat", asaichiSat);
			jsonData.put("asaichi_time", asaichiTime);
			jsonData.put("eruption_push", pushEruption);
			jsonData.put("eruption_area1", eruptionArea1);
			jsonData.put("eruption_area2", eruptionArea2);
			jsonData.put("eruption_area3", eruptionArea3);
			jsonData.put("eruption_area4", eruptionArea4);
			jsonData.put("eruption_area5", eruptionArea5);
			jsonData.put("eruption_area6", eruptionArea6);
			jsonData.put("eruption_area7", eruptionArea7);
			jsonData.put("eruption_area8", eruptionArea8);
			jsonData.put("volcanic_ash_push", volcanicPush);
			int volcanic_push_start, volcanic_push_end;
			// With VOLCANIC_TIME off, the stored window is ignored and the whole day 0 to 23 is
			// sent. For example, stored 6 and 20 still go out as 0 and 23.
			if( volcanicTime ){
				volcanic_push_start = volcanicStartTime;
				volcanic_push_end = volcanicEndTime;
			} else {
				volcanic_push_start = 0;
				volcanic_push_end = 23;
			}
			jsonData.put("volcanic_push_start", volcanic_push_start);
			jsonData.put("volcanic_push_end", volcanic_push_end);
			jsonData.put("typhoon_weather_push", typhoonPush);
			jsonData.put("weather_push", pushWeather);
			jsonData.put("chuihou_push", pushAdvisory);
			jsonData.put("sediment_push", pushSediment);
			jsonData.put("tornade_push", pushTornade);
			jsonData.put("earthquake_push", pushEarthquake);
			jsonData.put("tsunami_push", pushTsunami);
			jsonData.put("news_flash_push", pushNewsFlash);
			jsonData.put("evening_news_push", pushHomu);
			jsonData.put("municipality_push", pushMunicipality);
			jsonData.put("bangumi_oshirase_push", pushBangumi);
			jsonData.put("preview_film_push", pushPreviewFilm);
			jsonData.put("coupon_push", pushDeals);
			jsonData.put("kazan_push", pushKazan);
		} catch (JSONException e) {
			// If a put throws, the trace is printed and the keys already added are still uploaded.
			e.printStackTrace();
		}
		uploadTokenData(jsonData);
	}

	/**
	 * Reads the credentials on the calling thread into final locals so the anonymous task can
	 * capture them. It posts user_id, user_key and the JSON string as the "data" form field in
	 * UTF-8.
	 */
	private void uploadTokenData(JSONObject jsonData){
		SharedPreferences pref = SpAppPref.getPref(this);
		
		final String user_id = pref.getString("USER_ID", "");
		final String user_key = pref.getString("USER_KEY", "");
		
		AsyncTask<String,Void,String> task = new AsyncTask<String,Void,String>(){
			@Override
			protected String doInBackground(String... params) {
				HashMap<String,String> postParams = new HashMap<>();
				postParams.put("user_id", user_id);
				postParams.put("user_key", user_key);
				postParams.put("data", params[0]);
				HttpManager httpMgr = new HttpManager();
				try {
					// The value from doPost becomes the result handed to onPostExecute. An
					// IOException is logged and turned into null.
					return httpMgr.doPost(SpAppURL.TOKEN, postParams, "UTF-8");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result means the post failed. It is not retried, and the send date stays
				// unchanged.
				if(result == null){
					// エラー
				} else {
					// Any non-null response counts as success, whatever its content, and the token
					// send date is set to now.
					Log.d(TAG, result);
					
					// トークンを送信した日を保存
					FcmTokenChecker.updateTokenLastSendDateNow(SpAppMessagingService.this);
				}
			}
		};
		// The JSON is serialized here on the calling thread and reaches the task as params[0].
		// THREAD_POOL_EXECUTOR runs it in parallel instead of queuing it behind other AsyncTasks
		// on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonData.toString());
	}

	/**
	 * Builds and posts one notification per data message. The ID, title, text and URL come from
	 * the payload, the channel and defaults depend on highlight_flg, and strong messages can also
	 * open a dialog activity.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		boolean isSurvival = false;
		if(DEBUG) {
			for(Map.Entry<String, String> entry: data.entrySet()){
				Log.d(TAG, entry.getKey() + ":" + entry.getValue());
			}
		}

		Context con = getApplicationContext();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List< ActivityManager.AppTask > appTasks = activityManager.getAppTasks();
			// isSurvival is true when the app has at least one task. It stays false below Lollipop
			// and is only passed on to the dialog activity.
			isSurvival = ( appTasks.size() > 0 );
		}

		// 通知IDの処理
		// pref.getInt()でInt型取得。同じ通知IDだとかぶるので2～99で連番
		final SharedPreferences pref = SpAppPref.getPref(this);
		// Starts from 1 when nothing is stored and increments. Reaching 100 wraps to 2, so IDs
		// cycle through 2 to 99; for example, a stored 99 becomes 100 and then 2. A reused ID
		// replaces the older notification with that ID.
		int notificationId = pref.getInt("LAST_NOTIFICATION_ID", 1 );
		notificationId++;
		if(notificationId >= 100 ){
			notificationId = 2;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("LAST_NOTIFICATION_ID", notificationId);
		// The new ID is written synchronously before the notification is built.
		editor.commit();
		
		// ヘッダー、内容、URL取り出し
		String content = data.get("message");
		String title = "";
		String url = "";
		boolean isStrongNotification = false;
		try {
			// If the payload JSON is missing or cannot be parsed, the title and URL stay empty and
			// the title falls back to the app name.
			JSONObject dataObj = new JSONObject(data.containsKey("data") ? data.get("data") : "{}");
			title = JSONUtils.optString(dataObj, "title", "");
			url = JSONUtils.optString(dataObj, "url", "");
			// highlight_flg picks the strong channel, the sound defaults and the popup dialog.
			isStrongNotification = dataObj.optBoolean( "highlight_flg", false );
		} catch (JSONException e) {
		}
		
		// headerがないときにはアプリ名にする
		if( title == null || "".equals( title ) ){
			title = getString(R.string.app_name);	// getString()はメンバのContextを取り出し
		}

		// 独自のチャンネル
		final String old_strong_channel_id = getString(R.string.strong_channel_id);	// 強通知
		// Each channel has an old ID, which is deleted once, and a current ID, which is used for
		// posting.
		final String strong_channel_id = getString(R.string.strong_channel_id2);
		final String old_channel_id = getString(R.string.channel_id);
		final String channel_id = getString(R.string.channel_id2);

		if( title == null || "".equals( title ) ){
			title = getString(R.string.app_name);	// getString()はメンバのContextを取り出し
		}
		// 通知チャンネルを1回だけ作り直す
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationManager nm = getSystemService( NotificationManager.class );
			// The HAS_REMAKED_CHANNEL flag limits this to one run per install. Old channels are
			// deleted only if they exist, the current ones are created, and the flag is saved with
			// apply() on the same editor used for the notification ID.
			if( !pref.getBoolean( "HAS_REMAKED_CHANNEL", false ) ) {
				NotificationChannel createdChannel = nm.getNotificationChannel( old_strong_channel_id );
				if( createdChannel != null ){
					nm.deleteNotificationChannel( old_strong_channel_id );
				}
				// The strong channel uses default importance and the normal channel uses low
				// importance, so on O and later the channel rather than the builder decides sound
				// and popup.
				NotificationChannel channel = new NotificationChannel( strong_channel_id, getString(R.string.strong_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setShowBadge(true);
				nm.createNotificationChannel( channel );
				createdChannel = nm.getNotificationChannel( old_channel_id );
				if( createdChannel != null ){
					nm.deleteNotificationChannel( old_channel_id );
				}
				channel = new NotificationChannel( channel_id, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW );
				channel.setShowBadge(true);
				nm.createNotificationChannel( channel );
				editor.putBoolean("HAS_REMAKED_CHANNEL", true );
				editor.apply();	// commit()ではなくapply()で非同期にする
			}
		}

		// ビルダーを生成
		NotificationCompat.Builder builder;
		// Oreo以降：チャネルの指定
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// 強通知は強・弱チャネルを切り替え
			if(isStrongNotification) {
				// The channel must match one created above; otherwise the notification will not
				// appear on O and later.
				builder = new NotificationCompat.Builder(this, strong_channel_id);
			} else {
				builder = new NotificationCompat.Builder(this, channel_id);
			}
		} else {
			// Nougat以下では指定なし
			builder = new NotificationCompat.Builder(this);
		}
		// The null checks keep the title and text non-null even when the payload lacks them.
		builder.setContentTitle( title != null ? title : "" );
		builder.setContentText( content != null ? content : "" );

		//通知があったときにバイブや音で通知する設定
		builder.setDefaults( Notification.DEFAULT_ALL );

		//タッチ時に通知を削除する
		builder.setAutoCancel( true );

		//通知色
		builder.setColor( ContextCompat.getColor(getApplicationContext(), R.color.bg_ic_push ));

		builder.setSmallIcon(R.mipmap.ic_push);

		// 18文字を超える場合は全文表示スタイルにする
		if( content == null ){
			// ここはnotifyまで行っておきたい
		} else 	if( content.length() > 18 ){
			// Text longer than 18 characters gets the expandable style. A 20-character message
			// expands; an 18-character one does not.
			NotificationCompat.BigTextStyle contentStyle =
					new NotificationCompat.BigTextStyle();
			contentStyle.bigText( content );

			builder.setStyle( contentStyle );
		}

		// 通知タッチしたときのインテント設定
		// 通知クリック時に実行するActivity(インテントフラグ)設定
		Intent intent = new Intent( this, SplashActivity.class );

		// NEW_TASK is needed when starting from a service context, and CLEAR_TOP clears activities
		// above an existing SplashActivity.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// The URL goes out under "target" and is "" when the payload had none. The PendingIntent
		// below uses notificationId as its request code, so each live notification keeps its own
		// intent, and FLAG_UPDATE_CURRENT refreshes the extras when an ID is reused.
		intent.putExtra( "target", url );
		// PendingIntent.getActivityで遷移先のパラメータを設定
		builder.setContentIntent(
				PendingIntent.getActivity(
						this,
						notificationId,
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				)
		);

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
		// These setDefaults calls replace the earlier DEFAULT_ALL. Strong messages keep sound,
		// vibration and lights, while normal ones drop sound; on O and later the channel settings
		// take over.
		if( isStrongNotification ){
			// ポップアップも出す場合
			builder.setDefaults(
					Notification.DEFAULT_SOUND | // 音
					Notification.DEFAULT_VIBRATE | // バイブ
					Notification.DEFAULT_LIGHTS // ライト
			);
			boolean canNotify = false;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
				NotificationManager nm = getSystemService( NotificationManager.class );
				NotificationChannel channel = nm.getNotificationChannel( strong_channel_id );
				// On O and later this needs the strong channel to exist, app notifications to be
				// enabled and the channel importance not to be NONE. Below O, only the app-level
				// switch counts.
				canNotify = channel != null &&
						notificationManagerCompat.areNotificationsEnabled() ?
								channel.getImportance() != NotificationManager.IMPORTANCE_NONE :
								false;
			} else {
				canNotify = notificationManagerCompat.areNotificationsEnabled();
			}
			// The dialog opens only when notifications are allowed. The notification itself is
			// posted in either case, with notificationId as its ID.
			if(canNotify) {
				Intent notiIntent = new Intent( getApplicationContext(), StrongNotificationDialogActivity.class );
				notiIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				notiIntent.putExtra( "isSurvival", isSurvival );
				notiIntent.putExtra( "title", title );
				notiIntent.putExtra( "message", content );
				notiIntent.putExtra( "url", url );
				// Starting from the application context requires the NEW_TASK flag set above. The
				// dialog receives the same title, text and URL as the notification.
				getApplicationContext().startActivity( notiIntent );
			}
		} else {
			// バイブ、ライトだけ出す場合
			builder.setDefaults(
					Notification.DEFAULT_VIBRATE | // バイブ
					Notification.DEFAULT_LIGHTS // ライト
			);
		};

		// 通知を画面に表示させるためにマネージャを通す
		notificationManagerCompat.notify( notificationId, builder.build() );

	}
}
