/*
 * Builds a home screen with a news list, a weather panel, an oshirase banner and an osusume block,
 * each filled from a JSON response fetched on the AsyncTask thread pool. selectedFragment drives
 * loading: it starts the news, osusume and oshirase requests together, then the weather request,
 * and skips news or weather when that part has loaded and its fetch time stored in shared
 * preferences is under a minute old. The news and weather loaders share a loading overlay. Each
 * sets its requesting flag, and a response that arrives while the other flag is clear starts the
 * fade-out. onCreateView must run before selectedFragment, because the loaders touch the overlay
 * views without checking them.
 */
package jp.co.drasato.mbcappli.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.drasato.mbcappli.R;
import jp.co.drasato.mbcappli.bean.NewsData;
import jp.co.drasato.mbcappli.main.AppModel;
import jp.co.drasato.mbcappli.main.CustomApplication;
import jp.co.drasato.mbcappli.main.MainActivity;
import jp.co.drasato.mbcappli.main.SpAppPref;
import jp.co.drasato.mbcappli.main.WebViewActivity;
import jp.co.drasato.mbcappli.main.SpAppURL;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.ImageManager;
import jp.co.drasato.mbcappli.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainActivity, because the oshirase banner and the emergency button
 * cast getActivity() to it to call tryOpen.
 */
public class TopMainFragment extends Fragment
{
	/**
	 * The news parser reads exactly this many entries, starting at index 0 of the response array.
	 */
	final static int MAX_NEWS_LEN = 5;

	private final String TAG = "TopMain";

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Set only after a non-null response, so a failed fetch leaves it false and the next selection
	 * retries.
	 */
	private Boolean hasLoadedNews = false;
	private Boolean hasLoadedWeather = false;
	/**
	 * Set when a request starts and cleared first thing in its onPostExecute. The other loader
	 * reads it to decide whether to fade the shared overlay.
	 */
	private Boolean requestingNews = false;
	private Boolean requestingWeather = false;

	/**
	 * Assigned in onCreateView. The loaders show this view again each time a request starts.
	 */
	ImageView loadingImage;

	/**
	 * The overlay behind the loading image. Its alpha is reset to 1 on each request so the
	 * fade-out animation can run again.
	 */
	LinearLayout loadingBg;

