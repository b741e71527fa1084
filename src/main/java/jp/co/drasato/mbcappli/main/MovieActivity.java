/*
 * Runs a form for sending up to three photos or videos together with the poster's details,
 * stepping through an input layout, a confirm layout and an end layout inside one scroll view.
 * Each file slot is filled from a picker, the system photo picker or a camera capture, and
 * selectedButtonNo decides which slot's URI, name, thumbnail and metadata a result lands in. On
 * send, saveEXIFMovie copies each chosen file to the cache and reads its EXIF or media metadata
 * into per-slot fields, getContributionData builds a JSON record from the form and those fields,
 * and uploadContributionData posts it. Only after the server answers with a record ID is each file
 * copied under a name built from that ID and uploaded by uploadMovie, whose per-slot pending flags
 * decide when the completion view appears. Required-field rules come from a program fetch, and the
 * city list is cached in the application model.
 */
package jp.co.drasato.mbcappli.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.drasato.mbcappli.adapter.KeyValuePair;
import jp.co.drasato.mbcappli.adapter.PairAdapter;
import jp.co.drasato.mbcappli.util.DateUtils;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.JSONUtils;
import jp.co.drasato.mbcappli.util.MyMimeTypeUtils;
import jp.co.drasato.mbcappli.util.StringUtils;
import jp.co.drasato.mbcappli.widget.DateTimePickerDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields shared by the click handlers, the result callbacks and the
 * AsyncTask callbacks; all of these run on the main thread except doInBackground, which takes its
 * inputs as parameters apart from uploadMovie's read of isMovie.
 */
public class MovieActivity extends RnbBaseActivity  {
	// 動画撮影
	private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
	// 動画ファイル選択
	private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
	// 写真撮影
	private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
	// 写真ファイル選択
	private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

	// 動画撮影
	private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
	// 動画ファイル選択
	private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
	// 写真撮影
	private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
	// 写真ファイル選択
	private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

	/**
	 * Intent extra read once in onCreate; true switches the screen to photo wording and photo
	 * buttons, makes saveEXIFMovie read EXIF tags instead of media metadata, and makes onResume
	 * rebuild thumbnails as images. An absent extra means false, which is video mode.
	 */
	public static final String PHOTO_FLAG = "photo_flag";

    /**
     * Fixed for the life of the activity once onCreate reads the extra; unlike isMovie it stands
     * for the screen's mode, not for the kind of the last file picked.
     */
    private boolean isPhoto = false;

	// 選択中のファイル枠の番号（1〜3）
	int selectedButtonNo;

	private final boolean DEBUG = true;
	private final String TAG = "MovieActivity";

	// 撮影日時
	DateTimePickerDialog takeDateTimeDialog;
	// 番組ID
	String pgId;
	// モード（TV or radio）
	final String TV_DATA = "TV";
	final String RADIO_DATA = "R";

	// 都道府県コード
	String prefCode;
	// 市区町村コード
	String cityCode;
	// 町名
	String townText;

	// 年齢
	String age;

	// 撮影画像のURI
	private Uri mImageUri;

    // 選択ファイルのURI
	String movieFilePath;
	/**
	 * All three path fields hold content URI strings rather than file system paths. A null or
	 * blank value means the slot is empty, which is how the next button, the send button and
	 * uploadContributionData decide which slots to process.
	 */
	String movieFilePath2;
	String movieFilePath3;

    // カメラ撮影時の出力先URI（API33以降）
    private Uri mImageUri_api33_after;
    /**
     * Set just before the API 33+ capture launchers start and read back by their callbacks, which
     * take the URI from this field rather than from the result intent.
     */
    private Uri mVideoUri_api33_after;

    // アップロード用一時ファイルパス
    String movieFilePathTmp;
    /**
     * Set by saveTempMovie to cache paths named from the slot letter and the record ID, and read
     * by uploadMovie. saveEXIFMovie writes its own cache copy under a name without the record ID,
     * so the two copies never share a file.
     */
    String movieFilePathTmp2;
    String movieFilePathTmp3;

    // ファイル名
	String movieFileName;
	/**
	 * Depending on the source, a name is the provider's display name, a "default.<ext>" built from
	 * the MIME type, or the DATA column's path from onActivityResult; getExtension takes whatever
	 * follows its last dot to name the cache copies.
	 */
	String movieFileName2;
	String movieFileName3;

    // ファイル１のメタデータ（機種・位置・日時）
    String movieFileModel;
    /**
     * Slot-1 metadata has three writers: a camera capture sets time and model at once, the
     * location callback sets the coordinates later, and saveEXIFMovie may overwrite any of them
     * from the file's own metadata at send time.
     */
    String movieFileLatitude;
    String movieFileLongitude;
    String movieFileAltitude;
    String movieFileTime;

    // ファイル２のメタデータ
    String movieFile2Model;
    /**
     * Left null when the file lacks the matching tag or location, which getContributionData sends
     * as an empty string through nvl.
     */
    String movieFile2Latitude;
    String movieFile2Longitude;
    String movieFile2Altitude;
    String movieFile2Time;

    // ファイル３のメタデータ
    String movieFile3Model;
    String movieFile3Latitude;
    String movieFile3Longitude;
    String movieFile3Altitude;
    String movieFile3Time;

    // 入力エラーメッセージ
	String movieErr;
    // 動画イメージ１
	ImageView movieImg;
	// 動画イメージ１のレイアウト
	LinearLayout movieThumbLayout;
	// 動画イメージ２
	ImageView movieImg2;
	// 動画イメージ２のレイアウト
	LinearLayout movieThumbLayout2;
	// 動画イメージ３
	ImageView movieImg3;
	// 動画イメージ３のレイアウト
	LinearLayout movieThumbLayout3;

	/**
	 * Mail and city start from the MAIL and CITY preferences; only mail is written back, in
	 * getContributionData, and only when the save-user box is ticked.
	 */
	EditText mailEdit;
	EditText telEdit;
	EditText cityEdit;
	EditText townEdit;
	EditText commentEdit;
	EditText takeDateEdit;
	private AutoCompleteTextView nameEdit;

	/**
	 * Must be ticked for the next button to pass validation; the confirm and send steps do not
	 * look at it again.
	 */
	CheckBox movieCheckBox;

	/**
	 * Both sit inside the end layout: uploadMovie swaps sending for complete once the last pending
	 * upload succeeds, and the header title tap checks completeLayout to skip its leave dialog.
	 */
	LinearLayout sendingLayout;
	LinearLayout completeLayout;

    // ポップアップ表示
	AlertDialog.Builder movieErrDialog;
	/**
	 * dispHomeDialog is built once and shown for both the header back button and the back key,
	 * while movieErrDialog is rebuilt on each validation failure so it carries the current
	 * movieErr.
	 */
	AlertDialog.Builder dispHomeDialog;

    // 必須項目フラグ
	boolean requiredMail = false;
	/**
	 * All four start false and are set by createPgSpinner from the program reply, so a next tap
	 * made before that reply arrives requires none of these fields.
	 */
	boolean requiredTel = false;
	boolean requiredName = false;
	boolean requiredAge = false;

	// アップロード中フラグ
	private boolean uploading1;
	/**
	 * One pending flag per slot: set for every non-empty slot before the first upload starts, and
	 * cleared by that slot's successful upload; the completion view appears only when all three
	 * are false.
	 */
	private boolean uploading2;
	private boolean uploading3;

	// 動画２の選択欄表示フラグ
    boolean isDispFileSelect2 = false;
	// 動画３の選択欄表示フラグ
    boolean isDispFileSelect3 = false;

    // 動画送信エリア
    LinearLayout movieContributionLayout;
    // 動画Confirmエリア
    LinearLayout movieConfirmLayout;
    // 動画投稿終了
    LinearLayout movieEndLayout;

	/**
	 * Keys are pref spinner positions; a position with an adapter shows the city spinner, and any
	 * other position shows the free-text city field. createMovieAreaSpinner adds exactly one
	 * entry, at AppModel.DEFAULT_PREF_INT_CODE.
	 */
	Map<Integer, PairAdapter> cityAdapterMap = new HashMap<Integer, PairAdapter>();
	/**
	 * Rows of {prefcode, prefname}; taken from the application model when it has them, otherwise
	 * filled by loadPrefData, which keeps the list on this activity only.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
	Spinner selectAgeSpinner;
	/**
	 * Both area spinners stay null until the area lists are ready; the next button and
	 * onSaveInstanceState test selectMoviePrefSpinner before reading either.
	 */
	Spinner selectMoviePrefSpinner;
	Spinner selectMovieCitySpinner;
	TextView moviePgText;
	// 動画を選択中かどうか
	boolean isMovie;
	ScrollView scrollView;
	Boolean hasFirstScroll = false;
	/**
	 * Logs one event per step change (input next, confirm edit, confirm next, back from input or
	 * confirm, end), each with an empty bundle.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	// 表示領域のサイズ
	int windowWidth;
	int windowHeight;

	// 必須アイコン
	ImageView ageHissuIcon;
	/**
	 * Shown or hidden by createPgSpinner together with requiredName, as ageHissuIcon is with
	 * requiredAge.
	 */
	ImageView nameHissuIcon;

	// ロケーションのインスタンス
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Each capture replaces this callback, which writes into the slot-1 location fields whenever a
	 * result arrives. Its updates end when slot 1 gets another file and when the screen closes.
	 */
	private LocationCallback locationCallback;

