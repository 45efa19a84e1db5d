/*
 * Queries an update server and downloads update packages. getAllSoftwareInfo posts Version=All and
 * reads an XML list of FileInfo elements, while getSoftwareInfo(Map) posts the caller's parameters
 * and reads a JSON reply; both build SoftwareInfo values. downloadFile starts a daemon
 * DownloadThread that writes the file and updates mCurProcess and mbDownloadComplete, which
 * callers poll through getCurProcess and getbDownloadComplete. CheckUpdate compares dotted version
 * strings. The class is abstract, so a subclass supplies the concrete instance.
 */
package cn.com.quadarix.corelib.NetModule;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.com.quadarix.corelib.AutoInstall;
import cn.com.quadarix.corelib.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class Versioncheck {
	/**
	 * Both server addresses can be overridden through system properties; the second argument is
	 * used when the property is unset.
	 */
	protected static final String mServerUrl = System.getProperty("startprint.update.url", "http://update.example/version.php");
	protected static final String mServerIP = System.getProperty("startprint.update.ip", "203.0.113.10");
	/**
	 * Volatile because DownloadThread writes these fields while other threads poll them without
	 * locking.
	 */
	protected volatile float mCurProcess = 0;
	protected volatile boolean mbDownloadComplete = false;

	private Context mContext;

	public Versioncheck(Context context) {
		mContext = context;
	}

	public List<SoftwareInfo> getAllSoftwareInfo() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Version", "All");

		String result = HttpRequest.PostParamsToServer(mServerUrl, params,
				"UTF-8");

		// An empty response yields null rather than an empty list.
		if (result.length() > 0) {
			List<SoftwareInfo> listOfSoftwareInfo = new ArrayList<SoftwareInfo>();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Refuse DTDs so the server response cannot pull in external entities
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(new InputSource(new StringReader(result)));
			Element rootElement = doc.getDocumentElement();

			NodeList items = rootElement.getElementsByTagName("FileInfo");
			// Each FileInfo element, at any depth under the root, becomes one SoftwareInfo in
			// document order.
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				NodeList properties = item.getChildNodes();
				listOfSoftwareInfo.add(getSoftwareInfo(properties));
			}
			return listOfSoftwareInfo;
		} else {
			return null;
		}
	}

	protected SoftwareInfo getSoftwareInfo(Map<String, String> params)
			throws PackageManager.NameNotFoundException, JSONException {
		// Reachability of the server host is checked first; when that check fails, no request is
		// sent and null is returned.
		boolean resultb = HttpRequest.IsConnect(mServerIP);

		if(!resultb) {
			return null;
		}
		
		String result = HttpRequest.PostParamsToServer(mServerUrl, params,
				"UTF-8");

		if (result.length() > 0) {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject resultUpdate = (JSONObject) jsonParser.nextValue();
			int resCode = resultUpdate.getInt("result");
			if (resCode == 200 || resCode == 500) { // 200:检测升级成功 500:没有可升级则为最新版本
				JSONArray content = resultUpdate.getJSONArray("content");
				// Only the first element of content is read; any other result code or an empty
				// array returns null.
				if (content.length() > 0) {
					JSONObject appInfo = (JSONObject) content.get(0);
					String appName = appInfo.getString("appname");
					String appVersion = appInfo.getString("appversion");
					int checkTime = appInfo.getInt("checktime");
					int updatemode = appInfo.getInt("updatemode");
					String downloadurl = appInfo.getString("downloadurl");
					int size = appInfo.getInt("size");

					SoftwareInfo softwareInfo = new SoftwareInfo();
					softwareInfo.setName(appName);
					softwareInfo.setSize(size);
					softwareInfo.setUrl(downloadurl);
					softwareInfo.setVersion(appVersion);
					softwareInfo.setCheckTime(checkTime);
					softwareInfo.setUpdateMode(updatemode);
					
					// Besides being returned, the update mode is pushed into the AutoInstall
					// singleton.
					AutoInstall.getInstance().setUpdateMode(updatemode);
					return softwareInfo;
				}
			}
		}
		return null;
	}

	protected SoftwareInfo getSoftwareInfo(NodeList fileinfoproperty) {
		SoftwareInfo softwareInfo = new SoftwareInfo();
		// Child nodes with other names, including whitespace text nodes, are ignored. Each
		// recognized element's value is the text of its first child, and Size must parse as an int
		// or NumberFormatException propagates.
		for (int j = 0; j < fileinfoproperty.getLength(); j++) {
			Node property = fileinfoproperty.item(j);
			String nodename = property.getNodeName();
			if (nodename.equals("VersionName")) {
				softwareInfo.setName(property.getChildNodes().item(0)
						.getNodeValue());
			} else if (nodename.equals("Version")) {
				softwareInfo.setVersion(property.getChildNodes().item(0)
						.getNodeValue());
			} else if (nodename.equals("Size")) {
				softwareInfo.setSize(Integer.parseInt(property.getChildNodes()
						.item(0).getNodeValue()));
			} else if (nodename.equals("Url")) {
				softwareInfo.setUrl(property.getChildNodes().item(0)
						.getNodeValue());
			}
		}
		return softwareInfo;
	}

	public void downloadFile(SoftwareInfo softwareInfo, String savePath) {
		// With an empty savePath, the file goes into the download cache directory under the
		// software's name; a null savePath throws.
		if (savePath.length() == 0) {
			File cacheFile = Utils.getDownloadCacheFile(mContext);
			savePath = cacheFile.getAbsolutePath() +"/"+ softwareInfo.getName();
		}
		
		// The save path is recorded in AutoInstall before the download starts.
		AutoInstall.getInstance().setUrl(savePath);
		DownloadThread dt = new DownloadThread(softwareInfo, savePath);
		// A daemon thread does not keep the JVM from exiting.
		dt.setDaemon(true);
		dt.start();
	}

	/**
	 * Returns 1 when newVersion is higher, -1 when oldVersion is higher and 0 when they are equal.
	 * Example: 1.2 against 1.10 compares 1 with 1, then 2 with 10, and returns 1. A non-numeric
	 * part makes Integer.valueOf throw NumberFormatException.
	 */
	public int CheckUpdate(String oldVersion, String newVersion) {
		String[] oVersion = oldVersion.split("\\.");
		String[] nVersion = newVersion.split("\\.");
		for (int i = 0; i < Math.max(oVersion.length, nVersion.length); ++i) {
			// A missing part counts as 0, so 1.0 equals 1.0.0 and 1.0.1 is newer than 1.0.
			int oPart = i < oVersion.length ? Integer.valueOf(oVersion[i]) : 0;
			int nPart = i < nVersion.length ? Integer.valueOf(nVersion[i]) : 0;
			if (oPart > nPart) {
				return -1; // 已经是最新版本
			}

			if (oPart < nPart) {
				return 1; // 需要升级
			}
		}
		return 0; // 两个版本号是一样的
	}

	public boolean getbDownloadComplete() {
		return mbDownloadComplete;
	}

	public float getCurProcess() {
		return mCurProcess;
	}

	protected class DownloadThread extends Thread {
		protected SoftwareInfo mSoftwareInfo;
		protected String mSavePath;

		public DownloadThread(SoftwareInfo softwareInfo, String savePath) {
			mSoftwareInfo = softwareInfo;
			mSavePath = savePath;
		}

		@Override
		public void run() {
			try {
				File file = new File(mSavePath);
				// createNewFile does nothing when the file exists, and the stream opened below
				// truncates it.
				file.createNewFile();

				FileOutputStream outputStream = new FileOutputStream(file);

				URL url = new URL(mSoftwareInfo.getUrl());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				InputStream inputStream = connection.getInputStream();
				int contentlength = connection.getContentLength();
				int curcontentlength = 0;
				byte[] buff = new byte[4096];
				int readlength = 0;
				while ((readlength = inputStream.read(buff)) > 0) {
					outputStream.write(buff, 0, readlength);
					curcontentlength += readlength;
					// Progress is the fraction of the Content-Length received so far; for example,
					// 2048 of 8192 bytes gives 0.25.
					mCurProcess = (float) curcontentlength / contentlength;
				}
				outputStream.flush();

				outputStream.close();
				inputStream.close();
				// Only a download that ran to its end is complete; a failed one leaves this false.
				mbDownloadComplete = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

	}
}
