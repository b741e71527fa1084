/*
 * Runs a message form for a chosen program: the user fills it in, checks it on a confirm screen,
 * and sends it with up to three optional media files. onCreate wires the views and starts
 * background loads. The prefecture and city lists feed the area spinners, and the program list
 * sets the required-field flags. The confirm button checks the input against those flags and fills
 * the confirm views. The send button builds JSON in getMessageData and posts it through
 * uploadMessageData; each attached file is then copied by saveTempPhoto and posted by uploadPhoto,
 * and setCompleted runs once every uploading flag is clear. Media picks reach selectPhoto,
 * selectVideo or onActivityResult, which fill the per-slot path fields that onSaveInstanceState,
 * onCreate and onResume carry across re-creation.
 */
package jp.co.drasato.mbcappli.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.drasato.mbcappli.adapter.KeyValuePair;
import jp.co.drasato.mbcappli.adapter.MessageProgramAdapter;
import jp.co.drasato.mbcappli.adapter.PairAdapter;
import jp.co.drasato.mbcappli.util.HeaderOnClickListener;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.JSONUtils;
import jp.co.drasato.mbcappli.util.MyMimeTypeUtils;
import jp.co.drasato.mbcappli.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージフォームのActivity
 */
public class MessageActivity extends RnbBaseActivity {
	/**
	 * デバッグフラグ
	 */
	private final boolean DEBUG = false;

	/**
	 * ログタグ
	 */
	private final String TAG = "MessageActivity";

	/**
	 * SHARED PREFERENCE NAME
	 */
	private final String SP_NAME = "DataSave";

	/**
	 * メッセージ入力フォーム
	 */
	EditText msgMessageText;

	/**
	 * メッセージから写真選択のリクエストコード(動画)
	 */
	final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;

	/**
	 * メッセージから写真選択のリクエストコード(写真)
	 */
	final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

	/**
	 * 外部ストレージアクセス権限リクエストのコード(ギャラリーから動画選択時)
	 */
	final int REQUEST_PERMISSION_SELECT_MOVIE = 1;

	/**
	 * 外部ストレージアクセス権限リクエストのコード(ギャラリーから写真選択時)
	 */
	final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

	/**
	 * 番組種別(テレビ)
	 */
	final String TV_DATA = "TV";

	/**
	 * 番組種別(ラジオ)
	 */
	final String RADIO_DATA = "R";

	/**
	 * Points at the same messageScrollView as the local variable that onCreate declares later; the
	 * listeners built in onCreate capture that local.
	 */
	ScrollView scrollView;

	/**
	 * メッセージ入力画面Layout
	 */
	LinearLayout messageContributionLayout;

	/**
	 * メッセージ確認画面Layout
	 */
	LinearLayout messageConfirmLayout;

	/**
	 * メッセージ完了画面Layout
	 */
	LinearLayout messageEndLayout;

	/**
	 * 項目番号
	 * 1:動画または画像Ａ
	 * 2:画像B
	 * 3:画像C
	 */
	int selectedPhotoButtonNo;

	/**
	 * 動画ファイルが選択されたかどうか
	 */
	boolean isMovie;

	/**
	 * ユーザーが選択した動画、または画像Aのパス
	 */
	String photoFilePath;

	/**
	 * ユーザーが選択した画像B
	 */
	String photoFilePath2;

	/**
	 * ユーザーが選択した画像C
	 */
	String photoFilePath3;

	/**
	 * ユーザーが選択した動画、または画像ファイル名
	 */
	String photoFileName;

	/**
	 * ユーザーが選択した画像Bファイル名
	 */
	String photoFileName2;

	/**
	 * ユーザーが選択した画像Cファイル名
	 */
	String photoFileName3;

	/**
	 * アップロード用一時ファイルのパス
	 */
	String photoFilePathTmp;
	/**
	 * Cache-copy paths for image B and image C. saveTempPhoto sets them just before copying and
	 * uploadPhoto reads them, so they are only valid after a send has started.
	 */
	String photoFilePathTmp2;
	String photoFilePathTmp3;

	// アップロード画面のレイアウト
	LinearLayout thumbLayout;
	LinearLayout msgDescriptionLayout;

	/**
	 * Thumbnail containers for image B and image C; they are made visible once a file has been
	 * chosen for that slot or its thumbnail is rebuilt.
	 */
	LinearLayout thumbLayout2;
	LinearLayout thumbLayout3;

	/**
	 * 番組選択Spinner
	 */
	private Spinner selectProgramSpinner;

	boolean isFirstSetCity;

	/**
	 * バリデーション時に問題があったかどうか
	 */
	Boolean isError;

	/**
	 * エラーメッセージ
	 */
	String messageErr;

	/**
	 * Validation treats "0" as no program chosen, and the confirm step parses this text and
	 * subtracts one to index msgProgramDataList. The program adapter's item text must therefore be
	 * its position number, with 0 for the placeholder row.
	 */
	String programKey;
	TextView msgDescriptionText;

	TextView msgLink;

	/**
	 * The msgLink click handler opens this in WebViewActivity only when it is neither null nor
	 * empty.
	 */
	String msgLinkUrlString;

	/**
	 * These fields are prefilled from the app preferences in onCreate; saved instance text then
	 * overwrites them when the activity is re-created.
	 */
	EditText msgNameText;
	EditText msgNicknameText;
	EditText msgZipCodeText;
	EditText msgCityText;

	/**
	 * 都道府県コード
	 */
	Spinner selectMsgPrefSpinner;

	/**
	 * 自治体コード
	 */
	Spinner selectMsgCitySpinner;

	/**
	 * 自由記入欄(町名・番地等)
	 */
	EditText msgTownText;

	/**
	 * 写真未選択時の説明文
	 */
	EditText msgPhotoNoteText;

	/**
	 * 写真未選択時の説明文(画像B)
	 */
	EditText msgPhotoNoteText2;

	/**
	 * 写真未選択時の説明文(画像C)
	 */
	EditText msgPhotoNoteText3;

	/**
	 * メールアドレス
	 */
	EditText msgMailText;

	/**
	 * 電話番号
	 */
	EditText msgTelText;

	/**
	 * 写真・動画タイトル
	 */
	EditText photoTitleText;
	/**
	 * Titles for image B and image C, sent as phototitle2 and phototitle3 and shown on the confirm
	 * screen.
	 */
	EditText photoTitleText2;
	EditText photoTitleText3;

	/**
	 * 画像B・Cの選択欄を表示しているかどうか
	 */
	boolean isDispFileSelect2 = false;
	/**
	 * Set by the second add button and saved across re-creation, so that onResume can show the
	 * image C row again.
	 */
	boolean isDispFileSelect3 = false;

	/**
	 * Keyed by prefecture spinner position. createMsgAreaSpinner fills it only under
	 * AppModel.DEFAULT_PREF_INT_CODE, so picking any other prefecture switches the form to
	 * free-text city input.
	 */
	Map<Integer, PairAdapter> cityAdapterMap = new HashMap<>();

	/**
	 * Rows are {prefcode, prefname}. The list comes from the application model cache or from
	 * loadPrefData, and createMsgAreaSpinner turns each row into a KeyValuePair.
	 */
	private ArrayList<String[]> mPrefList = new ArrayList<>();
	/**
	 * Rows are {sys_program_id, name, tv_rd, dayofweek}. Row i is shown at spinner position i + 1,
	 * because position 0 is the placeholder, which is why readers subtract one from the selected
	 * key.
	 */
	List<String[]> msgProgramDataList = new ArrayList<>();

	/**
	 * The sending overlay and the done panel inside the end screen; setCompleted hides the first
	 * and shows the second.
	 */
	LinearLayout sendingLayout;
	LinearLayout completeLayout;

	// 画面情報
	DisplayMetrics metrics;
	/**
	 * Display size in pixels for the current orientation. Thumbnails are fitted to a box 60 pixels
	 * smaller in each direction.
	 */
	int windowWidth;
	int windowHeight;

	/**
	 * サムネイル
	 */
	ImageView photoImg;

	/**
	 * サムネイル2
	 */
	ImageView photoImg2;

	/**
	 * サムネイル3
	 */
	ImageView photoImg3;

	/**
	 * Rebuilt after each failed validation so that it carries the latest messageErr text.
	 */
	AlertDialog.Builder messageErrDialog;

	/**
	 * トップへ戻るボタンを押した時のダイアログ
	 */
	AlertDialog.Builder dispHomeDialog;

	/**
	 * These flags are set by the program spinner listener and read by the confirm button. They
	 * start false, so nothing beyond the city and the message is required until a program is
	 * picked.
	 */
	boolean requireZip = false;
	boolean requiredMail = false;
	boolean requiredTel = false;
	boolean requireName = false;
	boolean requireNickname = false;

	boolean requirePhoto = false;

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * There is one flag per media slot. uploadMessageData raises the flag of each slot that has a
	 * file, and a successful uploadPhoto clears its own flag; setCompleted runs when all three are
	 * false.
	 */
	private boolean uploading1;

	private boolean uploading2;

	private boolean uploading3;
	/**
	 * getMessageData sets this from whether any of the three paths is non-empty, and the send
	 * button passes it on to uploadMessageData.
	 */
	private boolean use_pic;

	// Aお客様氏名必須マーク
	ImageView nameHissuIcon;
	// Aニックネーム必須マーク
	ImageView nicknameHissuIcon;
	// Aメールアドレス必須マーク
	ImageView mailHissuIcon;
	// A電話番号必須マーク
	ImageView telHissuIcon;
	// A写真必須マーク
	ImageView photoHissuIcon;
	// A郵便番号必須マーク
	ImageView zipCodeHissuIcon;


