/*
 * Keeps a local cache of dated splash images in step with a server list and picks the image valid
 * now. checkServerData fetches the JSON list off the main thread. parseServerData then downloads
 * images whose range starts within a week, records each id as "start,end" in a private
 * SharedPreferences file, and drops entries whose ids are no longer in the list.
 * getNowSplashImagePath reads those entries back and returns the PNG under the app's imageDir
 * whose range covers the current time. setContext must run first, because the preference and file
 * methods all read the static mContext.
 */
package jp.co.drasato.mbcappli.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import jp.co.drasato.mbcappli.main.SpAppURL;

/**
 * Utility class for managing dynamic splash screen content.
 * Responsible for fetching splash data from the server, managing local image storage,
 * and providing the appropriate image path based on the current date and SharedPreferences.
 */
public class MySplashUtils {

    /**
     * Shared by every static method that touches preferences or files; while it is null those
     * methods throw NullPointerException.
     */
    private static Context mContext;
    /**
     * Keys in this file are splash ids and values are "start,end" strings, so cleanup and lookup
     * treat every key in it as a splash entry.
     */
    private static final String mSpPrefName = "jp.co.drasato.mbcappli.util.splashprefs";

    public static void setContext(Context context){
        mContext = context;
    }

    /**
     * Starts asynchronous fetching of splash content data from the server.
     */
    public static void checkServerData() {
        // Task to fetch data from server
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String responseJson = null;
                try {
                    // URL for fetching splash list
                    String apiUrl = SpAppURL.SPLASH_JSON;
                    // An IOException leaves the result null, so onPostExecute skips parsing and
                    // the stored cache stays as it was.
                    responseJson = httpManager.doGet(apiUrl);
                } catch (IOException e) {
                    // Leave the response null on failure
                }
                return responseJson;
            }

