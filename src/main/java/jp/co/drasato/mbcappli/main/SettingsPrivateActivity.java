/*
 * Edits the user's personal settings (names, postal address, mail, gender, birth date) and saves
 * them to the shared preferences returned by SpAppPref. onCreate checks the network, wires the
 * header, the birth date picker and the OK button, and builds the gender spinner. It then gets the
 * prefecture and city lists from the application model, or fetches them over HTTP, prefectures
 * first and then cities, before building the address spinners. Text fields are filled from
 * preferences at once, but the spinners are restored only after the lists exist. OK checks the
 * mail format, writes every key through setSettingData, and shows a dialog that closes the screen.
 */
package jp.co.drasato.mbcappli.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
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

/**
 * 基本設定画面の個人情報入力画面
 */
public class SettingsPrivateActivity extends RnbBaseActivity {
	private final boolean DEBUG = false;
	private final String TAG = "SettingsPrivateActivity";
	private FirebaseAnalytics mFirebaseAnalytics;

	EditText nameText;
	EditText contributionNameText;
	EditText zipcodeText;
	EditText cityText;
	EditText townText;
	EditText roomText;
	EditText mailText;

	Spinner selectAddrPrefSpinner;
	Spinner selectAddrCitySpinner;
	/**
	 * Maps a prefecture spinner position to the adapter for its city spinner. A position with no
	 * entry uses the free-text city field instead. Only createAddrAreaSpinner fills this map, and
	 * it always uses the same single key.
	 */
	Map<Integer, PairAdapter> addrCityAdapterMap = new HashMap<Integer, PairAdapter>();
    Spinner selectSexSpinner;
    Spinner selectConstellationSpinner;

	EditText birthDateText;
    DatePickerDialog birthDateDialog;
    // The birth date last confirmed in the picker (month 0-based), which setSettingData saves.
    int birthYear, birthMonth, birthDayOfMonth;

