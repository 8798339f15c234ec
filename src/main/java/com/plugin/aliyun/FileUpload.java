/*
 * A Cordova plugin that, on the "ossUpload" action, reads seven string arguments, builds an
 * OssClient from short-lived STS credentials and fixed network limits, and starts an asynchronous
 * upload of a local file under an object key. A single JSONObject is shared by the validation step
 * and every upload callback: status 1 while running, progress percentages sent with the callback
 * kept open, then status 0 with a url on success or -1 with msg on failure. initialize must run
 * before saveStreamToFile, which reads the static application context it stores. saveStreamToFile
 * copies a stream into a file in an app-named directory.
 */
package com.plugin.aliyun;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.hw.hanvonpentech.UploadRequest;
import com.hw.hanvonpentech.StsToken;
import com.hw.hanvonpentech.PutResult;
import com.hw.hanvonpentech.StsCredentialProvider;
import com.hw.hanvonpentech.ClientConfig;
import com.hw.hanvonpentech.ClientException;
import com.hw.hanvonpentech.OssClient;
import com.hw.hanvonpentech.ServiceException;
import com.hw.hanvonpentech.CompletedCallback;
import com.hw.hanvonpentech.ProgressCallback;
import com.hw.hanvonpentech.OssLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUpload extends CordovaPlugin {
	private static final String encodedConstant = "d3F5LXplbmhlaQ==";
	private static Context appContext;
	private String pendingPath;
	private String label = "";
	private String note = "";

	/**
	 * Uses external app storage only when its state is "mounted", else internal files storage. The
	 * directory name is the app's "app_name" string resource, found by identifier. mkdir creates
	 * only the last directory level, and its result is not checked. String.valueOf turns a null
	 * fileName into the name "null".
	 */
	public static void saveStreamToFile(InputStream stream, String fileName)
			throws IOException {
		Resources r = appContext.getResources();
		String dirName = r.getText(
				r.getIdentifier("app_name", "string",
						appContext.getPackageName())).toString();
		File dir = "mounted".equals(Environment.getExternalStorageState()) ? appContext
				.getExternalFilesDir(dirName) : appContext.getFilesDir();
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(dir, String.valueOf(fileName));
		InputStream isStream = new BufferedInputStream(stream);
		OutputStream osStream = new BufferedOutputStream(new FileOutputStream(
				file));
		byte[] bytearr = new byte[1024];
		int cnt;
		// Copies in 1024-byte chunks until end of stream. The streams are closed also if a read or
		// write throws.
		try {
			while ((cnt = isStream.read(bytearr)) != -1) {
				osStream.write(bytearr, 0, cnt);
			}
		} finally {
			isStream.close();
			osStream.close();
		}

	}

	public void uploadToOss(JSONArray args, final CallbackContext callbackContext) {
		String localFile = "", accessKeyId = "", accessKeySecret = "",securityToken = "", endPoint = "", objectKey	= "", contentType = "";

		// Argument order is localFile, accessKeyId, accessKeySecret, securityToken, endPoint,
		// objectKey, contentType. If the array has only three items, getString(3) throws, so every
		// field from securityToken on stays "" and the empty-key check below rejects the call.
		try {
			localFile = args.getString(0);
            accessKeyId = args.getString(1);
            accessKeySecret = args.getString(2);
            securityToken = args.getString(3);
			endPoint = args.getString(4);
			objectKey = args.getString(5);
			contentType = args.getString(6);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // The override only delegates, so the token is always built from the three values passed
        // in.
        StsCredentialProvider credentialProvider = new StsCredentialProvider (accessKeyId, accessKeySecret,  securityToken) {
            @Override
            public StsToken getToken() {
                return super.getToken();
            }
        };
		ClientConfig conf = new ClientConfig ();
		conf.setConnectionTimeout(15 * 1000); // 连接超时
		conf.setSocketTimeout(15 * 1000); // socket超时
		conf.setMaxConcurrentRequests(5); // 最大并发请求数
		conf.setMaxErrorRetries(2); // 最大失败重试次数
		OssLog
				.enableLog(); // 开启日志

		// The client is built before the arguments are checked, so it is created even for calls
		// that are then rejected.
		OssClient oss =new OssClient (cordova.getContext(), endPoint,credentialProvider, conf);

		// Keys accumulate on this one object, so the final success result still carries the last
		// "progress" value.
		final JSONObject result = new JSONObject();
		try {
			result.put("status", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only objectKey and contentType are checked; an empty localFile reaches the upload and
		// fails there.
		if (TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(contentType)) {
			try {
				result.put("msg", "参数不全");
				result.put("status", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.error(result);
		} else {

			// 创建上传请求
			UploadRequest put = new UploadRequest (objectKey, localFile, contentType);
			// 异步上传时可以设置进度回调
			put.setCallback(new ProgressCallback<UploadRequest>() {
				private int lastProgress = 0;

				@Override
				public void onProgress(UploadRequest request, long currentSize, long totalSize) {
					// The product is computed in long before the cast, so large files do not
					// overflow. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
					int progressNum = (int) (currentSize * 100 / totalSize);
					// Only a change in the whole percent is reported, so many byte-level callbacks
					// collapse into at most about 101 messages. lastProgress belongs to this
					// upload's callback, so concurrent or later uploads do not share it.
					if(lastProgress != progressNum) {
						lastProgress = progressNum;
						try {
							result.put("progress", progressNum);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						PluginResult dataresult = new PluginResult(PluginResult.Status.OK, result);
						// Keeping the callback open lets the JavaScript side receive later
						// progress messages and the final result.
						dataresult.setKeepCallback(true);
						callbackContext.sendPluginResult(dataresult);
					}
				}
			});

			final String uploadedKey = objectKey;
			// 异步上传
			oss.asyncPutObject(put, new CompletedCallback<UploadRequest, PutResult>() {
				@Override
				public void onSuccess(UploadRequest request,
						PutResult putResult) {
					try {
						// The url is a fixed prefix plus the object key; putResult is not read.
						result.put("url", "http://files.example/"+uploadedKey);
						result.put("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PluginResult dataresult = new PluginResult(PluginResult.Status.OK, result);
					callbackContext.sendPluginResult(dataresult);
				}

				@Override
				public void onFailure(UploadRequest request,
						ClientException clientException, ServiceException serviceException) {
					// 请求异常
					String errInfo = "";
					// If both exceptions are present, the service exception's text replaces the
					// client one; if neither is present, msg is an empty string.
					if (clientException != null) {
						// 本地异常如网络异常等
						clientException.printStackTrace();
						errInfo = clientException.toString();
					}
					if (serviceException != null) {
						// 服务异常
						errInfo = serviceException.toString();
					}

					try {
						result.put("msg", errInfo);
						result.put("status", -1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackContext.error(result);
				}
			});
		}
	}

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Any other action returns false, which Cordova reports to JavaScript as an invalid
		// action.
		if(action.equals("ossUpload")) {
			uploadToOss(args, callbackContext);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param ci
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface ci, CordovaWebView webView) {
		super.initialize(ci, webView);
		// The application context is stored in a static field, so it is shared by all plugin
		// instances and used by the static saveStreamToFile.
		appContext = cordova.getActivity().getApplicationContext();
	}
}