	/**
	 * Truncates toward zero after scaling by the display density. For example, 5 dp gives 10 px at
	 * density 2.0, and 7 px at density 1.5 (7.5 cut down).
	 */
	public int dp2px(float dp, Context context)
	{
		return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics() );
	}
	
	@Override
	public void onAttach(Context context){
		super.onAttach(context);

		// Taken at attach time so that click listeners built later can log events through this
		// instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A new view is empty, so the next selection fetches news and weather again.
		hasLoadedNews = false;
		hasLoadedWeather = false;
		View view = inflater.inflate(R.layout.fragment_top_main, null);

		Button openNews = view.findViewById(R.id.homeTopNewsBottomButton);
		openNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				// The event is logged before the in-app browser opens on the fixed news page.
				mFirebaseAnalytics.logEvent("mbc_news_top_button", new Bundle());
				intent.putExtra("url", SpAppURL.NEWS);
				startActivity(intent);
			}
		});

		loadingImage = view.findViewById(R.id.loading_img);
		// Glide's drawable target lets the raw loading resource play as an animation instead of a
		// still frame.
		GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(loadingImage);
		Glide.with(getActivity()).load(R.raw.loading2).into(target);

		loadingBg = view.findViewById(R.id.loading_bg);

		return view;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);

	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void setMinimumDisp(){
	}
	
	/**
	 * Call this after onCreateView. It returns silently when the fragment has no activity.
	 */
	public void selectedFragment(){
		FragmentActivity activity = getActivity();
		if( activity == null ){
			return;
		}

		SharedPreferences pref = SpAppPref.getPref( activity );

		if( hasLoadedNews ){
			// A stored time of 0 means no news fetch has been recorded. On this branch that case
			// triggers no reload.
			Long mbc1lasttime = pref.getLong("GetTopLeftNewsDate" ,0 );
			if(mbc1lasttime != 0){
				Date date = new Date(mbc1lasttime);
				Calendar cal=Calendar.getInstance();
				cal.setTime(new Date());
				// The cutoff is one minute ago. If the last fetch was at 10:00:30 and this runs at
				// 10:01:00, the cutoff is 10:00:00, the fetch is not before it, and nothing
				// reloads. Running at 10:01:45 gives a cutoff of 10:00:45, so the fetch is older
				// and the three loaders run.
				cal.add(Calendar.MINUTE , -1 );
				if( !date.before(cal.getTime()) ){
				}else{
					// Osusume and oshirase are refreshed on the news schedule. They have no
					// timestamp of their own.
					loadMainNews();
					loadOsusume();
					loadOshirase();
				}
			}
		}else{
			loadMainNews();
			loadOsusume();
			loadOshirase();
		}

		// Unlike news, weather also reloads when it is marked loaded but no fetch time is stored.
		if( hasLoadedWeather ){
			Long mbc1lasttime = pref.getLong("GetTopRightWeatherDate" ,0 );
			if(mbc1lasttime != 0){
				Date date = new Date(mbc1lasttime);
				Calendar cal=Calendar.getInstance();
				cal.setTime(new Date());
				cal.add(Calendar.MINUTE , -1 );
				if( !date.before(cal.getTime()) ){
				}else{
					loadMainWeather();
				}
			}else{
				loadMainWeather();
			}
		}else{
			loadMainWeather();
		}
	}

	/**
	 * A failed GET returns null. onPostExecute hides the banner when the response is null, when it
	 * is an empty JSON object, or when any of id, title, link_url or img_url is missing, because
	 * getInt and getString throw JSONException.
	 */
	private void loadOshirase(){
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... v ){
				HttpManager httpManager = new HttpManager();

				String res;
				try {
					res = httpManager.doGet(SpAppURL.APP_TOP_OSHIRASE);
				}catch(IOException e){
					Log.e(TAG, e.getMessage(), e);
					res = null;
				}

				return res;
			}

			@Override
			protected void onPostExecute( String res ){
				View view = getView();
				MainActivity activity = (MainActivity)getActivity();
				// The view may have been destroyed while the request ran. In that case nothing is
				// touched.
				if( activity == null || view == null ){
					return;
				}

				View oshiraseLayout = view.findViewById( R.id.top_oshirase );

				if( res == null ){
					oshiraseLayout.setVisibility( View.GONE );
					return;
				}

				try{
					JSONObject json = new JSONObject( res );

					// An empty object "{}" means there is no current notice.
					if( json.length() == 0 ){
						oshiraseLayout.setVisibility( View.GONE );
						return;
					}

					final int oshiraseId = json.getInt( "id" );
					String title = json.getString( "title" );
					final String oshiraseLinkUrl = json.getString( "link_url" );
					String imgUrl = json.getString( "img_url" );

					// The banner becomes visible only after all four required fields have been
					// read without error.
					oshiraseLayout.setVisibility( View.VISIBLE );

					oshiraseLayout.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick( View v ){
							Bundle params = new Bundle();
							// The numeric id is logged as a string, next to the link the user
							// opened.
							params.putString( "id", String.valueOf( oshiraseId ) );
							params.putString( "url", oshiraseLinkUrl );
							mFirebaseAnalytics.logEvent( "mbc_top_oshirase", params );
							activity.tryOpen( oshiraseLinkUrl );
						}
					} );

					ImageView imageView = view.findViewById( R.id.top_oshirase_image );
					// An empty img_url hides the image view instead of starting a download.
					if( !"".equals(imgUrl) ){
						ImageManager task = new ImageManager( imageView );
						task.execute( imgUrl );

						imageView.setVisibility( View.VISIBLE );
					}else{
						imageView.setVisibility( View.GONE );
					}

					TextView titleText = view.findViewById( R.id.top_oshirase_title );
					titleText.setText( title );

				}catch( JSONException e ){
					oshiraseLayout.setVisibility( View.GONE );
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Every field is read with optString and a default, so missing keys do not throw. A null
	 * response or malformed JSON leaves whatever the block showed before.
	 */
	private void loadOsusume(){
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground( Void... v )
			{
				HttpManager httpManager = new HttpManager();
				String res;
				try {
					res = httpManager.doGet(SpAppURL.APP_TOP_OSUSUME);
				}catch(IOException e){
					Log.e(TAG, e.getMessage(), e);
					res = null;
				}
				return res;
			}

			@Override
			protected void onPostExecute( String res )
			{
				View view = getView();
				if( res == null || getActivity() == null || view == null ){
					return;
				}

				try{
					JSONObject json = new JSONObject( res );
					TextView textView;
					textView = view.findViewById( R.id.homeOsusumeIconText );
					// When the response has no button_text, a built-in default label is used.
					textView.setText( json.optString( "button_text", "おすすめ" ) );
					final String iconUrl= json.optString( "button_link" );
					textView.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick( View view ){
							Bundle params = new Bundle();
							params.putString( "url", iconUrl );
							mFirebaseAnalytics.logEvent( "mbc_osusume_icon", params );

							// Links that AppModel.isMbcDomain accepts open inside WebViewActivity.
							// Any other link goes to an external app via ACTION_VIEW, through
							// startActivitySafely, so a missing handler is only logged.
							if( AppModel.isMbcDomain( iconUrl ) ){
								Intent intent = new Intent( getActivity(), WebViewActivity.class );
								intent.putExtra( "url", iconUrl );
								startActivity( intent );
							}else{
								Uri uri = Uri.parse( iconUrl );
								Intent intent = new Intent( Intent.ACTION_VIEW, uri );
								startActivitySafely(  intent );
							}
						}
					} );

					ImageView imageView = view.findViewById( R.id.homeOsusumeImageView );
					ImageManager task = new ImageManager( imageView );
					task.execute( json.optString( "icon_url", "" ) );

					textView = view.findViewById( R.id.homeOsusumeText );
					textView.setText( json.optString( "p_title", "" ) );
					final String url = json.optString( "p_link" );
					textView.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick( View view ){
							Bundle params = new Bundle();
							params.putString( "url", url );
							mFirebaseAnalytics.logEvent( "mbc_osusume_link", params );

							// The same in-app versus external routing as the icon text, driven by
							// p_link.
							if( AppModel.isMbcDomain( url ) ){
								Intent intent = new Intent( getActivity(), WebViewActivity.class );
								intent.putExtra( "url", url );
								startActivity( intent );
							}else{
								Uri uri = Uri.parse( url );
								Intent intent = new Intent( Intent.ACTION_VIEW, uri );
								startActivitySafely(  intent );
							}
						}
					} );

					textView = view.findViewById( R.id.homeOsusumeSubTitle );
					textView.setText( json.optString( "sub_title", "" ) );
				}catch( JSONException e ){}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	/**
	 * The overlay is shown before the request starts. onPostExecute later hides it, subject to the
	 * weather flag.
	 */
	private void loadMainNews(){

		loadingBg.setAlpha(1);
		loadingImage.setVisibility(View.VISIBLE);

		requestingNews = true;

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... v)
			{
				HttpManager httpManager = new HttpManager();

				String res;
				try {
					res = httpManager.doGet(SpAppURL.TOP_PAGE_NEWS_JSON_DATA);
				}catch(IOException e){
					Log.e(TAG, e.getMessage(), e);
					res = null;
				}

				return res;
			}

			@Override
			protected void onPostExecute( String res )
			{
				// Cleared before the view checks, so that a weather response arriving later can
				// still fade the overlay even if this view is gone.
				requestingNews = false;

				if( getActivity() == null || getView() == null ){
					return;
				}

				// If news finishes while weather is still requesting, no fade happens here. When
				// weather finishes, it sees requestingNews is false and starts the fade.
				if( !requestingWeather ){
					Animation anim = AnimationUtils.loadAnimation(CustomApplication.getInstance(), R.anim.loading_fade_out);
					loadingBg.startAnimation(anim);
				}

				if( res == null  ){
					return;
				}

				// Only a non-null response marks news as loaded and records the fetch time that
				// selectedFragment compares against.
				hasLoadedNews = true;

				Date nowdate = new Date();
				SharedPreferences.Editor editor = SpAppPref.getPref(getActivity()).edit();
				editor.putLong("GetTopLeftNewsDate", nowdate.getTime());
				editor.apply();

				List<NewsData> newsList = new ArrayList();

				try
				{
					// Entries with an empty title are skipped. A JSONException stops the loop, but
					// entries already collected are kept and still rendered below.
					JSONArray jsonArray = new JSONArray(res);

					for(int i = 0; i < MAX_NEWS_LEN; ++i){
						NewsData data = new NewsData();
						JSONObject item = jsonArray.getJSONObject(i);

						// getString requires all three keys. A missing one throws and ends parsing
						// at this entry.
						String title = item.getString("title");
						String link = item.getString("link_url");
						String pubdate = item.getString("datetime");
						if( !"".equals(title) ){
							data.setTitle(title);
							data.setLink(link);
							data.setPubDate(pubdate);

							newsList.add(data);
						}
					}

				}catch(JSONException e){
					Log.e(TAG, e.getMessage(), e);
				}

				int newsColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.txt_news);
				LinearLayout layout = getView().findViewById(R.id.ll_mbc_news);
				// Old rows are removed first, so repeated loads replace the list instead of
				// appending to it.
				layout.removeAllViews();

				for(int i = 0, num = newsList.size(); i < num; ++i){
					NewsData data = newsList.get(i);
					final String url = data.getLink();
					TextView textView = new TextView(getActivity());
					// These padding values are raw pixels, not dp.
					textView.setPadding(4, 10, 4, 20);

					String text = data.getTitle();

					if( text != null){
						// 全角空白も除去
						text = text.replaceAll("^[\\s　]*","").replaceAll("[\\s　]*$","");

						String time = "";

						// Input must match "yyyy.MM.dd HH:mm", and only the hour and minute are
						// shown. If parsing fails, time stays empty and the row ends in "[]".
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm", java.util.Locale.ENGLISH);
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						try
						{
							Date newsDate = fmt.parse(data.getPubDate());
							time = format.format(newsDate);
						}catch(java.text.ParseException e)
						{
							e.printStackTrace();
						}

						// Each row shows the title, then the time in brackets on its own line.
						textView.setText(text+"\n"+"["+time+"]");
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						textView.setTextColor(newsColor);
					}else{
						continue;
					}
					// Each row keeps its own link in the final url captured above.
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							Bundle params = new Bundle();
							mFirebaseAnalytics.logEvent("mbc_news_top", params);

							Intent intent = new Intent(getActivity(), WebViewActivity.class);
							intent.putExtra("url" , url);
							startActivity(intent);
						}
					});

					layout.addView(textView);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The background step returns null when the fragment has no activity. A null result skips all
	 * updates except clearing the flag and the overlay fade.
	 */
	private void loadMainWeather(){

		requestingWeather = true;

		loadingBg.setAlpha(1);
		loadingImage.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... v)
			{
				if( getActivity() == null ){
					return null;
				}

				HttpManager httpManager = new HttpManager();

				// Stays null if doGet throws IOException, which onPostExecute treats as a failed
				// fetch.
				String res = null;
				try {
					// When no city is stored, the default code is used.
					String cityCode = SpAppPref.getPref( getActivity() ).getString("PUSH_CITY_CODE", "46201");

					// citycodeが 00000 または 00001 の場合は既定の地域の天気を表示
					if( "00000".equals( cityCode ) || "00001".equals( cityCode ) ){
						cityCode = "46201";
					}

					// The city code is appended directly to the weather endpoint.
					String url = SpAppURL.TOP_PAGE_WEATHER_JSON_DATA + cityCode;
					res = httpManager.doGet(url);

				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return res;
			}

			@Override
			protected void onPostExecute( String res )
			{
				requestingWeather = false;

				// The fragment may have detached, or its view gone, during the request. The loading
				// flag is still cleared above so the other loader can fade the overlay.
				if( getActivity() == null || getView() == null ){
					return;
				}

				// Mirrors the news loader: the overlay fades only when news is not still loading.
				if( !requestingNews ){
					Animation anim = AnimationUtils.loadAnimation(CustomApplication.getInstance(), R.anim.loading_fade_out);
					loadingBg.startAnimation(anim);
				}

				if( res == null  ){
					return;
				}

				// Only a successful response records the weather fetch time read by
				// selectedFragment.
				hasLoadedWeather = true;

				Date nowdate = new Date();
				SharedPreferences.Editor editor = SpAppPref.getPref(getActivity()).edit();
				editor.putLong("GetTopRightWeatherDate", nowdate.getTime());
				editor.apply();

				View view = getView();

				// The code is re-read with the same substitution, so the label and the tap link
				// use the same code the request used, as long as the preference has not changed in
				// between.
				String citycode = SpAppPref.getPref(getActivity()).getString("PUSH_CITY_CODE", "46201");
				if( "00000".equals( citycode ) ||
					"00001".equals( citycode ) ){
					citycode = "46201";
				}

				try
				{
					JSONObject json = new JSONObject(res);

					// Each city entry pairs a code at index 0 with a display name at index 1. If
					// no entry matches, the city label keeps its previous text.
					ArrayList<String[]> city_list = ((CustomApplication)getActivity().getApplicationContext()).getModel().getCityList("46");

					if( city_list != null ){
						for( int i = 0 ; i < city_list.size() ; ++i){
							String[] data = city_list.get(i);
							if( data[0].equals(citycode) ){
								((TextView)view.findViewById(R.id.tv_w_city)).setText(data[1]);
								break;
							}
						}
					}

					// create_time uses the "yyyyMMddHHmm" pattern, and only the hour and minute
					// are shown. A value ending in 1530 displays as 15:30. If parsing fails, the
					// time prefix stays empty.
					String create_time = json.optString( "create_time" , "");
					SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm", java.util.Locale.ENGLISH);
					SimpleDateFormat format = new SimpleDateFormat("HH:mm"); // 日：dd、時：HH、分：mm
					String dispTime="";

					if( create_time != ""){
						try
						{
							Date newsDate = fmt.parse(create_time);
							dispTime = format.format(newsDate);
						}catch(java.text.ParseException e)
						{
							e.printStackTrace();
						}
					}

					((TextView)view.findViewById(R.id.tv_w_temperature)).setText( dispTime + " 現在　" + json.optString( "temp_now" , "--℃" ) );
					// These hours choose day or night icons. When a key is absent, the default 9
					// counts as daytime.
					int time_1 = json.optInt( "time_1" , 9 );
					int time_2 = json.optInt( "time_2" , 9 );
					int time_3 = json.optInt( "time_3" , 9 );
					int time_4 = json.optInt( "time_4" , 9 );

					((TextView)view.findViewById(R.id.tv_w_time_1)).setText( JSONUtils.optString( json , "time_1" ,""));
					((TextView)view.findViewById(R.id.tv_w_time_2)).setText( JSONUtils.optString( json , "time_2" ,""));
					((TextView)view.findViewById(R.id.tv_w_time_3)).setText( JSONUtils.optString( json , "time_3" ,""));
					((TextView)view.findViewById(R.id.tv_w_time_4)).setText( JSONUtils.optString( json , "time_4" ,""));
					((TextView)view.findViewById(R.id.tv_w_temp_1)).setText( JSONUtils.optString( json , "temp_1" ,""));
					((TextView)view.findViewById(R.id.tv_w_temp_2)).setText( JSONUtils.optString( json , "temp_2" ,""));
					((TextView)view.findViewById(R.id.tv_w_temp_3)).setText( JSONUtils.optString( json , "temp_3" ,""));
					((TextView)view.findViewById(R.id.tv_w_temp_4)).setText( JSONUtils.optString( json , "temp_4" ,""));

					String[] point = new String[4];

					point[0] = json.optString( "point_1" );
					point[1] = json.optString( "point_2" );
					point[2] = json.optString( "point_3" );
					point[3] = json.optString( "point_4" );

					if( point[0]  != null ){
						// Night means outside hours 4 to 17. Hour 3 and hour 18 are night, while
						// hour 4 and hour 17 are day.
						boolean isNight = (time_1 > 3 && 18 > time_1)?false:true;

						// For point "01" at night, the code looks up w_m01 first and falls back to
						// w_01. By day both names are w_01.
						String resName = "w_" + point[0];
						String night_resName = "w_" + (isNight?"m":"") + point[0];
						
						int nightId = getResources().getIdentifier(night_resName, "drawable", getActivity().getPackageName());
						int id;
						// getIdentifier returns 0 when no drawable has that name, which triggers
						// the fallback to the plain name.
						if( nightId != 0 ){ 
							id = nightId;
						}else{
							id = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
						}
						((ImageView)view.findViewById(R.id.iv_w_weather_1)).setImageResource(id);
					}else{
						((ImageView)view.findViewById(R.id.iv_w_weather_1)).setImageDrawable(null);
					}

					if( point[1]  != null ){
						boolean isNight = (time_2 > 3 && 18 > time_2)?false:true;

						String resName = "w_" + point[1];
						String night_resName = "w_" + (isNight?"m":"") + point[1];
						
						int nightId = getResources().getIdentifier(night_resName, "drawable", getActivity().getPackageName());
						int id;
						if( nightId != 0 ){
							id = nightId;
						}else{
							id = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
						}

						((ImageView)view.findViewById(R.id.iv_w_weather_2)).setImageResource(id);
					}else{
						((ImageView)view.findViewById(R.id.iv_w_weather_2)).setImageDrawable(null);
					}

					if( point[2]  != null ){
						boolean isNight = (time_3 > 3 && 18 > time_3)?false:true;

						String resName = "w_" + point[2];
						String night_resName = "w_" + (isNight?"m":"") + point[2];
						
						int nightId = getResources().getIdentifier(night_resName, "drawable", getActivity().getPackageName());
						int id;
						if( nightId != 0 ){
							id = nightId;
						}else{
							id = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
						}

						((ImageView)view.findViewById(R.id.iv_w_weather_3)).setImageResource(id);
					}else{
						((ImageView)view.findViewById(R.id.iv_w_weather_3)).setImageDrawable(null);
					}

					if( point[3]  != null ){
						boolean isNight = (time_4 > 3 && 18 > time_4)?false:true;

						String resName = "w_" + point[3];
						String night_resName = "w_" + (isNight?"m":"") + point[3];
						
						int nightId = getResources().getIdentifier(night_resName, "drawable", getActivity().getPackageName());
						int id;
						if( nightId != 0 ){
							id = nightId;
						}else{
							id = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
						}

						((ImageView)view.findViewById(R.id.iv_w_weather_4)).setImageResource(id);
					}else{
						((ImageView)view.findViewById(R.id.iv_w_weather_4)).setImageDrawable(null);
					}

					// The radar path from the response is appended to a fixed base address and
					// loaded into iv_radar.
					String radarUrl = json.optString( "radar_material_path" );
					if( radarUrl != null ){
						ImageManager task = new ImageManager(view.findViewById(R.id.iv_radar));
						task.execute("https://www.station.example" + radarUrl);
					}

					// A final copy lets the click listener below capture the substituted city
					// code.
					final String mPushCityCode = citycode;

					String isSpecial = json.optString( "is_special" );
					String isWarning = json.optString( "is_warning" );
					// 警報発表、特別警報発表の時のメッセージ
					LinearLayout link = view.findViewById(R.id.btn_weather);
					TextView state = view.findViewById(R.id.tv_w_state);
					// A special warning takes precedence over a plain warning. Both hide the
					// emergency button.
					if( isSpecial.equals("1") ){
						state.setText(" "+"特別警報発表"+" ");
						state.setTextColor(Color.rgb(200, 0, 255));
						state.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.state_special_frame , null));
						state.setVisibility(View.VISIBLE);

						view.findViewById(R.id.btn_emerge).setVisibility(View.GONE);
					}else if( isWarning.equals("1") ){
						state.setText(" "+"警報発表"+" ");
						state.setTextColor(Color.rgb(255, 40, 0));
						state.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.state_warning_frame , null));
						state.setVisibility(View.VISIBLE);

						view.findViewById(R.id.btn_emerge).setVisibility(View.GONE);
					}else{
						// The state view must be GONE before switchEmergeBtn runs, because that
						// method returns early while the state view is visible.
						state.setText("");
						state.setBackground(null);
						state.setVisibility(View.GONE);

						String emerge_json = json.optString( "emerge_btn_info", "[]");
						switchEmergeBtn( emerge_json );
					}
					// Tapping the panel opens the weather page for the same city code that was
					// shown.
					link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							Bundle params = new Bundle();
							mFirebaseAnalytics.logEvent("mbc_weather_top", params);

							Intent intent = new Intent(getActivity(), WebViewActivity.class);
							// The city code is appended to the weather page URL, matching how the
							// request URL was built.
							intent.putExtra("url" , SpAppURL.WEATHER_TOP + mPushCityCode);
							startActivity(intent);
						}
					});

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/*************************************************************************************************************
	 * emerge_btn_info の切り替え
	 * @param jsonStr emerge_btn_info の json文字列
	 *************************************************************************************************************/
	void switchEmergeBtn( String jsonStr ){
		// This runs only from loadMainWeather's onPostExecute. The button is hidden first, so
		// every early return leaves it hidden.
		final View view = getView();
		if( view == null ){
			return;
		}

		view.findViewById( R.id.btn_emerge ).setVisibility(View.GONE);

		// A visible warning state means a warning message is showing, and the emergency button
		// must stay hidden.
		if( view.findViewById( R.id.tv_w_state ).getVisibility() == View.VISIBLE ){
			return;
		}

		// "[]" is the default passed when the response has no emerge_btn_info. It means no button.
		if( "[]".equals( jsonStr ) ){
			return;
		}

		try{
			JSONObject json = new JSONObject( jsonStr );

			String btnText = json.optString( "btn_text", "" );
			// When the response omits colors, white text on the default background color is used.
			String btnTextColor = json.optString( "btn_color", "#ffffff");
			String btnBackgroundColor = json.optString( "btn_bg_color", "#1868a6");
			final String linkURL = json.optString( "link_url", "" );

			Button btn = view.findViewById( R.id.btn_emerge );

			btn.setText( btnText );
			btn.setTextColor( Color.parseColor(btnTextColor) );

			GradientDrawable drawable = new GradientDrawable();
			// Corners are 5 dp, converted to pixels for the current display.
			drawable.setCornerRadius(dp2px(5, getActivity()));
			drawable.setColor(Color.parseColor(btnBackgroundColor));

			btn.setBackground(drawable);

			btn.setVisibility(View.VISIBLE);

			btn.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The link is handed to the host's tryOpen, which decides how to open it.
					MainActivity activity = (MainActivity)getActivity();
					activity.tryOpen( linkURL );
				}
			});
		}catch( JSONException e ){
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/*************************************************************************************************************
	 * ブラウザアプリ起動時のエラーを抑止
	 * @param intent
	 *************************************************************************************************************/
	boolean startActivitySafely( Intent intent ){
		// Catches ActivityNotFoundException, thrown when no installed app handles the intent, and
		// logs it instead of crashing. The method returns false on both paths.
		try{
			startActivity( intent );
		}catch( ActivityNotFoundException e ){
			Log.e("WebView", "Unable to launch. intent=" + intent, e);
		}
		return false;
	}
}
