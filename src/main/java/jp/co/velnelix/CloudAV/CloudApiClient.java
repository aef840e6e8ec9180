/*
 * Wraps the CloudAV REST server for device registration, APK and DNA metadata upload, install-log
 * tracking and threat-description lookup. Each call builds a GET, POST or PUT against a path
 * resolved from baseUri and, except for registerAccount, adds Basic auth from the credentials
 * given to setCredentials. The request then goes through execute, which adds version headers,
 * retries on I/O errors and returns a CloudResponse. execute takes its client from the
 * HttpClientHolder singleton, so HttpClientHolder.init must have run first. getInstallLogs caches
 * the raw log JSON and the server's clock for later getInstallLogJson and getServerDate calls.
 */
package jp.co.velnelix.CloudAV;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.velnelix.CloudAV.CloudData.ApkInfo;
import jp.co.velnelix.CloudAV.CloudData.Description;
import jp.co.velnelix.CloudAV.CloudData.HashTypes;
import jp.co.velnelix.CloudAV.CloudData.InstallInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudApiClient
{
	private String				username;
	private String				password;
	private URI					baseUri;
	/**
	 * Starts empty, so getInstallLogJson yields "" and parseInstallInfos an empty array until
	 * getInstallLogs succeeds.
	 */
	private String				installLogJson	= new String();
	/**
	 * Stays null until the first successful getInstallLogs.
	 */
	private Date				serverDate;
	
	/**
	 * Counts total attempts, not extra retries: 2 means one first try and one repeat.
	 */
	private static final int	maxRetries	= 2;
	
	
	CloudApiClient(URI baseUri)
	{
		this.baseUri = baseUri;
	}
	
	/**
	 * Status codes are not checked here; any response that arrives is returned, and each caller
	 * decides which codes count as success.
	 */
	private CloudResponse execute(HttpUriRequest request)
			throws ClientProtocolException, IOException
	{
		CloudResponse response = null;
		IOException ex = null;
		
		// Added once before the loop because the same request object is resent on each attempt.
		request.addHeader("X-CloudAV-API-Version", String.valueOf(1));
		request.addHeader("X-CloudAV-SDK-Version", AVEngine.AVSDK_VERSION);
		
		// retries on I/O failure; the last failure is rethrown when all attempts fail
		for (int retry = 0; retry < maxRetries; ++retry)
		{
			// Fetched on every attempt; it is null if HttpClientHolder.init has not run.
			DefaultHttpClient httpClient = HttpClientHolder.getInstance().getHttpClient();
			try
			{
				Log.v("CloudAPI", "request: " + request.getRequestLine());
				response = httpClient.execute(request, new CloudResponseHandler(this));
				Log.v("CloudAPI", "response: " + response.statusLine);
				return response;
			}
			catch (SocketTimeoutException e)
			{
				ex = e;
				// Timeouts are logged as warnings without a stack trace; every other IOException,
				// including ClientProtocolException, falls to the next catch and logs its full
				// trace.
				Log.w("CloudAPI", String.format("[%d] http request failed: [%s] %s", retry, ex.getClass().toString(), e.getMessage()));
			}
			catch (IOException e)
			{
				ex = e;
				Log.e("CloudAPI", String.format("[%d] http request failed: [%s] %s", retry, ex.getClass().toString(), ex.getMessage()));
				Log.e("CloudAPI", Log.getStackTraceString(ex));
			}
    	}
		
		// With maxRetries above zero, ex is always set when the loop ends, so the final return is
		// reached only if the loop never runs, and then it gives null.
		if(ex != null) throw ex; 
		
		return response;
	}
	
	/**
	 * setHeader replaces any earlier Authorization header. If setCredentials was never called, the
	 * encoded text is "null:null".
	 */
	private void addAuthHeader(AbstractHttpMessage httpMessage)
	{
		byte[] auth = (username + ":" + password).getBytes();
		httpMessage.setHeader("Authorization", "Basic "
				+ new String(Base64.encodeBase64(auth)));
	}
	
	/**
	 * Reads the entity line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n". It uses the platform default charset and closes the stream even when a read fails,
	 * ignoring close errors.
	 */
	static String readBody(HttpResponse response) throws IOException
	{
		InputStream inputStream = response.getEntity().getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();
		
		try
		{
			while (true)
			{
				String line = br.readLine();
				if (line == null)
					break;
				builder.append(line + "\n");
			}
		}
		finally
		{
			try{inputStream.close();} catch (IOException e){}
		}
		return builder.toString();
	}

	/**
	 * An empty string returns an empty array without parsing. Malformed JSON is logged, and the
	 * entries parsed before the error are still returned.
	 */
	public static InstallInfoArray parseInstallInfos(String installLogJson)
	{
		InstallInfoArray installInfos = new InstallInfoArray();
		
		try
		{
			if (installLogJson.length() > 0)
			{
				JSONArray arr = new JSONArray(installLogJson);
				for (int i=0; i<arr.length(); ++i)
				{
					installInfos.add(new InstallInfo(arr.getJSONObject(i)));
				}
			}
		}
		catch (JSONException ex)
		{
			Log.e("CloudAPI", Log.getStackTraceString(ex));
		}
		return installInfos;
	}

	final String getInstallLogJson()
	{
		return installLogJson;
	}
	
	final ApkInfo getApkInfo(String apkId)
			throws ServerResponseException, ClientProtocolException, IOException
	{
		ApkInfo apkInfo = null;
		
		Log.d("CloudAPI", "enter getApkData()");
		// apkId "abc" resolves to "apks/abc.json" under baseUri; if baseUri does not end in "/",
		// its last path segment is replaced.
		HttpGet request = new HttpGet(baseUri.resolve(String.format("./apks/%s.json", apkId)));
		addAuthHeader(request);
		
		CloudResponse response = execute(request);
		
		// A 200 yields the parsed ApkInfo, or null if the JSON is bad. A 404 yields null, and any
		// other status throws.
		if (response.statusCode == HttpURLConnection.HTTP_OK)
		{
			try {
				Log.v("CloudAPI", response.body);
				JSONObject rootNode = new JSONObject(response.body);
				apkInfo = new ApkInfo(rootNode);
			} catch (JSONException e) {
				Log.e("CloudAPI", Log.getStackTraceString(e));
			}
		}
		else if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND)
		{
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
		
		return apkInfo;
	}

	final InstallInfoArray getInstallLogs(DeviceInfo deviceInfo)
			throws ServerResponseException, ClientProtocolException, IOException
	{
		Log.d("CloudAPI", "enter getInstallLog()");
		
		HttpGet request = new HttpGet(baseUri.resolve("./install_logs.json"));
		addAuthHeader(request);
		request.addHeader("X-CloudAV-Client-Package-Name", deviceInfo.getPackageName());
		request.addHeader("X-CloudAV-Client-Version-Code", Integer.toString(deviceInfo.getVersionCode()));
		request.addHeader("X-CloudAV-Client-Version-Name", deviceInfo.getVersionName());
		request.addHeader("X-CloudAV-Client-Android-Version", deviceInfo.getAndroidVersion());
		
		CloudResponse response = execute(request);
		
		// Throwing here leaves the cached installLogJson and serverDate from the previous success
		// untouched.
		if (response.statusCode != HttpURLConnection.HTTP_OK)
		{
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
		
		installLogJson = response.body;
		
		try
		{
			serverDate = DateUtils.parseDate(response.date);
		}
		catch (Exception e)
		{
			Log.w("CloudAPI", "failed to parse date string: " + e.getMessage());
			// When the Date value cannot be parsed, the device clock stands in for the server
			// time.
			serverDate = Calendar.getInstance().getTime(); 
		}
	
		return parseInstallInfos(installLogJson);
	}
	
	/**
	 * Must be called before any method that adds the Authorization header.
	 */
	final void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Sends only metadata about data: name, type, its SHA-1 hex, the hash type and its length in
	 * bytes. The bytes themselves are not attached. Only 201 Created counts as success.
	 */
	final void uploadDnaData(String apkId, String targetName, int fileType, byte[] data)
			throws MalformedRequestError, ServerResponseException, IOException
	{
		Log.d("CloudAPI", "enter uploadDNAData()");
		
		final String sha1 = DigestUtil.sha1Hex(data);
		// sha1Hex returns "" when SHA-1 is unavailable, and that case ends in
		// MalformedRequestError.
		if (sha1 == null || sha1 == "")
		{
			throw new MalformedRequestError("digest is not found.");
		}
		
		MultipartEntity multipartEntity = new MultipartEntity();
		try
		{
			Log.d("CloudAPI", String.format("data name: %s", targetName));
			Log.d("CloudAPI", String.format("data size: %d bytes", data.length));
			multipartEntity.addPart("dna[name]", new StringBody(targetName));
			multipartEntity.addPart("dna[dna_type_id]", new StringBody(String.valueOf(fileType)));
			multipartEntity.addPart("dna[datahash]", new StringBody(sha1));
			multipartEntity.addPart("dna[hash_type_id]", new StringBody(String.valueOf(HashTypes.SHA1)));
			multipartEntity.addPart("dna[size]", new StringBody(String.valueOf(data.length))); 
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MalformedRequestError(e.getMessage());
		}
		
		HttpPost request = new HttpPost(baseUri.resolve(String.format("./apks/%s/dnas.json", apkId)));
		addAuthHeader(request);
		request.setEntity(multipartEntity);
		
		CloudResponse response = execute(request);
		
		if (response.statusCode != HttpURLConnection.HTTP_CREATED)
		{
			throw new ServerResponseException(response.statusCode, response.statusLine);
		}
	}

	/**
	 * Registers APK metadata; both 201 and 200 count as success.
	 */
	final void uploadApkInfo(String targetPath, String packageName,
			String appName, String versionCode, String versionName,
			String sha)
			throws ServerResponseException, MalformedRequestError,
			ClientProtocolException, IOException
	{
		Log.d("CloudAPI", "enter uploadApkInfo()");
		
		String apkPath = targetPath;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apk[apkhash]", sha));
		params.add(new BasicNameValuePair("apk[package]", packageName));
		params.add(new BasicNameValuePair("apk[name]", appName));
		params.add(new BasicNameValuePair("apk[path]", targetPath));
		params.add(new BasicNameValuePair("apk[version_code]", versionCode));
		params.add(new BasicNameValuePair("apk[version_name]", versionName));
		// targetPath is sent twice, as apk[path] and as apk_path.
		params.add(new BasicNameValuePair("apk_path", apkPath));
		
		HttpPost request = new HttpPost(baseUri.resolve("./apks"));
		addAuthHeader(request);
		
		try
		{
			// Encodes the form as UTF-8 explicitly; the other forms here use the entity's default
			// charset.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MalformedRequestError(e.getMessage());
		}
		
		CloudResponse response = execute(request);
		
		if (response.statusCode != HttpURLConnection.HTTP_CREATED
				&& response.statusCode != HttpURLConnection.HTTP_OK)
		{
			throw new ServerResponseException(response.statusCode,
					response.statusLine);
		}
	}
	
	/**
	 * Sends no Authorization header, since this request creates the device account that later
	 * calls log in with. Only 201 counts as success.
	 */
	final void registerAccount(String deviceID,
			String password, DeviceInfo deviceInfo)
			throws ServerResponseException, MalformedRequestError,
			ClientProtocolException, IOException
	{
		Log.d("CloudAPI", "enter registerAccount()");
		
		String password_confirmation = password;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device[device_id]", deviceID));
		params.add(new BasicNameValuePair("device[password]", password));
		params.add(new BasicNameValuePair("device[password_confirmation]",
				password_confirmation));
		// The checksum from Checksum.calculate over deviceID and password is sent as a decimal
		// string.
		params.add(new BasicNameValuePair("checksum", Long
				.toString(Checksum.calculate(deviceID, password))));
		params.add(new BasicNameValuePair("device[package_name]",
				deviceInfo.getPackageName()));
		params.add(new BasicNameValuePair("device[version_code]",
				Integer.toString(deviceInfo.getVersionCode())));
		params.add(new BasicNameValuePair("device[version_name]",
				deviceInfo.getVersionName()));
		params.add(new BasicNameValuePair("device[android_version]",
				deviceInfo.getAndroidVersion()));
		
		HttpPost request = new HttpPost(baseUri.resolve("./devices.json"));
		try
		{
			request.setEntity(new UrlEncodedFormEntity(params));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MalformedRequestError(e.getMessage());
		}
		
		CloudResponse response = execute(request);
		
		if (response.statusCode != HttpURLConnection.HTTP_CREATED)
		{
			throw new ServerResponseException(response.statusCode,
					response.statusLine);
		}
	}

	/**
	 * Chooses whether to create or update the server's install log for apkId. With a null map, the
	 * server is searched; with a map, only the map is consulted. A map that lacks apkId leads
	 * straight to creation without a search. An update is sent only when the stored state differs
	 * from installed. Example: entry id 7, installed true, called with false, sends a PUT to
	 * install_logs/7.json with install_log[installed]=0.
	 */
	final void uploadInstallLog(String apkId, boolean installed,
			HashMap<String, InstallInfo> installLogData)
			throws ClientProtocolException, MalformedRequestError,
			ServerResponseException, IOException
	{
		Log.d("CloudAPI", "enter uploadInstallLog()");
		
		int installLogID = -1;
		boolean isInstalled = false;
		InstallInfo installInfo = null;
		
		// True once an existing log id is known, which selects the update path.
		boolean enableInstallLog = false;
		
		if (installLogData == null)
		{
			// no cached log data: look the install log up on the server
			try
			{
				Log.d("CloudAPI", "enter findInstalllog()");
				HttpGet request = new HttpGet(baseUri.resolve(String.format(
						"./install_logs/search.json?apk_id=%s", apkId)));
				addAuthHeader(request);
				
				CloudResponse response = execute(request);
				if (response.statusCode == HttpURLConnection.HTTP_OK)
				{
					JSONObject rootNode = new JSONObject(response.body);
					installLogID = rootNode.getInt("id");
					isInstalled = rootNode.getBoolean("installed");
					enableInstallLog = true;
				}
				else if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND)
				{
					throw new ServerResponseException(response.statusCode,
							response.statusLine);
				}
			}
			catch (JSONException e)
			{
				Log.e("CloudAPI", "failed to parse install log: " + e.getMessage());
				// A search body that cannot be read is reported as a ServerResponseException
				// carrying code 200 and the JSON error message.
				throw new ServerResponseException(HttpURLConnection.HTTP_OK, e.getMessage());
			}
		}
		else if (installLogData.containsKey(apkId))
		{
			installInfo = installLogData.get(apkId);
			installLogID = installInfo.id;
			isInstalled = installInfo.installed;
			enableInstallLog = true;
		}
		
		if (enableInstallLog)
		{
			// When the states already match, no request is sent.
			if (isInstalled != installed)
			{
				Log.d("CloudAPI", "enter updateInstallLog()");
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("install_log[installed]",
						String.valueOf(installed ? 1 : 0)));
				
				HttpPut request = new HttpPut(baseUri.resolve(String.format(
						"./install_logs/%d.json", installLogID)));
				addAuthHeader(request);
				try
				{
					request.setEntity(new UrlEncodedFormEntity(params));
				}
				catch (UnsupportedEncodingException e)
				{
					throw new MalformedRequestError(e.getMessage());
				}
				
				CloudResponse response = execute(request);
				if (response.statusCode != HttpURLConnection.HTTP_CREATED
						&& response.statusCode != HttpURLConnection.HTTP_OK)
				{
					throw new ServerResponseException(response.statusCode,
							response.statusLine);
				}
			}
		}
		else
		{
			Log.d("CloudAPI", "enter createInstallLog()");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("install_log[apk_id]", apkId));
			params.add(new BasicNameValuePair("install_log[installed]",
					String.valueOf(installed ? 1 : 0)));

			HttpPost request = new HttpPost(baseUri
					.resolve("./install_logs.json"));
			addAuthHeader(request);

			try
			{
				request.setEntity(new UrlEncodedFormEntity(params));
			}
			catch (UnsupportedEncodingException e)
			{
				throw new MalformedRequestError(e.getMessage());
			}

			CloudResponse response = execute(request);

			if (response.statusCode != HttpURLConnection.HTTP_CREATED)
			{
				throw new ServerResponseException(response.statusCode,
						response.statusLine);
			}
		}
	}
	
	final Date getServerDate()
	{
		return serverDate;
	}

	/**
	 * Looks up a threat description by name and language, both URL-encoded as UTF-8. A 404,
	 * unreadable JSON or a description marked disabled all yield null, and any other non-200
	 * status throws.
	 */
	final Description getThreatDescription(String notificationTitle,
			String sysLang) throws ClientProtocolException, IOException,
			ServerResponseException
	{
		Log.d("CloudAPI", "enter getThreatDescription()");
		
		Description descript = null;
		
		String requestStr = String
				.format("./descriptions/search.json?name=%s&lang=%s",
						URLEncoder.encode(notificationTitle, "UTF-8"), URLEncoder.encode(sysLang, "UTF-8"));
		
		HttpGet request = new HttpGet(baseUri.resolve(requestStr));
		addAuthHeader(request);
		
		CloudResponse response = execute(request);
		
		if (response.statusCode == HttpURLConnection.HTTP_OK)
		{
			try
			{
				JSONObject rootNode = new JSONObject(response.body);
				descript = new Description(rootNode);
				
				if (descript.disabled)
				{
					descript = null;
				}
			}
			catch (JSONException jsonEx)
			{
				Log.e("CloudAPI", Log.getStackTraceString(jsonEx));
			}
		}
		else if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND)
		{
			throw new ServerResponseException(response.statusCode,
					response.statusLine);
		}
		return descript;
	}
}
