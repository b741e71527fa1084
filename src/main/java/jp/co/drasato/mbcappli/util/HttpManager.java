/*
 * Sends HTTP GET, form or raw POST, JSON POST and multipart file uploads through HttpURLConnection
 * and returns each response body as a string. Every request method opens its own connection, picks
 * the input stream (or, in most methods, the error stream for a status of 400 or more), reads it
 * through readInputStream and disconnects in finally. The fields contentType and charsetToEncode
 * are shared settings, so set them with their setters before calling: doGet, doPost and doPostJson
 * copy contentType into the request header, and getQueryString uses charsetToEncode to URL-encode
 * values. The two doFileUpload overloads ignore contentType and build a multipart body from the
 * BOUNDARY, CRLF and TWO_HYPHENS constants.
 */
package jp.co.drasato.mbcappli.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTPの通信クラス。
 *  
 * 
 */
//HTTPリクエストを共通化
public class HttpManager {

	//Log出力するか
	static final boolean DEBUG = false;
	
	//タグ名
	static final String TAG = "HttpManager";
	
	//接続タイムアウト時間 (ms)
	public final int TIMEOUT_MILLIS = 15000;
	
	/**
	 * Header value for GET, POST and JSON POST requests when non-null; null leaves the
	 * Content-Type header unset.
	 */
	private String contentType;
	/**
	 * Charset that getQueryString passes to URLEncoder; null sends parameter values as they are,
	 * so characters such as & or a space reach the query unencoded.
	 */
	private String charsetToEncode;

	/**
	 * GET通信
	 * @param url 接続URL
	 * @return 結果の文字列
	 * @throws IOException
	 */
	public String doGet(String url) throws IOException {
		// Sends no parameters and decodes the reply as UTF-8.
		return doGet(url,null,"UTF-8");
	}
	/**
	 * GET通信
	 * @param url 接続URL
	 * @param params パラメーター
	 * @return 結果の文字列
	 * @throws IOException
	 */
	public String doGet(String url, Map<String, String> params, String enc) throws IOException {

		// A null or empty map yields null here, and so does a map whose values are all null, which
		// leaves the URL unchanged.
		String queryString = getQueryString(params);
		if (queryString != null && queryString.trim().length()>0) {
			// The question mark is always added, so the URL passed in is expected to carry no
			// query of its own.
			url += "?"+queryString;
		}

		URL urlObj = new URL(url);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)urlObj.openConnection();
			// HttpURLConnectionメソッド設定
			// コンテントタイプをセット
			if (contentType != null) {
				con.setRequestProperty("Content-Type", contentType);
			}
			// GET通信
			con.setRequestMethod("GET");
			// 接続タイムアウトの設定
			con.setConnectTimeout(TIMEOUT_MILLIS);
			// 読み込みタイムアウトの設定
			con.setReadTimeout(TIMEOUT_MILLIS);
			// 接続開始
			con.connect();

			// getResponseCode blocks until the server answers, within the read timeout. A status
			// of 400 or more is read from the error stream, so the server's error body comes back
			// to the caller instead of an exception.
			int status = con.getResponseCode();
            InputStream is;
            if (status >= 400) {
                Log.d(TAG,"Error code: " + status);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }
            byte[] results = readInputStream(is);

