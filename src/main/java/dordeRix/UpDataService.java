/*
 * Uploads the device's usage log to the server named by the upload_server string resource.
 * sendFile renames the log on the caller's thread, then a background thread reads the renamed file
 * and passes its bytes to upload, which POSTs them and reports whether the server answered HTTP
 * 200. The URL keeps the log's plain name, while the local copy carries a millisecond-timestamp
 * prefix.
 */
package dordeRix;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.velridex.newrock.R;

/** Sends the usage log and feedback to the upload server (a setting). */
public class UpDataService {
	/**
	 * Moves the usage log aside, so that the next line starts a new file, and uploads it in the
	 * background; the moved file is kept for the next try when the upload fails.
	 */
	public static void sendFile(final Context context) {
		final File file = new File(context.getFilesDir(), DordeRix.getImei(context) + ".csv");
		final File sent = new File(context.getFilesDir(), System.currentTimeMillis() + "-" + file.getName());
		// If the rename fails, for example because no log exists yet, nothing is uploaded and the
		// log stays where it is.
		if (!file.renameTo(sent)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = new byte[(int) sent.length()];
					FileInputStream in = new FileInputStream(sent);
					int read = 0;
					while (read < data.length) {
						read += in.read(data, read, data.length - read);
					}
					in.close();
					// The renamed file is deleted only on a 200 answer; any other code or an
					// IOException leaves it on disk.
					if (upload(context, file.getName(), data)) {
						sent.delete();
					}
				} catch (IOException e) {
					Log.e("Night", "usage log upload failed", e);
				}
			}
		}).start();
	}

	/** POSTs the bytes to <upload server>/<name>; true on HTTP OK. */
	static boolean upload(Context context, String name, byte[] data) throws IOException {
		URL url = new URL(context.getString(R.string.upload_server) + "/" + name);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		OutputStream out = connection.getOutputStream();
		out.write(data);
		out.close();
		boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		connection.disconnect();
		return ok;
	}
}
