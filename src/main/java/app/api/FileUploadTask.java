/*
 * Sends one input stream to a URL as a multipart/form-data POST over HTTPS on a background thread,
 * then turns the reply body into a JSONObject. The constructor stores the target, stream, bearer
 * token and file name, and the caller sets callback before execute(). doInBackground writes the
 * part header, copies the stream in 8 KB chunks while publishing a percentage, closes the body and
 * reads the reply. onProgressUpdate and onPostExecute then pass progress and the parsed result to
 * the callback on the main thread. The result is null after an I/O or JSON error, a cancel, or an
 * empty reply.
 */
package app.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.logging.AppLog;

public class FileUploadTask extends AsyncTask<String, Integer, JSONObject> {
	public String url;
	public InputStream fileStream;
	public UploadCallback callback;
	public String token;
	public String fileName;

	/**
	 * Receives results on the main thread: onProgress gets one percentage per update, and onResult
	 * gets the parsed reply or null.
	 */
	public interface UploadCallback {
		void onResult(JSONObject result) throws JSONException;
		void onProgress(Integer... values);
	}

	public FileUploadTask(String url, InputStream fileStream, String token, String fileName) {
		this.url = url;
		this.fileStream = fileStream;
		this.token = token;
		this.fileName = fileName;
	}

	public final void logMessage(String message) {
		Log.d("LorsaDex", "JSONRequest######" + message);
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	public JSONObject doInBackground(String... strings) {
		JSONObject jObj = null;

		try {
			// Begin with the URI
			URL url = new URL(this.url);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			// A chunk length of -1 makes the connection use its default chunk size, so the body is
			// streamed without knowing its full length up front.
			connection.setChunkedStreamingMode(-1);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			if (token != null)
				connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
			connection.setRequestProperty("uploadFile", fileName);
			connection.setRequestProperty("Accept", "application/json");

			DataOutputStream request = new DataOutputStream(connection.getOutputStream());
			// The boundary written here and in the closing line must match the one declared in
			// Content-Type, or the server cannot find where the part starts and ends.
			request.writeBytes("--" + "*****" + "\r\n");
			request.writeBytes("Content-Disposition: form-data; name=\""
							   + "uploadFile"
							   + "\";filename=\""
							   + fileName + "\"\r\n");
			request.writeBytes("\r\n");

			/**
			 * This sends the request using a stream
			 */
			long totalSize = fileStream.available();
			// available() may report 0 while the stream still holds data, so the buffer has a fixed size.
			int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];

			/**
			 * Read File into a buffer
			 */
			int bytesSent = 0;
			Log.d("uploadFile", "Starting Sending Content");

			int readBytes = 0;
			// Read the file
			while ((readBytes = fileStream.read(buffer, 0, bufferSize)) > 0) {
				// Check if the upload has been cancelled
				if (isCancelled()) break;

				// Write to output
				request.write(buffer, 0, readBytes);

				// Update Progress
				bytesSent += readBytes;
				// A stream that reported no size gets no percentage.
				if (totalSize > 0) {
					// Multiplying by a long keeps large files from overflowing an int. For
					// example, with totalSize 20000, the first 8192 bytes give 819200 / 20000 =
					// 40.
					publishProgress((int)((bytesSent * 100L) / totalSize));

					logMessage("Percentage = " + (bytesSent * 100L) / totalSize);
				}
			}

			// A cancelled upload returns before the closing boundary is written, so no reply is
			// read. AsyncTask then calls onCancelled instead of onPostExecute.
			if (isCancelled()) return null;

			request.writeBytes("\r\n");
			request.writeBytes("--" + "*****" + "--\r\n");

			fileStream.close();
			request.flush();
			request.close();

			InputStream responseStream = connection.getInputStream();
			BufferedReader responseStreamReader = new BufferedReader(
				new InputStreamReader(responseStream, "UTF-8"));

			String line = "";
			StringBuilder stringBuilder = new StringBuilder();
			// Lines are joined without separators; for JSON this is harmless because line breaks
			// there are only whitespace.
			while ((line = responseStreamReader.readLine()) != null) {
				stringBuilder.append(line);
			}

			String response = stringBuilder.toString();

			responseStream.close();

			Log.d("uploadFile", "Response is " + stringBuilder);
			FirebaseCrashlytics.getInstance().setCustomKey("response", response);

			// An empty reply leaves jObj null, and the callback then receives null.
			if (response.length() != 0) jObj = new JSONObject(response);

		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return jObj;
	}

	@Override
	public void onProgressUpdate(Integer[] values) {
		callback.onProgress(values);
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
	}

	@Override
	public void onPostExecute(JSONObject jsonObject) {
		if (callback != null) {
			try {
				callback.onResult(jsonObject);
			} catch (JSONException e) {
				AppLog.logException(e, e);
			}
		}
	}

}
