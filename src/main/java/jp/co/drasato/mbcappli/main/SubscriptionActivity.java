/*
 * Builds the form at run time from the SubscriptionInfoData extra, which must be present.
 * setupSection decides visibility, and the require* flags are derived only after it, so a field
 * counts as required only when it is also shown. Survey checkboxes and the answer boxes for
 * questions 2 to 10 are created in code and kept in surveyChecks and surveyAnswers. checkInput and
 * getEntryData read those same collections. The send button stays disabled from the first upload
 * until setCompleted closes the screen or showSendErrorDialog re-enables it.
 */
package jp.co.drasato.mbcappli.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.drasato.mbcappli.adapter.KeyValuePair;
import jp.co.drasato.mbcappli.adapter.PairAdapter;
import jp.co.drasato.mbcappli.bean.SubscriptionInfoData;
import jp.co.drasato.mbcappli.bean.SubscriptionPresentData;
import jp.co.drasato.mbcappli.bean.SubscriptionSurveyData;
import jp.co.drasato.mbcappli.util.HttpManager;
import jp.co.drasato.mbcappli.util.JSONUtils;
import jp.co.drasato.mbcappli.util.MyMimeTypeUtils;
import jp.co.drasato.mbcappli.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プレゼント応募フォーム画面.
 * Extra "data" (SubscriptionInfoData) decides which fields are shown and required. The entry is
 * posted to PRIZE_SEND_PRIZE_ENTRY, then the picture (if any) to PRIZE_UPLOAD_PRIZE_PIC under the
 * returned entry id, as MessageActivity does with SEND_MESSAGE and SEND_PICTURE. The input is
 * kept in the SUBSCRIPTION_* preferences and prefills the next form.
 */
public class SubscriptionActivity extends RnbBaseActivity {

    // ログ出力用タグ
    private final String TAG = "SubscriptionActivity";

    // 用意された文字列リソースのない入力エラー・表示文言
    private static final String PREF_ERROR = "都道府県を入力してください。";
    private static final String TOWN_ERROR = "町名・番地を入力してください。";
    private static final String FURIGANA_ERROR = "フリガナを入力してください。";
    private static final String SEX_ERROR = "性別を選択してください。";
    private static final String BLOOD_ERROR = "血液型を選択してください。";
    private static final String KEYWORD_ERROR = "キーワードを入力してください。";
    private static final String PRESENT_ERROR = "プレゼントを選択してください。";
    private static final String IMPRESSION_ERROR = "ご感想を入力してください。";
    private static final String SURVEY_ERROR = "アンケートに回答してください。";
    private static final String COMPLETE_MESSAGE = "応募が完了しました。";
    /**
     * Label of the empty-key row that createSpinner puts first in every spinner; checkInput treats
     * key "" as nothing chosen.
     */
    private static final String UNSELECTED = "選択してください";

    // 応募情報
    private SubscriptionInfoData data;

    // 使用する項目と必須の項目
    private boolean useAddress, useName, useFurigana, useNickname, useAge, useSex, useMail, useTel,
            useBlood, useKeyword, usePic, usePresent, useImpression, useSurvey, useFreeText;
    /**
     * Each require flag is true only when the matching use flag is also true, so a hidden field
     * can never block sending.
     */
    private boolean requireAddress, requireName, requireFurigana, requireNickname, requireAge,
            requireSex, requireMail, requireTel, requireBlood, requireKeyword, requirePic,
            requirePresent, requireImpression, requireSurvey;

    private EditText zipEdit, prefEdit, cityEdit, townEdit, roomEdit, nameEdit, furiganaEdit,
            nicknameEdit, mailEdit, telEdit, keywordEdit, impressionEdit, surveyText, freeEdit;
    private Spinner ageSp, sexSp, bloodSp, presentSp;

    // アンケート選択肢のチェックボックス (tag = survey_no)
    private List<CheckBox> surveyChecks = new ArrayList<>();

    // 設問2～10の回答欄 (添字 = 設問番号、未使用は null)
    private EditText[] surveyAnswers = new EditText[11];

    /**
     * Preference keys indexed by question number, matching surveyAnswers; slots 0 and 1 are null
     * because the first survey question is the checkbox or free-text part.
     */
    private static final String[] SURVEY_ANSWER_KEYS = {null, null,
            SpAppPref.SUBSCRIPTION_SURVEY_ANSWER2, SpAppPref.SUBSCRIPTION_SURVEY_ANSWER3,
            SpAppPref.SUBSCRIPTION_SURVEY_ANSWER4, SpAppPref.SUBSCRIPTION_SURVEY_ANSWER5,
            SpAppPref.SUBSCRIPTION_SURVEY_ANSWER6, SpAppPref.SUBSCRIPTION_SURVEY_ANSWER7,
            SpAppPref.SUBSCRIPTION_SURVEY_ANSWER8, SpAppPref.SUBSCRIPTION_SURVEY_ANSWER9,
            SpAppPref.SUBSCRIPTION_SURVEY_ANSWER10};

