/*
 * Downloads an image in the background and shows it in an ImageView. The constructor holds the
 * view only weakly. doInBackground opens the first string argument as a URL and decodes the stream
 * into a Bitmap. onPostExecute, on the UI thread, sets the bitmap only if both the view and the
 * bitmap still exist.
 */
package jp.co.drasato.mbcappli.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageManager extends AsyncTask<String, Void, Bitmap>{

	private WeakReference<ImageView> image;
	 
    @Override
    protected Bitmap doInBackground(String... strings) {
    	String str = strings[0];

        try {
            URL url = new URL(str);
            try (InputStream istream = url.openStream()) {
                return BitmapFactory.decodeStream(istream);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A malformed URL, a read failure or data that BitmapFactory cannot decode all end as
        // null, which onPostExecute ignores.
        return null;
    }

    /**
     * コンストラクタ。
     * 表示するImageViewを指定します。
     * @param image ImageView
     */
    public ImageManager(ImageView  image){
        this.image=new WeakReference<>(image);
    }

    /**
     * 読み込みが完了するとイメージを指定のImageViewに表示します。
     * @param bitmap Bitmap
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if((this.image != null) && (this.image.get() != null) && bitmap != null) {
            this.image.get().setImageBitmap(bitmap);
        }
    }

}