	// 初回表示時に先頭へスクロール
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first focus change scrolls to the top once; later focus changes leave the scroll
		// position alone. Offline, onCreate set up no screen to scroll.
		if(!hasFirstScroll && scrollView != null) {
			scrollView.scrollTo(0, 0);
			hasFirstScroll = true;
		}
	}

	/**
	 * Order matters here: saved slot state is read before any view exists, the network check
	 * returns before any widget field is bound (leaving them null, which later callbacks test),
	 * and the area spinners may be built later after an async fetch, so their saved positions are
	 * applied inside createMovieAreaSpinner rather than in the restore block at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null != savedInstanceState) {
			// Restores the slot choice, file URIs, names and reveal flags; thumbnails are redrawn
			// from these in onResume, and the per-slot metadata fields are not among the saved
			// keys.
			selectedButtonNo = savedInstanceState.getInt("MOVIE_BTN_NO");
            movieFilePath = savedInstanceState.getString("MOVIE_FILE1");
            movieFilePath2 = savedInstanceState.getString("MOVIE_FILE2");
            movieFilePath3 = savedInstanceState.getString("MOVIE_FILE3");
            movieFileName = savedInstanceState.getString("MOVIE_FILE1_NAME");
            movieFileName2 = savedInstanceState.getString("MOVIE_FILE2_NAME");
            movieFileName3 = savedInstanceState.getString("MOVIE_FILE3_NAME");
            isDispFileSelect2 = savedInstanceState.getBoolean("MOVIE_FILE_LAYOUT_DISP2", false);
            isDispFileSelect3 = savedInstanceState.getBoolean("MOVIE_FILE_LAYOUT_DISP3", false);
			String imgUriStr = savedInstanceState.getString("MOVIE_IMG_URI");
			if (imgUriStr != null) {
				// mImageUri is the camera output URI of the pre-API-33 photo path; keeping it lets
				// onActivityResult find the captured photo when the activity was recreated while
				// the camera was open.
				mImageUri = Uri.parse(imgUriStr);
			}
		}

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// ActionBarを表示しないようにsetContentView()の前にタイトルなしを指定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_movie);

		// ネットワーク接続状態のチェック
		if (!AppModel.checkNetwork(this)) {
			// The dialog's OK finishes the activity, so none of the setup below is needed offline.
			showServerErrorDialog();
			return;
		}

		// ヘッダーの文字に遷移アクションをつける
		View headerTitle = findViewById(R.id.header_title);
		// The override does not call super.onClick, so only the code below runs when the title is
		// tapped.
		headerTitle.setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(MovieActivity.this)) {
			@Override
			public void onClick(View v) {
				// Called before either branch, so the ID is cleared even when the user then
				// cancels the leave dialog.
				clearEmergencyEventId();
				// 投稿完了画面ではそのままメイン画面へ戻る
				if (completeLayout.getVisibility() == View.VISIBLE) {
					Intent intent = new Intent(MovieActivity.this, MainActivity.class);
					// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the
					// front instead of stacking a new one, removing the activities above it, this
					// one included.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					// ダイアログで確認
					showBackAlertDialog2();
				}
			}
		});

        isFirstSetCity = true;

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The screen size in pixels. All thumbnail boxes are sized from it minus 60.
		windowWidth = metrics.widthPixels;
		windowHeight = metrics.heightPixels;

		// 各ウィジェットの取得
		scrollView = findViewById(R.id.movieScrollView);
		movieContributionLayout = findViewById(R.id.includeMovieContribution);
		movieConfirmLayout = findViewById(R.id.includeMovieConfirm);
		movieEndLayout = findViewById(R.id.includeMovieEnd);

		// The step handlers below toggle these three layouts to move between input, confirm and
		// end; each starts here on input.
		movieContributionLayout.setVisibility(View.VISIBLE);
		movieConfirmLayout.setVisibility(View.GONE);
		movieEndLayout.setVisibility(View.GONE);

		sendingLayout = findViewById(R.id.movieSendingLayout);
		completeLayout = findViewById(R.id.movieCompleteLayout);

		// 選ぶ
        ImageView btnMovieSelect = findViewById(R.id.btnMovieSelect);
		// Every picker button stores its slot in selectedButtonNo before the permission check,
		// because the result callbacks read that field, not the request, to decide which slot the
		// file fills.
		btnMovieSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 1;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
			}
		});

		// 撮影
        ImageView btnMovieTake = findViewById(R.id.btnMovieTake);
		// Only slot 1 has camera buttons; slots 2 and 3 can be filled from pickers only, so
		// capture metadata exists for slot 1 alone.
		btnMovieTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 1;
				checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
			}
		});

		// 選ぶ
        ImageView btnPhotoSelect = findViewById(R.id.btnPhotoSelect);
		btnPhotoSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 1;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
			}
		});

		// 撮影
        ImageView btnPhotoTake = findViewById(R.id.btnPhotoTake);
		btnPhotoTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 1;
				checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
			}
		});

        // 動画２の選ぶ
        ImageView btnMovieSelect2 = findViewById(R.id.btnMovieSelect2);
		btnMovieSelect2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 2;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
			}
		});

        // 動画２の選ぶ(写真）
        ImageView btnPhotoSelect2 = findViewById(R.id.btnPhotoSelect2);
		btnPhotoSelect2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 2;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
			}
		});

        // 動画３の選ぶ
        ImageView btnMovieSelect3 = findViewById(R.id.btnMovieSelect3);
		btnMovieSelect3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 3;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
			}
		});

        // 動画３の選ぶ(写真）
        ImageView btnPhotoSelect3 = findViewById(R.id.btnPhotoSelect3);
		btnPhotoSelect3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedButtonNo = 3;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
			}
		});

		takeDateEdit = findViewById(R.id.takeDateEdit);
		// 現在日時の取得
		final Calendar cal = Calendar.getInstance();
		// Today's year, captured once; the initial confirm string below uses it, while the date
		// listener's own year parameter shadows it.
		String year = String.valueOf(cal.get(Calendar.YEAR));
        Date nowDate = new Date();
		// The dialog starts at the current time; its listener rebuilds both the field text and
		// confirmPhotoDateString on each set, so the two describe the same picked moment.
		takeDateTimeDialog = new DateTimePickerDialog(this, new DateTimePickerDialog.OnDateTimeSetListener() {

			@Override
			public void onDateTimeSet(DatePicker view, TimePicker timeView, int year, int monthOfYear,
									  int dayOfMonth, int hourOfDay, int minute) {
				// monthOfYear is 0-based as in Calendar, so 0 becomes month 1 for display.
				int month = monthOfYear + 1;
				// Only the date part of the shared cal is set, which is all the weekday lookup
				// needs; its time of day stays as it was.
				cal.set(year, monthOfYear, dayOfMonth);
				String weekDay = StringUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
				String hourString = String.format(Locale.US, "%1$02d", hourOfDay);
				String mString = String.format(Locale.US, "%1$02d", minute);
				// %02d pads one-digit hours and minutes, so hour 9 and minute 7 show as 09:07;
				// month and day are left unpadded in this field text.
				takeDateEdit.setText(month + "月" + dayOfMonth + "日 " + weekDay + " " + hourString+ ":" + mString);
				
				String mPosString = String.format(Locale.US, "%1$02d", month);
				String dayString = String.format(Locale.US, "%1$02d", dayOfMonth);
				String houString = String.format(Locale.US, "%1$02d", hourOfDay);
				String miString = String.format(Locale.US, "%1$02d", minute);

				// This string, not the field text, is what the confirm screen shows; the shootdate
				// sent to the server is built separately from the dialog's getters in
				// getContributionData.
				confirmPhotoDateString = year + "年" + mPosString + "月" + dayString + "日 " + houString + "時" + miString + "分";
			}
		}, nowDate, true);
		takeDateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeDateTimeDialog.show();
			}
		});
		
		// 撮影日時の初期表示
		int month = takeDateTimeDialog.getMonth() + 1;
		// The initial field text pads month and day, and reads the dialog's getters so it matches
		// the time the dialog starts at.
		String monthString = String.format(Locale.US, "%1$02d", month);
		String dayString = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getDate());
		cal.set(takeDateTimeDialog.getYear(), takeDateTimeDialog.getMonth(), takeDateTimeDialog.getDate());
		String weekDay = StringUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
		String hourString = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getHour());
		String mString = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getMinute());
		takeDateEdit.setText(monthString + "月" + dayString + "日 " + weekDay + " " + hourString + ":" + mString);

		// 確認画面用の撮影日時
		String hourString2 = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getHour());
		String mString2 = String.format(Locale.US, "%1$02d", takeDateTimeDialog.getMinute());
		// Uses today's year captured above with the dialog's month, day, hour and minute; month
		// and day are unpadded here.
		confirmPhotoDateString = year + "年" + (takeDateTimeDialog.getMonth() + 1) + "月" + takeDateTimeDialog.getDate() + "日 " + hourString2 + "時" + mString2 + "分";

		final SharedPreferences pref = SpAppPref.getPref(MovieActivity.this);

		// 以下名前を覚えてて自動的にスピナーで出す処理
		nameEdit = findViewById(R.id.nameEdit);
		// At most two remembered names come from preferences; with none the adapter is empty and
		// the drop-down shows nothing.
		String[] names = getNameList();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MovieActivity.this, R.layout.name_list, names);
		nameEdit.setAdapter(adapter);
		// Showing the drop-down on focus lists the remembered names without any typing, since
		// AutoCompleteTextView otherwise waits for its threshold number of characters.
		nameEdit.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							nameEdit.showDropDown(); // フォーカスを得たときに自動的にドロップダウン
						}
					}
				}
		);

		nameHissuIcon = findViewById(R.id.movieNameHissu);

		mailEdit = findViewById(R.id.mailEdit);
		mailEdit.setText(pref.getString("MAIL", ""));
		telEdit = findViewById(R.id.telEdit);
		
		cityEdit = findViewById(R.id.takeCity);
		cityEdit.setText(pref.getString("CITY", ""));

		townEdit = findViewById(R.id.townEdit);
		commentEdit = findViewById(R.id.commentEdit);

		movieCheckBox = findViewById(R.id.movieCheck);

		// 年齢スピナーを作成
		createAgeSpinner();

        // 動画イメージ
		movieImg = findViewById(R.id.movieImage);
		movieThumbLayout = findViewById(R.id.movieThumbLayout);
		// Thumbnail boxes start hidden; onResume treats a hidden slot-1 box with a non-null path
		// as a sign that the thumbnail must be redrawn after recreation.
		movieThumbLayout.setVisibility(View.GONE);

		// 動画イメージ２
		movieImg2 = findViewById(R.id.movieImage2);
		movieThumbLayout2 = findViewById(R.id.movieThumbLayout2);
		movieThumbLayout2.setVisibility(View.GONE);

		// 動画イメージ３
		movieImg3 = findViewById(R.id.movieImage3);
		movieThumbLayout3 = findViewById(R.id.movieThumbLayout3);
		movieThumbLayout3.setVisibility(View.GONE);

		// 動画か写真のデータを持つフラグを取得
		Intent intent = getIntent();
		isPhoto = intent.getBooleanExtra(PHOTO_FLAG, false);

		TextView addButton1 = findViewById(R.id.addMovieButton1);
		TextView addButton2 = findViewById(R.id.addMovieButton2);

		// 動画か写真かによってメッセージを変更
		if(isPhoto){
			TextView typeTxt1 = findViewById(R.id.typeText);
			TextView typeTxt2 = findViewById(R.id.typeText2);
			TextView typeTxt3 = findViewById(R.id.typeText3);

			typeTxt1.setText("投稿写真");
			typeTxt2.setText("投稿写真");
			typeTxt3.setText("投稿写真");

			findViewById(R.id.movieBtnGroup).setVisibility(View.GONE);
			findViewById(R.id.photoBtnGroup).setVisibility(View.VISIBLE);

			findViewById(R.id.btnMovieSelect2).setVisibility(View.GONE);
			findViewById(R.id.btnPhotoSelect2).setVisibility(View.VISIBLE);
			findViewById(R.id.btnMovieSelect3).setVisibility(View.GONE);
			findViewById(R.id.btnPhotoSelect3).setVisibility(View.VISIBLE);
			TextView noteText1 = findViewById(R.id.photoMovieNoteText);
			noteText1.setText("写真を選択または撮影してください。");
			TextView noteText2 = findViewById(R.id.photoMovieNoteText2);
			noteText2.setText("写真を選択してください。");
			TextView noteText3 = findViewById(R.id.photoMovieNoteText3);
			noteText3.setText("写真を選択してください。");

			TextView confirmMovieTypeLabel = findViewById(R.id.confirmMovieTypeLabel);
			confirmMovieTypeLabel.setText("投稿写真");
			TextView confirmMovieTypeLabel2 = findViewById(R.id.confirmMovieTypeLabel2);
			confirmMovieTypeLabel2.setText("投稿写真");
			TextView confirmMovieTypeLabel3 = findViewById(R.id.confirmMovieTypeLabel3);
			confirmMovieTypeLabel3.setText("投稿写真");

			addButton1.setText("写真を追加する");
			addButton2.setText("写真を追加する");

			TextView movieLocationAuthText = findViewById(R.id.movieLocationAuthText);
			movieLocationAuthText.setText(R.string.contribution_location_auth_photo);
		}
		// 動画2追加
		addButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The flag is saved and reapplied in onResume, so slot 2's opened picker group
                // survives recreation even before a file is chosen.
                isDispFileSelect2 = true;
				v.setVisibility(View.GONE);
				findViewById(R.id.photoMovieBtnGroup2).setVisibility(View.VISIBLE);
			}
		});

		// 動画3追加
		addButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                isDispFileSelect3 = true;
				v.setVisibility(View.GONE);
				findViewById(R.id.photoMovieBtnGroup3).setVisibility(View.VISIBLE);
			}
		});

		// 投稿内容のチェック
		ImageView nextButton = findViewById(R.id.contribution_next);
		// Validation collects every failing rule into one message before deciding; only an empty
		// message moves the form to the confirm layout, which is filled from the values read here.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// 地域の一覧が未取得の間は確認へ進まない
				if (selectMoviePrefSpinner == null) {
					return;
				}
				String name = nameEdit.getText().toString();
				String mail = mailEdit.getText().toString();
				String tel  = telEdit.getText().toString();
				// The spinners hold KeyValuePair items: the key is the code sent to the server and
				// the value is the label shown.
				KeyValuePair pair = (KeyValuePair) selectMoviePrefSpinner.getSelectedItem();
				prefCode = pair.getKey();
				String prefName = pair.getValue();
				pair = (KeyValuePair) selectMovieCitySpinner.getSelectedItem();
				cityCode = pair.getKey();
				String cityName;
				// Only code 46 has a city spinner, so only there is the city name taken from it;
				// any other code uses the typed city text and clears cityCode.
				if("46".equals(prefCode)){
					cityName = pair.getValue();
				}else{
					cityName = cityEdit.getText().toString();
					cityCode = "";
				}
				String town = townEdit.getText().toString();
				townText = town;
				pair = (KeyValuePair) selectAgeSpinner.getSelectedItem();
			    // The first age item has an empty key, so leaving it selected counts as no age
			    // when age is required.
			    age = pair.getKey();
				StringBuilder error = new StringBuilder();
				// At least one of the three slots must hold a file; a blank-only path counts as
				// empty.
				if(StringUtils.isEmptyTrm(movieFilePath) && StringUtils.isEmptyTrm(movieFilePath2) && StringUtils.isEmptyTrm(movieFilePath3)) {
					error.append(getString(R.string.contribution_media_error));
				}
				if(requiredName && StringUtils.isEmptyTrm(name)) {
					// The CRLF goes before every message but the first, so the dialog text neither
					// starts nor ends with a blank line.
					if(error.length() > 0) {
						error.append("\r\n");
					}
					error.append(getString(R.string.name_error));
				}
				if(requiredMail) {
					// The address format is checked only when something was entered, so an empty
					// field gives only the not-entered message.
					if(StringUtils.isEmptyTrm(mail)) {
						if(error.length() > 0) {
							error.append("\r\n");
						}
						error.append(getString(R.string.not_input_mail_error));
					} else if(StringUtils.isInvalidMailAddress(mail)) {
						if(error.length() > 0) {
							error.append("\r\n");
						}
						error.append(getString(R.string.mail_error));
					}
				}
				if(requiredTel) {
					// matches needs the whole string to be digits and hyphens: "12-34" passes,
					// while "12 34" fails on the space and "+12" on the plus sign.
					if(StringUtils.isEmptyTrm(tel)) {
						if(error.length() > 0) {
							error.append("\r\n");
						}
						error.append(getString(R.string.not_input_tel_error));
					} else if(!tel.matches("[0-9-]+")) {
						if(error.length() > 0) {
							error.append("\r\n");
						}
						error.append(getString(R.string.contribution_phone_error));
					}
				}
				if(requiredAge) {
					if(StringUtils.isEmptyTrm(age)) {
						if(error.length() > 0) {
							error.append("\r\n");
						}
						error.append(getString(R.string.unselected_age_error));
					}
				}
				if(!movieCheckBox.isChecked()){
					if(error.length() > 0) {
						error.append("\r\n");
					}
					error.append(getString(R.string.contribution_unselected_checkbox_error));
				}

				if(error.length() > 0) {
					// movieErr must be set before createMovieAlertDialog, which copies it into a
					// new builder.
					movieErr = error.toString();
					createMovieAlertDialog();
					movieErrDialog.show();
				} else {
					// 投稿内容表示に値を設定

					// 画像のセット
					if(!StringUtils.isEmptyTrm(movieFilePath)) {
						// The confirm thumbnails reuse the input views' drawables instead of
						// decoding the files again; a slot without a path hides its confirm box.
						ImageView img = findViewById(R.id.confirmMovieImage);
						img.setImageDrawable(movieImg.getDrawable());	
						findViewById(R.id.confirmMovieThumbLayout).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.confirmMovieThumbLayout).setVisibility(View.GONE);
					}
					// 画像のセット2
					if(!StringUtils.isEmptyTrm(movieFilePath2)) {
						ImageView img = findViewById(R.id.confirmMovieImage2);
						img.setImageDrawable(movieImg2.getDrawable());	
						findViewById(R.id.confirmMovieThumbLayout2).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.confirmMovieThumbLayout2).setVisibility(View.GONE);
					}
					// 画像のセット3
					if(!StringUtils.isEmptyTrm(movieFilePath3)) {
						ImageView img = findViewById(R.id.confirmMovieImage3);
						img.setImageDrawable(movieImg3.getDrawable());	
						findViewById(R.id.confirmMovieThumbLayout3).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.confirmMovieThumbLayout3).setVisibility(View.GONE);
					}
					// 投稿者名
					TextView textView = findViewById(R.id.confirmNameEdit);
					textView.setText(name);
					// 投稿者のメールアドレス
					textView = findViewById(R.id.confirmMailEdit);
					textView.setText(mail);
					// 投稿者の電話番号
					textView = findViewById(R.id.confirmTelEdit);
					textView.setText(tel);
					// 投稿した場所
					textView = findViewById(R.id.confirmTakePos);
					// Pref, city and town are joined with no separator between them.
					textView.setText(prefName + cityName + town);
					// 投稿した日時
					textView = findViewById(R.id.confirmTakeDate);
					textView.setText(confirmPhotoDateString);
					// コメント
					textView = findViewById(R.id.confirmCommentEdit);
					textView.setText(commentEdit.getText());
					// 年齢
					textView = findViewById(R.id.confirmAgeEdit);
					// pair was last reassigned to the age item, so this shows its label, such as
					// "30歳", or an empty string for the blank item.
					textView.setText(pair.getValue());

                    mFirebaseAnalytics.logEvent("mbc_scoop_input_next",  new Bundle());

					// 表示レイアウトの切替え
					movieContributionLayout.setVisibility(View.GONE);
					movieConfirmLayout.setVisibility(View.VISIBLE);

					// The confirm layout starts at the top instead of at the scroll offset left by
					// the longer input form.
					scrollView.scrollTo(0,0);
				}
			}
		});

		// 投稿内容修正操作
		ImageView  confirmModifyButton = findViewById(R.id.contribution_modify);
		confirmModifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFirebaseAnalytics.logEvent("mbc_scoop_confirm_edit",  new Bundle());

				// Going back keeps every input and file; nothing set by the next button is
				// cleared.
				movieConfirmLayout.setVisibility(View.GONE);
				movieContributionLayout.setVisibility(View.VISIBLE);
			}
		});

		// 投稿確認操作
		ImageView  confirmSendButton = findViewById(R.id.contribution_fix);
		// The end layout is shown before any work so the back key is swallowed (see
		// dispatchKeyEvent); each failure path below restores the confirm layout and shows the
		// send error.
		confirmSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFirebaseAnalytics.logEvent("mbc_scoop_confirm_next",  new Bundle());

				hideKeyboard();

				movieConfirmLayout.setVisibility(View.GONE);
				movieEndLayout.setVisibility(View.VISIBLE);

				// ヘッダの戻るボタンを非表示
				findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);

				// True means the slot is empty and is skipped.
				boolean exif1Flg = StringUtils.isEmptyTrm(movieFilePath);
				boolean exif2Flg = StringUtils.isEmptyTrm(movieFilePath2);
				boolean exif3Flg = StringUtils.isEmptyTrm(movieFilePath3);

				// メイン画像のデータを抽出
				if(!exif1Flg) {
					// Metadata is read on the main thread before the JSON is built, since
					// getContributionData copies the per-slot fields at that moment; a failing
					// slot stops the send before anything reaches the server.
					if (!saveEXIFMovie(1)) {
						movieConfirmLayout.setVisibility(View.VISIBLE);
						movieEndLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
				}
				// サブ画像１のデータを抽出
				if(!exif2Flg) {
					if (!saveEXIFMovie(2)) {
						movieConfirmLayout.setVisibility(View.VISIBLE);
						movieEndLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
				}
				// サブ画像２のデータを抽出
				if(!exif3Flg) {
				    if(!saveEXIFMovie(3)) {
						movieConfirmLayout.setVisibility(View.VISIBLE);
						movieEndLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}
				}
				// 投稿データをCGIに渡す
				JSONObject contributionData = getContributionData();
				uploadContributionData(contributionData);
			}
		});

		// 投稿完了確定
		ImageView  endSendButton = findViewById(R.id.movieEndBtn);
		endSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				movieEndLayout.setVisibility(View.GONE);
				finish();
			}
		});

		// HOME画面への戻る
		createHomeAlertDialog();
		// Fetches the program and its required-field flags alongside the area fetch; a failure of
		// either shows the network dialog, whose OK closes the screen.
		createPgSpinner();

		// ヘッダーのバックキー
		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispHomeDialog.show();
			}
		});

		// 都道府県リスト、都道府県ごとの市区町村リストFunction※都道府県と市区町村リストは別物ですが繋げた処理をFunction化。
		mPrefList = ((CustomApplication)getApplicationContext()).getModel().getPrefList();
		// Three starts: no cached prefectures fetches prefectures then cities; cached prefectures
		// with cities builds the spinners at once; cached prefectures without cities fetches
		// cities only. Each successful path ends in createMovieAreaSpinner.
		if (mPrefList == null || mPrefList.size() == 0) {
			loadPrefData(savedInstanceState);
		} else if (((CustomApplication) getApplicationContext()).getModel().existsCityList()) {
			createMovieAreaSpinner(savedInstanceState);
		} else {
			loadCityData(savedInstanceState);
		}

		// Runs after the preference prefills above, so saved text wins over them; the date field
		// gets back only its text, while the dialog itself restarts at the current time.
		if (null != savedInstanceState) {
			takeDateEdit.setText(savedInstanceState.getString("MOVIE_DATE"));
			cityEdit.setText(savedInstanceState.getString("MOVIE_CITY_TEXT"));
			townEdit.setText(savedInstanceState.getString("MOVIE_TOWN_TEXT"));
			commentEdit.setText(savedInstanceState.getString("MOVIE_COMMENT"));
			nameEdit.setText(savedInstanceState.getString("MOVIE_NAME"));
			mailEdit.setText(savedInstanceState.getString("MOVIE_MAIL"));
			telEdit.setText(savedInstanceState.getString("MOVIE_TEL"));
			selectAgeSpinner.setSelection(savedInstanceState.getInt("MOVIE_AGE"));
		}
	}

    /**
     * On API 33 and above no storage permission is asked: the system photo picker opens if
     * available, otherwise a toast is shown and nothing else. Below that, READ_EXTERNAL_STORAGE
     * gates the gallery pick, and a missing grant requests it with the same code so
     * onRequestPermissionsResult can resume the pick.
     */
    private void checkStoragePermission(int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean photoCheckAvailable = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext());
			if (photoCheckAvailable) {
				if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
					photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
				} else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
					photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
				}
			} else {
				Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
			}
		} else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
				pickFilenameFromGalleryMovie();
			}
			else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
				pickFilenameFromGalleryPhoto();
			}
		} else {
			if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_MOVIE);
			}
			else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_PHOTO);
			}
		}
	}

	/**
	 * On API 33 and above only CAMERA is checked, and an output entry is made in MediaStore before
	 * the registered launcher starts. Below that, CAMERA and both storage permissions are needed,
	 * the older startActivityForResult path is used, and a missing grant asks for all three at
	 * once.
	 */
	private void checkCameraPermission(int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					// The current time in milliseconds gives each capture its own title.
					String movieTitle = System.currentTimeMillis() + ".mp4";
					ContentValues values = new ContentValues();
					// The Images.Media column names TITLE and MIME_TYPE are the same strings as
					// the video table's, so they also work for this video insert.
					values.put(MediaStore.Images.Media.TITLE, movieTitle);
					values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");

					// The empty entry is created first so its URI can be passed as EXTRA_OUTPUT;
					// the launcher callback reads it back from this field.
					mVideoUri_api33_after = this.getContentResolver()
							.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);

					takeVideoLauncher.launch(intent);
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_MOVIE);
				}
			} else if (requestCode == REQUEST_PERMISSION_TAKE_PHOTO) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					String photoTitle = System.currentTimeMillis() + ".jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, photoTitle);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

					mImageUri_api33_after = this.getContentResolver()
							.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);

					takePictureLauncher.launch(intent);
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_PHOTO);
				}
			}

		} else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// No EXTRA_OUTPUT is passed for video here; onActivityResult takes the recorded
			// video's URI from the returned intent's data.
			if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
			} else if (requestCode == REQUEST_PERMISSION_TAKE_PHOTO) {
				String photoTitle = System.currentTimeMillis() + ".jpg";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, photoTitle);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// onActivityResult decodes mImageUri first, and onSaveInstanceState keeps it, so
				// the photo can still be found if the activity is recreated while the camera runs.
				mImageUri = getContentResolver()
						.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

				startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
			}
		} else {
			if (requestCode == REQUEST_PERMISSION_TAKE_MOVIE) {
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE},
						REQUEST_PERMISSION_TAKE_MOVIE);
			} else if (requestCode == REQUEST_PERMISSION_TAKE_PHOTO) {
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE},
						REQUEST_PERMISSION_TAKE_PHOTO);
			}
		}
	}

	// カメラの撮影後の画像パスを取得するために、Activityに処理させるコード
	ActivityResultLauncher<Intent> takePictureLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// Only RESULT_OK is handled, so a cancelled capture changes no slot; true marks
				// the file as a capture for the slot-1 metadata.
				if (result.getResultCode() == Activity.RESULT_OK) {
					selectPhoto(mImageUri_api33_after, true);
				}
			}
	);

	/**
	 * Launchers are registered in field initializers, which run before onCreate, since
	 * registerForActivityResult must be called before the activity is started.
	 */
	ActivityResultLauncher<Intent> takeVideoLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == Activity.RESULT_OK) {
					selectVideo(mVideoUri_api33_after, true);
				}
			}
	);

	// PickerのAPIのうち選択された画像のパスをImageViewにセットする。
	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			uri -> {
				// The picker hands back null when nothing is chosen, which selectPhoto ignores;
				// false marks the file as picked rather than captured, so no capture time or
				// location is recorded.
				selectPhoto(uri, false);
			}
	);

	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			uri -> {
				selectVideo(uri, false);
			}
	);

	/**
	 * Each request code resumes the action that asked for the permission. Nothing runs when the
	 * first result is denied or when the request was cancelled, which Android reports as an empty
	 * array.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_PERMISSION_TAKE_MOVIE:
					if (grantResults.length > 1
							&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {

						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
					}
					break;
				case REQUEST_PERMISSION_SELECT_MOVIE:
					pickFilenameFromGalleryMovie();
					break;
				case REQUEST_PERMISSION_SELECT_PHOTO:
					pickFilenameFromGalleryPhoto();
					break;
				case REQUEST_PERMISSION_TAKE_PHOTO:
					if (grantResults.length > 1
							&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
						String photoTitle = System.currentTimeMillis() + ".jpg";
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, photoTitle);
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						mImageUri = getContentResolver()
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

						Intent intent = new Intent();
						intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
						startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
					}
					break;
				// Second half of a capture's location lookup: the capture path already stored
				// locationCallback and fusedLocationClient before asking, and the updates start
				// here once the permission is granted.
				case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
						LocationRequest locationRequest = LocationRequest.create();
						locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
						fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
					}
					break;
				default: break;
			}
		}
	}

	/**
	 * Differs from the 0 to 3 request codes used above, so the location answer is not taken for a
	 * camera or picker one.
	 */
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

	// 投稿者名の過去に使用したものから選択させる
	private static final String USER_NAME = "USER_NAME";
	/**
	 * Preference keys for the two remembered names read by getNameList; nothing in this class
	 * writes them.
	 */
	private static final String CONTRIBUTION_NAME = "CONTRIBUTION_NAME";

	// 以下名前を覚えてて自動的にスピナーで出す処理 名前リスト取得
	private String[] getNameList() {
		final SharedPreferences pref = SpAppPref.getPref(MovieActivity.this);
		String userName = pref.getString(USER_NAME, "");
		String  contributionName = pref.getString(CONTRIBUTION_NAME, "");
		// An empty string counts as absent, so the array has zero, one or two entries, with the
		// user name first.
		if(!userName.equals("") && !contributionName.equals("")){
			return new String[]{userName, contributionName};
		}else if(!userName.equals("")){
			return new String[]{userName};
		}else if(!contributionName.equals("")){
			return new String[]{contributionName};
		}
		return new String[]{};
	}

	// 年齢スピナー
	private void createAgeSpinner() {
        // Position 0 is a blank item, so age n sits at position n + 1; the loop adds ages 0 to
        // 125.
        PairAdapter ageAdapter = new PairAdapter(this, R.layout.rnb_spinner);
        KeyValuePair keyValuePair = new KeyValuePair("", "");
        ageAdapter.add(keyValuePair);
		for(int i = 0; i < 126; i++)
		{
			String ageNo = String.valueOf(i);
            keyValuePair = new KeyValuePair(ageNo, ageNo + "歳");
            ageAdapter.add(keyValuePair);
		}
		ageAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		selectAgeSpinner = findViewById(R.id.ageSp);
		selectAgeSpinner.setAdapter(ageAdapter);

		ageHissuIcon = findViewById(R.id.movieAgeHissu);

		final SharedPreferences pref = SpAppPref.getPref(MovieActivity.this);
		String yearOfBirth = pref.getString("YEAR_OF_BIRTH", "");
		if(!StringUtils.isEmptyTrm(yearOfBirth)){
			SimpleDateFormat nowFormat = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date();
			int nowDate = Integer.parseInt(nowFormat.format(date));
			int  byDate = Integer.parseInt(yearOfBirth);
			// Subtracting yyyyMMdd integers and dividing by 10000 gives completed years, because a
			// month-day not yet reached borrows from the year part: a year gap of 34 with today's
			// month-day 0315 and the birthday's 0420 gives 340000 − 105 = 339895, which divides to
			// 33.
			int age = (nowDate - byDate) / 10000;
			// The + 1 skips the blank first item.
			selectAgeSpinner.setSelection(age + 1);
		} else {
			selectAgeSpinner.setSelection(0);
		}
		selectAgeSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

					// アイテムが選択された時
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					}

					// 何も選択されなかった時
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Does nothing when no view has focus, since the window token comes from the focused view.
	 */
	private void hideKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The request runs on the thread pool and the reply is parsed on the main thread in
	 * onPostExecute; entries without a prefcode are dropped. Success chains into loadCityData with
	 * the same saved state, and any failure shows the network dialog, whose OK closes the screen.
	 */
	private void loadPrefData(final Bundle savedInstanceState) {
		// 都道府県リストAPI
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager hm = new HttpManager();
				String result = null;
				try {
					result = hm.doGet(SpAppURL.PREF);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String str) {
				if (str == null) {
					// サーバが落ちているようだ
					showServerErrorDialog();
				} else {
					try {
						JSONArray ja = new JSONArray(str);
						ArrayList<String[]> allPrefList = new ArrayList<String[]>();

						int n = ja.length();
						for (int i = 0; i < n; i++) {
							JSONObject jo = (JSONObject) ja.get(i);
							String prefCode = JSONUtils.optString(jo, "prefcode", "");
							if (!prefCode.equals("")) {
								String prefName = JSONUtils.optString(jo, "prefname", "");
								allPrefList.add(new String[]{ prefCode, prefName });
							}
						}
						// Stored on this activity only, not in the application model, so a new
						// instance fetches prefectures again.
						MovieActivity.this.mPrefList = allPrefList;
						loadCityData(savedInstanceState);

					} catch (JSONException e) {
						showServerErrorDialog();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}

	/**
	 * Keeps only the cities whose code starts with 46, caches them in the application model under
	 * that key, and then builds the spinners if prefectures are present.
	 */
	private void loadCityData(final Bundle savedInstanceState) {
		// 市区町村リストAPIのコール
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager hm = new HttpManager();
				String result = null;
				try {
					result = hm.doGet(SpAppURL.CITY);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String str) {
				if (str == null) {
					showServerErrorDialog();
				} else {
					try {
						JSONArray ja = new JSONArray(str);
						int n = ja.length();
						ArrayList<String[]> cityList = new ArrayList<String[]>();
						for (int i = 0; i < n; i++) {
							JSONObject jo = (JSONObject) ja.get(i);
							String cityCode = JSONUtils.optString(jo, "citycode", "");
							if (!cityCode.equals("")) {
								String cityName = JSONUtils.optString(jo, "cityname", "");
								// The first two characters of a city code are taken as its pref
								// code, so a code beginning 46 is kept and all others are dropped.
								String prefCode = cityCode.substring(0, 2);
								if("46".equals(prefCode)) {
									cityList.add(new String[]{ cityCode, cityName });
								}
							}
						}

                        ((CustomApplication)getApplicationContext()).getModel().setCityList("46", cityList);

						// Checked here because this path is also reached when mPrefList came from
						// the model; an empty list still ends in the network dialog.
						if (mPrefList == null || mPrefList.size() == 0) {
							showServerErrorDialog();
						} else {
							createMovieAreaSpinner(savedInstanceState);
						}
					} catch (JSONException e) {
						showServerErrorDialog();
					}
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the pref spinner from mPrefList and the single city adapter, wires the pref spinner
	 * to show either the city spinner or the free-text field, then picks a default pref from
	 * preferences and finally reapplies saved positions, which override that default.
	 */
	private void createMovieAreaSpinner(Bundle savedInstanceState) {
		selectMoviePrefSpinner = findViewById(R.id.takePrefSp);
		selectMovieCitySpinner = findViewById(R.id.takeCitySp);
        PairAdapter prefAdapter = new PairAdapter(this, R.layout.rnb_spinner);

		if(mPrefList.size() == 0) {
			return;
		}
		for (int i = 0; i < mPrefList.size(); i++) {
			String[] prefData = mPrefList.get(i);
            KeyValuePair prefKeyValue = new KeyValuePair(prefData[0], prefData[1]);
            prefAdapter.add(prefKeyValue);
		}
        final LinearLayout citySpParent = findViewById(R.id.takeCitySpParent);
        prefAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        selectMoviePrefSpinner.setAdapter(prefAdapter);

		if (savedInstanceState != null) {
			selectMoviePrefSpinner.setSelection(savedInstanceState.getInt("MOVIE_PREF"));
		}

		// 都道府県スピナー
        selectMoviePrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// アイテムが選択された時
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // For a position with an adapter, the city text is cleared and hidden; the adapter is
            // replaced only when it differs, so choosing the same pref again keeps the chosen
            // city.
            if (cityAdapterMap.containsKey(position)) {
                cityEdit.setVisibility(View.GONE);
                cityEdit.setText("");

                if (!selectMovieCitySpinner.getAdapter().equals(cityAdapterMap.get(position))) {
                    setSpinner(selectMovieCitySpinner, cityAdapterMap.get(position));
                }
                citySpParent.setVisibility(View.VISIBLE);
            } else {
                citySpParent.setVisibility(View.GONE);
                // The hidden city spinner goes back to its blank first item.
                selectMovieCitySpinner.setSelection(0);
                cityEdit.setVisibility(View.VISIBLE);
            }
			}

			// 何も選択されなかった時
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 自分の居住地を設定項目で選択されている場合、設定
		String preCityCode = SpAppPref.getPref(MovieActivity.this).getString("CITY_CODE","");

		// 市区町村リストがある県（コード46）のアダプター
		final PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
		// The first city item has an empty key and a placeholder label, so an untouched city
		// spinner sends an empty citycode.
		KeyValuePair cityKeyValue = new KeyValuePair("",  "市町村");
		cityAdapter.add(cityKeyValue);
		KeyValuePair defaultCityKeyValue = null;
		final ArrayList<String[]> cityList = ((CustomApplication)getApplicationContext()).getModel().getCityList("46");
		if (cityList != null) {
			for (int i = 0; i < cityList.size(); i++) {
				String[] cityData = cityList.get(i);
				cityKeyValue = new KeyValuePair(cityData[0], cityData[1]);
				cityAdapter.add(cityKeyValue);
				// Remembers the item whose code equals the saved CITY_CODE, for preselection
				// below; it stays null when none matches.
				if(cityKeyValue.getKey().equals(preCityCode)) {
					defaultCityKeyValue = cityKeyValue;
				}
			}
		}

        cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		// The listener shows the city spinner only at the position AppModel.DEFAULT_PREF_INT_CODE,
		// while the city value is taken from it only when the selected pref code is 46.
		cityAdapterMap.put(AppModel.DEFAULT_PREF_INT_CODE , cityAdapter);

		if (cityAdapterMap.size() == 0) {
			return;
		}

        setSpinner(selectMovieCitySpinner, cityAdapterMap.get(AppModel.DEFAULT_PREF_INT_CODE));

		// 市区町村スピナー
        selectMovieCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// アイテムが選択された時
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			// 何も選択されなかった時
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		String preCode = SpAppPref.getPref(MovieActivity.this).getString("PREF_CODE","");

		if(!StringUtils.isEmptyTrm(preCode)) {
			// Pref code n is taken to sit at spinner position n − 1, so code 46 maps to position
			// 45; this holds only when mPrefList is in code order starting at 1.
			int position = Integer.parseInt(preCode) - 1;
			if (cityAdapterMap.containsKey(position)) {
                PairAdapter fitCityAdapter = cityAdapterMap.get(position);
                setSpinner(selectMovieCitySpinner, fitCityAdapter);
                int searchCityPosition = fitCityAdapter.getPosition(defaultCityKeyValue);
                selectMovieCitySpinner.setSelection(searchCityPosition);
			}
			selectMoviePrefSpinner.setSelection(position);
		} else {
			selectMoviePrefSpinner.setSelection(AppModel.DEFAULT_PREF_INT_CODE);
		}

		// Saved positions are applied last, so after recreation they win over the preference
		// default chosen above.
		if (savedInstanceState != null && savedInstanceState.containsKey("MOVIE_PREF")) {
			selectMoviePrefSpinner.setSelection(savedInstanceState.getInt("MOVIE_PREF"));
			selectMovieCitySpinner.setSelection(savedInstanceState.getInt("MOVIE_CITY_CODE"));
		}
	}

	/**
	 * Swapping the adapter and resetting to position 0 leaves the spinner on its blank first item.
	 */
	private void setSpinner(Spinner spinner, PairAdapter adapter) {
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * Set in onCreate and by the date listener; read only by the next button for the confirm
	 * screen.
	 */
	String confirmPhotoDateString;
	/**
	 * Only the first program in the reply is used: its ID becomes pg_id, and each mv_require_*_flg
	 * of "1" makes that field required and shows its icon, while any other or missing value makes
	 * it optional. An empty array shows the no-program dialog, whose OK closes the screen.
	 */
	private void createPgSpinner() {
		// 動画・写真投稿API
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				HttpManager hm = new HttpManager();
				String result = null;
				try {
					result = hm.doGet(SpAppURL.PROGRAM_MOVIE);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				return result;
			}
			@Override
			protected void onPostExecute(String str) {
				if (str == null) {
					// サーバが落ちているようだ
					showServerErrorDialog();
				} else {
					try {
						JSONArray ja = new JSONArray(str);
						ArrayList<String[]> pgList = new ArrayList<String[]>();
						if(ja.length() == 0) {
							// 番組なしエラー
							showNoProgramErrorDialog();
							return;
						}

						JSONObject jo = (JSONObject) ja.get(0);
                        // getString, unlike optString, throws when sys_program_id is missing,
                        // which lands in the catch below and closes the screen through the network
                        // dialog.
                        pgId =  jo.getString("sys_program_id");
						ImageView mailHissu = findViewById(R.id.movieMailHissu);
						ImageView telHissu = findViewById(R.id.movieTelHissu);

						if("1".equals(jo.optString("mv_require_mail_flg", "0"))) {
							requiredMail = true;
							mailHissu.setVisibility(View.VISIBLE);
						} else {
							requiredMail = false;
							mailHissu.setVisibility(View.GONE);
						}

						if("1".equals(jo.optString("mv_require_tel_flg", "0"))) {
							requiredTel = true;
							telHissu.setVisibility(View.VISIBLE);
						} else {
							requiredTel = false;
							telHissu.setVisibility(View.GONE);
						}

						if("1".equals(jo.optString("mv_require_name_flg", "0"))) {
							requiredName = true;
							nameHissuIcon.setVisibility(View.VISIBLE);

						} else {
							requiredName = false;
							nameHissuIcon.setVisibility(View.GONE);
						}

						if("1".equals(jo.optString("mv_require_age_flg", "0"))) {
							requiredAge = true;
							ageHissuIcon.setVisibility(View.VISIBLE);

						} else {
							requiredAge = false;
							ageHissuIcon.setVisibility(View.GONE);
						}


					} catch (JSONException e) {
						showServerErrorDialog();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	boolean isFirstSetCity;
    /**
     * Redraws thumbnails after recreation, when paths came back from saved state but the boxes
     * start hidden; the visibility checks skip ordinary resumes, where the boxes are already
     * shown. Below API Q reCreateThumb is used, which builds video thumbnails from the stored
     * name; from Q on reCreateThumb2 reads the content URI.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            // 動画選択後のサムネイル生成
            if((movieFilePath != null) && (movieThumbLayout.getVisibility() == View.GONE)) {
                // isPhoto, the screen mode, decides between image and video decoding, since the
                // kind of each file is not saved.
                reCreateThumb(movieFilePath, isPhoto, 1);
            }
            if((movieFilePath2 != null) && (findViewById(R.id.photoMovieBtnGroup2).getVisibility() == View.GONE)) {
                reCreateThumb(movieFilePath2, isPhoto, 2);
                findViewById(R.id.addMovieButton1).setVisibility(View.GONE);
                findViewById(R.id.photoMovieBtnGroup2).setVisibility(View.VISIBLE);
            }
            if((movieFilePath3 != null) && (findViewById(R.id.photoMovieBtnGroup3).getVisibility() == View.GONE)) {
                reCreateThumb(movieFilePath3, isPhoto, 3);
                findViewById(R.id.addMovieButton2).setVisibility(View.GONE);
                findViewById(R.id.photoMovieBtnGroup3).setVisibility(View.VISIBLE);
            }
        } else {
            if((movieFilePath != null) && (movieThumbLayout.getVisibility() == View.GONE)) {
                reCreateThumb2(movieFilePath, isPhoto, 1);
            }
            if((movieFilePath2 != null) && (findViewById(R.id.photoMovieBtnGroup2).getVisibility() == View.GONE)) {
                reCreateThumb2(movieFilePath2, isPhoto, 2);
                findViewById(R.id.addMovieButton1).setVisibility(View.GONE);
                findViewById(R.id.photoMovieBtnGroup2).setVisibility(View.VISIBLE);
            }
            if((movieFilePath3 != null) && (findViewById(R.id.photoMovieBtnGroup3).getVisibility() == View.GONE)) {
                reCreateThumb2(movieFilePath3, isPhoto, 3);
                findViewById(R.id.addMovieButton2).setVisibility(View.GONE);
                findViewById(R.id.photoMovieBtnGroup3).setVisibility(View.VISIBLE);
            }
        }
        // Reopens a slot's picker group that the user had opened without yet choosing a file.
        if(isDispFileSelect2) {
			findViewById(R.id.photoMovieBtnGroup2).setVisibility(View.VISIBLE);
			findViewById(R.id.addMovieButton1).setVisibility(View.GONE);
        }
		if(isDispFileSelect3) {
			findViewById(R.id.photoMovieBtnGroup3).setVisibility(View.VISIBLE);
			findViewById(R.id.addMovieButton2).setVisibility(View.GONE);
		}
    }

	/**
	 * The location updates of the last capture end with the screen.
	 */
	@Override
	protected void onDestroy() {
		if (locationCallback != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Offline, onCreate returned before the form was set up, so there is no input to keep.
		if (takeDateEdit == null) {
			return;
		}
		outState.putInt("MOVIE_BTN_NO", selectedButtonNo);

		outState.putString("MOVIE_DATE", takeDateEdit.getText().toString());
		// The area spinners exist only once their lists have loaded.
		if (selectMoviePrefSpinner != null) {
			outState.putInt("MOVIE_PREF", selectMoviePrefSpinner.getSelectedItemPosition());
			outState.putInt("MOVIE_CITY_CODE", selectMovieCitySpinner.getSelectedItemPosition());
		}
		outState.putString("MOVIE_CITY_TEXT", cityEdit.getText().toString());
		outState.putString("MOVIE_TOWN_TEXT", townEdit.getText().toString());
		outState.putString("MOVIE_COMMENT", commentEdit.getText().toString());
		outState.putString("MOVIE_NAME", nameEdit.getText().toString());
		outState.putString("MOVIE_MAIL", mailEdit.getText().toString());
		outState.putString("MOVIE_TEL", telEdit.getText().toString());
		outState.putInt("MOVIE_AGE", selectAgeSpinner.getSelectedItemPosition());
        // Slot URIs, names and reveal flags are saved so onResume can redraw the thumbnails.
        outState.putString("MOVIE_FILE1", movieFilePath);
        outState.putString("MOVIE_FILE2", movieFilePath2);
        outState.putString("MOVIE_FILE3", movieFilePath3);
        outState.putString("MOVIE_FILE1_NAME", movieFileName);
        outState.putString("MOVIE_FILE2_NAME", movieFileName2);
		outState.putString("MOVIE_FILE3_NAME", movieFileName3);
		outState.putBoolean("MOVIE_FILE_LAYOUT_DISP2", isDispFileSelect2);
		outState.putBoolean("MOVIE_FILE_LAYOUT_DISP3", isDispFileSelect3);
		if (mImageUri != null) {
			outState.putString("MOVIE_IMG_URI", mImageUri.toString());
		}
	}

    // メイン画面へ戻る確認ダイアログ
    private void showBackAlertDialog2() {
        // Unlike dispHomeDialog, confirming here starts MainActivity before finishing and logs no
        // event; only the header title tap uses it.
        androidx.appcompat.app.AlertDialog.Builder dialog2;
        dialog2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog2.setTitle(R.string.alert_title_backhome);
        dialog2.setMessage(R.string.contribution_backhome_alert_msg);
        dialog2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MovieActivity.this, MainActivity.class);
                startActivity(intent);

                finish();
            }
        });
        dialog2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog2.create().show();
    }

	// HOME画面への戻るダイアログ
	private void createHomeAlertDialog() {
		// Logs which step the user left from, input or confirm, before finishing; the end layout
		// hides the header back button and swallows keys, so this dialog is not reached from
		// there.
		dispHomeDialog = new AlertDialog.Builder(this);
		dispHomeDialog.setTitle(R.string.alert_title_backhome);
		dispHomeDialog.setMessage(R.string.contribution_backhome_alert_msg);
		dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(movieContributionLayout.getVisibility() == View.VISIBLE) {
					mFirebaseAnalytics.logEvent("mbc_scoop_input_prev",  new Bundle());
				} else if(movieConfirmLayout.getVisibility() == View.VISIBLE) {
					mFirebaseAnalytics.logEvent("mbc_scoop_confirm_prev",  new Bundle());
				}
				finish();
			}
		});
		dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dispHomeDialog.create();
	}


	// ネットワークエラー
	private void showServerErrorDialog() {
		// Every setup failure routes here, and its OK ends the activity, so a screen whose lists
		// or program failed to load is closed rather than used.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.alert_message_network_error);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.create().show();
	}

	// 番組なしエラー
	private void showNoProgramErrorDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.alert_message_no_program);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.create().show();
	}

	// 入力エラー
	private void createMovieAlertDialog() {
		movieErrDialog = new AlertDialog.Builder(this);
		movieErrDialog.setMessage(movieErr);
		movieErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		movieErrDialog.create();
	}

	// 画像読み込みエラー
	private void showImageAlertDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.alert_title_error);
		dialog.setMessage(R.string.alert_message_loading_image_error);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	// 送信失敗
	private void showSendErrorDialog() {
		// Unlike the setup dialogs, OK here only dismisses, leaving the user on the confirm layout
		// to try the send again.
		AlertDialog.Builder sendErrDialog = new AlertDialog.Builder(this);
		sendErrDialog.setTitle(R.string.alert_title_error);
		sendErrDialog.setMessage(R.string.alert_message_sending_error);
		sendErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		sendErrDialog.create().show();
	}
	
	// 投稿内容データの生成
	private JSONObject getContributionData() {
		// Reads the form straight from the widgets rather than from the values the next button
		// stored, and adds the fifteen per-slot metadata fields, null ones as empty strings. The
		// mail address is staged in preferences and applied only when the save-user box is ticked.
		// On a JSON error the partly filled object is still returned.
		JSONObject json = new JSONObject();
		final SharedPreferences pref = SpAppPref.getPref(MovieActivity.this);
		final SharedPreferences.Editor editor = pref.edit();

		try {
			json.put("pg_id", pgId);
			KeyValuePair pair = (KeyValuePair) selectMoviePrefSpinner.getSelectedItem();
			String prefCode = pair.getKey();
			json.put("prefcode", prefCode);
			pair = (KeyValuePair) selectMovieCitySpinner.getSelectedItem();
			// For code 46 the city spinner's key is sent; otherwise the typed city text goes into
			// the same citycode field.
			if("46".equals(prefCode)) {
				json.put("citycode", pair.getKey());
			} else {
				json.put("citycode", cityEdit.getText().toString());
			}

			json.put("townname", townEdit.getText().toString());
			json.put("name", nameEdit.getText().toString());
			json.put("sex", "");

			pair = (KeyValuePair) selectAgeSpinner.getSelectedItem();
			json.put("age", pair.getKey());

			String mailStr = mailEdit.getText().toString();
			json.put("mailaddress", mailStr);

			if(!"".equals(mailStr)) {
				editor.putString("MAIL", mailStr);
			}

			json.put("tel", telEdit.getText().toString());
			json.put("comment", commentEdit.getText().toString());
			// Year, month and day are zero-padded but hour and minute are not, so hour 9 and
			// minute 5 end the value with "9:5:00".
			json.put("shootdate", String.format("%1$02d", takeDateTimeDialog.getYear()) + "-" + String.format("%1$02d", (takeDateTimeDialog.getMonth()+1)) + "-" + String.format("%1$02d", takeDateTimeDialog.getDate()) + " " + takeDateTimeDialog.getHour() + ":" + takeDateTimeDialog.getMinute() + ":00");

			CheckBox saveData = findViewById(R.id.movieSaveUserCheck);
			if(saveData.isChecked()){
				// Without the tick the staged MAIL edit is dropped, since nothing else applies
				// this editor.
				editor.apply();
			}

			// 動画１
			json.put("exif1_date", nvl(movieFileTime, ""));
			json.put("exif1_latitude", nvl(movieFileLatitude, ""));
			json.put("exif1_longitude", nvl(movieFileLongitude, ""));
			json.put("exif1_altitude", nvl(movieFileAltitude, ""));
			json.put("exif1_model", nvl(movieFileModel, ""));

			// 動画２
			json.put("exif2_date", nvl(movieFile2Time, ""));
			json.put("exif2_latitude", nvl(movieFile2Latitude, ""));
			json.put("exif2_longitude", nvl(movieFile2Longitude, ""));
			json.put("exif2_altitude", nvl(movieFile2Altitude, ""));
			json.put("exif2_model", nvl(movieFile2Model, ""));

			// 動画３
			json.put("exif3_date", nvl(movieFile3Time, ""));
			json.put("exif3_latitude", nvl(movieFile3Latitude, ""));
			json.put("exif3_longitude", nvl(movieFile3Longitude, ""));
			json.put("exif3_altitude", nvl(movieFile3Altitude, ""));
			json.put("exif3_model", nvl(movieFile3Model, ""));

			// RNB ID、RNB KEY
			json.put("rnb_id", pref.getString("USER_ID", ""));
			json.put("rnb_key", pref.getString("USER_KEY", ""));
		} catch (JSONException e1) {
			Log.e(TAG, e1.getMessage(), e1);
			return json;
		}
		
		return json;
	}

	// 投稿データをCGIに渡す
	private void uploadContributionData(JSONObject contributionDataJson) {
		// Passes "CT", "contributionData.txt" and the JSON bytes to HttpManager.doFileUpload.
		// Success needs a reply array whose first object has responseCode "0" and a non-empty
		// recordId; then each non-empty slot is marked pending, copied to the cache under a name
		// with the record ID, and uploaded. Any failure returns the user to the confirm layout
		// with the send error.
		final JSONObject contributionData = contributionDataJson;
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpManager hm = new HttpManager();
				String result = null;
				try {
					// getBytes uses the platform default charset, which is UTF-8 on Android.
					result = hm.doFileUpload(SpAppURL.CONTRIBUTION, "CT", "contributionData.txt", params[0].getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}
			@Override
			protected void onPostExecute(String str) {
				boolean sendOK = false;
				if (str == null) {
					// サーバが落ちているようだ
					movieConfirmLayout.setVisibility(View.VISIBLE);
					movieEndLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				} else {
                    Log.d(TAG, str);

                    // Parsing starts at the first '[', so a reply like "OK\n[{...}]" is cut to
                    // "[{...}]", and a reply with no '[' counts as a failure.
                    int startIdx = str.indexOf("[");
                    if(startIdx < 0) {
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
                    String subStr = str.substring(startIdx, str.length());
                    try {
                        JSONArray ja = new JSONArray(subStr);
                        if(ja.length() == 0){
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }
                        JSONObject jo = (JSONObject)ja.get(0);
                        String responseCode = JSONUtils.optString(jo, "responseCode");
                        if(!responseCode.equals("0")) {
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;

                        }

	                    String recordId = JSONUtils.optString(jo, "recordId");	
                        if(recordId.equals("")) {
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }

                        uploading1 = false;
                        uploading2 = false;
                        uploading3 = false;

                        boolean exif1Flg = StringUtils.isEmptyTrm(movieFilePath);
                        boolean exif2Flg = StringUtils.isEmptyTrm(movieFilePath2);
                        boolean exif3Flg = StringUtils.isEmptyTrm(movieFilePath3);

						// Flags for every non-empty slot are raised before the first upload
						// starts, so the completion check in uploadMovie waits for all of them.
						if(!exif1Flg) {
							uploading1 = true;
						}
						if(!exif2Flg) {
							uploading2 = true;
						}
						if(!exif3Flg) {
							uploading3 = true;
						}

						// tmpフォルダに保存
						if(!exif1Flg) {
							if(!saveTempMovie(recordId, 1)) {
								movieConfirmLayout.setVisibility(View.VISIBLE);
		                        movieEndLayout.setVisibility(View.GONE);
								showSendErrorDialog();
								return;
							} else {
								sendOK = true;
							}
							// 画像をアップロード
							if(sendOK) uploadMovie(1);
						}
						// tmpフォルダに保存
						if(!exif2Flg) {
							if(!saveTempMovie(recordId, 2)) {
								movieConfirmLayout.setVisibility(View.VISIBLE);
		                        movieEndLayout.setVisibility(View.GONE);
								showSendErrorDialog();
								return;
							} else {
								sendOK = true;
							}
							// 画像をアップロード
							if(sendOK) uploadMovie(2);
						}
						// tmpフォルダに保存
						if(!exif3Flg) {
							if(!saveTempMovie(recordId, 3)) {
								movieConfirmLayout.setVisibility(View.VISIBLE);
		                        movieEndLayout.setVisibility(View.GONE);
								showSendErrorDialog();
								return;
							} else {
								sendOK = true;
							}
							// 画像をアップロード
							if(sendOK) uploadMovie(3);
						}

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contributionData.toString());
	}

	/**
	 * Returns the text after the last dot: "clip.v2.mp4" gives "mp4". split drops trailing empty
	 * parts, so "clip." gives "clip", and a name with no dot comes back whole.
	 */
	public String getExtension(String filePath){
		String[] fileDivisions = filePath.split("\\.");
		return fileDivisions[fileDivisions.length - 1];

	}

    /**
     * Copies the slot's content URI into the cache as the slot letter (a, b or c) plus the record
     * ID and extension, and records that path for uploadMovie. Returns false when the URI can't be
     * opened or any read, write or close fails; the path field is set before the copy starts, even
     * when it then fails.
     */
    private boolean saveTempMovie(String recordId, int flg) {
		boolean flag = true;
		String movieUri = null;
		String movieFilePathTmp = null;
		switch(flg)
		{
			case 1:
			    movieUri = movieFilePath;
			    movieFilePathTmp =  new StringBuilder().append("a").append(recordId).append(".").append(getExtension(movieFileName)).toString();
			    movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + movieFilePathTmp;
			    this.movieFilePathTmp = movieFilePathTmp;
			    break;
			case 2:
				movieUri = movieFilePath2;
			    movieFilePathTmp = new StringBuilder().append("b").append(recordId).append(".").append(getExtension(movieFileName2)).toString();
			    movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + movieFilePathTmp;
			    this.movieFilePathTmp2 = movieFilePathTmp;
				break;
			case 3:
				movieUri = movieFilePath3;
			    movieFilePathTmp = new StringBuilder().append("c").append(recordId).append(".").append(getExtension(movieFileName3)).toString();
			    movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + movieFilePathTmp;
			    this.movieFilePathTmp3 = movieFilePathTmp;
				break;
			default:
				return false;
		}

		InputStream input = null;
		FileOutputStream outStream = null;
		ReadableByteChannel ch = null;
		FileChannel out = null;
		try {
			try {
				input = getContentResolver().openInputStream(Uri.parse(movieUri));
			}catch(FileNotFoundException e){
                // This return still runs the finally block, which finds every stream null and
                // closes nothing.
                Log.d("FileNotFoundException", e.getMessage());
				// 読み込めないファイルは書き込み失敗とする
				return false;
			}

	        // 取得したInputStreamを一時ディレクトリのファイルにコピー
	        ch = Channels.newChannel(input);
			outStream = new FileOutputStream(movieFilePathTmp);
	        out = outStream.getChannel();
	        // Copies in 4096-byte chunks: read fills the buffer, flip limits it to what was read,
	        // write drains it and clear resets it; read returns -1 only at end of stream.
	        ByteBuffer buffer = ByteBuffer.allocate(1024 * 4);
	        while(ch.read(buffer) != -1){
	            buffer.flip();
	            out.write(buffer);
	            buffer.clear();
	        }
		} catch (IOException e) {
            flag = false;
        } finally {
	        // Each resource is closed in its own try, so one failed close still lets the others
	        // close; any close failure also makes the result false.
	        if (input != null) {
	    		try {
					input.close();
				} catch (IOException e) {
		            Log.d("input.close-IOE", e.getMessage());
		            flag = false;
				}
	        }
	        if (ch != null) {
	    		try {
	    			ch.close();
				} catch (IOException e) {
		            Log.d("ch.close-IOE", e.getMessage());
		            flag = false;
				}
	        }
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
		            Log.d("outStream.close-IOE", e.getMessage());
		            flag = false;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
		            Log.d("out.close-IOE", e.getMessage());
		            flag = false;
				}
	        }
		}
		
		return flag;
	}

	/**
	 * Copies the slot's file to the cache as a.<ext>, b.<ext> or c.<ext>, then reads metadata from
	 * that copy into the slot's fields: EXIF tags when isPhoto, otherwise the media location and
	 * date. The result reflects only the copy; metadata that is missing or fails to parse leaves
	 * the fields as they were.
	 */
	@SuppressLint("NewApi")
	private boolean saveEXIFMovie(int flg) {
		boolean flag = true;
		String movieUri = null;
		String movieFilePathTmp = null;
		switch(flg)
		{
			case 1:
			    movieUri = movieFilePath;
			    movieFilePathTmp =  new StringBuilder().append("a.").append(getExtension(movieFileName)).toString();
			    movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + movieFilePathTmp;
			    break;
			case 2:
				movieUri = movieFilePath2;
			    movieFilePathTmp = new StringBuilder().append("b.").append(getExtension(movieFileName2)).toString();
			    movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + movieFilePathTmp;
				break;
			case 3:
				movieUri = movieFilePath3;
			    movieFilePathTmp = new StringBuilder().append("c.").append(getExtension(movieFileName3)).toString();
			    movieFilePathTmp = getCacheDir().getAbsolutePath() + "/" + movieFilePathTmp;
				break;
			default:
				return false;
		}

		InputStream input = null;
		FileOutputStream outStream = null;
		ReadableByteChannel ch = null;
		FileChannel out = null;
		try {
			try {
				input = getContentResolver().openInputStream(Uri.parse(movieUri));
			}catch(FileNotFoundException e){
                Log.d("FileNotFoundException", e.getMessage());
				// 読み込めないファイルは書き込み失敗とする
				return false;
			}

	        // 取得したInputStreamを一時ディレクトリのファイルにコピー
	        ch = Channels.newChannel(input);
			outStream = new FileOutputStream(movieFilePathTmp);
	        out = outStream.getChannel();
	        ByteBuffer buffer = ByteBuffer.allocate(1024 * 4);
	        while(ch.read(buffer) != -1){
	            buffer.flip();
	            out.write(buffer);
	            buffer.clear();
	        }
		} catch (IOException e) {
            flag = false;
        } finally {
	        if (input != null) {
	    		try {
					input.close();
				} catch (IOException e) {
		            Log.d("input.close-IOE", e.getMessage());
		            flag = false;
				}
	        }
	        if (ch != null) {
	    		try {
	    			ch.close();
				} catch (IOException e) {
		            Log.d("ch.close-IOE", e.getMessage());
		            flag = false;
				}
	        }
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
		            Log.d("outStream.close-IOE", e.getMessage());
		            flag = false;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
		            Log.d("out.close-IOE", e.getMessage());
		            flag = false;
				}
	        }
		}
		
		Uri uri = Uri.fromFile(new File(movieFilePathTmp));
		if(isPhoto)	{
			try {
				// The copy is read back through a file URI; from API 24 ExifInterface takes the
				// stream, below that the path of the cached file.
				InputStream inputStream = getContentResolver().openInputStream(uri);
				if(inputStream != null) {
					ExifInterface exifInterface;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						exifInterface = new ExifInterface(inputStream);
					} else {
						exifInterface = new ExifInterface(uri.getPath());
					}
					if(flg == 1) {
						String strExifModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
						if (strExifModel != null) movieFileModel = strExifModel;
						String strExifDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
						// EXIF writes colons in the date part, so the value is parsed with
						// "yyyy:MM:dd HH:mm:ss" and rewritten as "yyyy-MM-dd HH:mm:ss", the same
						// form used for capture times.
						if(strExifDate != null) movieFileTime = DateUtils.dateToString(DateUtils.stringToDate(strExifDate, "yyyy:MM:dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");

						String exif_gpsLatRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
						String exif_gpsLonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
						String exif_gpsLat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String exif_gpsLon = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						String exif_gpsAlt = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
						// Reference and value must both be present; the conversion helpers negate
						// latitude for "S" and longitude for "W".
						if(exif_gpsLatRef != null && exif_gpsLat != null) {
							movieFileLatitude = ExifLatitudeToDegrees(exif_gpsLatRef, exif_gpsLat);
						}
						if(exif_gpsLonRef != null && exif_gpsLon != null) {
							movieFileLongitude = ExifLongitudeToDegrees(exif_gpsLonRef, exif_gpsLon);
						}
						if(exif_gpsAlt != null) {
							// Altitude is one rational turned into a decimal, such as "1234/10"
							// becoming 123.4.
							movieFileAltitude = ExifAltitudeToDegrees(exif_gpsAlt);
						}
						
					} else if(flg == 2) {
                        String strExifModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        if (strExifModel != null) movieFile2Model = strExifModel;
                        String strExifDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if(strExifDate != null) movieFile2Time = DateUtils.dateToString(DateUtils.stringToDate(strExifDate, "yyyy:MM:dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");

						String exif_gpsLatRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
						String exif_gpsLonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
						String exif_gpsLat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String exif_gpsLon = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						String exif_gpsAlt = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
						if(exif_gpsLatRef != null && exif_gpsLat != null) {
							movieFile2Latitude = ExifLatitudeToDegrees(exif_gpsLatRef, exif_gpsLat);
						}
						if(exif_gpsLonRef != null && exif_gpsLon != null) {
							movieFile2Longitude = ExifLongitudeToDegrees(exif_gpsLonRef, exif_gpsLon);
						}
						if(exif_gpsAlt != null) {
							movieFile2Altitude = ExifAltitudeToDegrees(exif_gpsAlt);
						}
						
					} else if(flg == 3) {
                        String strExifModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                        if (strExifModel != null) movieFile3Model = strExifModel;
                        String strExifDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        if(strExifDate != null) movieFile3Time = DateUtils.dateToString(DateUtils.stringToDate(strExifDate, "yyyy:MM:dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");

						String exif_gpsLatRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
						String exif_gpsLonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
						String exif_gpsLat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String exif_gpsLon = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						String exif_gpsAlt = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
						if(exif_gpsLatRef != null && exif_gpsLat != null) {
							movieFile3Latitude = ExifLatitudeToDegrees(exif_gpsLatRef, exif_gpsLat);
						}
						if(exif_gpsLonRef != null && exif_gpsLon != null) {
							movieFile3Longitude = ExifLongitudeToDegrees(exif_gpsLonRef, exif_gpsLon);
						}
						if(exif_gpsAlt != null) {
							movieFile3Altitude = ExifAltitudeToDegrees(exif_gpsAlt);
						}
						
					}
					inputStream.close();
				}
			} catch (IOException e) {
				e.getStackTrace();
				Log.e("ExifActivity", e.getMessage());
			}
		} else {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			// Reads from the cached copy made above, not from the original URI.
			mmr.setDataSource(this.getApplicationContext(), uri);

			if(flg == 1) {
				// 緯度・経度の取得
				String location = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
				if((location != null) && !location.equals("")) {
					// The signs of the location string act as separators here. For example,
					// "+12.5000-034.2500/" splits into "", "12.5000" and "034.2500". data[1] and
					// data[2] are therefore unsigned magnitudes, so a "-" before each is put back.
					String[] data = location.split("[+/\\-]");
					movieFileLatitude = (location.charAt(0) == '-' ? "-" : "") + data[1];
					// data[1].length() + 1 is the index of the longitude's sign: one for the
					// leading sign plus the latitude digits, which gives index 8 in the example
					// above.
					movieFileLongitude = (location.charAt(data[1].length() + 1) == '-' ? "-" : "") + data[2];
				}
				// 日付・時間の取得
				String data = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				if((data != null) && !data.equals("")) {
					// The date is parsed as UTC, with Z as a literal letter, and formatted in the
					// device's default time zone, so a time of 120000.000Z shows as 15:00:00 where
					// that zone is three hours ahead.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);	
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);	
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						Date date = sdf.parse(data);
						if(date != null){
							movieFileTime = sdf2.format(date);
						} else {
							movieFileTime = null;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			if(flg == 2) {
				// 緯度・経度の取得
				String location = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
				if((location != null) && !location.equals("")) {
					String[] data = location.split("[+/\\-]");
					movieFile2Latitude = (location.charAt(0) == '-' ? "-" : "") + data[1];
					movieFile2Longitude = (location.charAt(data[1].length() + 1) == '-' ? "-" : "") + data[2];
				}
				// 日付・時間の取得
				String data = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				if((data != null) && !data.equals("")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);	
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);	
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						Date date = sdf.parse(data);
						if(date != null){
							movieFile2Time = sdf2.format(date);
						} else {
							movieFile2Time = null;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			if(flg == 3) {
				// 緯度・経度の取得
				String location = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
				if((location != null) && !location.equals("")) {
					String[] data = location.split("[+/\\-]");
					movieFile3Latitude = (location.charAt(0) == '-' ? "-" : "") + data[1];
					movieFile3Longitude = (location.charAt(data[1].length() + 1) == '-' ? "-" : "") + data[2];
				}
				// 日付・時間の取得
				String data = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				if((data != null) && !data.equals("")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);	
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);	
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
						Date date = sdf.parse(data);
						if(date != null){
							movieFile3Time = sdf2.format(date);
						} else {
							movieFile3Time = null;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				// release is declared to throw IOException, so it needs its own try.
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return flag;
	}

	// 度・分・秒を度に変換
	private String ExifHourMinSecToDegrees(String tude) {
		if(StringUtils.isEmptyTrm(tude)) {
			return "";
		}
		// EXIF writes degrees, minutes and seconds as three rationals such as
		// "35/1,30/1,3600/100"; each is divided out and minutes / 60 and seconds / 3600 are added,
		// giving 35 + 0.5 + 0.01 = 35.51. The cast comes before each division, so "1/3" is not cut
		// to 0.
		String[] dms = tude.split(",", 0);

		String[] sec0 = dms[0].split("/", 0);
		double h = (double) Integer.parseInt(sec0[0]) / Integer.parseInt(sec0[1]);

		String[] sec1 = dms[1].split("/", 0);
		double m = (double)Integer.parseInt(sec1[0]) / Integer.parseInt(sec1[1]) / 60;

		String[] sec2 = dms[2].split("/", 0);
		double s = (double)Integer.parseInt(sec2[0]) / Integer.parseInt(sec2[1]) / 3600;

		return String.valueOf(h+m+s);
	}

	private String ExifAltitudeToDegrees(String altitude) {
		if(StringUtils.isEmptyTrm(altitude)) {
			return "";
		}
		String[] sec0 = altitude.split("/", 0);
		// "1234/10" gives 123.4; both parts are parsed as doubles, so decimals in either part are
		// accepted.
		double altData = Double.parseDouble(sec0[0]) / Double.parseDouble(sec0[1]);
		return String.valueOf(altData);
	}

	private String ExifLatitudeToDegrees(String exif_gpsLatRef, String exif_gpsLat) {
		if(StringUtils.isEmptyTrm(exif_gpsLatRef) || StringUtils.isEmptyTrm(exif_gpsLat)) {
			return "";
		}

        // Any reference other than "S" counts as north; the degrees come back as text and are
        // parsed again only to flip the sign.
        if(exif_gpsLatRef.equals("S")){
            return String.valueOf(-Double.parseDouble(ExifHourMinSecToDegrees(exif_gpsLat))); // 南緯のとき
        }

        else{
            return ExifHourMinSecToDegrees(exif_gpsLat); // 北緯のとき
        }

	}
	
	private String ExifLongitudeToDegrees(String exif_gpsLonRef, String exif_gpsLon) {
		if(StringUtils.isEmptyTrm(exif_gpsLonRef) || StringUtils.isEmptyTrm(exif_gpsLon)) {
			return "";
		}

        // Any reference other than "W" counts as east, with the same text round trip for the sign.
        if(exif_gpsLonRef.equals("W")){
            return String.valueOf(-Double.parseDouble(ExifHourMinSecToDegrees(exif_gpsLon))); // 西経のとき
        }
        else {
            return ExifHourMinSecToDegrees(exif_gpsLon); // 東経のとき
        }

	}

	/**
	 * Uploads the slot's cache copy with type "movie" or "picture" from isMovie, which holds the
	 * kind of the last file picked in any slot. A reply whose first object has responseCode "0"
	 * clears that slot's pending flag; any other reply returns the user to the confirm layout.
	 */
	private void uploadMovie(int flg) {
		String fPath = null;
		switch(flg)
		{
			case 1:
				fPath = movieFilePathTmp;
				break;
			case 2:
				fPath = movieFilePathTmp2;
				break;
			case 3:
				fPath = movieFilePathTmp3;
				break;
			default:
				return;
		}

		// fPath is assigned inside the switch and so is not effectively final; these final copies
		// can be captured by the anonymous AsyncTask.
		final int flg2 = flg;
		final String filePath = fPath;
		
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				HttpManager hm = new HttpManager();
				String result = null;
				try {
					result = hm.doFileUpload(SpAppURL.CONTRIBUTION_MEDIA, isMovie ? "movie" : "picture", params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}
			@Override
			protected void onPostExecute(String str) {
				if (str == null) {
					// サーバが落ちているようだ
					movieConfirmLayout.setVisibility(View.VISIBLE);
					movieEndLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				} else {
                    try {
                        // Unlike the record reply, this one is parsed whole, with no cut at the
                        // first '['.
                        JSONArray ja = new JSONArray(str);
                        if(ja.length() == 0){
                            movieConfirmLayout.setVisibility(View.VISIBLE);
                            movieEndLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                            return;
                        }
                        JSONObject jo = (JSONObject)ja.get(0);
                        String responseCode = JSONUtils.optString(jo, "responseCode");
                        if(!responseCode.equals("0")) {
							Log.v("RESPONSE", JSONUtils.optString(jo, "responseCode").toString());
							movieConfirmLayout.setVisibility(View.VISIBLE);
							movieEndLayout.setVisibility(View.GONE);
							showSendErrorDialog();
							return;
                        }
                        
                        // Each reply clears only its own slot's flag; the last success finds all
                        // three clear, logs the end event and shows the completion view.
                        if(flg2 == 1) {
                        	uploading1 = false;
                        } else if(flg2 == 2) {
                    	uploading2 = false;
                        } else if(flg2 == 3) {
                    	uploading3 = false;
                        }
                        
                        // 全ファイルのアップロードが終わったら完了表示
                        if(!uploading1 && !uploading2 && !uploading3) {
                        	mFirebaseAnalytics.logEvent("mbc_scoop_end",  new Bundle());

							sendingLayout.setVisibility(View.GONE);
	                        completeLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        movieConfirmLayout.setVisibility(View.VISIBLE);
                        movieEndLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
	}

	// Backキー
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are filtered. The menu key, and every key while the end layout is
        // visible, are swallowed, so back can't leave during a send. Offline, onCreate set up no
        // screen, so keys keep their default action.
        if (event.getAction() == KeyEvent.ACTION_DOWN && movieEndLayout != null) {
            // 投稿終了画面表示中はキー操作を受け付けない
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || movieEndLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                dispHomeDialog.show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

	// 写真選択
	private void selectPhoto(Uri imagePathUri, Boolean isCameraCapture) {
		// Set before the null check, so even a cancelled pick switches the upload type to picture.
		isMovie = false;
		if (imagePathUri != null) {
			String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
			ContentResolver cr = this.getContentResolver();
			// A MIME type found in IMAGE_MAP gives the name "default.<ext>", so the cache copy
			// gets an extension from the type; otherwise the provider's display name is kept.
			Cursor c = cr.query(imagePathUri, projection, null, null, null);

			c.moveToFirst();
			int columnIndex = c.getColumnIndex(projection[0]);
			int mimeTypeIndex = c.getColumnIndex(projection[1]);
			String mimeType = c.getString(mimeTypeIndex);
			if(selectedButtonNo == 1) {
				movieFilePath = imagePathUri.toString();
				if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
						movieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
				} else {
						movieFileName = c.getString(columnIndex);
				}
			}
			else if(selectedButtonNo == 2) {
				movieFilePath2 = imagePathUri.toString();
				if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
						movieFileName2 = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
				} else {
						movieFileName2 = c.getString(columnIndex);
				}
			}
			else if(selectedButtonNo == 3) {
				movieFilePath3 = imagePathUri.toString();
				if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
						movieFileName3 = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
				} else {
						movieFileName3 = c.getString(columnIndex);
				}
			}
			c.close();

			try {
				Bitmap bmp;

				InputStream in = getContentResolver().openInputStream(imagePathUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The first pass decodes only the size into options; the stream is then reopened
				// because that pass consumed it.
				BitmapFactory.decodeStream(in, null, options);

				// windowWidth and windowHeight hold the screen size in pixels; the preview box is
				// each value minus 60. For example, with a 420x420 screen, a 4000x3000 image gives
				// scales 11.1 and 8.3.
				float scaleWidth = (float) options.outWidth / (windowWidth - 60);
				float scaleHeight = (float) options.outHeight / (windowHeight - 60);

				// 画像が表示サイズの 2 倍以上大きい場合には、縮小してロード
				if(scaleWidth > 2 && scaleHeight > 2) {
					// Reached only when both scales exceed 2; an image that is large in only one
					// direction is decoded at full size.
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					// Takes the largest power of two not above the smaller scale, floored: with
					// 11.1 and 8.3 the floor is 8 and the loop sets 2, 4 and then 8, so a
					// 4000x3000 image decodes at 500x375.
					int sampleSize = (int)Math.floor(scaleWidth > scaleHeight ? (double)scaleHeight : (double)scaleWidth);
					for (int s = 2; s <= sampleSize; s *= 2) {
						options2.inSampleSize = s;
					}

					in.close();
					in = getContentResolver().openInputStream(imagePathUri);
					bmp = BitmapFactory.decodeStream(in, null, options2);
				} else {
					in.close();
					in = getContentResolver().openInputStream(imagePathUri);
					bmp = BitmapFactory.decodeStream(in);
				}
				in.close();

				if(selectedButtonNo == 1) {
					findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
					movieImg.setImageBitmap(bmp);
					movieThumbLayout.setVisibility(View.VISIBLE);
					// Slot-1 metadata is cleared for each new selection, so values from the
					// previous file are never sent. Slots 2 and 3 get metadata only from
					// saveEXIFMovie.
					// The location updates of an earlier capture end with its file.
					if (locationCallback != null) {
						fusedLocationClient.removeLocationUpdates(locationCallback);
					}
					movieFileTime = null;
					movieFileModel = null;
					movieFileLatitude = null;
					movieFileLongitude = null;
					movieFileAltitude = null;

					// A capture records the current time and this device's model at once;
					// coordinates arrive later through locationCallback, so a send made before the
					// first fix has none unless saveEXIFMovie finds them in the file.
					if(isCameraCapture) {
						movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
	                    movieFileModel = android.os.Build.MODEL;
	                    // A new client and callback are made for each capture; the previous
	                    // callback's updates were removed above.
	                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(MovieActivity.this);
						locationCallback = new LocationCallback() {
							@Override
							public void onLocationResult(@NonNull LocationResult locationResult) {
	                            Location location = locationResult.getLastLocation();
	                            if(location != null) {
	                                movieFileLatitude = String.valueOf(location.getLatitude());
	                                movieFileLongitude = String.valueOf(location.getLongitude());
	                                movieFileAltitude = String.valueOf(location.getAltitude());
	                            }
	                        }
	                    };
						if (ActivityCompat.checkSelfPermission(MovieActivity.this,
								Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MovieActivity.this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
							// Returning leaves the updates unstarted; onRequestPermissionsResult
							// starts them with this same callback once the permission is granted.
							return;
						}
						LocationRequest locationRequest = LocationRequest.create();
						locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
						// A null Looper runs the callback on the calling thread's looper, which is
						// the main thread here.
						fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
					}

				}
				else if(selectedButtonNo == 2) {
					findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
					movieImg2.setImageBitmap(bmp);
					movieThumbLayout2.setVisibility(View.VISIBLE);
				}
				else if(selectedButtonNo == 3) {
					findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
					movieImg3.setImageBitmap(bmp);
					movieThumbLayout3.setVisibility(View.VISIBLE);
				}

			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	// 動画選択
	private void selectVideo(Uri imagePathUri, Boolean isCameraCapture) {
		// Set before the null check, so even a cancelled pick switches the upload type to movie.
		isMovie = true;

		if (imagePathUri != null) {
			String fileName = null;

			String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE };
			ContentResolver cr = this.getContentResolver();	
			Cursor c = cr.query(imagePathUri, projection, null, null, null);
			
			c.moveToFirst();
			int columnIndex = c.getColumnIndex(projection[0]);	
			int idColumnIndex = c.getColumnIndex(projection[1]);

			int columnMimeIndex = c.getColumnIndex(projection[2]);
			String mimeType = c.getString(columnMimeIndex);
			long videoId = c.getLong(idColumnIndex);

			String videoPath;
			// getLong gives 0 for a missing or null _ID, and then the given URI is kept; otherwise
			// the path is rebuilt as an entry in the video table from that ID.
			if(videoId == 0) {
				videoPath = imagePathUri.toString();
			} else {
				Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
				videoPath = videoUri.toString();
			}


			if (MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)) {
				fileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
			} else {
				fileName = c.getString(columnIndex);
			}
			c.close();
			// 表示領域にあわせて調整
			int previewWidth = windowWidth - 60;
			int previewHeigth = windowHeight - 60;
			
			Bitmap thumbnail = null;
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try
			{
			    mediaMetadataRetriever.setDataSource(this.getApplicationContext(), Uri.parse(videoPath));
			    // 取得位置（マイクロ秒）
			    String time = "1000000";

			    long timeInMicroSec = Long.parseLong(time);

			    // Get the frame on 1 second
			    thumbnail = mediaMetadataRetriever.getFrameAtTime(timeInMicroSec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			    int widthOrg = thumbnail.getWidth();
			    int heightOrg = thumbnail.getHeight();
			    // Fits the frame into the preview box, keeping its aspect: a landscape frame takes
			    // the full box width and a portrait or square one the full height. A 1920x1080
			    // frame in a 360x360 box has aspect 1.78, height 360 / 1.78 = 203, and a scale of
			    // about 0.19 both ways.
			    float aspectRate = (float) widthOrg / (float) heightOrg;

			    // 縦横比を保ったまま表示領域に合わせる
		        if(widthOrg > heightOrg){
		            previewHeigth = Math.round(previewWidth / aspectRate);
		        }else{
		            previewWidth = Math.round(previewHeigth * aspectRate);
		        }
		        
		        Matrix matrix = new Matrix();
		        float wRate = previewWidth / (float) widthOrg;
		        float HRate = previewHeigth / (float) heightOrg;
		        matrix.postScale(wRate, HRate);
		        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, widthOrg, heightOrg, matrix, true);

			}
			catch (IllegalArgumentException e)
			{
			    e.printStackTrace();
			}
			finally
			{
				// The retriever is released whether or not the frame was read.
				try {
				    if (mediaMetadataRetriever != null)
				    { 
				        mediaMetadataRetriever.release();
				    }
				} catch (IOException e) {
		            e.printStackTrace();
				}
			}
			
			if(selectedButtonNo == 1) {
				movieFilePath = videoPath;
				movieFileName = fileName;
				findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
				movieImg.setImageBitmap(thumbnail);
				movieThumbLayout.setVisibility(View.VISIBLE);

				if (locationCallback != null) {
					fusedLocationClient.removeLocationUpdates(locationCallback);
				}
				movieFileTime = null;
				movieFileModel = null;
				movieFileLatitude = null;
				movieFileLongitude = null;
				movieFileAltitude = null;

				if(isCameraCapture){
					movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
	                movieFileModel = android.os.Build.MODEL;
	                fusedLocationClient = LocationServices.getFusedLocationProviderClient(MovieActivity.this);
					locationCallback = new LocationCallback() {
						@Override
						public void onLocationResult(@NonNull LocationResult locationResult) {
	                        Location location = locationResult.getLastLocation();
	                        if(location != null) {
	                            movieFileLatitude = String.valueOf(location.getLatitude());
	                            movieFileLongitude = String.valueOf(location.getLongitude());
	                            movieFileAltitude = String.valueOf(location.getAltitude());
	                        }
	                    }
	                };
					if (ActivityCompat.checkSelfPermission(MovieActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MovieActivity.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
						return;
					}
					LocationRequest locationRequest = LocationRequest.create();
					locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
				}
			}
			else if(selectedButtonNo == 2) {
				movieFilePath2 = videoPath;
				movieFileName2 = fileName;
				findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
				movieImg2.setImageBitmap(thumbnail);
				movieThumbLayout2.setVisibility(View.VISIBLE);
			}
			else if(selectedButtonNo == 3) {
				movieFilePath3 = videoPath;
				movieFileName3 = fileName;
				findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
				movieImg3.setImageBitmap(thumbnail);
				movieThumbLayout3.setVisibility(View.VISIBLE);
			}
		}
	}

	private void pickFilenameFromGalleryPhoto() {
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q) {
			mGetPhotoContent.launch("image/*");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
		}
	}

	/**
	 * GetContent hands back null when nothing is chosen, which selectPhoto ignores.
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri uri) {
					selectPhoto(uri, false);
				}
			});

	private void pickFilenameFromGalleryMovie() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mGetMovieContent.launch("video/*");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
		}
	}

	ActivityResultLauncher<String> mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri uri) {
					selectVideo(uri, false);
				}
			});

	/**
	 * Handles the pre-API-33 camera and pre-Q gallery results. It first tries to decode mImageUri:
	 * FileNotFoundException clears it and any other IOException drops the result, while other
	 * exceptions are let through only when an intent came back. The DATA column then gives the
	 * name, and the thumbnail comes from the video thumbnail calls or a sampled photo decode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bitmap bmp = null;
		try {
			bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
		} catch (FileNotFoundException e) {
			mImageUri = null;
			return;
		} catch (IOException e) {
			return;
		} catch (Exception e) {
			if (data == null) {
				return;
			}
		}
		// Without an intent, the result counts only when the photo decoded from mImageUri has
		// bytes.
		if ((requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
				|| requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE
				|| requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO
				|| requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO)
				&& resultCode == RESULT_OK
				&& ((data != null) || bmp.getByteCount() != 0)) {

			String fileName = null;
			String filePath = null;

			String[] projection = new String[]{MediaStore.Images.Media.DATA};
			Cursor c = null;
			// With no intent the camera wrote to mImageUri, so that row is queried; otherwise the
			// returned URI replaces mImageUri, falling back to it when the intent has no data.
			if (data == null && bmp.getByteCount() != 0) {
				c = getContentResolver().query(mImageUri, projection, null, null, null);
			} else {
				Uri filePathUri = data.getData();
				if(filePathUri == null){
					filePathUri = mImageUri; 
				}else{
					mImageUri = filePathUri;
				}
				c = getContentResolver().query(filePathUri, projection, null, null, null);
			}

			c.moveToFirst();
			int columnIndex = c.getColumnIndex(projection[0]);
			if(selectedButtonNo == 1) {
                // Each slot stores mImageUri's string, which at this point is either the returned
                // URI or the camera output.
                movieFilePath = mImageUri.toString();
                // DATA holds a file path, so the name here is a path; its text after the last dot
                // serves as the extension, and below Q it is what createVideoThumbnail reads.
                fileName = c.getString(columnIndex);
				movieFileName = fileName;
                filePath = movieFilePath;
			}
			else if(selectedButtonNo == 2) {
				movieFilePath2 = mImageUri.toString();
                fileName = c.getString(columnIndex);
				movieFileName2 = fileName;
                filePath = movieFilePath2;
			}
			else if(selectedButtonNo == 3) {
				movieFilePath3 = mImageUri.toString();
                fileName = c.getString(columnIndex);
                movieFileName3 = fileName;
                filePath = movieFilePath3;
			}
			c.close();
			
			if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE
					|| requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Bitmap thumbnail = null;
                    try {
                        // Asks for a thumbnail no larger than the preview box; a failure leaves
                        // bmp null and the thumbnail box empty.
                        thumbnail = getApplicationContext().getContentResolver().loadThumbnail(
                                Uri.parse(filePath), new Size(windowWidth - 60 , windowHeight - 60), null);
                    }catch(IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    bmp = thumbnail;
                } else {
                    bmp = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                isMovie = true;
			} else {
				try {
					InputStream in = getContentResolver().openInputStream(Uri.parse(filePath));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, options);

					isMovie = false;

					// Same scales and power-of-two sampling as in selectPhoto, so photos from both
					// paths decode at the same size.
					float scaleWidth = (float) options.outWidth / (windowWidth - 60);
					float scaleHeight = (float) options.outHeight / (windowHeight - 60);

					// 画像が表示サイズの 2 倍以上大きい場合には、縮小してロード
					if(scaleWidth > 2 && scaleHeight > 2) {
						BitmapFactory.Options options2 = new BitmapFactory.Options();
						int sampleSize = (int)Math.floor(scaleWidth > scaleHeight ? (double)scaleHeight : (double)scaleWidth);
						for (int s = 2; s <= sampleSize; s *= 2) {
							options2.inSampleSize = s;
						}

						in.close();
						in = getContentResolver().openInputStream(Uri.parse(filePath));
						bmp = BitmapFactory.decodeStream(in, null, options2);
					} else {
						in.close();
						in = getContentResolver().openInputStream(Uri.parse(filePath));
						bmp = BitmapFactory.decodeStream(in);
					}
					in.close();
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage());
					bmp = null;
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					bmp = null;
				}

			}
			if(selectedButtonNo == 1) {
				movieImg.setImageBitmap(bmp);
				movieThumbLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
                if (locationCallback != null) {
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }
                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;
                // Both camera request codes count as captures; gallery picks keep the metadata
                // fields cleared above.
                if(requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                    movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = android.os.Build.MODEL;
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(MovieActivity.this);
                    locationCallback = new LocationCallback() {
                        @Override
            	        public void onLocationResult(@NonNull LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            if(location != null) {
                            	movieFileLatitude = String.valueOf(location.getLatitude());
                            	movieFileLongitude = String.valueOf(location.getLongitude());
                                movieFileAltitude = String.valueOf(location.getAltitude());
                            }
                        }
                    };
					if (ActivityCompat.checkSelfPermission(MovieActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MovieActivity.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
						return;
					}
					LocationRequest locationRequest = LocationRequest.create();
					locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }
			}
			else if(selectedButtonNo == 2) {
				movieImg2.setImageBitmap(bmp);
				movieThumbLayout2.setVisibility(View.VISIBLE);
				findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
			}
			else if(selectedButtonNo == 3) {
				movieImg3.setImageBitmap(bmp);
				movieThumbLayout3.setVisibility(View.VISIBLE);
				findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
			}
		}
	}

	// 読み込み直しの場合のサムネイル
	private void reCreateThumb(String path, boolean isImg, int flg) {
		// Writes the path back into its slot field, which holds the same value when called from
		// onResume, and takes the saved name, which createVideoThumbnail reads as a file path
		// below API Q.
		String thumb = null;
		Bitmap bmp = null;
		if(flg == 1) {
			movieFilePath = path;
			thumb = movieFileName;
		}
		else if(flg == 2) {
			movieFilePath2 = path;
			thumb = movieFileName2;
		}
		else if(flg == 3) {
			movieFilePath3 = path;
			thumb = movieFileName3;
		}
		if(isImg) {
			try {
				InputStream in = getContentResolver().openInputStream(Uri.parse(path));
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);

				float scaleWidth = (float) options.outWidth / (windowWidth - 60);
				float scaleHeight = (float) options.outHeight / (windowHeight - 60);

				// 画像が表示サイズの 2 倍以上大きい場合には、縮小してロード
				if(scaleWidth > 2 && scaleHeight > 2) {
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					int sampleSize = (int)Math.floor(scaleWidth > scaleHeight ? (double)scaleHeight : (double)scaleWidth);
					for (int s = 2; s <= sampleSize; s *= 2) {
						options2.inSampleSize = s;
					}

					in.close();
					in = getContentResolver().openInputStream(Uri.parse(path));
					bmp = BitmapFactory.decodeStream(in, null, options2);
				} else {
					in.close();
					in = getContentResolver().openInputStream(Uri.parse(path));
					bmp = BitmapFactory.decodeStream(in);
				}
				in.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		} else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bitmap thumbnail = null;
                try {
                    thumbnail = getApplicationContext().getContentResolver().loadThumbnail(
                            Uri.parse(path), new Size(windowWidth - 60 , windowHeight - 60), null);
                } catch(IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                bmp = thumbnail;
            } else {
                // MINI_KIND asks for the small thumbnail size; a null result leaves the box empty.
                bmp = ThumbnailUtils.createVideoThumbnail(thumb, MediaStore.Images.Thumbnails.MINI_KIND);
            }
		}
		if(flg == 1) {
			movieImg.setImageBitmap(bmp);
			movieThumbLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
		}
		else if(flg == 2) {
			movieImg2.setImageBitmap(bmp);
			movieThumbLayout2.setVisibility(View.VISIBLE);
			findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
		}
		else if(flg == 3) {
			movieImg3.setImageBitmap(bmp);
			movieThumbLayout3.setVisibility(View.VISIBLE);
			findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
		}
	}


	// 読み込み直しの場合のサムネイル
	private void reCreateThumb2(String path, boolean isImg, int flg) {
		// Same layout as reCreateThumb, but videos are read through the content URI with
		// MediaMetadataRetriever as in selectVideo, so no file path is needed; slot fields are not
		// written back.
		Bitmap bmp = null;

		Uri imagePathUri = Uri.parse(path);
		if(isImg) {
			try {
				InputStream in = getContentResolver().openInputStream(imagePathUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);

				float scaleWidth = (float) options.outWidth / (windowWidth - 60);
				float scaleHeight = (float) options.outHeight / (windowHeight - 60);

				// 画像が表示サイズの 2 倍以上大きい場合には、縮小してロード
				if(scaleWidth > 2 && scaleHeight > 2) {
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					int sampleSize = (int)Math.floor(scaleWidth > scaleHeight ? (double)scaleHeight : (double)scaleWidth);
					for (int s = 2; s <= sampleSize; s *= 2) {
						options2.inSampleSize = s;
					}

					in.close();
					in = getContentResolver().openInputStream(imagePathUri);
					bmp = BitmapFactory.decodeStream(in, null, options2);
				} else {
					in.close();
					in = getContentResolver().openInputStream(imagePathUri);
					bmp = BitmapFactory.decodeStream(in);
				}
				in.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		else {
			// The frame is fitted to the same box as in selectVideo, so redrawn thumbnails match
			// the first ones.
			int previewWidth = windowWidth - 60;
			int previewHeigth = windowHeight - 60;
			Bitmap thumbnail = null;
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try
			{
			    mediaMetadataRetriever.setDataSource(this.getApplicationContext(), Uri.parse(path));
			    // 取得位置（マイクロ秒）
			    String time = "1000000";

			    long timeInMicroSec = Long.parseLong(time);

			    // Get the frame on 1 second
			    thumbnail = mediaMetadataRetriever.getFrameAtTime(timeInMicroSec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			    int widthOrg = thumbnail.getWidth();
			    int heightOrg = thumbnail.getHeight();
			    float aspectRate = (float) widthOrg / (float) heightOrg;

			    // 縦横比を保ったまま表示領域に合わせる
			    if(widthOrg > heightOrg){
			        previewHeigth = Math.round(previewWidth / aspectRate);
			    }else{
			        previewWidth = Math.round(previewHeigth * aspectRate);
			    }
			    Matrix matrix = new Matrix();
                float wRate = previewWidth / (float) widthOrg;
                float HRate = previewHeigth / (float) heightOrg;
                matrix.postScale(wRate, HRate);

		        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, widthOrg, heightOrg, matrix, true);
			}
			catch (IllegalArgumentException e)
			{
			    e.printStackTrace();
			}
			finally
			{
				try {
				    if (mediaMetadataRetriever != null)
				    { 
				        mediaMetadataRetriever.release();
				    }
				} catch (IOException e) {
		            e.printStackTrace();
				}
			}

			bmp = thumbnail;
		}
		if(flg == 1) {
			movieImg.setImageBitmap(bmp);
			movieThumbLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.photoMovieNoteText).setVisibility(View.GONE);
		}
		else if(flg == 2) {
			movieImg2.setImageBitmap(bmp);
			movieThumbLayout2.setVisibility(View.VISIBLE);
			findViewById(R.id.photoMovieNoteText2).setVisibility(View.GONE);
		}
		else if(flg == 3) {
			movieImg3.setImageBitmap(bmp);
			movieThumbLayout3.setVisibility(View.VISIBLE);
			findViewById(R.id.photoMovieNoteText3).setVisibility(View.GONE);
		}
	}

	/**
	 * Only null falls back to str2; an empty str1 is returned as is, so nvl("", "x") is "".
	 */
	public static String nvl(String str1, String str2) {
		if(str1 != null) return str1;
		else return str2;
	}

}