    // 選択した写真 (content URI 文字列) とファイル名 (default.<拡張子>)
    private String photoFilePath;
    private String photoFileName;

    /**
     * Set only after the network check in onCreate passes.
     */
    private ImageView photoImage;
    private View sendingLayout;
    private View sendBtn;

    /**
     * 画像選択 (Android 13 以上 Photo Picker)
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> selectPhoto(uri)
    );

    /**
     * 画像選択 (Android 12 以下)
     */
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> selectPhoto(uri)
    );

    /**
     * 応募後の広告 (WebKoukokuActivity は in-app://movie_end で RESULT_OK を返す)。戻ったら閉じる。
     */
    ActivityResultLauncher<Intent> koukokuLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> finish()
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The photo state is read back before the views are built, so the showPhoto call further
        // down can display it again after recreation.
        if (savedInstanceState != null) {
            photoFilePath = savedInstanceState.getString(SpAppPref.SUBSCRIPTION_PHOTO_PATH1);
            photoFileName = savedInstanceState.getString(SpAppPref.SUBSCRIPTION_FILE_NAME1);
        }

        // タイトルバーを消す.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_subscription);

        // ネットワークに接続されていない場合
        if (!AppModel.checkNetwork(this)) {
            // Returns before data is read or any listener is set; the dialog's OK button closes
            // the screen.
            showServerErrorDialog();
            return;
        }

        // From here on data is dereferenced without a null check, so the caller must always pass
        // the "data" extra.
        data = (SubscriptionInfoData) getIntent().getSerializableExtra("data");
        SharedPreferences pref = SpAppPref.getPref(this);

        // ヘッダーの戻る
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // プレゼント情報
        ImageView topImage = findViewById(R.id.subTopImage);
        // isBlank also treats the literal text "null" as empty, so a server null does not become
        // an image URL.
        if (!isBlank(data.getTop_img())) {
            topImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(SpAppURL.PRIZE_THUMB_DIR + data.getTop_img()).into(topImage);
        }
        ((TextView) findViewById(R.id.subTitle)).setText(data.getTitle());
        ((TextView) findViewById(R.id.subViewText)).setText(data.getViewtext());
        TextView link = findViewById(R.id.subLink);
        // The link is shown only when both the label and the URL are set.
        if (!isBlank(data.getLink_label()) && !isBlank(data.getLink_url())) {
            link.setVisibility(View.VISIBLE);
            link.setText(data.getLink_label());
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentWeb = new Intent(SubscriptionActivity.this, WebViewActivity.class);
                    intentWeb.putExtra("url", data.getLink_url());
                    startActivity(intentWeb);
                }
            });
        }

        // 項目の表示と必須マーク
        useAddress = setupSection(R.id.subAddressLayout, R.id.subAddressHissu, data.getUse_address(), data.getRequire_address());
        useName = setupSection(R.id.subNameLayout, R.id.subNameHissu, data.getUse_name(), data.getRequire_name());
        useFurigana = setupSection(R.id.subFuriganaLayout, R.id.subFuriganaHissu, data.getUse_furigana(), data.getRequire_furigana());
        useNickname = setupSection(R.id.subNicknameLayout, R.id.subNicknameHissu, data.getUse_nickname(), data.getRequire_nickname());
        useAge = setupSection(R.id.subAgeLayout, R.id.subAgeHissu, data.getUse_age(), data.getRequire_age());
        useSex = setupSection(R.id.subSexLayout, R.id.subSexHissu, data.getUse_sex(), data.getRequire_sex());
        useMail = setupSection(R.id.subMailLayout, R.id.subMailHissu, data.getUse_mailaddress(), data.getRequire_mailaddress());
        useTel = setupSection(R.id.subTelLayout, R.id.subTelHissu, data.getUse_tel(), data.getRequire_tel());
        useBlood = setupSection(R.id.subBloodLayout, R.id.subBloodHissu, data.getUse_blood(), data.getRequire_blood());
        useKeyword = setupSection(R.id.subKeywordLayout, R.id.subKeywordHissu, data.getUse_keyword(), data.getRequire_keyword());
        usePic = setupSection(R.id.subPhotoLayout, R.id.subPhotoHissu, data.getUse_pic(), data.getRequire_pic());
        usePresent = setupSection(R.id.subPresentLayout, R.id.subPresentHissu, data.getUse_present(), data.getRequire_present());
        useImpression = setupSection(R.id.subImpressionLayout, R.id.subImpressionHissu, data.getUse_impression(), data.getRequire_impression());
        useSurvey = setupSection(R.id.subSurveyLayout, R.id.subSurveyHissu, data.getUse_survey(), data.getRequire_survey());
        // Free text has no required flag or mark, so it is shown directly instead of through
        // setupSection.
        useFreeText = "1".equals(data.getUse_free_text());
        findViewById(R.id.subFreeLayout).setVisibility(useFreeText ? View.VISIBLE : View.GONE);

        // The mark from setupSection follows require alone, but the check also needs use, e.g. use
        // "0" with require "1" gives false.
        requireAddress = useAddress && "1".equals(data.getRequire_address());
        requireName = useName && "1".equals(data.getRequire_name());
        requireFurigana = useFurigana && "1".equals(data.getRequire_furigana());
        requireNickname = useNickname && "1".equals(data.getRequire_nickname());
        requireAge = useAge && "1".equals(data.getRequire_age());
        requireSex = useSex && "1".equals(data.getRequire_sex());
        requireMail = useMail && "1".equals(data.getRequire_mailaddress());
        requireTel = useTel && "1".equals(data.getRequire_tel());
        requireBlood = useBlood && "1".equals(data.getRequire_blood());
        requireKeyword = useKeyword && "1".equals(data.getRequire_keyword());
        requirePic = usePic && "1".equals(data.getRequire_pic());
        requirePresent = usePresent && "1".equals(data.getRequire_present());
        requireImpression = useImpression && "1".equals(data.getRequire_impression());
        requireSurvey = useSurvey && "1".equals(data.getRequire_survey());

        // 入力欄 (前回の応募内容、なければ登録済みのユーザー情報)
        zipEdit = restoreEdit(R.id.subZipEdit, pref, SpAppPref.SUBSCRIPTION_POSTCODE, SpAppPref.SP_KEY_ZIP_CODE);
        prefEdit = restoreEdit(R.id.subPrefEdit, pref, SpAppPref.SUBSCRIPTION_PREF, SpAppPref.SP_KEY_COMMON_PREF_NAME);
        cityEdit = restoreEdit(R.id.subCityEdit, pref, SpAppPref.SUBSCRIPTION_CITY_TEXT, SpAppPref.SP_KEY_CITY);
        townEdit = restoreEdit(R.id.subTownEdit, pref, SpAppPref.SUBSCRIPTION_TOWN_TEXT, SpAppPref.SP_KEY_TOWN);
        roomEdit = restoreEdit(R.id.subRoomEdit, pref, SpAppPref.SUBSCRIPTION_ROOM_TEXT, SpAppPref.SP_KEY_ROOM);
        nameEdit = restoreEdit(R.id.subNameEdit, pref, SpAppPref.SUBSCRIPTION_NAME, SpAppPref.SP_KEY_USER_NAME);
        // A null profile key means there is no profile fallback, so without a previous entry the
        // field starts empty.
        furiganaEdit = restoreEdit(R.id.subFuriganaEdit, pref, SpAppPref.SUBSCRIPTION_FURIGANA, null);
        nicknameEdit = restoreEdit(R.id.subNicknameEdit, pref, SpAppPref.SUBSCRIPTION_NICKNAME, SpAppPref.SP_KEY_CONTRIBUTION_NAME);
        mailEdit = restoreEdit(R.id.subMailEdit, pref, SpAppPref.SUBSCRIPTION_MAIL, SpAppPref.SP_KEY_MAIL);
        telEdit = restoreEdit(R.id.subTelEdit, pref, SpAppPref.SUBSCRIPTION_TEL, null);
        keywordEdit = restoreEdit(R.id.subKeywordEdit, pref, SpAppPref.SUBSCRIPTION_KEYWORD, null);
        impressionEdit = restoreEdit(R.id.subImpressionEdit, pref, SpAppPref.SUBSCRIPTION_KANSOU, null);
        surveyText = restoreEdit(R.id.subSurveyText, pref, SpAppPref.SUBSCRIPTION_SURVEY_TEXT, null);
        // The free-text box is neither prefilled nor saved to the preferences.
        freeEdit = findViewById(R.id.subFreeEdit);

        // 年齢 ("0"～"125")。前回値がなければ生年月日から
        List<KeyValuePair> ages = new ArrayList<>();
        // Keys are plain numbers from 0 to MAX_AGE_SPINNER minus 1, e.g. i = 20 gives key "20" and
        // label "20歳".
        for (int i = 0; i < AppModel.MAX_AGE_SPINNER; i++) {
            ages.add(new KeyValuePair(String.valueOf(i), i + "歳"));
        }
        // A negative getAge result becomes "", which selects the unselected row.
        int age = AppModel.getAge(this);
        ageSp = createSpinner(R.id.subAgeSp, ages,
                pref.getString(SpAppPref.SUBSCRIPTION_AGE, age >= 0 ? String.valueOf(age) : ""));

        // 性別 (懸賞ページと同じく 男性"1" 女性"2" 回答しない"0")。前回値がなければ GENDER_KEY から
        List<KeyValuePair> sexes = Arrays.asList(new KeyValuePair("1", AppModel.VALUE_MALE),
                new KeyValuePair("2", AppModel.VALUE_FEMALE), new KeyValuePair("0", AppModel.VALUE_OTHER));
        String gender = pref.getString(SpAppPref.SP_KEY_GENDER_KEY, "");
        // Maps the profile gender key to the form codes; an absent or unknown key gives "", so the
        // spinner starts unselected.
        String genderSex = AppModel.KEY_MALE.equals(gender) ? "1" : AppModel.KEY_FEMALE.equals(gender) ? "2"
                : AppModel.KEY_OTHER.equals(gender) ? "0" : "";
        sexSp = createSpinner(R.id.subSexSp, sexes, pref.getString(SpAppPref.SUBSCRIPTION_SEX, genderSex));

        // 血液型
        List<KeyValuePair> bloods = Arrays.asList(new KeyValuePair("A", "A型"), new KeyValuePair("B", "B型"),
                new KeyValuePair("O", "O型"), new KeyValuePair("AB", "AB型"));
        bloodSp = createSpinner(R.id.subBloodSp, bloods, pref.getString(SpAppPref.SUBSCRIPTION_BLOOD, ""));

        // プレゼント選択 (present_no)
        List<KeyValuePair> presents = new ArrayList<>();
        // With no presents the spinner holds only the unselected row, so a required present can
        // never pass checkInput.
        if (data.getPresent() != null) {
            for (SubscriptionPresentData p : data.getPresent()) {
                presents.add(new KeyValuePair(p.getPresentNo(), p.getPresentName()));
            }
        }
        presentSp = createSpinner(R.id.subPresentSp, presents, pref.getString(SpAppPref.SUBSCRIPTION_PRESENT, ""));
        setLabel(R.id.subPresentLabel, data.getPresent_name());

        // ご感想
        setLabel(R.id.subImpressionLabel, data.getImpression_title());

        // アンケート: 選択肢があればチェックボックス、なければ回答欄。設問2～10は回答欄
        setLabel(R.id.subSurveyLabel, data.getSurvey_title());
        // Stored by getSurveyCheck as a comma list; an empty string splits into a single "", which
        // matches no real survey_no.
        List<String> checked = Arrays.asList(pref.getString(SpAppPref.SUBSCRIPTION_SURVEY_CHECK, "").split(","));
        LinearLayout checks = findViewById(R.id.subSurveyChecks);
        if (data.getSurvey() != null) {
            for (SubscriptionSurveyData s : data.getSurvey()) {
                CheckBox cb = new CheckBox(this);
                cb.setText(s.getSurvey_name());
                // The tag must be the String survey_no, because getSurveyCheck casts it back to
                // String.
                cb.setTag(s.getSurvey_no());
                cb.setChecked(checked.contains(s.getSurvey_no()));
                checks.addView(cb);
                surveyChecks.add(cb);
            }
        }
        // The free-text survey answer is shown only when there are no choices.
        surveyText.setVisibility(surveyChecks.isEmpty() ? View.VISIBLE : View.GONE);
        String[] questions = {null, null, data.getsurvey2(), data.getsurvey3(), data.getsurvey4(),
                data.getsurvey5(), data.getsurvey6(), data.getsurvey7(), data.getsurvey8(),
                data.getsurvey9(), data.getsurvey10()};
        LinearLayout answers = findViewById(R.id.subSurveyAnswers);
        // Only non-blank questions get views; the other slots stay null, and checkInput and
        // getEntryData skip them.
        for (int i = 2; i <= 10; i++) {
            if (isBlank(questions[i])) {
                continue;
            }
            TextView q = new TextView(this);
            q.setText(questions[i]);
            answers.addView(q);
            surveyAnswers[i] = new EditText(this);
            // Each answer is prefilled from the key with the same index, e.g. question 4 reads
            // SUBSCRIPTION_SURVEY_ANSWER4.
            surveyAnswers[i].setText(pref.getString(SURVEY_ANSWER_KEYS[i], ""));
            answers.addView(surveyAnswers[i]);
        }

        // 自由記入 (free_text は見出し)
        setLabel(R.id.subFreeLabel, data.getFree_text());

        // 写真
        photoImage = findViewById(R.id.subPhotoImage);
        // Non-null only after recreation, when the URI was restored from the saved state.
        if (photoFilePath != null) {
            showPhoto();
        }
        findViewById(R.id.subPhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });

        sendingLayout = findViewById(R.id.subSendingLayout);
        sendBtn = findViewById(R.id.subSendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // An empty string means every required field passed.
                String err = checkInput();
                if (err.length() > 0) {
                    showMessageDialog(err);
                    return;
                }
                // 送信中表示
                sendingLayout.setVisibility(View.VISIBLE);
                sendBtn.setEnabled(false);
                uploadEntryData(getEntryData());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the picked photo is saved here; onCreate reads these two keys back.
        outState.putString(SpAppPref.SUBSCRIPTION_PHOTO_PATH1, photoFilePath);
        outState.putString(SpAppPref.SUBSCRIPTION_FILE_NAME1, photoFileName);
    }

    /**
     * 項目ブロックを use が "1" のときだけ表示し、require が "1" なら必須マークを出す
     */
    private boolean setupSection(int layoutId, int hissuId, String use, String require) {
        boolean used = "1".equals(use);
        findViewById(layoutId).setVisibility(used ? View.VISIBLE : View.GONE);
        // The mark follows require even when use is not "1"; then the whole block is hidden
        // anyway.
        findViewById(hissuId).setVisibility("1".equals(require) ? View.VISIBLE : View.GONE);
        return used;
    }

    /**
     * 前回の応募内容 (なければ profileKey の値) を入力欄に入れる
     */
    private EditText restoreEdit(int id, SharedPreferences pref, String key, String profileKey) {
        EditText edit = findViewById(id);
        // A stored previous value wins even if it is an empty string, because getString returns
        // the default only when the key is absent. After a used field is sent empty, its profile
        // fallback no longer applies.
        edit.setText(pref.getString(key, profileKey == null ? "" : pref.getString(profileKey, "")));
        return edit;
    }

    /**
     * 先頭に未選択 ("") を置いたスピナーを作り、selectedKey の行を選ぶ
     */
    private Spinner createSpinner(int id, List<KeyValuePair> items, String selectedKey) {
        PairAdapter adapter = new PairAdapter(this, R.layout.rnb_spinner);
        // Row 0 with key "" is the unselected state, so a missing or unmatched selectedKey leaves
        // the spinner on it.
        adapter.add(new KeyValuePair("", UNSELECTED));
        adapter.addAll(items);
        adapter.setDropDownViewResource(R.layout.rnb_spinner_dropdown);
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        // The loop does not stop at the first match, so if keys repeat the last matching row is
        // selected.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getKey().equals(selectedKey)) {
                spinner.setSelection(i);
            }
        }
        return spinner;
    }

    private String selectedKey(Spinner spinner) {
        // The adapter holds only KeyValuePair rows, so the cast matches every selection.
        return ((KeyValuePair) spinner.getSelectedItem()).getKey();
    }

    private void setLabel(int id, String label) {
        // A blank label keeps the text set in the layout.
        if (!isBlank(label)) {
            ((TextView) findViewById(id)).setText(label);
        }
    }

    /**
     * 空文字・null・"null" (サーバーのnull) を未設定とみなす
     */
    private static boolean isBlank(String s) {
        return StringUtils.isEmptyTrm(s) || "null".equals(s);
    }

    private static String text(EditText edit) {
        return edit.getText().toString();
    }

    /**
     * 画像選択 (MessageActivity と同じく Android 13 以上は Photo Picker)
     */
    private void pickPhoto() {
        // On Android 13 and later the system Photo Picker is used; earlier versions use GetContent
        // filtered to image MIME types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
                // If the picker is unavailable nothing is launched and the current photo stays.
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
            mGetPhotoContent.launch("image/*");
        }
    }

    /**
     * 選択された画像を保持してサムネイルを表示する。ファイル名は default.<MIMEタイプの拡張子>
     */
    private void selectPhoto(Uri uri) {
        // The launcher returns null when the user cancels, so the previous photo is kept.
        if (uri == null) {
            return;
        }
        String mimeType = getContentResolver().getType(uri);
        // The app's own MIME table is tried first, then the platform map; if both fail the name is
        // "default.jpg".
        String ext = (String) MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
        if (ext == null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        // Only the content URI is kept; the bytes are read through the ContentResolver when
        // saveTempPhoto copies them.
        photoFilePath = uri.toString();
        photoFileName = "default." + (ext != null ? ext : "jpg");
        showPhoto();
    }

    private void showPhoto() {
        photoImage.setVisibility(View.VISIBLE);
        Glide.with(this).load(Uri.parse(photoFilePath)).into(photoImage);
    }

    /**
     * 必須項目の入力チェック。エラー文言を改行区切りで返す (なければ空文字)
     */
    private String checkInput() {
        StringBuilder sb = new StringBuilder();
        if (requireAddress) {
            // Postcode, prefecture, city and town are all checked; the room field is optional.
            if (StringUtils.isEmptyTrm(text(zipEdit))) {
                addError(sb, getString(R.string.postal_code_error));
            }
            if (StringUtils.isEmptyTrm(text(prefEdit))) {
                addError(sb, PREF_ERROR);
            }
            if (StringUtils.isEmptyTrm(text(cityEdit))) {
                addError(sb, getString(R.string.not_input_city_error));
            }
            if (StringUtils.isEmptyTrm(text(townEdit))) {
                addError(sb, TOWN_ERROR);
            }
        }
        if (requireName && StringUtils.isEmptyTrm(text(nameEdit))) {
            addError(sb, getString(R.string.name_error));
        }
        if (requireFurigana && StringUtils.isEmptyTrm(text(furiganaEdit))) {
            addError(sb, FURIGANA_ERROR);
        }
        if (requireNickname && StringUtils.isEmptyTrm(text(nicknameEdit))) {
            addError(sb, getString(R.string.nickname_error));
        }
        if (requireAge && "".equals(selectedKey(ageSp))) {
            addError(sb, getString(R.string.unselected_age_error));
        }
        if (requireSex && "".equals(selectedKey(sexSp))) {
            addError(sb, SEX_ERROR);
        }
        if (requireMail) {
            if (StringUtils.isEmptyTrm(text(mailEdit))) {
                addError(sb, getString(R.string.not_input_mail_error));
            } else if (StringUtils.isInvalidMailAddress(text(mailEdit))) {
                addError(sb, getString(R.string.mail_error));
            }
        }
        if (requireTel) {
            if (StringUtils.isEmptyTrm(text(telEdit))) {
                addError(sb, getString(R.string.not_input_tel_error));
            } else if (!text(telEdit).matches("[0-9-]+")) {
                addError(sb, getString(R.string.contribution_phone_error));
            }
        }
        if (requireBlood && "".equals(selectedKey(bloodSp))) {
            addError(sb, BLOOD_ERROR);
        }
        if (requireKeyword && StringUtils.isEmptyTrm(text(keywordEdit))) {
            addError(sb, KEYWORD_ERROR);
        }
        // A required picture passes only if one has been picked, whatever its type.
        if (requirePic && StringUtils.isEmptyTrm(photoFilePath)) {
            addError(sb, getString(R.string.photograph_error));
        }
        if (requirePresent && "".equals(selectedKey(presentSp))) {
            addError(sb, PRESENT_ERROR);
        }
        if (requireImpression && StringUtils.isEmptyTrm(text(impressionEdit))) {
            addError(sb, IMPRESSION_ERROR);
        }
        if (requireSurvey) {
            // With choices, at least one must be ticked; without them, the free text must be
            // filled. Any shown question 2 to 10 left empty also counts as unanswered.
            boolean unanswered = surveyChecks.isEmpty() ? StringUtils.isEmptyTrm(text(surveyText)) : getSurveyCheck().isEmpty();
            for (int i = 2; i <= 10; i++) {
                if (surveyAnswers[i] != null && StringUtils.isEmptyTrm(text(surveyAnswers[i]))) {
                    unanswered = true;
                }
            }
            if (unanswered) {
                addError(sb, SURVEY_ERROR);
            }
        }
        return sb.toString();
    }

    private void addError(StringBuilder sb, String message) {
        // Messages are joined with CRLF, e.g. two errors give "A\r\nB" and none gives "".
        if (sb.length() > 0) {
            sb.append("\r\n");
        }
        sb.append(message);
    }

    /**
     * チェックされたアンケート選択肢の survey_no (カンマ区切り)
     */
    private String getSurveyCheck() {
        List<String> nos = new ArrayList<>();
        for (CheckBox cb : surveyChecks) {
            if (cb.isChecked()) {
                nos.add((String) cb.getTag());
            }
        }
        // For example, ticking survey_no "3" and "5" gives "3,5"; none ticked gives "".
        return TextUtils.join(",", nos);
    }

    /**
     * 応募データ (使用する項目のみ)。入力内容は次回のためにプリファレンスへ保存する
     */
    private JSONObject getEntryData() {
        JSONObject ret = new JSONObject();
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();
        try {
            ret.put("id", String.valueOf(data.getId()));
            // The uuid is the user id that SplashActivity stored at device registration.
            ret.put("uuid", pref.getString(SpAppPref.SP_KEY_USER_ID, ""));
            // The same condition later makes uploadEntryData send the picture, so the server is
            // told "1" exactly when a second upload follows.
            ret.put("use_pic", usePic && !StringUtils.isEmptyTrm(photoFilePath) ? "1" : "0");
            if (useAddress) {
                putText(ret, editor, "zip", zipEdit, SpAppPref.SUBSCRIPTION_POSTCODE);
                putText(ret, editor, "prefname", prefEdit, SpAppPref.SUBSCRIPTION_PREF);
                putText(ret, editor, "cityname", cityEdit, SpAppPref.SUBSCRIPTION_CITY_TEXT);
                putText(ret, editor, "townname", townEdit, SpAppPref.SUBSCRIPTION_TOWN_TEXT);
                putText(ret, editor, "flatname", roomEdit, SpAppPref.SUBSCRIPTION_ROOM_TEXT);
            }
            if (useName) {
                putText(ret, editor, "name", nameEdit, SpAppPref.SUBSCRIPTION_NAME);
            }
            if (useFurigana) {
                putText(ret, editor, "furigana", furiganaEdit, SpAppPref.SUBSCRIPTION_FURIGANA);
            }
            if (useNickname) {
                putText(ret, editor, "nickname", nicknameEdit, SpAppPref.SUBSCRIPTION_NICKNAME);
            }
            if (useAge) {
                putKey(ret, editor, "age", ageSp, SpAppPref.SUBSCRIPTION_AGE);
            }
            if (useSex) {
                putKey(ret, editor, "sex", sexSp, SpAppPref.SUBSCRIPTION_SEX);
            }
            if (useMail) {
                putText(ret, editor, "mailaddress", mailEdit, SpAppPref.SUBSCRIPTION_MAIL);
            }
            if (useTel) {
                putText(ret, editor, "tel", telEdit, SpAppPref.SUBSCRIPTION_TEL);
            }
            if (useBlood) {
                putKey(ret, editor, "blood", bloodSp, SpAppPref.SUBSCRIPTION_BLOOD);
            }
            if (useKeyword) {
                putText(ret, editor, "keyword", keywordEdit, SpAppPref.SUBSCRIPTION_KEYWORD);
            }
            if (usePresent) {
                putKey(ret, editor, "present", presentSp, SpAppPref.SUBSCRIPTION_PRESENT);
            }
            if (useImpression) {
                putText(ret, editor, "impression", impressionEdit, SpAppPref.SUBSCRIPTION_KANSOU);
            }
            if (useSurvey) {
                String surveyCheck = getSurveyCheck();
                ret.put("survey", surveyCheck);
                editor.putString(SpAppPref.SUBSCRIPTION_SURVEY_CHECK, surveyCheck);
                // survey_text is sent and saved even when checkboxes hide it, so the server also
                // gets whatever that box holds.
                putText(ret, editor, "survey_text", surveyText, SpAppPref.SUBSCRIPTION_SURVEY_TEXT);
                for (int i = 2; i <= 10; i++) {
                    if (surveyAnswers[i] != null) {
                        putText(ret, editor, "survey" + i, surveyAnswers[i], SURVEY_ANSWER_KEYS[i]);
                    }
                }
            }
            if (useFreeText) {
                // Free text is only sent, never stored for the next form.
                ret.put("free_text", text(freeEdit));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // apply runs after the try, so values put before a JSONException are still saved and the
        // partly filled object is returned.
        editor.apply();
        return ret;
    }

    private void putText(JSONObject json, SharedPreferences.Editor editor, String name, EditText edit, String prefKey) throws JSONException {
        json.put(name, text(edit));
        // The saved value is the same text that was sent, which restoreEdit loads next time.
        editor.putString(prefKey, text(edit));
    }

    private void putKey(JSONObject json, SharedPreferences.Editor editor, String name, Spinner spinner, String prefKey) throws JSONException {
        json.put(name, selectedKey(spinner));
        editor.putString(prefKey, selectedKey(spinner));
    }

    /**
     * 応募データの送信 (SEND_MESSAGE と同じく JSON を "CT" パートで送る)。応答 {responseCode, detail}
     */
    private void uploadEntryData(final JSONObject job) {
        // The thread pool executor lets this run alongside other AsyncTasks instead of queueing
        // behind them on the serial default executor.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String retString = null;
                HttpManager httpManager = new HttpManager();
                try {
                    // The JSON text goes as the "CT" part under a fixed file name; getBytes uses
                    // the platform default charset, which is UTF-8 on Android.
                    retString = httpManager.doFileUpload(SpAppURL.PRIZE_SEND_PRIZE_ENTRY, "CT", "subscriptionData.txt", params[0].getBytes());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return retString;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means an IOException in doInBackground.
                if (result == null) {
                    showSendErrorDialog();
                    return;
                }
                try {
                    JSONObject jResult = new JSONObject(result);
                    // Any responseCode other than "0" counts as failure.
                    if (!"0".equals(JSONUtils.optString(jResult, "responseCode"))) {
                        showSendErrorDialog();
                        return;
                    }
                    if (usePic && !StringUtils.isEmptyTrm(photoFilePath)) {
                        // detail = 応募ID。写真のファイル名 a<応募ID>.<拡張子> に付けて送る
                        String retid = JSONUtils.optString(jResult, "detail", "");
                        // An empty detail leaves no entry id to name the file with, so it is
                        // handled as a failure.
                        String tempPath = "".equals(retid) ? null : saveTempPhoto(retid);
                        if (tempPath == null) {
                            showSendErrorDialog();
                            return;
                        }
                        uploadPhoto(tempPath);
                    } else {
                        setCompleted();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, job.toString());
    }

    /**
     * 選択された画像をキャッシュディレクトリに a<応募ID>.<拡張子> として複製する。失敗時は null
     */
    private String saveTempPhoto(String retid) {
        // The extension is the text after the last dot of photoFileName, e.g. "default.png" with
        // entry id 123 gives "a123.png" in the cache directory.
        String ext = photoFileName.substring(photoFileName.lastIndexOf('.') + 1);
        String tempPath = getCacheDir().getAbsolutePath() + "/a" + retid + "." + ext;
        // Both streams are closed by try-with-resources, including on a failed copy.
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(photoFilePath));
             OutputStream out = new FileOutputStream(tempPath)) {
            byte[] buffer = new byte[4096];
            int len;
            // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return tempPath;
    }

    /**
     * 写真のアップロード (SEND_PICTURE と同じく "picture" パート)。応答 [{responseCode}]
     */
    private void uploadPhoto(String tempPath) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String retString = null;
                HttpManager httpManager = new HttpManager();
                try {
                    // This overload uploads the cached file at the given path as the "picture"
                    // part.
                    retString = httpManager.doFileUpload(SpAppURL.PRIZE_UPLOAD_PRIZE_PIC, "picture", params[0]);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return retString;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    showSendErrorDialog();
                    return;
                }
                try {
                    // This reply is a JSON array; success needs a first element whose responseCode
                    // is "0", and an empty array fails.
                    JSONArray jArray = new JSONArray(result);
                    if (jArray.length() == 0
                            || !"0".equals(JSONUtils.optString(jArray.getJSONObject(0), "responseCode"))) {
                        showSendErrorDialog();
                        return;
                    }
                    setCompleted();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showSendErrorDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempPath);
    }

    /**
     * 送信完了: 完了ダイアログの後、広告のある懸賞 (応募後のタイミング) は広告を表示してから閉じる
     */
    private void setCompleted() {
        // The sending overlay is hidden before the isFinishing check, so it is cleared even when
        // no dialog follows.
        sendingLayout.setVisibility(View.GONE);
        // No dialog is shown on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setMessage(COMPLETE_MESSAGE);
        // Not cancelable, so only OK leads on to the ad screen or to closing.
        alertDlg.setCancelable(false);
        alertDlg.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The ad opens only when use_koukoku is "1" and koukoku_timing is not "1";
                        // koukokuLauncher then closes this screen whatever result the ad returns.
                        if ("1".equals(data.getUse_koukoku()) && !"1".equals(data.getKoukoku_timing())) {
                            Intent intent = new Intent(SubscriptionActivity.this, WebKoukokuActivity.class);
                            intent.putExtra("url", SpAppURL.PRIZE_KOUKOKU_PAGE + "?id=" + data.getId());
                            koukokuLauncher.launch(intent);
                        } else {
                            finish();
                        }
                    }
                });
        alertDlg.create().show();
    }

    /**
     * 入力エラーダイアログ
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setMessage(message);
        alertDlg.setPositiveButton(R.string.ok, null);
        alertDlg.create().show();
    }

    /**
     * 送信エラーダイアログ (入力画面に戻す)
     */
    private void showSendErrorDialog() {
        // The overlay and button are restored before the isFinishing check, so the form can be
        // used again even if no dialog is shown.
        sendingLayout.setVisibility(View.GONE);
        sendBtn.setEnabled(true);
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.alert_title_error);
        alertDlg.setMessage(R.string.alert_message_sending_error);
        alertDlg.setPositiveButton(R.string.ok, null);
        alertDlg.create().show();
    }

    /**
     * ネットワークエラーダイアログ (OKで閉じる)
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setMessage(R.string.alert_message_network_error);
        alertDlg.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDlg.create().show();
    }

    /**
     * キーボードを隠す
     */
    private void hideKeyboard() {
        // With no focused view there is no window token, so there is no keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