            @Override
            protected void onPostExecute(String jsonResponse) {
                if (jsonResponse != null) {
                    // This runs on the main thread; parseServerData itself only reads preferences
                    // and starts further background downloads.
                    parseServerData(jsonResponse);
                }
            }
        }.execute();
    }

    /**
     * Parses the JSON response containing splash content details and initiates download if needed.
     * @param jsonResponse Raw JSON string from the server.
     */
    public static void parseServerData(String jsonResponse) {
        try {
            // A body that is not an array, or an item missing a key, throws JSONException. That
            // stops the loop and skips cleanup, so a malformed list never deletes cached images,
            // although items before the bad one are already handled.
            JSONArray jsonArray = new JSONArray(jsonResponse);

            SharedPreferences prefs = mContext.getSharedPreferences(
                    mSpPrefName, Context.MODE_PRIVATE);

            Log.i("Splash Test","start: ");
            // Loop through fetched items
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String imageUrl = jsonObject.getString("image_url");
                String startDate = jsonObject.getString("start_date");
                String endDate = jsonObject.getString("end_date");

                // Download only if the content is valid for the next week
                if (isWithinOneWeek(startDate, endDate)) {
                    // Only an exact match of the stored range skips the download. If the range for
                    // the same id changes, the image is fetched again, and its preference is
                    // rewritten only after the save succeeds.
                    if (!isAlreadyDownloaded(id, startDate, endDate, prefs)) {
                        downloadAndSaveImage(imageUrl, id, startDate, endDate);
                    } else {
                        // Update date info in SharedPreferences even if image exists
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(id, startDate + "," + endDate);
                        editor.apply();
                    }
                }
            }

            // Cleanup data that is no longer on the server
            cleanupOrphanedData(jsonArray, prefs);

            Log.i("Splash Test","end: ");

        } catch (JSONException e) {
            // Ignore malformed responses
        }
    }

    /**
     * Helper to check if a date range has not ended yet and starts within the next week.
     */
    private static boolean isWithinOneWeek(String startDateStr, String endDateStr) {
        // Both strings must follow this exact pattern; any other form throws ParseException and
        // the item is skipped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date start = sdf.parse(startDateStr);
            Date end = sdf.parse(endDateStr);

            // Valid if the end date is not in the past and the start date is before one week from now
            Calendar oneWeekNext = Calendar.getInstance();
            // The end is compared with the current time before the calendar moves, and an end
            // equal to now still counts as not past.
            if (end != null && !end.before(oneWeekNext.getTime())) {
                // The same Calendar then moves forward seven days, so the start must lie strictly
                // before that point. For example, with now at Monday 09:00, a start at next Monday
                // 08:59 passes but one at 09:00 does not.
                oneWeekNext.add(Calendar.WEEK_OF_YEAR, 1);
                if (start != null && oneWeekNext.getTime().after(start)) {
                    return true;
                }
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isAlreadyDownloaded(String id, String start, String end, SharedPreferences prefs) {
        String savedData = prefs.getString(id, null);
        if (savedData == null) return false;

        String[] dates = savedData.split(",");
        // This is plain string comparison, so the same instant written differently counts as a new
        // range and triggers a download.
        return dates[0].equals(start) && dates[1].equals(end);
    }

    private static void downloadAndSaveImage(String imageUrl, String id, String start, String end) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    java.net.URL url = new java.net.URL(imageUrl);
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                    connection.connect();
                    try (java.io.InputStream in = connection.getInputStream()) {
                        // decodeStream returns null for a body that is not an image. Like an
                        // IOException, that leaves the preference unwritten, so the next sync
                        // tries again.
                        return android.graphics.BitmapFactory.decodeStream(in);
                    } finally {
                        // Runs after the try-with-resources has closed the stream, whether
                        // decoding succeeded or threw.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Recording the id only after a successful save is what lets
                    // isAlreadyDownloaded and getNowSplashImagePath see it later.
                    if (saveImageToInternalStorage(bitmap, id)) {
                        // Update SharedPreferences after successful save
                        SharedPreferences prefs = mContext.getSharedPreferences(mSpPrefName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(id, start + "," + end);
                        editor.apply();
                    }
                }
            }
        }.execute();
    }

    private static boolean saveImageToInternalStorage(Bitmap bitmap, String id) {
        ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
        // getDir creates the private imageDir when it is absent; every file helper here resolves
        // ids inside this same directory.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = getImageFile(directory, id);
        // A null file means the id resolved outside imageDir, so nothing is written and the id
        // stays unrecorded.
        if (mypath == null) {
            return false;
        }
        Log.i("Splash Test","Save: "+mypath.getAbsolutePath());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so compress ignores the quality value of 100; the format matches
            // the ".png" name from getImageFile.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static void cleanupOrphanedData(JSONArray jsonArray, SharedPreferences prefs) {
        Set<String> currentIds = new HashSet<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                currentIds.add(obj.getString("id"));
            }
        } catch (JSONException e) {
            // An item without an id abandons cleanup before any preference is touched.
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> allEntries = prefs.getAll();

        // Checks every stored key, including ids saved earlier that this list no longer contains.
        for (String id : allEntries.keySet()) {
            Log.i("Splash Test","check ID: "+id);
            if (!currentIds.contains(id)) {
                // This ID is no longer on the server, delete local file and pref
                if (deleteImageFile(id)) {
                    editor.remove(id);
                }
            }
        }
        // A single apply writes all removals together, asynchronously.
        editor.apply();
    }

    private static boolean deleteImageFile(String id) {
        ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = getImageFile(directory, id);
        if (file == null) {
            // An id that resolves outside imageDir has no file here, so it is reported as deleted
            // and its preference can go.
            return true;
        }
        if (file.exists()) {
            Log.i("Splash Test","Del: "+file.getAbsolutePath());
            return file.delete();
        }
        return true;
    }

    /**
     * Returns the path of the splash image valid at the current time, or null if there is none.
     */
    public static String getNowSplashImagePath() {
        SharedPreferences prefs = mContext.getSharedPreferences(mSpPrefName, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();

        // getAll gives no guaranteed order, so when ranges overlap, any covering entry may be the
        // one returned.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String[] dates = entry.getValue().toString().split(",");
            if (dates.length == 2) {
                try {
                    Date start = sdf.parse(dates[0]);
                    Date end = sdf.parse(dates[1]);
                    // Both bounds are exclusive: a time exactly at start or end is not inside.
                    if (now.after(start) && now.before(end)) {
                        // Returns at the first covering entry even if its file is missing, which
                        // gives null instead of trying a later entry.
                        return getInternalImagePath(entry.getKey());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static String getInternalImagePath(String id) {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = getImageFile(directory, id);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    private static File getImageFile(File directory, String id) {
        File file = new File(directory, id + ".png");
        try {
            String base = directory.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and links, so an id like "../x" lands outside imageDir
            // and gets null. The trailing separator stops a sibling directory whose name merely
            // begins with the same text from passing the prefix test.
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