            // A failed read throws IOException in every method. Only doGet also treats an empty
            // body as an IOException; the other methods decode the bytes as they are.
            if (results == null || results.length==0) {
				throw new IOException();
			}
			// An unknown charset name in enc throws UnsupportedEncodingException, which is an
			// IOException.
			String result = new String(results, enc);
			return result;
		}finally {
			// Disconnecting in finally releases the connection even when reading or decoding
			// threw.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * POST通信
	 * @param url 接続URL
	 * @param params パラメーター
	 * @return 結果の文字列
	 * @throws IOException
	 */
	public String doPost(String url, Map<String, String> params, String enc) throws IOException {
		//paramsのqueryを作る
		String queryString = getQueryString(params);
		byte[] requestParam = null;
		// requestParam stays null when params is null, when the map is empty, or when all its
		// values are null, so the POST then goes out with no body.
		if (params != null && queryString != null) {
			requestParam = queryString.getBytes(enc);
		}

		// Delegates to the byte[] overload, which writes the body only when it is non-null.
		return doPost(url, requestParam, enc);
	}
	/**
	 * POST通信(ファイルアップロード用)
	 * @param url 接続URL
	 * @param inputName 入力名
	 * @param filePath ファイルパス(ファイル名としても送信)
	 * @return 結果のString データ
	 * @throws IOException
	 */
	public String doFileUpload(String url, String inputName, String filePath) throws IOException {
		URL urlObj = new URL(url);
		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection) urlObj.openConnection();
			//POSTの設定
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			con.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size, so the file is streamed without
			// its total length being known in advance.
			con.setChunkedStreamingMode(0);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			// The same BOUNDARY must appear here, before the part, and in the closing delimiter
			// with trailing hyphens, or the server cannot split the body into parts.
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			FileInputStream fileStream;
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
			// filePath is sent unchanged as the filename, directories included.
			wr.writeBytes("Content-Disposition: form-data; name=\"" + inputName + "\";filename=\"" + filePath + "\"" + CRLF);
			wr.writeBytes("Content-Type: application/octet-stream" + CRLF);
			wr.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
			wr.writeBytes(CRLF);

			byte[] lBuffer = new byte[1024];
			// The file is opened only after the part headers are written; if it cannot be opened,
			// the exception propagates and finally still disconnects.
			fileStream = new FileInputStream(filePath);
			try {
				int lLen;
				// Copies the file 1024 bytes at a time until read returns -1 at end of file.
				while ((lLen = fileStream.read(lBuffer, 0, lBuffer.length)) > -1) {
					wr.write(lBuffer, 0, lLen);
				}
			} finally {
				fileStream.close();
			}
			// CRLF ends the file data, and the closing delimiter is the boundary with two hyphens
			// on each side.
			wr.writeBytes(CRLF);
			wr.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
			wr.flush();
			// Closing the stream completes the chunked body before getResponseCode waits for the
			// reply.
			wr.close();
			
			int status = con.getResponseCode();
            InputStream is;
            if (status >= 400) {
                Log.d(TAG,"Error code: " + status);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }

            byte[] results = readInputStream(is);
			// Unlike in doGet, an empty body becomes an empty string here, and the reply is
			// decoded as UTF-8 whatever the server declares.
			String result = new String(results, "UTF-8");
			return result;
		}finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

    /**
     * POST通信(ファイルアップロード用)
     * @param url 接続URL
     * @param inputName 入力名
     * @param fileName ファイル名
     * @param fileData ファイルのbyte[]データ
     * @return 結果のString データ
     * @throws IOException
     */
    public String doFileUpload(String url, String inputName, String fileName, byte[] fileData) throws IOException {
        // Builds the same multipart layout as the file-path overload, but the part content is
        // fileData written in one call and fileName serves only as the label.
        URL urlObj = new URL(url);
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) urlObj.openConnection();
            //POSTの設定
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setChunkedStreamingMode(0);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            wr.writeBytes("Content-Disposition: form-data; name=\"" + inputName + "\";filename=\"" + fileName + "\"" + CRLF);
            wr.writeBytes("Content-Type: application/octet-stream" + CRLF);
            wr.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
            wr.writeBytes(CRLF);
            wr.write( fileData );
            wr.writeBytes(CRLF);
            wr.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
            wr.flush();
            wr.close();

            int status = con.getResponseCode();
            InputStream is;
            if (status >= 400) {
                Log.d(TAG,"Error code: " + status);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }

            byte[] results = readInputStream(is);
            String result = new String(results, "UTF-8");
            return result;
        }finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

	/**
	 * POST通信
	 * @param url 接続URL
	 * @param requestParam 送信データ
	 * @return 結果の文字列
	 * @throws IOException
	 */
	public String doPost(String url, byte[] requestParam, String enc) throws IOException {
		URL urlObj = new URL(url);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)urlObj.openConnection();
			// HttpURLConnectionメソッド設定
			// コンテントタイプをセット
			if (contentType != null) {
				con.setRequestProperty("Content-Type", contentType);
			}
			// POST通信
			con.setRequestMethod("POST");
			// 接続タイムアウトの設定
			con.setConnectTimeout(TIMEOUT_MILLIS);
			// 読み込みタイムアウトの設定
			con.setReadTimeout(TIMEOUT_MILLIS);
			// boolean値のみのため接続前に設定。
			// データを書き込む
			con.setDoOutput(true);
			// setDoOutput and setDoInput must be called before connect, because HttpURLConnection
			// throws IllegalStateException once connected.
			con.setDoInput(true);
			// 接続開始
			con.connect();
			// With a null requestParam the output stream is never opened, so the request carries
			// no content.
			if (requestParam != null) {
				OutputStream out = con.getOutputStream();
				out.write(requestParam);
				out.flush();
				out.close();
			}
			int status = con.getResponseCode();
            InputStream is;
            if (status >= 400) {
                Log.d(TAG,"Error code: " + status);
                is = con.getErrorStream();
            } else {
                is = con.getInputStream();
            }

            byte[] results = readInputStream(is);
			// An empty body decodes to an empty string here rather than throwing as in doGet.
			String result = new String(results, enc);
			return result;
		}finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
	
	/**
	 * POST通信(type:JSON)
	 * @param url 接続URL
	 * @param requestParam 送信するJSON文字列
	 * @return 結果の文字列
	 * @throws IOException
	 */
	public String doPostJson(String url, String requestParam, String enc) throws IOException {
		
		URL urlObj = new URL(url);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)urlObj.openConnection();
			// HttpURLConnectionメソッド設定
			
			
			// コンテントタイプをセット
			if (contentType != null) {
				con.setRequestProperty("Content-Type", contentType);
			}
			
			// POST通信
			con.setRequestMethod("POST");
			// 接続タイムアウトの設定
			con.setConnectTimeout(TIMEOUT_MILLIS);
			// 読み込みタイムアウトの設定
			con.setReadTimeout(TIMEOUT_MILLIS);
			// boolean値のみのため接続前に設定。
			// データを書き込む
			con.setDoOutput(true);
			con.setDoInput(true);
			// 接続開始
			con.connect();
			
			// Null or empty JSON sends no body.
			if (requestParam != null && requestParam.length() != 0 ) {
				OutputStream out = con.getOutputStream();
				// PrintStream encodes the string with the platform default charset; enc is used
				// only to decode the reply.
				PrintStream ps = new PrintStream(out);
				ps.print(requestParam);
				ps.close();
				out.flush();
				out.close();
			}
			// The status value is not examined. When getInputStream throws, which
			// HttpURLConnection does for error statuses, the error stream is read instead.
			con.getResponseCode();
			InputStream is;
			// エラー時はエラーストリームを読む
			try {
				is = con.getInputStream();
			} catch (IOException e) {
				is = con.getErrorStream();
			}
			// Returns null instead of throwing when there is no error body, so callers must handle
			// a null reply.
			if (is == null) return null;
			byte[] results = readInputStream(is);
			String result = new String(results, enc);
			return result;
		}finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	//queryを作る
	public String getQueryString(Map<String, String> params) throws IOException {
		// queryString stays null until the first non-null value, so the result is null, not an
		// empty string, when nothing is added.
		String queryString = null;
		//paramsのqueryを作る
		if (params != null && params.size() != 0) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// An entry with a null value is dropped entirely, key included.
				if (value == null) continue;
				String valueText = value.toString();
				if (charsetToEncode != null) {
					// Only values are encoded; keys are added as they are.
					valueText = URLEncoder.encode(valueText, charsetToEncode);
				}
				// Puts & before every pair except the first: {a=1, b=2} gives a=1&b=2, in the
				// order the map iterates its keys.
				queryString = (queryString == null ? "" : queryString +"&");
				queryString += key +"="+valueText;
			}
		}
		
		return queryString;
	}
	
	
	/**
	 * Content-Typeをセットする
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * parameterをencodeするcharsetを設定する
	 */
	public void setCharsetToEncode(String charsetToEncode) {
		this.charsetToEncode = charsetToEncode;
	}

	/**
	 * Input Streamを読み込む。
	 * @param in	InputStream
	 * @return	読み込んだバイト配列
	 * @throws IOException
	 */
	public static byte[] readInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			byte[] tmp = new byte[1024];

			int len = 0;

			// Appends each chunk to the buffer until read signals end of stream.
			while ((len = in.read(tmp)) > 0) {
				buffer.write(tmp, 0, len);
			}

		} catch (Exception e) {		
			Log.e(TAG, e.getMessage(), e);
			// Any read error, or a null stream (an error status without body), is thrown as an
			// IOException. The input stream is still closed in finally.
			throw new IOException(e);
		} finally {
			try {
				buffer.close();
				if (in != null) in.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// ByteArrayOutputStream still returns its contents after close, because closing it has no
		// effect.
		return buffer.toByteArray();
	}

    //ファイルアップロード用の設定値
    private static final String BOUNDARY = "*****";
    /**
     * Multipart lines must end in CRLF whatever the platform line separator is.
     */
    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
}