	/**
	 * 動画、画像選択の外部ストレージアクセス権限処理
	 * @param permissionType
	 */
	private void checkStoragePermission(int permissionType) {
		// TIRAMISU（Android 13.0, API Level 33） 以上
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 on, no storage permission is requested; the system photo picker is used,
			// and its result goes to selectPhoto or selectVideo through the launchers below.
			if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
				if (permissionType == REQUEST_PERMISSION_SELECT_MOVIE) {
					// Photo Picker 動画選択
					photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
							.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
							.build());
				} else if (permissionType == REQUEST_PERMISSION_SELECT_PHOTO) {
					// Photo Picker 画像選択
					photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
							.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
							.build());
				}
			} else {
				Toast.makeText(MessageActivity.this,"この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
			}
		} else {
			// Below API 33, a granted READ_EXTERNAL_STORAGE opens the gallery at once. Otherwise
			// the permission is requested, and onRequestPermissionsResult resumes the same pick
			// when it is granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

				if (permissionType == REQUEST_PERMISSION_SELECT_MOVIE) {
					pickFilenameFromGalleryMovie();
				} else if (permissionType == REQUEST_PERMISSION_SELECT_PHOTO) {
					pickFilenameFromGalleryPhoto();
				}

			} else {
				if (permissionType == REQUEST_PERMISSION_SELECT_MOVIE) {
					// The permission request codes equal the pick request codes (1 for movie, 3
					// for photo), so one value names the media type in both callbacks.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_MOVIE);
				} else if (permissionType == REQUEST_PERMISSION_SELECT_PHOTO) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_PHOTO);
				}
			}
		}
	}

	/**
	 * イメージファイルを選択
	 * @param uri
	 */
	private void selectPhoto(Uri uri) {
		// A null URI means the picker was closed without a choice; the slot keeps its earlier
		// path, name and thumbnail.
		if (uri != null) { // 選択しない場合
			String photoFilePathTmp;
			String mimeType = null;
			String fileName = null;
			// Only the display name and MIME type are read from the provider; the file itself is
			// opened later through the URI.
			String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
			Cursor cursor = this.getContentResolver().query(uri, columns, null, null, null);
			cursor.moveToFirst();
			int columnIndexDispName = cursor.getColumnIndex(columns[0]);
			int columnIndexMimeType = cursor.getColumnIndex(columns[1]);
			// The content URI string is stored rather than a filesystem path. On Q and later,
			// saveTempPhoto and reCreateThumb2 parse it back into a URI.
			photoFilePathTmp = uri.toString();
			mimeType = cursor.getString(columnIndexMimeType);

			// selectedPhotoButtonNo was set by the button that started the pick: 1 for slot A, 2
			// for B and 3 for C.
			if (this.selectedPhotoButtonNo == 1) {
				photoFilePath = photoFilePathTmp;
				// For a MIME type found in IMAGE_MAP, the name becomes "default." plus the mapped
				// extension, so a mapping to "jpg" gives "default.jpg". Otherwise the provider's
				// display name is kept. saveTempPhoto takes the upload file's extension from this
				// name.
				if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
					fileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
				} else {
					fileName = cursor.getString(columnIndexDispName);
				}
				photoFileName = fileName;
			} else if (this.selectedPhotoButtonNo == 2) {
				photoFilePath2 = photoFilePathTmp;
				if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
					fileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
				} else {
					fileName = cursor.getString(columnIndexDispName);
				}
				photoFileName2 = fileName;
			} else if (this.selectedPhotoButtonNo == 3) {
				photoFilePath3 = photoFilePathTmp;
				if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)){
					fileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
				} else {
					fileName = cursor.getString(columnIndexDispName);
				}
				photoFileName3 = fileName;
			}

			cursor.close();

			// Decoding takes two passes: the first reads only the size, and the second decodes
			// pixels, subsampled when the image is much larger than the screen.
			Bitmap imgBm = null;
			try {
				InputStream in = this.getContentResolver().openInputStream(uri);
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;

				// With inJustDecodeBounds set, only outWidth and outHeight are filled and no
				// bitmap is allocated. This pass still consumes the stream.
				BitmapFactory.decodeStream(in, null, option);
				// 表示可能な幅と高さを計算
				float maxWidth = this.windowWidth - 60;
				float maxHeight = this.windowHeight - 60;
				// Each ratio says how many times larger the image is than the display box in that
				// direction.
				float photoWidth = option.outWidth / maxWidth;
				float photoHeight = option.outHeight / maxHeight;

				// Subsampling applies only when both ratios exceed 2. With a 1080x1920 screen (box
				// 1020x1860), a 4080x7440 image gives 4.0 and 4.0, so bestScale is 4. The loop
				// then sets 2 and then 4, and stops at 8, so inSampleSize becomes 4. A 3000x3000
				// image gives about 2.94 and 1.61 and is decoded at full size.
				if (photoWidth > 2 && photoHeight > 2) { // 1/1、1/2、1/4、1/8の中から最適なものを選ぶ
					BitmapFactory.Options sampleOption = new BitmapFactory.Options();
					float minScale = photoWidth < photoHeight ? photoWidth : photoHeight;
					int bestScale = (int) Math.floor(minScale);

					int sampleScale = 2;
					while (sampleScale <= bestScale) {
						sampleOption.inSampleSize = sampleScale;
						sampleScale *= 2;
					}
					// The bounds pass has read the stream, so it is closed and reopened before the
					// real decode.
					in.close();
					in = this.getContentResolver().openInputStream(uri);

					imgBm = BitmapFactory.decodeStream(in, null, sampleOption);
				} else {
					in.close();
					in = this.getContentResolver().openInputStream(uri);
					imgBm = BitmapFactory.decodeStream(in);
				}
				in.close();
				if (this.selectedPhotoButtonNo == 1) {
					msgPhotoNoteText.setVisibility(View.GONE);
					photoImg.setImageBitmap(imgBm);
					thumbLayout.setVisibility(View.VISIBLE);
					// Only slot A can hold a movie, so picking an image there clears the movie
					// flag; slots B and C never touch it.
					this.isMovie = false;
				} else if (this.selectedPhotoButtonNo == 2) {
					// 画像B
					msgPhotoNoteText2.setVisibility(View.GONE);
					photoImg2.setImageBitmap(imgBm);
					thumbLayout2.setVisibility(View.VISIBLE);
				} else if (this.selectedPhotoButtonNo == 3) {
					// 画像C
					msgPhotoNoteText3.setVisibility(View.GONE);
					photoImg3.setImageBitmap(imgBm);
					thumbLayout3.setVisibility(View.VISIBLE);
				}

			} catch (FileNotFoundException e) {
				// On failure the slot's path and name fields have already been updated, although
				// no thumbnail was set.
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 動画ファイルを選択
	 * @param uri
	 */
	private void selectVideo(Uri uri) {
		String photoFilePathTmp;
		if (uri != null) {
			// Movies only ever go into slot A, so this sets the flag that uploadPhoto later uses
			// to choose the "movie" field name.
			isMovie = true;
			String fileName = null;
			String mimeType = null;
			String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
			Cursor cursor = this.getContentResolver().query(uri, columns, null, null, null);
			cursor.moveToFirst();
			int columnIndexId = cursor.getColumnIndex(columns[1]);
			int columnIndexDispName = cursor.getColumnIndex(columns[0]);
			int columnIndexMimeType = cursor.getColumnIndex(columns[2]);
			// A non-zero _ID rebuilds a MediaStore video URI from that ID. Otherwise the picker's
			// own URI is used, as the existing note says.
			long id = cursor.getLong(columnIndexId);
			if (id != 0) {
				photoFilePathTmp = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString();
			} else {
				// _ID列が0の場合はuriのほうを利用する。
				photoFilePathTmp = uri.toString();
			}
			mimeType = cursor.getString(columnIndexMimeType);

			// Uses the same naming rule as images, but with VIDEO_MAP, so a known video type
			// yields "default." plus its mapped extension.
			if(MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)){
				fileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
			} else {
				fileName = cursor.getString(columnIndexDispName);
			}

			photoFilePath = photoFilePathTmp;
			photoFileName = fileName;

			cursor.close();

			// 表示可能な幅と高さを計算
			float maxWidth = this.windowWidth - 60;
			float maxHeight = this.windowHeight - 60;

			Bitmap imgBm = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(getApplicationContext(), Uri.parse(photoFilePathTmp));
				// The frame is taken at 1,000,000 microseconds (one second), snapped to the
				// nearest sync frame.
				imgBm = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				int bmWidth = imgBm.getWidth();
				int bmHeight = imgBm.getHeight();
				float ratioWidth = bmWidth;
				float ratioHeight = bmHeight;
				float aspectRatio = ratioWidth / ratioHeight;
				// Aspect fit: a landscape frame keeps the box width and derives the height, and
				// any other frame keeps the box height and derives the width. A 1920x1080 frame in
				// a 1020x1860 box gives height round(1020 / 1.778) = 574, so both scale factors
				// are about 0.531.
				if (bmWidth > bmHeight) {
					maxHeight = Math.round(maxWidth / aspectRatio);
				} else {
					maxWidth = Math.round(maxHeight * aspectRatio);
				}
				Matrix matrix = new Matrix();
				matrix.postScale(maxWidth / ratioWidth, maxHeight / ratioHeight);
				imgBm = Bitmap.createBitmap(imgBm, 0, 0, bmWidth, bmHeight, matrix, true);
			} catch (IllegalArgumentException ex) {
				// A source the retriever rejects lands here, leaving imgBm as it was; the
				// retriever is still released in finally.
				ex.printStackTrace();
			} finally {
				try {
					// release declares IOException on newer API levels, so it is caught here.
					retriever.release();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			msgPhotoNoteText.setVisibility(View.GONE);
			photoImg.setImageBitmap(imgBm);
			thumbLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Launchers are registered as field initialisers because registerForActivityResult must be
	 * called before the activity reaches STARTED.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			// Photo Picker で画像を選択したときのコールバックを登録
			uri -> selectPhoto(uri)
	);

	ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(),
			// Photo Picker で動画を選択したときのコールバックを登録
			uri -> selectVideo(uri)
	);

	/**
	 * 画像選択
	 */
	ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
		@Override
		public void onActivityResult(Uri result) {
			// Used on API Q through 32 by pickFilenameFromGalleryPhoto. A cancelled pick delivers
			// null, which selectPhoto ignores.
			selectPhoto(result);
		}
	});

	/**
	 * 動画選択
	 */
	ActivityResultLauncher<String> mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
		@Override
		public void onActivityResult(Uri result) {
			// Counterpart of the image launcher for video; selectVideo also ignores a null result.
			selectVideo(result);
		}
	});


	/**
	 * 画面生成時の処理
	 *
	 * @param savedInstanceState 保存済Instance
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The media selection is restored before the views exist. The views are updated from these
		// fields later in onCreate and again in onResume.
		if (savedInstanceState != null) {
			this.selectedPhotoButtonNo = savedInstanceState.getInt("MESSAGE_SELECT_BTN_NO");
			this.isMovie = savedInstanceState.getBoolean("MESSAGE_FILE_TYPE", false);
			this.photoFilePath = savedInstanceState.getString("MESSAGE_PHOTO_PATH1");
			this.photoFilePath2 = savedInstanceState.getString("MESSAGE_PHOTO_PATH2");
			this.photoFilePath3 = savedInstanceState.getString("MESSAGE_PHOTO_PATH3");
			this.photoFileName = savedInstanceState.getString("MESSAGE_FILE_NAME1");
			this.photoFileName2 = savedInstanceState.getString("MESSAGE_FILE_NAME2");
			this.photoFileName3 = savedInstanceState.getString("MESSAGE_FILE_NAME3");
			this.isDispFileSelect2 = savedInstanceState.getBoolean("MESSAGE_FILE_LAYOUT_DISP2", false);
			this.isDispFileSelect3 = savedInstanceState.getBoolean("MESSAGE_FILE_LAYOUT_DISP3", false);
		}

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// requestWindowFeature has to come before setContentView, or the window feature cannot be
		// applied.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_message);

		// ネットワークに接続されていない場合
		if (!AppModel.checkNetwork(this)) {
			// Besides the view setup, this early return also skips the prefecture, city and
			// program loads, so most view fields stay null.
			this.showServerErrorDialog();
			// 接続出来てない状態で処理していくとエラーが起こるので強制的に終了
			return;
		}

		// Once the done panel is showing, the title returns to the existing MainActivity with
		// CLEAR_TOP and SINGLE_TOP; before that, a confirm dialog asks first.
		findViewById(R.id.header_title).setOnClickListener(new HeaderOnClickListener(SpAppPref.getPref(this)) {
			@Override
			public void onClick(View v) {
				clearEmergencyEventId();
				if (completeLayout.getVisibility() == View.VISIBLE) {
					Intent i = new Intent(MessageActivity.this, MainActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MessageActivity.this.startActivity(i);
				} else {
					showBackAlertDialog2();
				}
			}
		});

		SharedPreferences prefs = SpAppPref.getPref(this);
		metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// These are the current orientation's pixel sizes, so rotating changes the thumbnail box
		// on the next creation.
		windowWidth = outMetrics.widthPixels;
		windowHeight = outMetrics.heightPixels;
		isFirstSetCity = true;
		isError = false;
		scrollView = findViewById(R.id.messageScrollView);

		messageContributionLayout = findViewById(R.id.includeMessageContribution);
		messageConfirmLayout = findViewById(R.id.includeMessageConfirm);
		messageEndLayout = findViewById(R.id.includeMessageEnd);

		messageContributionLayout.setVisibility(View.VISIBLE);
		messageConfirmLayout.setVisibility(View.GONE);
		messageEndLayout.setVisibility(View.GONE);

		msgDescriptionLayout = findViewById(R.id.msgDescriptionLayout);

		msgDescriptionText = findViewById(R.id.msgDescriptionText);
		msgLink = findViewById(R.id.msgLink);
		msgLink.setPaintFlags(msgLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		msgLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check comes second but does not matter for order, because
				// "".equals(null) is false.
				if ((!"".equals(msgLinkUrlString)) && (msgLinkUrlString != null)) {
					Intent intentWeb = new Intent(MessageActivity.this, WebViewActivity.class);
					intentWeb.putExtra("url", msgLinkUrlString);
					startActivity(intentWeb);
				}
			}
		});

		selectProgramSpinner = findViewById(R.id.msgProgramSp);

		msgNameText = findViewById(R.id.msgNameEdit);
		// Personal fields start from the app preference keys that getMessageData writes back when
		// the save box is ticked.
		msgNameText.setText(prefs.getString("USER_NAME", ""));
		// Aお客様氏名必須マーク
		nameHissuIcon = findViewById(R.id.msgNameHissu);
		msgNicknameText = findViewById(R.id.msgNickNameEdit);
		msgNicknameText.setText(prefs.getString("CONTRIBUTION_NAME", ""));
		// Aニックネーム必須マーク
		nicknameHissuIcon = findViewById(R.id.msgNicknameHissu);

		// This local shadows the field with the same view. The listeners below, including the
		// confirm button's scrollTo, capture this local.
		ScrollView scrollView = findViewById(R.id.messageScrollView);

		msgZipCodeText = findViewById(R.id.msgZipcodeEdit);
		msgZipCodeText.setText(prefs.getString("ZIP_CODE", ""));
		// A郵便番号必須マーク
		zipCodeHissuIcon = findViewById(R.id.msgZipCodeHissu);
		msgCityText = findViewById(R.id.msgCityEdit);
		msgCityText.setText(prefs.getString("CITY", ""));

		msgTownText = findViewById(R.id.msgTownEdit);
		msgTownText.setText(prefs.getString("TOWN", ""));

		msgMessageText = findViewById(R.id.msgMessageEdit);

		msgMessageText = findViewById(R.id.msgMessageEdit);
		// The message draft lives in its own preference file: the save button writes SAVE_MESSAGE
		// and setCompleted removes it.
		SharedPreferences saveDatas = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		msgMessageText.setText(saveDatas.getString("SAVE_MESSAGE", ""));
		// A Scroller and a vertical scrollbar let a long message scroll inside its own box.
		msgMessageText.setScroller(new Scroller(getApplicationContext()));
		msgMessageText.setVerticalScrollBarEnabled(true);
		msgMailText = findViewById(R.id.msgMailEdit);
		msgMailText.setText(prefs.getString("MAIL", ""));
		// Aメールアドレス必須マーク
		mailHissuIcon = findViewById(R.id.msgMailHissu);
		msgPhotoNoteText = findViewById(R.id.msgPhotoNoteText);
		msgPhotoNoteText2 = findViewById(R.id.msgPhotoNoteText2);
		msgPhotoNoteText3 = findViewById(R.id.msgPhotoNoteText3);
		// A写真必須マーク
		photoHissuIcon = findViewById(R.id.msgPhotoHissu);
		msgTelText = findViewById(R.id.msgTelEdit);
		// A電話番号必須マーク
		telHissuIcon = findViewById(R.id.msgTelHissu);
		photoTitleText = findViewById(R.id.photoTitleText);
		photoTitleText2 = findViewById(R.id.photoTitleText2);
		photoTitleText3 = findViewById(R.id.photoTitleText3);

		sendingLayout = findViewById(R.id.msgSendingLayout);
		completeLayout = findViewById(R.id.msgCompleteLayout);

		// セットしたスクロールリスナに任せる
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				msgMessageText.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		// メッセージ項目親要素はtrueにする
		msgMessageText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// While the finger is on the message box, the parent is told not to intercept, so
				// a drag scrolls the text instead of the page.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// 保存ボタンを押した際の処理追加
		TextView btnMsgSave = findViewById(R.id.msgSaveBtn);

		// Only the message text is kept as a draft; the other fields are saved through the
		// checkbox when sending.
		btnMsgSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// キーボードを隠す
				hideKeyboard();

				SharedPreferences datas = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = datas.edit();

				editor.putString("SAVE_MESSAGE", msgMessageText.getText().toString());
				editor.apply();

				// 情報を保存しました
				showSaveMessagetDialog();
			}
		});

		final TextView addPhotoButton1 = findViewById(R.id.addPhotoButton1);
		final TextView addPhotoButton2 = findViewById(R.id.addPhotoButton2);

		// The two add buttons reveal row B and then row C in turn. Each one hides itself, and the
		// flags it sets let onResume restore the rows.
		addPhotoButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isDispFileSelect2 = true;
				v.setVisibility(View.GONE);
				findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
				addPhotoButton2.setVisibility(View.VISIBLE);
			}
		});

		addPhotoButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isDispFileSelect3 = true;
				v.setVisibility(View.GONE);
				findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
			}
		});


		ImageView btnMsgConfirm = findViewById(R.id.msgConfirmBtn);
		btnMsgConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// キーボードを隠す
				hideKeyboard();
				// Returns silently while the area spinner has not been built (the lists are still
				// loading or have failed) or the program adapter is not set yet.
				if(isError || selectMsgPrefSpinner == null || selectProgramSpinner.getAdapter() == null){
					// エラーがあるため、または地域・番組の一覧が未取得のためメッセージ送信不可
					return;
				}

				String pref = null;
				String city = null;
				String town = null;

				// 市区町村情報の取得
				pref = ((KeyValuePair) selectMsgPrefSpinner.getSelectedItem()).getValue();

				// The city comes from the spinner when its container is visible; otherwise it
				// comes from the free-text field shown for prefectures that have no city list.
				if (findViewById(R.id.msgCitySpParent).getVisibility() == View.VISIBLE) {
					city = ((KeyValuePair) selectMsgCitySpinner.getSelectedItem()).getValue();
				} else {
					city = msgCityText.getText().toString();
				}

				town = msgTownText.getText().toString();

				programKey = selectProgramSpinner.getSelectedItem().toString();

				String message = msgMessageText.getText().toString();

				StringBuilder sb = new StringBuilder();

				// 写真添付必須で3つ全て写真が選択されていないこと
				if (requirePhoto && StringUtils.isEmptyTrm(photoFilePath) && StringUtils.isEmptyTrm(photoFilePath2) && StringUtils.isEmptyTrm(photoFilePath3)) {
					sb.append(getString(R.string.photograph_error));
				}

				String zipcode = msgZipCodeText.getText().toString();
				String username = msgNameText.getText().toString();
				String nickname = msgNicknameText.getText().toString();
				String mail = msgMailText.getText().toString();
				String tel = msgTelText.getText().toString();

				if (requireZip && StringUtils.isEmptyTrm(zipcode)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.postal_code_error));
				}

				if (requireName && StringUtils.isEmptyTrm(username)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.name_error));
				}

				if (requireNickname && StringUtils.isEmptyTrm(nickname)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.nickname_error));
				}

				// 市町村が未選択の場合はダミー項目が選択されている
				if ("市町村".equals(city)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.unselected_city_error));
				}

				// This catches an empty free-text city. The placeholder row's value is not blank,
				// so it is caught by the check above instead.
				if (StringUtils.isEmptyTrm(city)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.not_input_city_error));
				}

				if (requiredMail) {
					if (StringUtils.isEmptyTrm(mail)) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(getString(R.string.not_input_mail_error));
					} else if (StringUtils.isInvalidMailAddress(mail)) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(getString(R.string.mail_error));
					}
				}

				if (requiredTel) {
					if (StringUtils.isEmptyTrm(tel)) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(getString(R.string.not_input_tel_error));
					} else if (!tel.matches("[0-9-]+")) {
						if (sb.length() > 0) {
							sb.append("\r\n");
						}
						sb.append(getString(R.string.contribution_phone_error));
					}
				}

				if ("0".equals(programKey)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.msg_program_error));
				}

				if (StringUtils.isEmptyTrm(message)) {
					if (sb.length() > 0) {
						sb.append("\r\n");
					}
					sb.append(getString(R.string.msg_message_error));
				}

				// messageErr must be set before createMessageAlertDialog, which copies it into the
				// dialog builder.
				if (sb.length() > 0) {
					messageErr = sb.toString();

					createMessageAlertDialog();
					messageErrDialog.show();
					return;
				} else {
					/**
					 * 最終確認画面の写真項目を出力、未入力の場合は非表示とする
					 */
					LinearLayout photoThumbLayout = findViewById(R.id.confirmMsgPhotoThumbLayout);
					// The confirm thumbnails reuse the Drawable already shown in each slot's input
					// ImageView; a row is hidden when its slot has no path.
					if(!StringUtils.isEmptyTrm(photoFilePath)) {
						ImageView confirmPhotoImage = findViewById(R.id.confirmMsgPhotoImage);
						confirmPhotoImage.setImageDrawable(photoImg.getDrawable());
						photoThumbLayout.setVisibility(View.VISIBLE);
						TextView confirmtitle = findViewById(R.id.confirmPhotoTitle);
						confirmtitle.setText(photoTitleText.getText().toString());
					} else {
						photoThumbLayout.setVisibility(View.GONE);
					}

					LinearLayout photoThumbLayout2 = findViewById(R.id.confirmMsgPhotoThumbLayout2);
					if(!StringUtils.isEmptyTrm(photoFilePath2)) {
						ImageView confirmPhotoImage2 = findViewById(R.id.confirmMsgPhotoImage2);
						confirmPhotoImage2.setImageDrawable(photoImg2.getDrawable());
						photoThumbLayout2.setVisibility(View.VISIBLE);
						TextView confirmtitle2 = findViewById(R.id.confirmPhotoTitle2);
						confirmtitle2.setText(photoTitleText2.getText().toString());
					}else{
						photoThumbLayout2.setVisibility(View.GONE);
					}

					LinearLayout photoThumbLayout3 = findViewById(R.id.confirmMsgPhotoThumbLayout3);
					if(!StringUtils.isEmptyTrm(photoFilePath3)) {
						ImageView confirmPhotoImage3 = findViewById(R.id.confirmMsgPhotoImage3);
						confirmPhotoImage3.setImageDrawable(photoImg3.getDrawable());
						photoThumbLayout3.setVisibility(View.VISIBLE);
						TextView confirmtitle3 = findViewById(R.id.confirmPhotoTitle3);
						confirmtitle3.setText(photoTitleText3.getText().toString());
					}else{
						photoThumbLayout3.setVisibility(View.GONE);
					}

					// お客様氏名
					TextView confirmMsgName = findViewById(R.id.confirmMsgNameEdit);
					confirmMsgName.setText(username);

					// ニックネーム
					// 非必須項目だけどニックネームフィールドで入力した値を表示する
					if(!StringUtils.isEmptyTrm(nickname)) {
						TextView confirmNickName;
						confirmNickName = findViewById(R.id.confirmMsgNicknameEdit);
						confirmNickName.setText(nickname);
					}

					// 住所
					// 都道府県・市町村・町名を結合させたものを出力する
					TextView confirmMsgAreaEdit = findViewById(R.id.confirmMsgAreaEdit);
					// The three parts are joined with no separator, so "PrefA" + "CityB" + "1-2"
					// shows as "PrefACityB1-2".
					confirmMsgAreaEdit.setText(pref + city + town);

					// 郵便番号
					TextView msgZipCodeEdit = findViewById(R.id.confirmMsgZipCodeEdit);
					msgZipCodeEdit.setText(zipcode);

					// 電話
					TextView confirmUserPhone;
					confirmUserPhone = findViewById(R.id.confirmMsgTelEdit);
					confirmUserPhone.setText(tel);

					// メールアドレス
					TextView confirmMailText;
					confirmMailText = findViewById(R.id.confirmMsgMailEdit);
					confirmMailText.setText(mail);

					// With programKey "3", row 2 of msgProgramDataList is used, and its name
					// (index 1) fills the confirm field.
					String program = msgProgramDataList.get(Integer.valueOf(programKey) - 1)[1];
					TextView confirmMsgProgramEdit = findViewById(R.id.confirmMsgProgramEdit);
					confirmMsgProgramEdit.setText(program);

					TextView confirmMsgMessageEdit = findViewById(R.id.confirmMsgMessageEdit);
					confirmMsgMessageEdit.setText(message);

					// ▼FirebaseAnalytics messsage
					mFirebaseAnalytics.logEvent("mbc_msg_input_next", new Bundle());
					// ▲

					// 入力画面
					messageContributionLayout.setVisibility(View.GONE);
					// メッセージ確認画面
					messageConfirmLayout.setVisibility(View.VISIBLE);
					// The scroll position from the input form is reset, so the confirm screen
					// opens at its top.
					scrollView.scrollTo(0, 0);
				}
			}
		});

		ImageView btnMsgModify = findViewById(R.id.msgModifyBtn);
		btnMsgModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ▼FirebaseAnalytics message
				mFirebaseAnalytics.logEvent("mbc_msg_confirm_edit", new Bundle());
				// ▲

				// キーボードを隠す
				hideKeyboard();
				// メッセージ確認画面
				messageConfirmLayout.setVisibility(View.GONE);
				// メッセージ入力画面
				messageContributionLayout.setVisibility(View.VISIBLE);
			}
		});

		ImageView btnMsgFix = findViewById(R.id.msgFixBtn);
		btnMsgFix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ▼FirebaseAnalytics message
				mFirebaseAnalytics.logEvent("mbc_msg_confirm_next", new Bundle());
				// ▲

				// キーボードを隠す
				hideKeyboard();
				// 送信中表示
				sendingLayout.setVisibility(View.VISIBLE);
				// The header back button is hidden while sending, so the only ways out are the
				// title tap or the end screen's button.
				findViewById(R.id.btnHeaderBack).setVisibility(View.INVISIBLE);
				// ▼FirebaseAnalytics message
				mFirebaseAnalytics.logEvent("mbc_msg_end", new Bundle());
				// ▲

				// 確認画面
				messageConfirmLayout.setVisibility(View.GONE);
				// 完了画面
				messageEndLayout.setVisibility(View.VISIBLE);

				// getMessageData must run first because it sets use_pic, which decides whether
				// media uploads follow the text post.
				JSONObject messageData = getMessageData();
				// 可変写真送信処理分岐
				uploadMessageData(messageData, use_pic);
			}
		});

		ImageView btnMsgEnd = findViewById(R.id.msgEndBtn);
		btnMsgEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// メッセージ完了画面
				messageEndLayout.setVisibility(View.GONE);
				// Finishing from the done screen goes back to whatever activity started this one.
				MessageActivity.this.finish();
			}
		});

		// サムネイル
		photoImg = findViewById(R.id.msgImage);
		thumbLayout = findViewById(R.id.msgThumbLayout);
		thumbLayout.setVisibility(View.GONE);

		// After re-creation, the container is shown from the restored path alone; onResume puts
		// the actual thumbnail into it.
		if (this.photoFilePath != null) {
			thumbLayout.setVisibility(View.VISIBLE);
		}

		ImageView photoBtn = findViewById(R.id.msgBtnPhotoSelect);
		photoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo and movie buttons both target slot A; the selection handler that runs
				// afterwards decides whether isMovie is set.
				selectedPhotoButtonNo = 1;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
			}
		});

		ImageView movieBtn = findViewById(R.id.msgBtnMovieSelect);
		movieBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPhotoButtonNo = 1;
				checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
			}
		});

		// 画像B
		photoImg2 = findViewById(R.id.msgImage2);
		thumbLayout2 = findViewById(R.id.msgThumbLayout2);
		thumbLayout2.setVisibility(View.GONE);
		if (this.photoFilePath2 != null) {
			thumbLayout2.setVisibility(View.VISIBLE);
		}

		ImageView photoBtn2 = findViewById(R.id.msgBtnPhotoSelect2);
		photoBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot B accepts only images.
				selectedPhotoButtonNo = 2;
				// REQUEST_PICK_FILENAME_SELECT_PHOTO and REQUEST_PERMISSION_SELECT_PHOTO are both
				// 3, so this opens the image picker.
				checkStoragePermission(REQUEST_PICK_FILENAME_SELECT_PHOTO);
			}
		});

		// 画像C
		photoImg3 = findViewById(R.id.msgImage3);
		thumbLayout3 = findViewById(R.id.msgThumbLayout3);
		thumbLayout3.setVisibility(View.GONE);
		if (this.photoFilePath3 != null) {
			thumbLayout3.setVisibility(View.VISIBLE);
		}

		ImageView photoBtn3 = findViewById(R.id.msgBtnPhotoSelect3);
		photoBtn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot C accepts only images, through the same picker path as slot B.
				selectedPhotoButtonNo = 3;
				checkStoragePermission(REQUEST_PICK_FILENAME_SELECT_PHOTO);
			}
		});

		// The leave dialog is built once and shown again by both the header back button and the
		// BACK key.
		createHomeAlertDialog();
		// The program list loads in the background, alongside the area lists started below; the
		// two loads do not depend on each other.
		createProgramSpinner(savedInstanceState);

		// ヘッダー戻る
		View btnBack = findViewById(R.id.btnHeaderBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// バックキーと同じ動作(ダイアログ表示)を行う。
				dispHomeDialog.show();
			}
		});

		TextView btnHistory = this.findViewById(R.id.msgHistoryBtn);
		btnHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.msgHistoryBg).setVisibility(View.VISIBLE);
			}
		});

		ImageView btnClose = this.findViewById(R.id.msgHistoryClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.msgHistoryBg).setVisibility(View.GONE);
			}
		});

		// The prefecture list is cached in the application model. With no cache the chain is
		// loadPrefData, then loadCityData, then createMsgAreaSpinner; with prefectures but no
		// cities, it starts at loadCityData.
		mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
		if (mPrefList == null || mPrefList.size() == 0) {
			loadPrefData(savedInstanceState);
		} else {
			if (((CustomApplication) getApplicationContext()).getModel().existsCityList()) {
				createMsgAreaSpinner(savedInstanceState);
			} else {
				loadCityData(savedInstanceState);
			}
		}

		// Saved texts are applied last so that they override the preference and draft values set
		// earlier in onCreate.
		if (savedInstanceState != null) {
			msgMessageText.setText(savedInstanceState.getString("MESSAGE_INPUT_MESSAGE"));
			msgNameText.setText(savedInstanceState.getString("MESSAGE_USER_NAME"));
			msgNicknameText.setText(savedInstanceState.getString("MESSAGE_NICK_NAME"));
			msgTownText.setText(savedInstanceState.getString("MESSAGE_TOWN_TEXT"));
			msgMailText.setText(savedInstanceState.getString("MESSAGE_MAIL_ADDR"));
			msgTelText.setText(savedInstanceState.getString("MESSAGE_TEL"));
			msgZipCodeText.setText(savedInstanceState.getString("MESSAGE_ZIP_CODE"));
		}
	}

	/**
	 * オリエンテーション変更時の処理
	 * @param savedInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Offline, onCreate returned before the form was set up, so there is no input to keep.
		if (msgMessageText == null) {
			return;
		}
		// Each key here matches a read in onCreate, createProgramSpinner or createMsgAreaSpinner;
		// renaming one means changing both sides.
		savedInstanceState.putInt("MESSAGE_SELECT_BTN_NO", this.selectedPhotoButtonNo);
		savedInstanceState.putBoolean("MESSAGE_FILE_TYPE", this.isMovie);
		savedInstanceState.putString("MESSAGE_PHOTO_PATH1", this.photoFilePath);
		savedInstanceState.putString("MESSAGE_PHOTO_PATH2", this.photoFilePath2);
		savedInstanceState.putString("MESSAGE_PHOTO_PATH3", this.photoFilePath3);
		savedInstanceState.putString("MESSAGE_FILE_NAME1", this.photoFileName);
		savedInstanceState.putString("MESSAGE_FILE_NAME2", this.photoFileName2);
		savedInstanceState.putString("MESSAGE_FILE_NAME3", this.photoFileName3);
		savedInstanceState.putBoolean("MESSAGE_FILE_LAYOUT_DISP2", this.isDispFileSelect2);
		savedInstanceState.putBoolean("MESSAGE_FILE_LAYOUT_DISP3", this.isDispFileSelect3);
		savedInstanceState.putString("MESSAGE_INPUT_MESSAGE", msgMessageText.getText().toString());
		savedInstanceState.putString("MESSAGE_USER_NAME", msgNameText.getText().toString());
		savedInstanceState.putString("MESSAGE_NICK_NAME", msgNicknameText.getText().toString());
		savedInstanceState.putString("MESSAGE_TOWN_TEXT", msgTownText.getText().toString());
		savedInstanceState.putString("MESSAGE_MAIL_ADDR", msgMailText.getText().toString());
		savedInstanceState.putString("MESSAGE_TEL", msgTelText.getText().toString());
		savedInstanceState.putString("MESSAGE_ZIP_CODE", msgZipCodeText.getText().toString());
		// Spinner positions are saved, not keys; they are reapplied once the spinners are rebuilt.
		// The area spinners exist only once their lists have loaded.
		savedInstanceState.putInt("MESSAGE_PROGRAM_CODE", selectProgramSpinner.getSelectedItemPosition());
		if (selectMsgPrefSpinner != null) {
			savedInstanceState.putInt("MESSAGE_PREF_CODE", selectMsgPrefSpinner.getSelectedItemPosition());
			savedInstanceState.putInt("MESSAGE_CITY_CODE", selectMsgCitySpinner.getSelectedItemPosition());
		}
		savedInstanceState.putString("MESSAGE_CITY_TEXT", msgCityText.getText().toString());
	}

	/**
	 * バック復帰Activity処理設定
	 */
	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences pref = SpAppPref.getPref(this);

		// 履歴をセットする
		String historyMsg1 = pref.getString("sentMessage1", "");
		String historyMsg2 = pref.getString("sentMessage2", "");
		String historyMsg3 = pref.getString("sentMessage3", "");
		String historyDate1 = pref.getString("sentDate1", "");
		String historyDate2 = pref.getString("sentDate2", "");
		String historyDate3 = pref.getString("sentDate3", "");
		String historyProgram1 = pref.getString("sentProgram1", "");
		String historyProgram2 = pref.getString("sentProgram2", "");
		String historyProgram3 = pref.getString("sentProgram3", "");

		TextView textHistory1 = this.findViewById(R.id.msgHistoryBtn);
		// The history button appears as soon as slot 1 has a message; rows 2 and 3 are shown one
		// by one when their own message is non-empty.
		if (!"".equals(historyMsg1)) {
			textHistory1.setVisibility(View.VISIBLE);
			TextView msg = this.findViewById(R.id.msgHistoryMsg1);
			TextView date = this.findViewById(R.id.msgHistoryDate1);
			TextView program = this.findViewById(R.id.msg_historyProgram1);

			msg.setText(historyMsg1);
			date.setText(historyDate1);
			program.setText(historyProgram1);
		}

		if (!"".equals(historyMsg2)) {
			View textHistory2 = this.findViewById(R.id.msgHistory2);
			textHistory2.setVisibility(View.VISIBLE);
			TextView msg = this.findViewById(R.id.msgHistoryMsg2);
			TextView date = this.findViewById(R.id.msgHistoryDate2);
			TextView program = this.findViewById(R.id.msg_historyProgram2);

			msg.setText(historyMsg2);
			date.setText(historyDate2);
			program.setText(historyProgram2);
		}

		if (!"".equals(historyMsg3)) {
			View textHistory3 = this.findViewById(R.id.msgHistory3);
			textHistory3.setVisibility(View.VISIBLE);

			TextView msg = this.findViewById(R.id.msgHistoryMsg3);
			TextView date = this.findViewById(R.id.msgHistoryDate3);
			TextView program = this.findViewById(R.id.msg_historyProgram3);

			msg.setText(historyMsg3);
			date.setText(historyDate3);
			program.setText(historyProgram3);
		}

		// Below Q, the stored paths come from the ACTION_PICK DATA column and are files; from Q
		// on, they are content URI strings. Each case has its own rebuild method.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Slot A is rebuilt on every resume when it has a path. Slots B and C are rebuilt only
			// while their row is still hidden, which happens after re-creation.
			if (photoFilePath != null) {
				this.reCreateThumb(photoFilePath, isMovie, 1);
				this.findViewById(R.id.addPhotoButton1).setVisibility(View.VISIBLE);
			}
			if (photoFilePath2 != null && this.findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
				this.reCreateThumb(photoFilePath2, false, 2);
				this.findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
				this.findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
				this.findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
			}
			if (photoFilePath3 != null && this.findViewById(R.id.photoLayout3).getVisibility() == View.GONE) {
				this.reCreateThumb(photoFilePath3, false, 3);
				this.findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
				this.findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
			}
		} else {
			if (photoFilePath != null) {
				this.reCreateThumb2(photoFilePath, isMovie, 1);
				this.findViewById(R.id.addPhotoButton1).setVisibility(View.VISIBLE);
			}
			if (photoFilePath2 != null && this.findViewById(R.id.photoLayout2).getVisibility() == View.GONE) {
				this.reCreateThumb2(photoFilePath2, false, 2);
				this.findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
				this.findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
				this.findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
			}
			if (photoFilePath3 != null && this.findViewById(R.id.photoLayout3).getVisibility() == View.GONE) {
				this.reCreateThumb2(photoFilePath3, false, 3);
				this.findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
				this.findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
			}
		}


		// The add-button flags are applied afterwards, so rows the user opened come back even when
		// no file was chosen for them.
		if (isDispFileSelect2) {
			this.findViewById(R.id.photoLayout2).setVisibility(View.VISIBLE);
			this.findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
			this.findViewById(R.id.addPhotoButton2).setVisibility(View.VISIBLE);
		}

		if (isDispFileSelect3) {
			this.findViewById(R.id.photoLayout3).setVisibility(View.VISIBLE);
			this.findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
		}
	}

	/**
	 * サーバーエラーダイアログ表示
	 */
	private void showServerErrorDialog() {
		// 終了しようとしているので表示しない
		if (this.isFinishing()) {
			// No dialog is shown while the activity is finishing, so a late failure does not open
			// a dialog on a closing screen.
			return;
		}
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage(R.string.alert_message_network_error);
		alertDlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the network error closes the form, since the lists it needs
						// could not load.
						MessageActivity.this.finish();
					}
				});
		alertDlg.create().show();
	}

	/**
	 * 保存しましたダイアログ表示
	 */
	private void showSaveMessagetDialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage(R.string.msg_save_message);
		alertDlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.create().show();
	}

	/**
	 * メッセージアラートダイアログの生成
	 */
	private void createMessageAlertDialog() {
		messageErrDialog = new AlertDialog.Builder(this);
		messageErrDialog.setMessage(messageErr);
		messageErrDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// The built dialog is discarded; the confirm handler shows the error through the builder
		// itself.
		messageErrDialog.create();
	}

	/**
	 * ホーム画面遷移ダイアログ表示
	 */
	private void showBackAlertDialog2() {
		androidx.appcompat.app.AlertDialog.Builder alertDlg = new androidx.appcompat.app.AlertDialog.Builder(this);
		alertDlg.setTitle(R.string.alert_title_msg_backhome);
		alertDlg.setMessage(R.string.contribution_backhome_alert_msg);
		alertDlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ホーム画面に遷移させる
						Intent i = new Intent(MessageActivity.this, MainActivity.class);
						// MainActivity is started with no flags before this activity finishes; the
						// header title path, by contrast, uses CLEAR_TOP.
						startActivity(i);
						finish();
					}
				});
		alertDlg.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.create().show();
	}

	/**
	 * ホーム画面遷移アラートダイアログの生成
	 */
	private void createHomeAlertDialog() {
		dispHomeDialog = new AlertDialog.Builder(this);
		dispHomeDialog.setTitle(R.string.alert_title_msg_backhome);
		dispHomeDialog.setMessage(R.string.backhome_alert_msg_no_save);
		dispHomeDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The analytics event depends on the visible screen: input and confirm
						// each log their own event, and the end screen logs none before finishing.
						if (messageContributionLayout.getVisibility() == View.VISIBLE) {
							// 入力画面
							// ▼FirebaseAnalytics 入力画面で戻る
							mFirebaseAnalytics.logEvent("mbc_msg_input_prev", new Bundle());
							// ▲
						} else if (messageConfirmLayout.getVisibility() == View.VISIBLE) {
							// 確認画面
							// ▼FirebaseAnalytics 確認画面で戻る
							mFirebaseAnalytics.logEvent("mbc_msg_confirm_prev", new Bundle());
							// ▲
						}
						finish();
					}
				});
		dispHomeDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dispHomeDialog.create();
	}

	/**
	 * エラーダイアログ
	 */
	private void showSendErrorDialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(R.string.alert_title_error);
		alertDlg.setMessage(R.string.alert_message_sending_error);
		alertDlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.create().show();
	}

	/**
	 * キーボードを隠す
	 */
	private void hideKeyboard() {
		// キーボードを隠す
		if (this.getCurrentFocus() != null) {
			// hideSoftInputFromWindow needs the focused view's window token, which is why the
			// method does nothing when no view has focus.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 画像ファイル選択
	 */
	private void pickFilenameFromGalleryPhoto() {
		// From Q on, GetContent returns a content URI to selectPhoto; below Q, ACTION_PICK returns
		// through onActivityResult with the photo request code.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Contract classの準備
			mGetPhotoContent.launch("image/*");
		} else {
			Intent intent;
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
		}
	}
	/**
	 * 動画ファイル選択
	 */
	private void pickFilenameFromGalleryMovie() {
		// The movie variant of the same split; its result reaches selectVideo or onActivityResult
		// with the movie request code.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			//Contract classの準備
			mGetMovieContent.launch("video/*");
		} else {
			Intent intent;
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
		}
	}

	/**
	 * 都道府県一覧の読み込み
	 *
	 * @param savedInstanceState
	 */
	private void loadPrefData(final Bundle savedInstanceState) {

		// The GET runs on the thread pool. A null result covers any IOException and turns into the
		// error dialog on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String retString = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.PREF;
				try {
					retString = httpManager.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return retString;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Log.i(TAG, "Get Pref Data Failed");
					showServerErrorDialog();
					return;
				}

				ArrayList<String[]> resultList = new ArrayList<String[]>();
				try {
					JSONArray jsonArray = new JSONArray(result);
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						String prefCode = JSONUtils.optString(json, "prefcode", "");
						// Entries without a prefcode are skipped, so the list holds only rows that
						// have a code.
						if (prefCode.equals("")) {
							continue;
						}
						String prefName = JSONUtils.optString(json, "prefname", "");
						resultList.add(new String[]{prefCode, prefName});
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					showServerErrorDialog();
					return;
				}

				mPrefList = resultList;
				// The city load starts only after the prefecture list is in place, because its
				// completion check reads mPrefList.
				loadCityData(savedInstanceState);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 市町村一覧の読み込み
	 *
	 * @param savedInstanceState
	 */
	private void loadCityData(final Bundle savedInstanceState) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.CITY;
				try {
					result = httpManager.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Log.i(TAG, "Get City Data Failed");
					showServerErrorDialog();
					return;
				}

				int len;
				ArrayList<String[]> resultList = null;
				try {
					JSONArray jsonArray = new JSONArray(result);

					len = jsonArray.length();

					resultList = new ArrayList<String[]>();
					for (int i = 0; i < len; i++) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						String cityCode = JSONUtils.optString(json, "citycode", "");
						if (cityCode.equals("")) {
							continue;
						}

						String cityName = JSONUtils.optString(json, "cityname", "");
						// 都道府県コード46の市町村のみ対象とする
						if(!"46".equals(cityCode.substring(0, 2))){
							continue;
						}
						resultList.add(new String[]{cityCode, cityName});
					}

					((CustomApplication) MessageActivity.this.getApplicationContext()).getModel().setCityList("46", resultList);

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					showServerErrorDialog();
					return;
				}

				// Both lists must be present before the area spinners are built; an empty
				// prefecture list shows the error dialog instead.
				if (mPrefList == null || mPrefList.size() == 0) {
					showServerErrorDialog();
				} else {
					createMsgAreaSpinner(savedInstanceState);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * メッセージ用エリア選択
	 * @param savedInstanceState
	 */
	private void createMsgAreaSpinner(Bundle savedInstanceState) {
		// メッセージ用
		selectMsgPrefSpinner = findViewById(R.id.msgPref);
		selectMsgCitySpinner = findViewById(R.id.msgCity);

		PairAdapter msgPrefAdapter = new PairAdapter(this,
				R.layout.rnb_spinner);
		// With no prefectures, the method returns before any adapter is set, and the confirm
		// button's guard then blocks sending.
		if (mPrefList.size() == 0) {
			return;
		}

		for (int i = 0; i < mPrefList.size(); i++) {
			msgPrefAdapter.add(new KeyValuePair(mPrefList.get(i)[0], mPrefList.get(i)[1]));
		}

		msgPrefAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		selectMsgPrefSpinner.setAdapter(msgPrefAdapter);
		selectMsgPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				// Prefectures with a city adapter show the city spinner and clear the free-text
				// field. Any other prefecture hides the spinner, resets it to the placeholder and
				// asks for the city as text.
				if (cityAdapterMap.containsKey(position)) {
					// 場所の選択
					// 個別入力欄を隠して入力値を消去する
					msgCityText.setVisibility(View.GONE);
					msgCityText.setText("");
					// The adapter is swapped only when it differs, so the city selection is not
					// reset to the placeholder if the same prefecture is picked again.
					if (!selectMsgCitySpinner.getAdapter().equals(cityAdapterMap.get(position))) {
						setSpinner(selectMsgCitySpinner, cityAdapterMap.get(position));
					}
					findViewById(R.id.msgCitySpParent).setVisibility(View.VISIBLE);
				} else {
					// 個別入力
					findViewById(R.id.msgCitySpParent).setVisibility(View.GONE);
					// 対応する市町村が未選択状態にしておく
					selectMsgCitySpinner.setSelection(0);
					// 市町村を直接入力させる
					msgCityText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// ユーザーが設定した自治体が都道府県に存在しているかチェックする
		SharedPreferences pref = SpAppPref.getPref(this);
		String cityCode = pref.getString("CITY_CODE", "");

		PairAdapter cityAdapter = new PairAdapter(this, R.layout.rnb_spinner);
		KeyValuePair selCityItem = null;
		// The placeholder row has an empty key and the label that the confirm check looks for, and
		// it sits at position 0.
		cityAdapter.add(new KeyValuePair("", "市町村"));

		ArrayList<String[]> cityList = ((CustomApplication) (getApplicationContext())).getModel().getCityList("46");

		if (cityList != null) {
			for (int i = 0; i < cityList.size(); i++) {
				String[] city = cityList.get(i);
				KeyValuePair cityPair = new KeyValuePair(city[0], city[1]);
				cityAdapter.add(cityPair);
				// Remembers the row whose key equals the stored CITY_CODE, so it can be
				// preselected below.
				if (cityPair.getKey().equals(cityCode)) {
					selCityItem = cityPair;
				}
			}
		}

		cityAdapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
		// Only one prefecture position gets a city adapter, which makes the size check below
		// always false.
		cityAdapterMap.put(AppModel.DEFAULT_PREF_INT_CODE, cityAdapter);

		if (cityAdapterMap.size() == 0) {
			return;
		}
		setSpinner(selectMsgCitySpinner, cityAdapterMap.get(AppModel.DEFAULT_PREF_INT_CODE));

		selectMsgCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		SharedPreferences proPref = SpAppPref.getPref(this);
		String cityPrefCode = proPref.getString("PREF_CODE", "");

		// 既にプリファレンスに値がある場合はそれを初期値とする
		if (savedInstanceState == null) {
			// A stored PREF_CODE is treated as a 1-based code, so "12" selects position 11;
			// without one, the default position is used.
			if (StringUtils.isEmptyTrm(cityPrefCode)) {
				selectMsgPrefSpinner.setSelection(AppModel.DEFAULT_PREF_INT_CODE);
			} else {
				int savePrefPosition = Integer.parseInt(cityPrefCode) - 1;
				selectMsgPrefSpinner.setSelection(savePrefPosition);
			}
		}

		if (!StringUtils.isEmptyTrm(cityPrefCode)) {
			// When the stored prefecture has a city adapter, the remembered city is reselected
			// before the prefecture selection is applied.
			int savePrefPosition = Integer.parseInt(cityPrefCode) - 1;
			if (cityAdapterMap.containsKey(savePrefPosition)) {
				PairAdapter msgCityAdapter = cityAdapterMap.get(savePrefPosition);
				setSpinner(selectMsgCitySpinner, msgCityAdapter);
				int index = msgCityAdapter.getPosition(selCityItem);
				selectMsgCitySpinner.setSelection(index);
			}
			selectMsgPrefSpinner.setSelection(savePrefPosition);
		} else {
			selectMsgPrefSpinner.setSelection(AppModel.DEFAULT_PREF_INT_CODE);
		}

		// Saved spinner positions are applied last, so they override the preference-based
		// defaults.
		if (savedInstanceState != null && savedInstanceState.containsKey("MESSAGE_PREF_CODE")) {
			selectMsgPrefSpinner.setSelection(savedInstanceState.getInt("MESSAGE_PREF_CODE"));
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("MESSAGE_CITY_CODE")) {
			selectMsgCitySpinner.setSelection(savedInstanceState.getInt("MESSAGE_CITY_CODE"));
		}
	}

	/**
	 * spinnerにdataをつけるhelper
	 *
	 * @param spinner
	 * @param adapter
	 */
	private void setSpinner(Spinner spinner, PairAdapter adapter) {
		// Swapping the adapter always moves the selection to the first row, the placeholder.
		spinner.setAdapter(adapter);
		// 先頭項目を選択
		spinner.setSelection(0);
	}

	/**
	 * プログラムSPINNER生成
	 * @param savedInstanceState
	 */
	private void createProgramSpinner(final Bundle savedInstanceState) {
		// The program list is fetched in the background; a null result or a parse failure shows
		// the error dialog and leaves the spinner without an adapter.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String retString = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.PROGRAM_MESSAGE;
				try {
					retString = httpManager.doGet(url);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return retString;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Log.i(TAG, "Get Program Data Failed");
					showServerErrorDialog();
					return;
				}

				final ArrayList<String> pg_mail = new ArrayList<String>();
				final ArrayList<String> pg_tel = new ArrayList<String>();
				final ArrayList<String> pg_username = new ArrayList<String>();
				final ArrayList<String> pg_nickname = new ArrayList<String>();
				final ArrayList<String> pg_photo = new ArrayList<String>();
				final ArrayList<String> pg_use_photo = new ArrayList<String>();
				final ArrayList<String> pg_zip = new ArrayList<String>();

				// Each flag list starts with an empty entry for the placeholder row, so a list
				// index equals the spinner position.
				pg_mail.add("");
				pg_tel.add("");
				pg_username.add("");
				pg_nickname.add("");
				pg_photo.add("");
				pg_use_photo.add("");
				pg_zip.add("");

				try {
					JSONArray jsonArray = new JSONArray(result);

					for (int i = 0; i < jsonArray.length(); i++) {
						String[] items = new String[5];

						JSONObject json = (JSONObject) jsonArray.get(i);
						// getString throws when a key is missing, which rejects the whole list.
						// The optional flags below default to "0", except msg_use_photo_flg, which
						// defaults to "1".
						items[0] = json.getString("sys_program_id");
						items[1] = json.getString("name");
						items[2] = json.getString("tv_rd");
						items[3] = json.getString("dayofweek");

						msgProgramDataList.add(items);

						pg_mail.add(json.optString("msg_require_mail_flg", "0"));
						pg_tel.add(json.optString("msg_require_tel_flg", "0"));
						pg_username.add(json.optString("msg_require_name_flg", "0"));
						pg_nickname.add(json.optString("msg_require_nickname_flg", "0"));
						pg_photo.add(json.optString("msg_require_photo_flg", "0"));
						pg_use_photo.add(json.optString("msg_use_photo_flg", "1"));
						pg_zip.add(json.optString("msg_require_zip_flg", "0"));
					}

				} catch (JSONException e) {
					Log.e(TAG, StringUtils.convertStackTrace(e));
					showServerErrorDialog();
					return;
				}

				final ArrayList<String> progamDayOfWeekList = new ArrayList<>();
				final ArrayList<String> progamNameList = new ArrayList<>();
				final ArrayList<String> progamImageList = new ArrayList<>();
				final ArrayList<String> progamColorCodeList = new ArrayList<>();

				// 最初は番組未選択なので空のリストをセットする
				progamDayOfWeekList.add("");
				progamNameList.add(getString(R.string.select_program));
				progamImageList.add("");
				progamColorCodeList.add("");

				for (int i = 0; i < msgProgramDataList.size(); i++) {
					String dayOfWeekTxt = msgProgramDataList.get(i)[3];

					// A JSON null read by getString comes back as the text "null", so it is
					// blanked before display.
					if ("null".equals(dayOfWeekTxt)) {
						dayOfWeekTxt = "";
					}

					progamDayOfWeekList.add(dayOfWeekTxt);
					progamNameList.add(msgProgramDataList.get(i)[1]);

					// tv_rd "TV" and "R" pick the TV and radio image and colour resources; any
					// other value uses the "other" pair.
					if (msgProgramDataList.get(i)[2].equals(TV_DATA)) {
						progamImageList.add(getString(R.string.image_program_tv));
						progamColorCodeList.add(getString(R.string.color_program_tv));
					} else if (msgProgramDataList.get(i)[2].equals(RADIO_DATA)) {
						progamImageList.add(getString(R.string.image_program_radio));
						progamColorCodeList.add(getString(R.string.color_program_radio));
					} else {
						progamImageList.add(getString(R.string.image_program_other));
						progamColorCodeList.add(getString(R.string.color_program_other));
					}
				}

				final MessageProgramAdapter msgProgramAdapter = new MessageProgramAdapter(MessageActivity.this.getApplicationContext(),
						R.layout.message_program_spinner, progamNameList, progamDayOfWeekList, progamImageList, progamColorCodeList);


				selectProgramSpinner.setAdapter(msgProgramAdapter);
				if (savedInstanceState != null) {
					// Restores the saved position; the listener set below then applies that
					// program's required flags.
					selectProgramSpinner.setSelection(savedInstanceState.getInt("MESSAGE_PROGRAM_CODE"));
				} else {
					selectProgramSpinner.setSelection(0);
				}

				selectProgramSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// A flag value of "1" means required. A hidden mark is made INVISIBLE
						// rather than GONE, so the row layout does not shift.
						if ("1".equals(pg_mail.get(position))) {
							requiredMail = true;
							mailHissuIcon.setVisibility(View.VISIBLE);
						} else {
							requiredMail = false;
							mailHissuIcon.setVisibility(View.INVISIBLE);
						}

						if ("1".equals(pg_tel.get(position))) {
							requiredTel = true;
							telHissuIcon.setVisibility(View.VISIBLE);
						} else {
							requiredTel = false;
							telHissuIcon.setVisibility(View.INVISIBLE);
						}

						if ("1".equals(pg_username.get(position))) {
							requireName = true;
							nameHissuIcon.setVisibility(View.VISIBLE);
						} else {
							requireName = false;
							nameHissuIcon.setVisibility(View.INVISIBLE);
						}

						if ("1".equals(pg_nickname.get(position))) {
							requireNickname = true;
							nicknameHissuIcon.setVisibility(View.VISIBLE);
						} else {
							requireNickname = false;
							nicknameHissuIcon.setVisibility(View.INVISIBLE);
						}

						// The photo area is hidden only when a real program turns photos off; the
						// placeholder row keeps it visible. Hiding it also drops the photo
						// requirement and all add buttons and rows.
						if (!"1".equals(pg_use_photo.get(position)) && (position != 0)) {
							requirePhoto = false;
							findViewById(R.id.msgPhotoLayout).setVisibility(View.GONE);

							// 画像追加ボタン1
							findViewById(R.id.addPhotoButton1).setVisibility(View.GONE);
							// 画像B
							findViewById(R.id.photoLayout2).setVisibility(View.GONE);
							// 画像追加ボタン2
							findViewById(R.id.addPhotoButton2).setVisibility(View.GONE);
							// 画像C
							findViewById(R.id.photoLayout3).setVisibility(View.GONE);
						} else {
							findViewById(R.id.msgPhotoLayout).setVisibility(View.VISIBLE);
							if ("1".equals(pg_photo.get(position))) {
								requirePhoto = true;
								photoHissuIcon.setVisibility(View.VISIBLE);
							} else {
								requirePhoto = false;
								photoHissuIcon.setVisibility(View.INVISIBLE);
							}
						}

						if ("1".equals(pg_zip.get(position))) {
							requireZip = true;
							zipCodeHissuIcon.setVisibility(View.VISIBLE);
						} else {
							requireZip = false;
							zipCodeHissuIcon.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * ユーザーの入力項目
	 */
	private JSONObject getMessageData() {
		JSONObject ret = new JSONObject();

		SharedPreferences pref = SpAppPref.getPref(this);
		SharedPreferences.Editor prefEditor = pref.edit();

		try {
			// Uses the same position-to-row rule as the confirm step: the key minus one indexes
			// msgProgramDataList.
			int selectProgramCode = Integer.valueOf(selectProgramSpinner.getSelectedItem().toString());
			ret.put("programId", msgProgramDataList.get(selectProgramCode - 1)[0]);

			ret.put("real_name", msgNameText.getText().toString());

			// Changes to the app preferences are only staged here; they are committed further
			// down, and only when the save checkbox is ticked.
			prefEditor.putString("USER_NAME", msgNameText.getText().toString());

			ret.put("name", msgNicknameText.getText().toString());

			prefEditor.putString("CONTRIBUTION_NAME", msgNicknameText.getText().toString());

			ret.put("comment", msgMessageText.getText().toString());

			ret.put("zip", msgZipCodeText.getText().toString());
			prefEditor.putString("ZIP_CODE", msgZipCodeText.getText().toString());

			KeyValuePair pref_key = (KeyValuePair) selectMsgPrefSpinner.getSelectedItem();
			ret.put("prefcode", pref_key.getKey());
			prefEditor.putString("PREF_CODE", pref_key.getKey());
			prefEditor.putString("prefname", pref_key.getValue());

			// The city spinner's key is sent as citycode; for a free-text city, the typed name
			// itself is sent as citycode and the stored CITY_CODE is cleared.
			if (findViewById(R.id.msgCitySpParent).getVisibility() == View.VISIBLE) {
				KeyValuePair selected_city = (KeyValuePair) selectMsgCitySpinner.getSelectedItem();
				ret.put("citycode", selected_city.getKey());
				prefEditor.putString("CITY_CODE", selected_city.getKey());

				prefEditor.putString("cityname", selected_city.getValue());
				prefEditor.putString("CITY", selected_city.getValue());
			} else {
				ret.put("citycode", msgCityText.getText().toString());
				prefEditor.putString("CITY_CODE", "");

				prefEditor.putString("cityname", msgCityText.getText().toString());
				prefEditor.putString("CITY", msgCityText.getText().toString());
			}

			String town = msgTownText.getText().toString();
			ret.put("townname", town);

			// Town and mail are stored only when non-empty, so a blank entry does not erase a
			// saved value.
			if (!"".equals(town)) {
				prefEditor.putString("TOWN", town);
			}

			// use_pic is "1" when any of the three slots has a path; the field is updated too, for
			// the send button.
			if (StringUtils.isEmptyTrm(photoFilePath) && StringUtils.isEmptyTrm(photoFilePath2) && StringUtils.isEmptyTrm(photoFilePath3)) {
				ret.put("use_pic", "0");
				use_pic = false;
			} else {
				ret.put("use_pic", "1");
				use_pic = true;
			}

			String mail = msgMailText.getText().toString();
			ret.put("mailaddress", mail);

			if (!"".equals(mail)) {
				prefEditor.putString("MAIL", mail);
			}

			ret.put("tel", msgTelText.getText().toString());

			ret.put("phototitle", this.photoTitleText.getText().toString());
			ret.put("phototitle2", this.photoTitleText2.getText().toString());
			ret.put("phototitle3", this.photoTitleText3.getText().toString());

			CheckBox saveUserData = findViewById(R.id.msgSaveUserCheck);
			if (saveUserData.isChecked()) {
				// 保存チェックボックスが押された場合は保存
				prefEditor.apply();
			}

			// ユーザーIDとキーを設定
			ret.put("rnb_id", pref.getString("USER_ID", ""));
			ret.put("rnb_key", pref.getString("USER_KEY", ""));
		} catch (JSONException e) {
			// On a JSON error, the partly filled object is still returned and sent.
			Log.e(TAG, e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * メッセージデータの送信
	 */
	private void uploadMessageData(final JSONObject messageData, boolean use_pic) {
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				String retString = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.SEND_MESSAGE;
				try {
					// The JSON text is sent as a file upload: field "CT", file name
					// "messageData.txt", bytes from the string's default charset.
					retString = httpManager.doFileUpload(url, "CT", "messageData.txt", params[0].getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return retString;
			}

			@Override
			protected void onPostExecute(String result) {
				// Every failure in this callback returns the user to the confirm screen with an
				// error dialog, so the message can be sent again.
				if (result == null) {
					messageConfirmLayout.setVisibility(View.VISIBLE);
					messageEndLayout.setVisibility(View.GONE);

					showSendErrorDialog();
					return;
				}

				try {
					JSONObject jResult = new JSONObject(result);
					// Only responseCode "0" counts as success.
					String responseCode = JSONUtils.optString(jResult, "responseCode");

					// 結果コード
					if (!responseCode.equals("0")) {
						messageConfirmLayout.setVisibility(View.VISIBLE);
						messageEndLayout.setVisibility(View.GONE);

						showSendErrorDialog();
						return;
					}

					// 写真・動画投稿アップロード
					// アップロード完了チェック
					if (use_pic) {
						// detail holds the ID that names the cache copies; an empty ID is treated
						// as a failed send.
						String retid = JSONUtils.optString(jResult, "detail");
						if (retid.equals("")) {
							messageConfirmLayout.setVisibility(View.VISIBLE);
							messageEndLayout.setVisibility(View.GONE);
							showSendErrorDialog();
							return;
						}

						// All needed flags are raised before any upload starts. Each upload's
						// result callback then sees the full set and can tell when it is the last
						// one.
						uploading1 = false;
						uploading2 = false;
						uploading3 = false;

						boolean emptyFilepath = StringUtils.isEmptyTrm(photoFilePath);
						boolean emptyFilepath2 = StringUtils.isEmptyTrm(photoFilePath2);
						boolean emptyFilepath3 = StringUtils.isEmptyTrm(photoFilePath3);

						if (!emptyFilepath) {
							uploading1 = true;
						}

						if (!emptyFilepath2) {
							uploading2 = true;
						}

						if (!emptyFilepath3) {
							uploading3 = true;
						}

						if (!emptyFilepath) {
							// Each slot is copied to the cache first and its upload starts only
							// after a successful copy; a failed copy stops the remaining slots.
							if (!saveTempPhoto(retid, 1)) {
								messageConfirmLayout.setVisibility(View.VISIBLE);
								messageEndLayout.setVisibility(View.GONE);
								showSendErrorDialog();
								return;
							} else {
								uploadPhoto(1);
							}
						}

						if (!emptyFilepath2) {
							if (!saveTempPhoto(retid, 2)) {
								messageConfirmLayout.setVisibility(View.VISIBLE);
								messageEndLayout.setVisibility(View.GONE);

								showSendErrorDialog();
								return;
							} else {
								uploadPhoto(2);
							}
						}

						if (!emptyFilepath3) {
							if (!saveTempPhoto(retid, 3)) {
								messageConfirmLayout.setVisibility(View.VISIBLE);
								messageEndLayout.setVisibility(View.GONE);

								showSendErrorDialog();
								return;
							} else {
								uploadPhoto(3);
							}
						}
					}
					else {
						// With no media, the text post alone completes the send.
						setCompleted();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					messageConfirmLayout.setVisibility(View.VISIBLE);
					messageEndLayout.setVisibility(View.GONE);

					showSendErrorDialog();
					return;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageData.toString());

	}

	/**
	 * Returns the text after the last dot: "default.jpg" gives "jpg". A name with no dot comes
	 * back whole, and trailing empty parts are dropped by split, so "a." gives "a".
	 */
	public String getExtension(String fileName) {
		String[] seg = fileName.split("\\.");

		return seg[seg.length - 1];
	}

	/**
	 * ユーザーが選択した画像または動画ファイルをキャッシュディレクトリに一時ファイルとして複製する
	 *
	 * @param retString 送信結果ID
	 * @param photoNo   写真番号
	 * @return 書き込みの成否
	 */
	private boolean saveTempPhoto(String retString, int photoNo) {
		StringBuilder sbFilePath = new StringBuilder();
		boolean writeRet = true;
		String tempFilePath;
		String loadFilePath;

		if (photoNo == 1) {
			loadFilePath = photoFilePath;
			// With ID "123" and name "default.jpg", the copy is "a123.jpg" in the cache directory;
			// slots B and C use the prefixes "b" and "c".
			sbFilePath.append("a").append(retString).append(".").append(getExtension(photoFileName));

			tempFilePath = getCacheDir().getAbsolutePath() + "/" + sbFilePath.toString();

			// The path is stored before the copy, and uploadPhoto reads it from this field.
			photoFilePathTmp = tempFilePath;
		} else if (photoNo == 2) {
			loadFilePath = photoFilePath2;
			sbFilePath.append("b").append(retString).append(".").append(getExtension(photoFileName2));

			tempFilePath = getCacheDir().getAbsolutePath() + "/" + sbFilePath.toString();

			photoFilePathTmp2 = tempFilePath;
		} else if (photoNo == 3) {
			loadFilePath = photoFilePath3;
			sbFilePath.append("c").append(retString).append(".").append(getExtension(photoFileName3));

			tempFilePath = getCacheDir().getAbsolutePath() + "/" + sbFilePath.toString();

			photoFilePathTmp3 = tempFilePath;
		} else {
			return false;
		}


		InputStream input = null;

		FileOutputStream fos = null;

		ReadableByteChannel ch = null;
		FileChannel out = null;

		try {
			// Android 10以上はURIから、それ以前はファイルパスから読み込む
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				input = getContentResolver().openInputStream(Uri.parse(loadFilePath));
			} else {
				input = new FileInputStream(loadFilePath);
			}
		} catch (FileNotFoundException e) {
			// A source that cannot be opened reports false without creating the cache file.
			Log.d("FileNotFoundException", e.getMessage());
			// 読み込めないファイルは書き込み失敗とする
			return false;
		}

		try {
			ch = Channels.newChannel(input);

			fos = new FileOutputStream(tempFilePath);
			out = fos.getChannel();

			// A 4 KB buffer is reused: flip switches it to reading before the write, and clear
			// resets it for the next read.
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			while (ch.read(buffer) != -1) {
				buffer.flip();
				out.write(buffer);
				buffer.clear();
			}
		} catch (IOException e) {
			writeRet = false;
		} finally {
			// Each stream and channel is closed on its own, so one failing close does not skip the
			// others; any close failure also reports false.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.d("input.close-IOE", e.getMessage());
					writeRet = false;
				}
			}

			if (ch != null) {
				try {
					ch.close();
				} catch (IOException e) {
					Log.d("ch.close-IOE", e.getMessage());
					writeRet = false;
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.d("outStream.close-IOE", e.getMessage());
					writeRet = false;
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.d("out.close-IOE", e.getMessage());
					writeRet = false;
				}
			}
		}
		return writeRet;
	}

	/**
	 * 写真・動画のアップロード
	 *
	 * @param photoNo
	 */
	private void uploadPhoto(int photoNo) {
		String useTmpStr = null; // 使用するファイル名
		boolean useIsMovie = false;

		if (photoNo == 1) {
			useTmpStr = photoFilePathTmp;
			useIsMovie = isMovie;
		} else if (photoNo == 2) {
			useTmpStr = photoFilePathTmp2;
		} else if (photoNo == 3) {
			useTmpStr = photoFilePathTmp3;
		} else {
			return;
		}

		// This local shadows the field so the background task captures a fixed value; only slot A
		// can carry a movie.
		final boolean isMovie = useIsMovie;

		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				String retString = null;

				HttpManager httpManager = new HttpManager();
				String url = SpAppURL.SEND_PICTURE;
				try {
					// The file is posted under the field name "movie" or "picture", from its cache
					// path.
					retString = httpManager.doFileUpload(url,
							isMovie ? "movie" : "picture", params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return retString;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Log.e(TAG, "" + result);
					messageConfirmLayout.setVisibility(View.VISIBLE);
					messageEndLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}
				Log.d(TAG, result);
				try {
					// The picture endpoint answers with an array; an empty array is a failure, and
					// only the first element's responseCode is checked.
					JSONArray jArray = new JSONArray(result);
					if (jArray.length() == 0) {
						messageConfirmLayout.setVisibility(View.VISIBLE);
						messageEndLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}

					JSONObject jResult = (JSONObject) jArray.get(0);

					// 結果コード
					String responseCode = JSONUtils.optString(jResult, "responseCode");
					if (!responseCode.equals("0")) {
						messageConfirmLayout.setVisibility(View.VISIBLE);
						messageEndLayout.setVisibility(View.GONE);
						showSendErrorDialog();
						return;
					}

					// 写真・動画投稿アップロード
					if (photoNo == 1) {
						uploading1 = false;
					} else if (photoNo == 2) {
						uploading2 = false;
					} else if (photoNo == 3) {
						uploading3 = false;
					}

					if (!uploading1 && !uploading2 && !uploading3) {
						setCompleted();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					messageConfirmLayout.setVisibility(View.VISIBLE);
					messageEndLayout.setVisibility(View.GONE);
					showSendErrorDialog();
					return;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, useTmpStr);
	}

	/**
	 * 送信完了時の処理
	 */
	private void setCompleted() {
		// 送信中非表示
		sendingLayout.setVisibility(View.GONE);
		// 送信完了表示
		completeLayout.setVisibility(View.VISIBLE);

		SharedPreferences datas = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor saveEditor = datas.edit();
		// Staged only; both editors are applied together at the end.
		saveEditor.remove("SAVE_MESSAGE");

		SharedPreferences pref = SpAppPref.getPref(this);
		SharedPreferences.Editor prefEditor = pref.edit();

		// （履歴用）メッセージ文
		String sendMessage = msgMessageText.getText().toString();
		String sendMessage1 = pref.getString("sentMessage1", "");
		String sendMessage2 = pref.getString("sentMessage2", "");

		// （履歴用）送信日時
		String sdf = "yyyy/MM/dd HH:mm:ss";
		// Locale.US keeps the digits ASCII in the stored text regardless of the device language.
		String dateStr = new SimpleDateFormat(sdf, Locale.US).format(new Date(System.currentTimeMillis()));
		String sendDate1 = pref.getString("sentDate1", "");
		String sendDate2 = pref.getString("sentDate2", "");

		// （履歴用）番組名
		TextView confirmMsgProgramEdit = findViewById(R.id.confirmMsgProgramEdit);
		// The program name is read from the confirm screen, which still holds what was sent.
		String sendProgram = confirmMsgProgramEdit.getText().toString();
		String sendProgram1 = pref.getString("sentProgram1", "");
		String sendProgram2 = pref.getString("sentProgram2", "");

		// プリファレンスに送信したメッセージと日時のログを保管しておく
		prefEditor.putString("sentMessage1", sendMessage);
		prefEditor.putString("sentMessage2", sendMessage1);
		prefEditor.putString("sentMessage3", sendMessage2);
		prefEditor.putString("sentDate1", dateStr);
		prefEditor.putString("sentDate2", sendDate1);
		prefEditor.putString("sentDate3", sendDate2);
		prefEditor.putString("sentProgram1", sendProgram);
		prefEditor.putString("sentProgram2", sendProgram1);
		prefEditor.putString("sentProgram3", sendProgram2);

		// 最後にまとめて保存
		saveEditor.apply();
		prefEditor.apply();
	}

	/**
	 * サムネイル読み込みエラー時の処理
	 */
	private void showImageAlertDialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(R.string.alert_title_error);
		alertDlg.setMessage(R.string.alert_message_loading_image_error);
		alertDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDlg.create().show();
	}

	/**
	 * Intentのパラメータ読み込み
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String filePath;

		Bitmap camera = null;
		try {
			camera = MediaStore.Images.Media.getBitmap(getContentResolver(), null);

		} catch (IOException e) {
			return;
		} catch (Exception e) {
			if (data == null) {
				return;
			}
		}

		// This handles the ACTION_PICK results started below Q; the photo picker and GetContent
		// paths go to selectPhoto and selectVideo instead.
		if ((requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO
				|| requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE)
		) {
			if (resultCode == RESULT_OK) {
				if (data == null && camera.getByteCount() == 0) { // 選択されなかった場合
					return;
				}

				Cursor cursor;
				// The DATA column gives a filesystem path, which both the thumbnail code here and
				// saveTempPhoto read directly.
				String[] columns = {MediaStore.Images.ImageColumns.DATA};
				//URIから写真、動画を抽出する

				if (data == null && camera.getByteCount() != 0) {
					cursor = getContentResolver().query(null, columns, null, null, null);
				} else {
					Uri filePathUri = data.getData();
					cursor = getContentResolver().query(filePathUri, columns, null, null, null);
				}

				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(columns[0]);
				String fileName = null;

				// The path is also stored as the file name, so getExtension takes the extension
				// from the path itself.
				if (this.selectedPhotoButtonNo == 1) {
					filePath = cursor.getString(columnIndex);
					photoFilePath = filePath;
					fileName = filePath;
					photoFileName = fileName;
				} else if (this.selectedPhotoButtonNo == 2) {
					filePath = cursor.getString(columnIndex);
					photoFilePath2 = filePath;
					fileName = filePath;
					photoFileName2 = fileName;
				} else if (this.selectedPhotoButtonNo == 3) {
					filePath = cursor.getString(columnIndex);
					photoFilePath3 = filePath;
					fileName = filePath;
					photoFileName3 = fileName;
				} else {
					filePath = "";
				}


				cursor.close();

				Bitmap imgBm = null;
				boolean selectedMovie;
				if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) {
					// Movie thumbnails come from ThumbnailUtils at MINI_KIND size instead of the
					// frame-and-scale code used for URIs.
					imgBm = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
					selectedMovie = true;
				} else {
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, option);
					// These are the same size ratios as in selectPhoto; decodeFile reopens the
					// file for each pass, so no stream handling is needed.
					float photoWidth = (float) option.outWidth / (this.windowWidth - 60); // 横幅を何分の1表示にするか計算
					float photoHeight = (float) option.outHeight / (this.windowHeight - 60); // 縦幅を何分の1表示にするか計算
					if (photoWidth > 2 && photoHeight > 2) {
						BitmapFactory.Options sampleOption = new BitmapFactory.Options();
						float minScale = photoWidth < photoHeight ? photoWidth : photoHeight;
						int bestScale = (int) Math.floor(minScale);

						int sampleScale = 2; // 1/2表示
						while (sampleScale <= bestScale) {
							sampleOption.inSampleSize = sampleScale;
							sampleScale *= 2;
						}
						imgBm = BitmapFactory.decodeFile(filePath, sampleOption);
					} else {
						imgBm = BitmapFactory.decodeFile(filePath);
					}
					selectedMovie = false;
				}

				// 写真か動画か判断してサムネイルを表示する処理
				if (this.selectedPhotoButtonNo == 1) {
					msgPhotoNoteText.setVisibility(View.GONE);
					photoImg.setImageBitmap(imgBm);
					thumbLayout.setVisibility(View.VISIBLE);
					// The movie flag is updated only for slot A, matching the URI-based selection
					// paths.
					isMovie = selectedMovie;
				} else if (this.selectedPhotoButtonNo == 2) {
					// 画像B
					msgPhotoNoteText2.setVisibility(View.GONE);
					photoImg2.setImageBitmap(imgBm);
					thumbLayout2.setVisibility(View.VISIBLE);
				} else if (this.selectedPhotoButtonNo == 3) {
					// 画像C
					msgPhotoNoteText3.setVisibility(View.GONE);
					photoImg3.setImageBitmap(imgBm);
					thumbLayout3.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * パーミッション権限要求処理
	 * @param requestCode リクエストコード
	 * @param permissions 権限
	 * @param grantResults 承認取得結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Denials, empty results and other request codes go to the base class; a grant resumes the
		// pick that asked for it.
		if ((requestCode != REQUEST_PERMISSION_SELECT_MOVIE && requestCode != REQUEST_PERMISSION_SELECT_PHOTO)
				|| grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			if (requestCode == REQUEST_PERMISSION_SELECT_MOVIE) {
				pickFilenameFromGalleryMovie();
			} else if (requestCode == REQUEST_PERMISSION_SELECT_PHOTO) {
				pickFilenameFromGalleryPhoto();
			}
		}
	}

	/**
	 * キーが押された時の処理
	 *
	 * @param event キーを操作したイベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled. MENU is always swallowed, every key is swallowed while
		// the end screen is visible, and BACK otherwise opens the leave dialog instead of
		// finishing. Offline, onCreate set up no screen, so keys keep their default action.
		if (event.getAction() == KeyEvent.ACTION_DOWN && this.messageEndLayout != null) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {

				return true;
			} else if (this.messageEndLayout.getVisibility() == View.VISIBLE) {
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				this.dispHomeDialog.show();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 開始時読み込み
	 */
	@Override
	protected void onStart(){
		super.onStart();
	}

	/**
	 * サムネイルを再生成する
	 * @param path リソースのパス
	 * @param isMovie ムービーフラグ
	 * @param photoNo 写真番号
	 */
	private void reCreateThumb(String path, boolean isMovie, int photoNo) {
		Bitmap filePathBitmap = null;

		String fileName = null;

		// Below Q, the stored name equals the DATA path, which is why the video branch passes the
		// name to ThumbnailUtils.
		if (photoNo == 1) {
			fileName = photoFileName;
		} else if (photoNo == 2) {
			fileName = photoFileName2;
		} else if (photoNo == 3) {
			fileName = photoFileName3;
		}

		// 表示可能な幅と高さを計算 ※その後表示可能サイズに縮尺する
		float maxWidth = this.windowWidth - 60;
		float maxHeight = this.windowHeight - 60;

		float photoWidth;
		float photoHeight;
		if (isMovie) {
			// From Q on, the content resolver builds a thumbnail of at most the box size straight
			// from the URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				try {
					// 表示可能サイズでサムネイルを取得
					Size size = new Size((int)maxWidth,(int)maxHeight);
					filePathBitmap = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(path),size,null);
				} catch (IOException e) {
					Log.e(TAG,e.getMessage(),e);
				}
			} else {
				filePathBitmap = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MINI_KIND);
			}
		} else {
			// Images are decoded from the file path using the same two-pass sampling as
			// selectPhoto.
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, option);
			photoWidth = option.outWidth / maxWidth; // 横幅を何分の1表示にするか計算
			photoHeight = option.outHeight / maxHeight; // 縦幅を何分の1表示にするか計算
			if (photoWidth > 2 && photoHeight > 2) {
				BitmapFactory.Options sampleOption = new BitmapFactory.Options();
				float minScale = photoWidth < photoHeight ? photoWidth : photoHeight;
				int bestScale = (int) Math.floor(minScale);
				int sampleScale = 2; // 1/2表示
				while (sampleScale <= bestScale) {
					sampleOption.inSampleSize = sampleScale;
					sampleScale *= 2;
				}
				filePathBitmap = BitmapFactory.decodeFile(path, sampleOption);
			} else {
				filePathBitmap = BitmapFactory.decodeFile(path);
			}
		}
		// Showing the container and hiding the no-photo note mirrors what a fresh selection does
		// for the same slot.
		if (photoNo == 1) {
			photoImg.setImageBitmap(filePathBitmap);
			// 写真タブ
			thumbLayout.setVisibility(View.VISIBLE);
			msgPhotoNoteText.setVisibility(View.GONE);

		} else if (photoNo == 2) {
			photoImg2.setImageBitmap(filePathBitmap);
			// 写真タブ
			thumbLayout2.setVisibility(View.VISIBLE);
			msgPhotoNoteText2.setVisibility(View.GONE);
		} else if (photoNo == 3) {
			photoImg3.setImageBitmap(filePathBitmap);
			// 写真タブ
			thumbLayout3.setVisibility(View.VISIBLE);
			msgPhotoNoteText3.setVisibility(View.GONE);
		}
	}

	/**
	 * サムネイルを再生成する(Q以降の場合)
	 * @param path リソースのパス
	 * @param isMovie ムービーフラグ
	 * @param photoNo 写真番号
	 */
	private void reCreateThumb2(String path, boolean isMovie, int photoNo) {
		Bitmap filePathBitmap = null;
		// The stored path is a content URI string on Q and later, so it is parsed once and reused
		// for every read below.
		Uri uri = Uri.parse(path);
		if (isMovie) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// 表示可能な幅と高さを計算
				float maxWidth = this.windowWidth - 60;
				float maxHeight = this.windowHeight - 60;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(getApplicationContext(), Uri.parse(path));
					// The frame is taken and scaled exactly as in selectVideo, so a rebuilt
					// thumbnail matches the one first shown.
					filePathBitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					int bmWidth = filePathBitmap.getWidth();
					int bmHeight = filePathBitmap.getHeight();
					float ratioWidth = bmWidth;
					float ratioHeight = bmHeight;
					float aspectRatio = ratioWidth / ratioHeight;
					if (bmWidth > bmHeight) {
						maxHeight = Math.round(maxWidth / aspectRatio);
					} else {
						maxWidth = Math.round(maxHeight * aspectRatio);
					}
					Matrix matrix = new Matrix();
					matrix.postScale(maxWidth / ratioWidth, maxHeight / ratioHeight);
					filePathBitmap = Bitmap.createBitmap(filePathBitmap, 0, 0, bmWidth, bmHeight, matrix, true);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} finally {
					try {
						retriever.release();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}

			} else  {
				filePathBitmap = ThumbnailUtils.createVideoThumbnail(null, MediaStore.Images.Thumbnails.MINI_KIND);
			}
		} else {
			try {
				// Images are sized from a bounds-only pass and then decoded from a reopened
				// stream, as in selectPhoto.
				InputStream in = this.getContentResolver().openInputStream(uri);
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in,null,option);

				// 表示可能な幅と高さを計算
				float maxWidth = this.windowWidth - 60;
				float maxHeight = this.windowHeight - 60;

				float photoWidth = option.outWidth / maxWidth;
				float photoHeight = option.outHeight / maxHeight;

				if (photoWidth > 2 && photoHeight > 2) {
					BitmapFactory.Options sampleOption = new BitmapFactory.Options();
					float minScale = photoWidth < photoHeight ? photoWidth : photoHeight;
					int bestScale = (int) Math.floor(minScale);

					int sampleScale = 2;
					while(sampleScale <= bestScale) {
						sampleOption.inSampleSize = sampleScale;
						sampleScale *= 2;
					}
					in.close();
					in = this.getContentResolver().openInputStream(uri);
					filePathBitmap = BitmapFactory.decodeStream(in,null,sampleOption);
				} else {
					in.close();
					in = this.getContentResolver().openInputStream(uri);
					filePathBitmap = BitmapFactory.decodeStream(in);
				}
				in.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		// The result goes into the slot's ImageView even when decoding produced no bitmap, and the
		// slot's container and note are updated the same way.
		if (photoNo == 1) {
			photoImg.setImageBitmap(filePathBitmap);
			// 写真タブ
			thumbLayout.setVisibility(View.VISIBLE);
			msgPhotoNoteText.setVisibility(View.GONE);

		} else if (photoNo == 2) {
			photoImg2.setImageBitmap(filePathBitmap);
			// 写真タブ
			thumbLayout2.setVisibility(View.VISIBLE);
			msgPhotoNoteText2.setVisibility(View.GONE);
		} else if (photoNo == 3) {
			photoImg3.setImageBitmap(filePathBitmap);
			// 写真タブ
			thumbLayout3.setVisibility(View.VISIBLE);
			msgPhotoNoteText3.setVisibility(View.GONE);
		}
	}
}
