/*
 * Lets the user choose a home city, an optional second city, and which push-notification kinds to
 * receive, then saves the choices to shared preferences and, when a push token is stored, posts
 * them to the server. onCreate checks the network, wires the header and OK buttons, and builds the
 * city spinners either from the list cached in the application model or after fetching it. Each
 * init method then binds one widget to its saved preference, and some click listeners keep master
 * and child boxes in step. OK runs setSettingData, which writes every widget to the editor,
 * commits, reads the values back into a JSON body for uploadTokenData, and a successful upload
 * shows a dialog that closes the screen. Each preference key name appears in three places (an init
 * method, the editor writes and the JSON builder), so a renamed key must change in all three.
 */
package jp.co.drasato.mbcappli.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.drasato.mbcappli.adapter.KeyValuePair;
import jp.co.drasato.mbcappli.adapter.PairAdapter;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.JSONUtils;
import jp.co.drasato.mbcappli.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPushActivity extends RnbBaseActivity{

	private final boolean DEBUG = false;
	/**
	 * Tag for the Log.e calls in both background tasks.
	 */
	private final String TAG = "SettingsPushActivity";
	PairAdapter cityAdapter;
	Boolean isFirstCitySet = true;
	Switch selectStatusSwitch;
	/**
	 * Stays null until createCitySpinner runs; setSettingData checks that null to tell whether the
	 * city spinners exist yet.
	 */
	Spinner selectWeatherCitySpinner;
	/**
	 * createCitySpinner stores the city adapter here under the key "46", the same key the city
	 * list is cached under.
	 */
	Map<String,PairAdapter> weatherCityAdapterMap = new HashMap<>();
    /**
     * Adapter for the second city spinner; its first entry has an empty key, so its positions are
     * one ahead of the city list.
     */
    PairAdapter mFurusatoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws,
		// so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_push);

		// Returning here leaves every widget unbound and the OK button without a listener, so
		// setSettingData cannot run; the dialog's OK closes the screen.
		if (!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			return;
		}

		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.settingPushOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSettingData();
			}
		});

		// Tapping the header title calls clearEmergencyEventId, opens MainActivity and closes this
		// screen, whatever has been changed but not saved.
		this.findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
			@Override
			public void onClick(View v) {
				clearEmergencyEventId();
				Intent intent = new Intent(SettingsPushActivity.this, MainActivity.class);
				SettingsPushActivity.this.startActivity(intent);
                SettingsPushActivity.this.finish();
			}
		});

		// With a cached list the spinners are built at once; otherwise loadCityData builds them
		// later in onPostExecute, while the check boxes below are bound straight away.
		if(((CustomApplication)getApplicationContext()).getModel().existsCityList()){
			createCitySpinner();
		}else{
			loadCityData();
		}

		/*********************************************************
		 * 通知
		 ***********************************************************/

		//あさイチ
		initCheckBox_push_asaichi();
		// The master listener set just before refers to these day fields; they are filled here,
		// before any click can reach it.
		initCheckBox_asaichi_sun();
		initCheckBox_asaichi_mon();
		initCheckBox_asaichi_tue();
		initCheckBox_asaichi_wed();
		initCheckBox_asaichi_thu();
		initCheckBox_asaichi_fri();
		initCheckBox_asaichi_sat();
		initSpinner_asaichi_time();

		//噴火関連
		initCheckBox_push_eruption();
		// As with the morning boxes, the eruption master listener uses these eight area fields,
		// which must be set before the user can click.
		initCheckBox_eruption_area1();
		initCheckBox_eruption_area2();
		initCheckBox_eruption_area3();
		initCheckBox_eruption_area4();
		initCheckBox_eruption_area5();
		initCheckBox_eruption_area6();
		initCheckBox_eruption_area7();
		initCheckBox_eruption_area8();
		initCheckBox_push_volcanic_ash();
		initCheckBox_volcanic_time();
		initSpinner_volcanic_start_time();
		initSpinner_volcanic_end_time();
		initCheckBox_push_typhoon();
		initCheckBox_push_weather_warning();
		initCheckBox_push_advisory();
		initCheckBox_push_sediment_disaster();
		initCheckBox_push_tornade();
		initCheckBox_push_earthquake();
		initCheckBox_push_tsunami();
		initCheckBox_push_news_flash();
		initCheckBox_push_municipality();
		initCheckBox_push_bangumi();
		initCheckBox_push_preview();
		initCheckBox_push_deals();
		initCheckBox_push_kazan();

	}

	/**
	 * Shared by the no-network case, a failed city fetch and an unparsable reply; pressing OK
	 * closes the screen.
	 */
	private void showServerErrorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPushActivity.this);
		builder.setMessage(R.string.alert_message_network_error);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.create().show();
	}

	/**
	 * Fetches the city list with a GET on a pool thread, then on the main thread parses it, caches
	 * the filtered list in the application model and builds the spinners.
	 */
	private void loadCityData(){

		AsyncTask<Void, Void, String> task = new AsyncTask<Void,Void,String>(){
			@Override
			protected String doInBackground(Void... params) {
				HttpManager httpManager = new HttpManager();
				String result = null;
				try {
					result = httpManager.doGet(SpAppURL.CITY);
				} catch (IOException e) {
					// An IOException only gets logged; the null result it leaves makes
					// onPostExecute show the error dialog.
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Null means the request threw, so the screen is closed through the error dialog
				// without building any spinner.
				if(result == null){
					showServerErrorDialog();
					return;
				}

				try{
					JSONArray json = new JSONArray(result);

					int length = json.length();

					ArrayList<String[]> cityList = new ArrayList<String[]>();
					for(int i = 0; i < length; i++){
						JSONObject cityData = (JSONObject)json.get(i);
						String cityCode = JSONUtils.optString(cityData, "citycode", "");

						// Entries with no citycode are dropped, which also keeps the substring
						// below from running on an empty string.
						if(cityCode.equals(""))
							continue;

						String cityName = JSONUtils.optString(cityData, "cityname", "");

						// 都道府県コード46の市町村のみ
						if(("46".equals(cityCode.substring(0,2)))) {
							cityList.add(new String[]{cityCode, cityName});
						}
					}

					CustomApplication app = (CustomApplication)getApplicationContext();
					AppModel model = app.getModel();
					// createCitySpinner reads the list back from the model by the same "46" key,
					// so the two keys must match.
					model.setCityList("46", cityList);

					createCitySpinner();

				}catch(JSONException e){
					// A body that is not a JSON array, or an element that is not a JSON object,
					// ends up here and shows the error dialog instead of the spinners.
					showServerErrorDialog();
				}

			}

		};		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the city spinner (cities plus two fixed entries) and the second-city spinner (an
	 * empty entry plus cities), each preselected from saved preferences.
	 */
	private void createCitySpinner(){

		//地方を選択
		SharedPreferences preference = SpAppPref.getPref(this);
		// With nothing saved, 46201 is used as the code to look for.
		String cityCode = preference.getString("PUSH_CITY_CODE", "46201");
        PairAdapter cityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
		ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList("46");

		int index = 0;
		int cityCount = 0;
		// A null list leaves cityCount 0, so the spinner holds just the two fixed entries.
		if(cityList != null){
			cityCount = cityList.size();
			for(int i = 0; i < cityList.size(); i++){
				String[] array = cityList.get(i);

				KeyValuePair kv = new KeyValuePair(array[0], array[1]);
				cityAdapter.add(kv);
				// The position of the last matching key wins; a saved code that matches no city
				// leaves index 0, the first city.
				if(kv.getKey().equals(cityCode)){
					index = i;
				}
			}
		}

		// These two entries always follow the cities, so their positions depend on cityCount, not
		// on their keys.
		cityAdapter.add(new KeyValuePair("00000", "鹿児島県外"));
		cityAdapter.add(new KeyValuePair("00001", "海外"));

		// 市町村リストの後ろに追加した項目の位置
		if("00000".equals(cityCode)){
			index = cityCount;
		}else if("00001".equals(cityCode)){
			index = cityCount + 1;
		}

		weatherCityAdapterMap.put("46", cityAdapter);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectWeatherCitySpinner = findViewById(R.id.setting_push_city_sp);
		selectWeatherCitySpinner.setAdapter(cityAdapter);
		// The listener does nothing; the selection is read only when OK is pressed.
		selectWeatherCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		selectWeatherCitySpinner.setAdapter(cityAdapter);
		// The selection is set after the adapter so the index refers to the entries just added.
		selectWeatherCitySpinner.setSelection(index);

        //ふるさと設定
        mFurusatoAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // The default "" matches the empty-key entry added first.
        String cityCodeFurusato = preference.getString("PUSH_FURUSATO_CODE", "");
        // The empty-key "選択しない" entry comes first, so every city sits one position later here than
        // in the city spinner. City i is at position i + 1, and a saved code that matches nothing
        // leaves furusatoIndex at 0, which is this entry.
        mFurusatoAdapter.add(new KeyValuePair("", "選択しない"));

        int furusatoIndex = 0;
        for(int i = 0; i < cityList.size(); i++){
            String[] array = cityList.get(i);
            KeyValuePair kv = new KeyValuePair(array[0], array[1]);
            mFurusatoAdapter.add(kv);

            // With cities [A, B, C] and B saved, B is at list index 1, so furusatoIndex becomes 2.
            if(array[0].equals(cityCodeFurusato)){
                furusatoIndex = i + 1;
            }
        }

        mFurusatoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Assigned only here, so the second-city spinner exists only after the city list is there,
        // like selectWeatherCitySpinner.
        mSpinner_furusato = findViewById(R.id.setting_push_hurusato_sp);
        mSpinner_furusato.setAdapter(mFurusatoAdapter);
        mSpinner_furusato.setSelection(furusatoIndex);

	}

	/**
	 * Binds the adapter and selects position 0.
	 */
	private void setSpinner(Spinner spinner, PairAdapter adapter){
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * These widgets are looked up once by the init methods called from onCreate; the click
	 * listeners and setSettingData read them later.
	 */
	private CheckBox mCheckBox_asaichi_push;
	private CheckBox mCheckBox_asaichi_sun;
	private CheckBox mCheckBox_asaichi_mon;
	private CheckBox mCheckBox_asaichi_tue;
	private CheckBox mCheckBox_asaichi_wed;
	private CheckBox mCheckBox_asaichi_thu;
	private CheckBox mCheckBox_asaichi_fri;
	private CheckBox mCheckBox_asaichi_sat;
	private Spinner mSpinner_asaichi_time;
	private CheckBox mCheckBox_volcanic_ash_push;
	private CheckBox mCheckBox_volcanic_time;
	private Spinner mSpinner_volcanic_start_time;
	private Spinner mSpinner_volcanic_end_time;
	private CheckBox mCheckBox_typhoon_push;
	private CheckBox mCheckBox_weather_warning_push;
	private CheckBox mCheckBox_advisory_push;
	private CheckBox mCheckBox_sediment_disaster_push;
	private CheckBox mCheckBox_tornade_push;
	private CheckBox mCheckBox_earthquake_push;
	private CheckBox mCheckBox_tsunami_push;
	private CheckBox mCheckBox_news_flash_push;
	private CheckBox mCheckBox_municipality_push;
	private CheckBox mCheckBox_bangumi_push;
	private CheckBox mCheckBox_eruption_push;
	private CheckBox mCheckBox_eruption_area1;
	private CheckBox mCheckBox_eruption_area2;
	private CheckBox mCheckBox_eruption_area3;
	private CheckBox mCheckBox_eruption_area4;
	private CheckBox mCheckBox_eruption_area5;
	private CheckBox mCheckBox_eruption_area6;
	private CheckBox mCheckBox_eruption_area7;
	private CheckBox mCheckBox_eruption_area8;
	private CheckBox mCheckBox_preview_push;
	private CheckBox mCheckBox_deals_push;
    private CheckBox mCheckBox_kazan_push;
    private Spinner mSpinner_furusato;

	/**
	 * The master box starts from PUSH_ASAICHI (default true); each click sets all seven day boxes
	 * to its new state, while day clicks never change the master.
	 */
	private void initCheckBox_push_asaichi() {
		mCheckBox_asaichi_push = findViewById(R.id.setting_push_asaichi_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_ASAICHI", true);
		mCheckBox_asaichi_push.setChecked(isChecked);

		mCheckBox_asaichi_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCheckBox_asaichi_push.isChecked())
				{
					mCheckBox_asaichi_sun.setChecked(true);
					mCheckBox_asaichi_mon.setChecked(true);
					mCheckBox_asaichi_tue.setChecked(true);
					mCheckBox_asaichi_wed.setChecked(true);
					mCheckBox_asaichi_thu.setChecked(true);
					mCheckBox_asaichi_fri.setChecked(true);
					mCheckBox_asaichi_sat.setChecked(true);
				}else
				{
					mCheckBox_asaichi_sun.setChecked(false);
					mCheckBox_asaichi_mon.setChecked(false);
					mCheckBox_asaichi_tue.setChecked(false);
					mCheckBox_asaichi_wed.setChecked(false);
					mCheckBox_asaichi_thu.setChecked(false);
					mCheckBox_asaichi_fri.setChecked(false);
					mCheckBox_asaichi_sat.setChecked(false);
				}
			}
		});
	}

	/**
	 * Each day box starts from its own key, default true, and is changed either by the user or by
	 * the master box.
	 */
	private void initCheckBox_asaichi_sun() {
		mCheckBox_asaichi_sun = findViewById(R.id.setting_asaichi_sun_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_SUN", true);
		mCheckBox_asaichi_sun.setChecked(isChecked);
	}

	private void initCheckBox_asaichi_mon() {
		mCheckBox_asaichi_mon = findViewById(R.id.setting_asaichi_mon_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_MON", true);
		mCheckBox_asaichi_mon.setChecked(isChecked);
	}

	private void initCheckBox_asaichi_tue() {
		mCheckBox_asaichi_tue = findViewById(R.id.setting_asaichi_tue_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_TUE", true);
		mCheckBox_asaichi_tue.setChecked(isChecked);

	}

	private void initCheckBox_asaichi_wed() {
		mCheckBox_asaichi_wed = findViewById(R.id.setting_asaichi_wed_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_WED", true);
		mCheckBox_asaichi_wed.setChecked(isChecked);

	}

	private void initCheckBox_asaichi_thu() {
		mCheckBox_asaichi_thu = findViewById(R.id.setting_asaichi_thu_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_THU", true);
		mCheckBox_asaichi_thu.setChecked(isChecked);

	}

	private void initCheckBox_asaichi_fri() {
		mCheckBox_asaichi_fri = findViewById(R.id.setting_asaichi_fri_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_FRI", true);
		mCheckBox_asaichi_fri.setChecked(isChecked);
	}

	private void initCheckBox_asaichi_sat() {
		mCheckBox_asaichi_sat = findViewById(R.id.setting_asaichi_sat_cb);

		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ASAICHI_SAT", true);
		mCheckBox_asaichi_sat.setChecked(isChecked);

	}

	/**
	 * Keys are array positions as strings, and setSettingData stores the parsed key, so the saved
	 * ASAICHI_TIME is a position in AppModel.ASAICHI_TIME that setSelection can use directly.
	 */
	private void initSpinner_asaichi_time() {
		PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

		for(int i = 0; i < AppModel.ASAICHI_TIME.length; i++){
			KeyValuePair kvp = new KeyValuePair(String.valueOf(i), AppModel.ASAICHI_TIME[i]);
			adapter.add(kvp);
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinner_asaichi_time = findViewById(R.id.setting_asaichi_time_sp);
		mSpinner_asaichi_time.setAdapter(adapter);
		mSpinner_asaichi_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	           //　アイテムが選択された時
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            }

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		});

		// Default 0 selects the first time entry.
		int selectedIndex = SpAppPref.getPref(this).getInt("ASAICHI_TIME", 0);

		mSpinner_asaichi_time.setSelection(selectedIndex);

	}

	/**
	 * Same pattern as the morning master: PUSH_ERUPTION defaults to true, and a click copies its
	 * new state to all eight area boxes.
	 */
	private void initCheckBox_push_eruption() {
		mCheckBox_eruption_push = findViewById(R.id.setting_push_eruption_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_ERUPTION", true);
		mCheckBox_eruption_push.setChecked(isChecked);

		mCheckBox_eruption_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCheckBox_eruption_push.isChecked())
				{
					mCheckBox_eruption_area1.setChecked(true);
					mCheckBox_eruption_area2.setChecked(true);
					mCheckBox_eruption_area3.setChecked(true);
					mCheckBox_eruption_area4.setChecked(true);
					mCheckBox_eruption_area5.setChecked(true);
					mCheckBox_eruption_area6.setChecked(true);
					mCheckBox_eruption_area7.setChecked(true);
					mCheckBox_eruption_area8.setChecked(true);
				}else
				{
					mCheckBox_eruption_area1.setChecked(false);
					mCheckBox_eruption_area2.setChecked(false);
					mCheckBox_eruption_area3.setChecked(false);
					mCheckBox_eruption_area4.setChecked(false);
					mCheckBox_eruption_area5.setChecked(false);
					mCheckBox_eruption_area6.setChecked(false);
					mCheckBox_eruption_area7.setChecked(false);
					mCheckBox_eruption_area8.setChecked(false);
				}
			}
		});
	}

	/**
	 * Area boxes default to true and are saved one key each.
	 */
	private void initCheckBox_eruption_area1() {
		mCheckBox_eruption_area1 = findViewById(R.id.setting_eruption_area1_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA1", true);
		mCheckBox_eruption_area1.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area2() {
		mCheckBox_eruption_area2 = findViewById(R.id.setting_eruption_area2_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA2", true);
		mCheckBox_eruption_area2.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area3() {
		mCheckBox_eruption_area3 = findViewById(R.id.setting_eruption_area3_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA3", true);
		mCheckBox_eruption_area3.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area4() {
		mCheckBox_eruption_area4 = findViewById(R.id.setting_eruption_area4_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA4", true);
		mCheckBox_eruption_area4.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area5() {
		mCheckBox_eruption_area5 = findViewById(R.id.setting_eruption_area5_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA5", true);
		mCheckBox_eruption_area5.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area6() {
		mCheckBox_eruption_area6 = findViewById(R.id.setting_eruption_area6_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA6", true);
		mCheckBox_eruption_area6.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area7() {
		mCheckBox_eruption_area7 = findViewById(R.id.setting_eruption_area7_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA7", true);
		mCheckBox_eruption_area7.setChecked(isChecked);
	}

	private void initCheckBox_eruption_area8() {
		mCheckBox_eruption_area8 = findViewById(R.id.setting_eruption_area8_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"ERUPTION_AREA8", true);
		mCheckBox_eruption_area8.setChecked(isChecked);
	}

	/**
	 * Defaults to true; it has no listener linking it to other boxes.
	 */
	private void initCheckBox_push_volcanic_ash() {
		mCheckBox_volcanic_ash_push = findViewById(R.id.setting_push_volcanic_ash_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_VOLCANIC_ASH", true);
		mCheckBox_volcanic_ash_push.setChecked(isChecked);
	}

	/**
	 * When this is unchecked, setSettingData still saves both hour spinners but sends 0 and 23
	 * instead of them.
	 */
	private void initCheckBox_volcanic_time(){
		mCheckBox_volcanic_time = findViewById(R.id.setting_volcanic_time_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"VOLCANIC_TIME", true);
		mCheckBox_volcanic_time.setChecked(isChecked);
	}

	/**
	 * Twenty-four entries whose position equals the hour, for example i = 7 gives key "7" and
	 * label " 7時台", so the saved hour doubles as the spinner position.
	 */
	private void initSpinner_volcanic_start_time(){
		PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

		for(int i = 0; i < 24; i++)
		{
			String key = String.valueOf(i);
			String value = String.format("%2d時台", i);
			KeyValuePair kvp = new KeyValuePair(key, value);
			adapter.add(kvp);
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinner_volcanic_start_time = findViewById(R.id.setting_volcanic_start_time_sp);
		mSpinner_volcanic_start_time.setAdapter(adapter);
		mSpinner_volcanic_start_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	           //　アイテムが選択された時
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            }

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		});

		// Default comes from AppModel.DEFAULT_VOLCANIC_PUSH_START and is used as a position in the
		// 0–23 list.
		int selectedIndex = SpAppPref.getPref(this).getInt("VOLCANIC_START_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_START);

		mSpinner_volcanic_start_time.setSelection(selectedIndex);
	}

	/**
	 * Same hour list as the start spinner, with its own key and default.
	 */
	private void initSpinner_volcanic_end_time(){
		PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

		for(int i = 0; i < 24; i++)
		{
			String key = String.valueOf(i);
			String value = String.format("%2d時台", i);
			KeyValuePair kvp = new KeyValuePair(key, value);
			adapter.add(kvp);
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinner_volcanic_end_time = findViewById(R.id.setting_volcanic_end_time_sp);
		mSpinner_volcanic_end_time.setAdapter(adapter);
		mSpinner_volcanic_end_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	           //　アイテムが選択された時
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            }

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		});

		int selectedIndex = SpAppPref.getPref(this).getInt("VOLCANIC_END_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_END);

		mSpinner_volcanic_end_time.setSelection(selectedIndex);
	}

	/**
	 * Defaults to true, no linked boxes.
	 */
	private void initCheckBox_push_typhoon() {
		mCheckBox_typhoon_push = findViewById(R.id.setting_push_typhoon_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_TYPHOON", true);
		mCheckBox_typhoon_push.setChecked(isChecked);
	}

	/**
	 * Unchecking warnings also clears advisories; with the advisory listener this keeps advisory
	 * on only while warning is on, for changes made by clicks.
	 */
	private void initCheckBox_push_weather_warning() {
		mCheckBox_weather_warning_push = findViewById(R.id.setting_push_weather_warning_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_WEATHER_WARNING", true);
		mCheckBox_weather_warning_push.setChecked(isChecked);

		mCheckBox_weather_warning_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mCheckBox_weather_warning_push.isChecked())
				{
					mCheckBox_advisory_push.setChecked(false);
				}
			}
		});
	}

	/**
	 * Advisories default to false, and checking one also checks warnings.
	 */
	private void initCheckBox_push_advisory() {
		mCheckBox_advisory_push = findViewById(R.id.setting_push_advisory_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_ADVISORY", false);
		mCheckBox_advisory_push.setChecked(isChecked);

		mCheckBox_advisory_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCheckBox_advisory_push.isChecked())
				{
					mCheckBox_weather_warning_push.setChecked(true);
				}
			}
		});
	}

	/**
	 * Simple boxes from here on each read one key, default true, with no listeners.
	 */
	private void initCheckBox_push_sediment_disaster() {
		mCheckBox_sediment_disaster_push = findViewById(R.id.setting_push_sediment_disaster_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_SEDIMENT_DISASTER", true);
		mCheckBox_sediment_disaster_push.setChecked(isChecked);
	}

	private void initCheckBox_push_tornade() {
		mCheckBox_tornade_push = findViewById(R.id.setting_push_tornade_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_TORNADE", true);
		mCheckBox_tornade_push.setChecked(isChecked);
	}

	private void initCheckBox_push_earthquake() {
		mCheckBox_earthquake_push = findViewById(R.id.setting_push_earthquake_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_EARTHQUAKE", true);
		mCheckBox_earthquake_push.setChecked(isChecked);
	}

	private void initCheckBox_push_tsunami() {
		mCheckBox_tsunami_push = findViewById(R.id.setting_push_tsunami_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_TSUNAMI", true);
		mCheckBox_tsunami_push.setChecked(isChecked);
	}

	private void initCheckBox_push_news_flash() {
		mCheckBox_news_flash_push = findViewById(R.id.setting_push_news_flash_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_NEWS_FLASH", true);
		mCheckBox_news_flash_push.setChecked(isChecked);
	}

	private void initCheckBox_push_municipality() {
		mCheckBox_municipality_push = findViewById(R.id.setting_push_municipality_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_MUNICIPALITY", true);
		mCheckBox_municipality_push.setChecked(isChecked);
	}


	private void initCheckBox_push_bangumi() {
		mCheckBox_bangumi_push = findViewById(R.id.setting_push_bangumi_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_BANGUMI", true);
		mCheckBox_bangumi_push.setChecked(isChecked);
	}

	private void initCheckBox_push_preview() {
		mCheckBox_preview_push = findViewById(R.id.setting_push_preview_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_PREVIEW", true);
		mCheckBox_preview_push.setChecked(isChecked);
	}

	private void initCheckBox_push_deals() {
		mCheckBox_deals_push = findViewById(R.id.setting_push_deals_cb);
		boolean isChecked = SpAppPref.getPref(this).getBoolean(
				"PUSH_DEALS", true);
		mCheckBox_deals_push.setChecked(isChecked);
	}


    /**
     * This box alone among the simple ones starts unchecked when PUSH_KAZAN was never saved.
     */
    private void initCheckBox_push_kazan() {
        mCheckBox_kazan_push = findViewById(R.id.setting_push_kazan_cb);
        boolean isChecked = SpAppPref.getPref(this).getBoolean(
                "PUSH_KAZAN", false);
        mCheckBox_kazan_push.setChecked(isChecked);
    }

	/**
	 * Saves all widgets, commits, then builds the server JSON from the preferences just written;
	 * with no stored push token it closes the screen after saving locally only.
	 */
	private void setSettingData() {
		// The city spinners are built only once the city list is there. Until then OK does nothing.
		if (selectWeatherCitySpinner == null) {
			return;
		}
		// 設定情報の保存
		SharedPreferences preference = SpAppPref.getPref(this);
		SharedPreferences.Editor editor = preference.edit();

		// Items are KeyValuePair objects, as every adapter here is filled with them.
		KeyValuePair kvp = (KeyValuePair)selectWeatherCitySpinner.getSelectedItem();

		// TOP画面の天気取得日時を消去する
		editor.remove("GetTopWeatherDate");
		editor.remove("GetTopRightWeatherDate");

		// A blank key falls back to 46201; the fixed keys "00000" and "00001" are saved as they
		// are.
		if (StringUtils.isEmptyTrm(kvp.getKey())) {
			editor.putString("PUSH_CITY_CODE", "46201");
		} else {
            editor.putString("PUSH_CITY_CODE", kvp.getKey());
		}

        kvp = (KeyValuePair)mSpinner_furusato.getSelectedItem();

        // Choosing the "選択しない" entry saves an empty code.
        if(StringUtils.isEmptyTrm(kvp.getKey())){
            editor.putString("PUSH_FURUSATO_CODE", "");
        }else{
            editor.putString("PUSH_FURUSATO_CODE",kvp.getKey());
        }

		editor.putBoolean("PUSH_ASAICHI", mCheckBox_asaichi_push.isChecked());
		editor.putBoolean("ASAICHI_SUN", mCheckBox_asaichi_sun.isChecked());
		editor.putBoolean("ASAICHI_MON", mCheckBox_asaichi_mon.isChecked());
		editor.putBoolean("ASAICHI_TUE", mCheckBox_asaichi_tue.isChecked());
		editor.putBoolean("ASAICHI_WED", mCheckBox_asaichi_wed.isChecked());
		editor.putBoolean("ASAICHI_THU", mCheckBox_asaichi_thu.isChecked());
		editor.putBoolean("ASAICHI_FRI", mCheckBox_asaichi_fri.isChecked());
		editor.putBoolean("ASAICHI_SAT", mCheckBox_asaichi_sat.isChecked());

		KeyValuePair kv = (KeyValuePair) mSpinner_asaichi_time.getSelectedItem();
		// The key was built from an int position, so it parses back to the same number, such as
		// "2" to 2.
		editor.putInt("ASAICHI_TIME", Integer.valueOf(kv.getKey()));

		editor.putBoolean("PUSH_ERUPTION", mCheckBox_eruption_push.isChecked());

		editor.putBoolean("ERUPTION_AREA1", mCheckBox_eruption_area1.isChecked());
		editor.putBoolean("ERUPTION_AREA2", mCheckBox_eruption_area2.isChecked());
		editor.putBoolean("ERUPTION_AREA3", mCheckBox_eruption_area3.isChecked());
		editor.putBoolean("ERUPTION_AREA4", mCheckBox_eruption_area4.isChecked());
		editor.putBoolean("ERUPTION_AREA5", mCheckBox_eruption_area5.isChecked());
		editor.putBoolean("ERUPTION_AREA6", mCheckBox_eruption_area6.isChecked());
		editor.putBoolean("ERUPTION_AREA7", mCheckBox_eruption_area7.isChecked());
		editor.putBoolean("ERUPTION_AREA8", mCheckBox_eruption_area8.isChecked());
		editor.putBoolean("PUSH_VOLCANIC_ASH", mCheckBox_volcanic_ash_push.isChecked());
		editor.putBoolean("VOLCANIC_TIME", mCheckBox_volcanic_time.isChecked());

		KeyValuePair startTimeKv = (KeyValuePair) mSpinner_volcanic_start_time.getSelectedItem();
		// Keys are "0" to "23", so the saved value is the hour and the spinner position at once.
		editor.putInt("VOLCANIC_START_TIME", Integer.valueOf(startTimeKv.getKey()));

		KeyValuePair endTimeKv = (KeyValuePair) mSpinner_volcanic_end_time.getSelectedItem();
		editor.putInt("VOLCANIC_END_TIME", Integer.valueOf(endTimeKv.getKey()));

		editor.putBoolean("PUSH_TYPHOON", mCheckBox_typhoon_push.isChecked());
		editor.putBoolean("PUSH_WEATHER_WARNING", mCheckBox_weather_warning_push.isChecked());
		editor.putBoolean("PUSH_ADVISORY", mCheckBox_advisory_push.isChecked());

		editor.putBoolean("PUSH_SEDIMENT_DISASTER", mCheckBox_sediment_disaster_push.isChecked());
		editor.putBoolean("PUSH_TORNADE", mCheckBox_tornade_push.isChecked());
		editor.putBoolean("PUSH_EARTHQUAKE", mCheckBox_earthquake_push.isChecked());
		editor.putBoolean("PUSH_TSUNAMI", mCheckBox_tsunami_push.isChecked());
		editor.putBoolean("PUSH_NEWS_FLASH", mCheckBox_news_flash_push.isChecked());
		// 夕方ニュースのプッシュは常にfalse
		editor.putBoolean("PUSH_EVENING_NEWS", false);

		// The remaining boxes map one to one onto their keys.
		editor.putBoolean("PUSH_MUNICIPALITY", mCheckBox_municipality_push.isChecked());
		editor.putBoolean("PUSH_BANGUMI", mCheckBox_bangumi_push.isChecked());

		editor.putBoolean("PUSH_PREVIEW", mCheckBox_preview_push.isChecked());
		editor.putBoolean("PUSH_DEALS", mCheckBox_deals_push.isChecked());
        editor.putBoolean("PUSH_KAZAN", mCheckBox_kazan_push.isChecked());

		// commit writes synchronously on the main thread, so the reads below see exactly these
		// values.
		editor.commit();

		// Only a non-empty stored token leads to an upload; otherwise the settings stay on the
		// device.
		String token = preference.getString("PUSH_TOKEN", "");
		if(!("").equals(token)){
			JSONObject json = new JSONObject();
	        try {
	            json.put("token", token);
	            // Status is always sent as "1".
	            json.put("status", "1");
	            json.put("citycode", preference.getString("PUSH_CITY_CODE", "46201"));
	            json.put("furusato_code", preference.getString("PUSH_FURUSATO_CODE", ""));
	            json.put("asaichi_push", preference.getBoolean("PUSH_ASAICHI", true));
	            json.put("asaichi_sun", preference.getBoolean("ASAICHI_SUN", true));
	            json.put("asaichi_mon", preference.getBoolean("ASAICHI_MON", true));
	            json.put("asaichi_tue", preference.getBoolean("ASAICHI_TUE", true));
	            json.put("asaichi_wed", preference.getBoolean("ASAICHI_WED", true));
	            json.put("asaichi_thu", preference.getBoolean("ASAICHI_THU", true));
	            json.put("asaichi_fri", preference.getBoolean("ASAICHI_FRI", true));
	            json.put("asaichi_sat", preference.getBoolean("ASAICHI_SAT", true));
	            json.put("asaichi_time", preference.getInt("ASAICHI_TIME", 0));

	            json.put("eruption_push", preference.getBoolean("PUSH_ERUPTION", true));
	            json.put("eruption_area1", preference.getBoolean("ERUPTION_AREA1", true));
	            json.put("eruption_area2", preference.getBoolean("ERUPTION_AREA2", true));
	            json.put("eruption_area3", preference.getBoolean("ERUPTION_AREA3", true));
	            json.put("eruption_area4", preference.getBoolean("ERUPTION_AREA4", true));
	            json.put("eruption_area5", preference.getBoolean("ERUPTION_AREA5", true));
	            json.put("eruption_area6", preference.getBoolean("ERUPTION_AREA6", true));
	            json.put("eruption_area7", preference.getBoolean("ERUPTION_AREA7", true));
	            json.put("eruption_area8", preference.getBoolean("ERUPTION_AREA8", true));

	            json.put("volcanic_ash_push", preference.getBoolean("PUSH_VOLCANIC_ASH", true));
	            // Example: VOLCANIC_TIME false sends 0 and 23 whatever the spinners show; true
	            // with start 22 and end 6 sends 22 and 6 unchanged.
	            boolean volcanicTime = preference.getBoolean("VOLCANIC_TIME", true);
	            int startTime = 0;
	            int endTime = 23;
	            if(volcanicTime)
	            {
		        	startTime = preference.getInt("VOLCANIC_START_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_START);
		            endTime = preference.getInt("VOLCANIC_END_TIME", AppModel.DEFAULT_VOLCANIC_PUSH_END);
	            }
	            json.put("volcanic_push_start", startTime);
	            json.put("volcanic_push_end", endTime);

	            json.put("typhoon_weather_push", preference.getBoolean("PUSH_TYPHOON", true));
	            json.put("weather_push", preference.getBoolean("PUSH_WEATHER_WARNING", true));
	            json.put("chuihou_push", preference.getBoolean("PUSH_ADVISORY", false));

	            json.put("sediment_push", preference.getBoolean("PUSH_SEDIMENT_DISASTER", true));
	            json.put("tornade_push", preference.getBoolean("PUSH_TORNADE", true));

	            json.put("earthquake_push", preference.getBoolean("PUSH_EARTHQUAKE", true));
	            json.put("tsunami_push", preference.getBoolean("PUSH_TSUNAMI", true));
	            json.put("news_flash_push", preference.getBoolean("PUSH_NEWS_FLASH", true));
	            json.put("evening_news_push", preference.getBoolean("PUSH_EVENING_NEWS", false));
	            json.put("municipality_push", preference.getBoolean("PUSH_MUNICIPALITY", true));
	            json.put("preview_film_push", preference.getBoolean("PUSH_PREVIEW", true));
	            json.put("coupon_push", preference.getBoolean("PUSH_DEALS", true));
	            json.put("bangumi_oshirase_push", preference.getBoolean("PUSH_BANGUMI", true));
                json.put("kazan_push", preference.getBoolean("PUSH_KAZAN", true));


            } catch (JSONException e) {
	            // If a put fails, the exception is only printed and the JSON is still sent with
	            // the fields put before it.
	            e.printStackTrace();
            }

	        // The screen stays open during the upload; it is closed by the completion dialog.
	        uploadTokenData(json);
		}else{
			finish();
		}
	}

	/**
	 * Posts form fields user_id, user_key and data (the JSON text) to SpAppURL.TOKEN in UTF-8 on a
	 * pool thread; the ids are read on the main thread and captured as finals.
	 */
	private void uploadTokenData(JSONObject json){

		SharedPreferences pref = SpAppPref.getPref(this);
		final String user_id = pref.getString("USER_ID","");
		final String user_key = pref.getString("USER_KEY","");

		AsyncTask<String, Void, String> task = new AsyncTask<String,Void,String>(){
			@Override
			protected String doInBackground(String...params) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("user_id", user_id);
				param.put("user_key", user_key);
				// params[0] is the JSON string passed to executeOnExecutor below.
				param.put("data", params[0]);
				HttpManager httpManager = new HttpManager();
				String result = null;
				try {
					result = httpManager.doPost(SpAppURL.TOKEN, param, "UTF-8");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result means the post threw; no dialog appears and the screen stays open,
				// though the preferences were already committed.
				if(result == null){
					return;
				}
				//プッシュ通知依存関連処理
				FcmTokenChecker.updateTokenLastSendDateNow(SettingsPushActivity.this);
				showCompleteDialog();
			}
		};

		// The JSON is turned into text here on the main thread before the task starts.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
	}

	/**
	 * Confirms the save; its OK button closes the screen.
	 */
	private void showCompleteDialog(){
		// Not shown once the user has left this screen while the upload was running.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsPushActivity.this);

		builder.setMessage("設定情報を保存しました。");
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		builder.create().show();

	}


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu key presses are swallowed; every other key and every key-up goes on to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true; // 何もしない
            }
        }
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Only passes the call on to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

}