	/**
	 * Prefecture rows as {code, name}, in the order the prefecture spinner shows them.
	 * createAddrAreaSpinner reads this list, so it must be non-empty before that call.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
	/**
	 * Error dialog builder. createInputErrAlertDialog rebuilds it from inputErrMsg, so inputErrMsg
	 * must be set before that call.
	 */
	AlertDialog.Builder inputErrDialog;
	String inputErrMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_settings_private);

		// ネットワークに接続できないなら終了する
		if (!AppModel.checkNetwork(SettingsPrivateActivity.this)) {
			// Returning here leaves every control unwired. The dialog's OK button then finishes
			// the activity.
			showServerErrorDialog();
			return;
		}

        // ヘッダー --------------------------------------------------------------------------------
        // 戻るボタン
        ImageView buttonBack = findViewById(R.id.btnHeaderBack);
        // Back only finishes the activity and saves nothing.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // ヘッダー部分をクリックすると先頭画面に遷移する。
        findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
            @Override
            public void onClick(View v) {
                // 緊急情報用イベントIDの処理
            	clearEmergencyEventId();

                // 先頭画面（メイン画面）を表示する。
                Intent i = new Intent(SettingsPrivateActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });
        // ヘッダー ここまで ----------------------------------------------------------------------

		// コントロール
		nameText = findViewById(R.id.settingNameEdit);
		contributionNameText = findViewById(R.id.settingContributionNameEdit);
		zipcodeText = findViewById(R.id.settingZipcodeEdit);
		cityText = findViewById(R.id.settingAddrCityText);
		townText = findViewById(R.id.settingAddrTownEdit);
		roomText = findViewById(R.id.settingAddrRoomEdit);
		mailText = findViewById(R.id.settingMailEdit);

		birthDateText = findViewById(R.id.birthDateEdit);

        // The picker defaults to today when no birth date is saved. A saved value is read as
        // yyyyMMdd with a 1-based month, so "19850307" gives year 1985, month index 2 and day 7.
        Calendar calendar = Calendar.getInstance();
        String year_of_birth = SpAppPref.getPref(SettingsPrivateActivity.this).getString("YEAR_OF_BIRTH", "");
        birthYear = calendar.get(Calendar.YEAR);
        birthMonth = calendar.get(Calendar.MONTH);
        birthDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        if (!StringUtils.isEmptyTrm(year_of_birth) && year_of_birth.length() > 4) {
            birthYear = Integer.parseInt(year_of_birth.substring(0, 4));
            birthMonth = Integer.parseInt(year_of_birth.substring(4, 6)) - 1;
            birthDayOfMonth =Integer.parseInt(year_of_birth.substring(6, 8));
        }
        // This text is only a label. The saved date is taken from the birth date fields, not
        // parsed from this field.
        birthDateText.setText(birthYear + "年" + (birthMonth + 1) + "月" + birthDayOfMonth + "日");

        // The picker starts at the date held in the fields when it is built and keeps its own
        // position after that. The listener copies a date into the fields only when the user
        // confirms it.
        birthDateDialog = new DatePickerDialog(SettingsPrivateActivity.this, android.R.style.Theme_Holo_Light,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear, int dayOfMonth) {
                        birthDateText.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
                        birthYear = year;
                        birthMonth = monthOfYear;
                        birthDayOfMonth = dayOfMonth;
                    }
                }, birthYear, birthMonth, birthDayOfMonth);
        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDateDialog.show();
            }
        });

		// OK
		ImageView okBtn = findViewById(R.id.settingPrivateOK);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The address spinners are built only once the prefecture and city lists are
				// there. Until then OK does nothing.
				if (selectAddrCitySpinner == null) {
					return;
				}
				// Holds a single message. The mail check is the only validation, and an empty mail
				// field passes it.
				StringBuilder errorMsg = new StringBuilder();

				// メールアドレスが入力されていれば形式をチェックする
				if (!(StringUtils.isEmptyTrm(mailText.getText().toString())	) 
						&& StringUtils.isInvalidMailAddress(mailText.getText().toString()) ) {
					errorMsg.append(getString(R.string.mail_error));
					inputErrMsg = errorMsg.toString();
					createInputErrAlertDialog();
					inputErrDialog.show();
				} else {
					// Saving and the completion dialog happen only after the mail check passes. On
					// an error the screen stays open with the input unchanged.
					setSettingData();

					showCompleteDialog();
				}
			}
		});

        // 性別Spinner 設定。
        createSexSpinner();

        // 都道府県Spinner の設定。
        mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
        // The prefecture list is cached in the application model. If it is empty, both lists are
        // fetched in order. If only the city list is missing, just that list is fetched. Otherwise
        // the spinners are built at once.
        if(mPrefList == null || (mPrefList != null && mPrefList.size() == 0)) {
            loadPrefData();
        } else {
            if(((CustomApplication)getApplicationContext()).getModel().existsCityList()) {
                createAddrAreaSpinner();
            } else {
                loadCityData();
            }
        }

        // Runs before the fetches finish and fills only the text fields. The city text set here is
        // cleared later if the restored prefecture shows the city dropdown.
        readData();
	}

	/**
	 * 設定完了ダイアログを表示する。
	 */
	private void showCompleteDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("設定情報を保存しました。");
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                // 設定画面に戻る。
				finish();
			}
		});

		builder.create().show();
	}

	/**
	 * サーバエラーのダイアログを表示する。
	 */
	private void showServerErrorDialog() {
		// Used for both network and parse failures. Pressing OK finishes the activity, because the
		// address spinners are never built after a failure.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_message_network_error);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				finish();
				
			}
		});
		
		builder.create().show();
	}

	/**
	 * 都道府県シートデータをHTTP経由で取得する
	 */
	private void loadPrefData() {

        // doInBackground runs off the main thread and turns an IOException into null.
        // onPostExecute runs on the main thread, where a null or unparsable response shows the
        // error dialog.
        AsyncTask<Void, Void, String> apiTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                HttpManager httpMgr = new HttpManager();

                try {
                    response = httpMgr.doGet(SpAppURL.PREF);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showServerErrorDialog();
                	return;
                }
  				try {
				    JSONArray jsonArray = new JSONArray(result);

	                ArrayList<String[]> rtnPrefList = new ArrayList<String[]>();

	                // Entries without a prefcode are skipped, so spinner positions follow only the
	                // entries that have one.
	                int prefLength = jsonArray.length();
	                for(int prefIdx = 0; prefIdx < prefLength;  ++prefIdx) {
				      	JSONObject jsonData = (JSONObject)jsonArray.get(prefIdx);

				      	final String prefCode = JSONUtils.optString(jsonData, "prefcode", "");
					    if(!prefCode.equals("")) {
	                        final String prefName = JSONUtils.optString(jsonData, "prefname", "");
                            rtnPrefList.add(new String[]{prefCode, prefName});
					    }
                    }

                    // The city fetch is chained after this, so the spinners are built only once
                    // both lists are present.
                    mPrefList = rtnPrefList;

                    loadCityData();
		              
			    } catch (JSONException e) {
			    	showServerErrorDialog();
					return;

  			    }
            }
        };

        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * 市町村データをHTTP経由で取得する
	 */
    private void loadCityData() {
        // Follows the same fetch pattern as loadPrefData, but against the city endpoint.
        AsyncTask<Void, Void, String> apiTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                HttpManager httpMgr = new HttpManager();

                try {
                    response = httpMgr.doGet(SpAppURL.CITY);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {

                if (result == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(result);

                    int cityLength = jsonArray.length();
                    // The first two characters of a city code are its prefecture code. A code
                    // starting with "46" is kept and one starting with "13" is dropped.
                    final String pref46 = "46";
                    ArrayList<String[]> pref46CityList = new ArrayList<String[]>();
                    for (int cityIdx = 0; cityIdx < cityLength; ++cityIdx) {
                        JSONObject jsonData = (JSONObject) jsonArray.get(cityIdx);

                        final String cityCode = JSONUtils.optString(jsonData, "citycode", "");
                        if (!cityCode.equals("")) {
                            final String cityName = JSONUtils.optString(jsonData, "cityname", "");

                            final String prefCode = cityCode.substring(0, 2);
                            if (pref46.equals(prefCode)) {
                                // 都道府県コード46の市町村だけを抽出
                                pref46CityList.add(new String[]{cityCode, cityName});
                            }
                        }
                    }

                    // 都道府県コード46の市町村リストだけModelに登録
                    ((CustomApplication) getApplicationContext()).getModel().setCityList(pref46, pref46CityList);

                    // mPrefList comes either from the cached model list, when onCreate skipped
                    // loadPrefData, or from loadPrefData itself.
                    if (mPrefList != null && mPrefList.size() != 0) {
                        // 都道府県リストが取得済みの場合はSpinnerを生成
                        createAddrAreaSpinner();

                    } else {
                        // 都道府県リストが未取得の場合はエラー
                        showServerErrorDialog();
                    }

                } catch (JSONException e) {
                    showServerErrorDialog();
                    return;

                }
            }
        };

        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * 都道府県・市区町村スピナーを生成する。
	 */
	@SuppressWarnings("unchecked")
	private void createAddrAreaSpinner() {
		// Positions follow the order of mPrefList. A saved PREF_CODE is later mapped to position
		// code minus one, so the list must run in code order starting from 1.
		final PairAdapter addrPrefAdapter = new PairAdapter(SettingsPrivateActivity.this, R.layout.rnb_spinner);
		for (int i = 0; i < mPrefList.size(); i++) {
			KeyValuePair keyVal = new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]);
			addrPrefAdapter.add(keyVal);
		}
		
		final LinearLayout citySpParent = findViewById(R.id.settingAddrCitySpParent);

		addrPrefAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		selectAddrPrefSpinner = findViewById(R.id.settingAddrPrefSp);
		selectAddrPrefSpinner.setAdapter(addrPrefAdapter);
		selectAddrPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(
					AdapterView<?> parent, View view, int position, long id) {
				if(addrCityAdapterMap.containsKey(position)) {
					// 市区町村リストがある都道府県は市区町村Spinnerを表示し、フリーテキストを隠す
					cityText.setVisibility(View.GONE);
					cityText.setText("");

					// The adapter is swapped only when it differs, because setSpinner resets the
					// selection to the placeholder. This keeps a restored city when the listener
					// later fires for the same prefecture.
					if(!selectAddrCitySpinner.getAdapter().equals(addrCityAdapterMap.get(position))) {
						setSpinner(selectAddrCitySpinner, addrCityAdapterMap.get(position));
					}
					citySpParent.setVisibility(View.VISIBLE);
				} else {
					// 市区町村リストがない都道府県はフリーテキストで入力する
					citySpParent.setVisibility(View.GONE);

					// Resets to the placeholder, whose key is empty, so setSettingData saves the
					// free-text city instead of a hidden choice.
					selectAddrCitySpinner.setSelection(0);

					cityText.setVisibility(View.VISIBLE);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});


        // Builds the city adapter with a placeholder whose empty key means no city, and remembers
        // the pair that matches the saved CITY_CODE.
        String cityCode = SpAppPref.getPref(SettingsPrivateActivity.this).getString("CITY_CODE", "");
        KeyValuePair savedCityKeyVal = null;
        PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        cityAdapter.add(new KeyValuePair("", "市町村"));
        // Reads the list that loadCityData stored under "46". If it is missing, the adapter holds
        // only the placeholder.
        ArrayList<String[]> cityDataList = ((CustomApplication)getApplicationContext()).getModel().getCityList("46");
        if(cityDataList != null) {
            for(int cityIdx = 0; cityIdx < cityDataList.size(); ++cityIdx) {
                String[] cityData = cityDataList.get(cityIdx);

                KeyValuePair keyVal = new KeyValuePair(cityData[0], cityData[1]);
                cityAdapter.add(keyVal);

                if(keyVal.getKey().equals(cityCode)) {
                    savedCityKeyVal = keyVal;
                }
            }
        }
        final int prefCode = AppModel.DEFAULT_PREF_INT_CODE;
        cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

        // Only the default prefecture position gets a city dropdown. Every other position uses the
        // free-text field.
        addrCityAdapterMap.put(prefCode, cityAdapter);

        selectAddrCitySpinner = findViewById(R.id.settingAddrCitySp);

        // 市区町村リストが登録されていなければ何もしない
        if(addrCityAdapterMap.size() == 0) {
            return;
        }
        setSpinner(selectAddrCitySpinner, addrCityAdapterMap.get(prefCode));

        selectAddrCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {

            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // 設定済みの値から選択
        String prefKey = SpAppPref.getPref(SettingsPrivateActivity.this).getString("PREF_CODE", "");
        if(!StringUtils.isEmptyTrm(prefKey)) {
            // Converts the 1-based PREF_CODE to a spinner position, so "46" becomes 45.
            int intPrefKey = Integer.parseInt(prefKey) - 1;
            if (addrCityAdapterMap.containsKey(intPrefKey)) {
                PairAdapter selCityAdapter = addrCityAdapterMap.get(intPrefKey);

                setSpinner(selectAddrCitySpinner, selCityAdapter);
                // savedCityKeyVal stays null when the saved CITY_CODE matches no entry in the list,
                // and the placeholder at position 0 is selected instead.
                int cityIdx = selCityAdapter.getPosition(savedCityKeyVal);
                selectAddrCitySpinner.setSelection(Math.max(cityIdx, 0));
            }
            // Selected for every saved code, even one with no city dropdown. In that case its
            // listener shows the free-text field.
            selectAddrPrefSpinner.setSelection(intPrefKey);
        } else {
            // With no saved prefecture, the default position is selected, and its listener shows
            // the city dropdown.
            selectAddrPrefSpinner.setSelection(AppModel.DEFAULT_PREF_INT_CODE);
        }
	}

	@SuppressWarnings("unchecked")
	private void setSpinner(Spinner spinner, @SuppressWarnings("rawtypes") PairAdapter adapter){
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * 男・女・その他スピナーを生成する。
	 */

	@SuppressWarnings("unchecked")
	private void createSexSpinner() {
		final PairAdapter sexAdapter = new PairAdapter(SettingsPrivateActivity.this, R.layout.rnb_spinner);
		// Position 0 is a blank entry, so a stored key k sits at position k + 1. For example,
		// GENDER_KEY "1" selects position 2.
		sexAdapter.add(new KeyValuePair("", ""));
		sexAdapter.add(new KeyValuePair("0", "男性"));
		sexAdapter.add(new KeyValuePair("1", "女性"));
        sexAdapter.add(new KeyValuePair("2", "回答しない"));
		sexAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);

		selectSexSpinner = findViewById(R.id.settingSexSp);
		selectSexSpinner.setAdapter(sexAdapter);
		selectSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(
					AdapterView<?> parent, View view, int position, long id) {}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		String sexKey = SpAppPref.getPref(SettingsPrivateActivity.this).getString("GENDER_KEY", "");
		if (StringUtils.isEmptyTrm(sexKey)) {
			selectSexSpinner.setSelection(0);
		} else {
			selectSexSpinner.setSelection(Integer.parseInt(sexKey) + 1);
		}
	}
	/**
	 * 保存済みのデータを読み込み、入力欄に表示する。
	 */
	private void readData() {

		// Fills only the text fields. The spinners and the birth date are restored elsewhere.
		SharedPreferences pref = SpAppPref.getPref(SettingsPrivateActivity.this);

		nameText.setText(pref.getString("USER_NAME", ""));
		contributionNameText.setText(pref.getString("CONTRIBUTION_NAME", ""));
		zipcodeText.setText(pref.getString("ZIP_CODE", ""));
		cityText.setText(pref.getString("CITY", ""));
		townText.setText(pref.getString("TOWN", ""));
		roomText.setText(pref.getString("ROOM", ""));
		mailText.setText(pref.getString("MAIL", ""));
	}

	/**
	 * 入力チェックエラー用のメッセージダイアログを生成する。
	 */
	private void createInputErrAlertDialog(){

		inputErrDialog = new AlertDialog.Builder(this);
		inputErrDialog.setMessage(inputErrMsg);
		// OK only dismisses the dialog and leaves the input in place for correction.
		inputErrDialog.setPositiveButton(R.string.ok ,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		inputErrDialog.create();
	}


	/**
	 * Writes every field to preferences in one commit. The address spinners must already be built,
	 * which the OK handler checks before calling this.
	 */
	@SuppressWarnings("unchecked")
	private void setSettingData(){
		SharedPreferences.Editor editor = SpAppPref.getPref(SettingsPrivateActivity.this).edit();

		editor.putString("ZIP_CODE", zipcodeText.getText().toString());

		KeyValuePair keyVal = (KeyValuePair) selectAddrPrefSpinner.getSelectedItem();
		String selectAddrPrefKey = keyVal.getKey();
		// An empty key stores an empty prefecture code and an empty name.
		if (StringUtils.isEmptyTrm(selectAddrPrefKey)){
			editor.putString("PREF_CODE", "");
			editor.putString("prefname", "");
		
		} else {
			editor.putString("PREF_CODE", selectAddrPrefKey);
			editor.putString("prefname", keyVal.getValue());
		}

		keyVal = (KeyValuePair) selectAddrCitySpinner.getSelectedItem();
		String selectAddrCityKey = keyVal.getKey();
		// An empty key means the placeholder is chosen or the dropdown is hidden, so the free-text
		// city is saved with no code. Otherwise the chosen city's code and name are saved.
		if (StringUtils.isEmptyTrm(selectAddrCityKey)){
			editor.putString("CITY_CODE", "");
			editor.putString("CITY", cityText.getText().toString());
			editor.putString("cityname", cityText.getText().toString());
		} else {
			editor.putString("CITY_CODE", selectAddrCityKey);
			editor.putString("CITY", keyVal.getValue());
			editor.putString("cityname", keyVal.getValue());
		}

		editor.putString("TOWN", townText.getText().toString());
		editor.putString("ROOM", roomText.getText().toString());

		editor.putString("USER_NAME", nameText.getText().toString());
		editor.putString("CONTRIBUTION_NAME", contributionNameText.getText().toString());
		editor.putString("MAIL", mailText.getText().toString());

		keyVal = (KeyValuePair) selectSexSpinner.getSelectedItem();
		String selectSexKey = keyVal.getKey();
		// The blank entry stores an empty key, which createSexSpinner reads back as position 0.
		editor.putString("GENDER_KEY", selectSexKey);

		// The birth date is the one last confirmed in the picker, not a date scrolled to and
		// cancelled.
		// Month and day are zero-padded so the stored value is always 8 digits for a four-digit
		// year, which is the layout onCreate parses. For example, year 1985, picker month 2 and
		// day 7 give "19850307".
		String year_of_birth = String.valueOf(birthYear) + String.format(Locale.US, "%1$02d", birthMonth + 1) + String.format(Locale.US, "%1$02d", birthDayOfMonth);
		editor.putString("YEAR_OF_BIRTH", year_of_birth);

		// 初回設定済みフラグをセット
		editor.putString("HAS_FIRST_SETTING", "1");

		// commit writes synchronously, so the values are already stored before the completion
		// dialog can close the screen.
		editor.commit();
	}

	/**
	 * Consumes the menu key press so that no options menu opens. Every other key, and the release
	 * of the menu key, goes to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();

		// メニューキーの処理
		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU:
					return true;	
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

}
