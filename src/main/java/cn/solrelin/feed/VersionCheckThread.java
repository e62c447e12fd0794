/*
 * Fetches the update feed off the UI thread and hands the result to the manager. It picks button
 * texts by device language, builds a device id and the request URL, and parses the XML reply with
 * FeedHandler into manager.info and manager.promotion. A finally block then posts message 1000,
 * and the handler reads those fields only after that message arrives.
 */
package cn.solrelin.feed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class VersionCheckThread extends Thread
{
	final UpdateManager manager;

	VersionCheckThread(UpdateManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void run()
	{
		// Only the language code is compared, so every Chinese or Japanese locale gets those texts
		// and all other locales get English; the same code also goes into the URL.
		String language = Locale.getDefault().getLanguage();
		if(language.equals("zh"))
		{
			manager.positiveText = "确定";
			manager.negativeText = "取消";
		}
		else if(language.equals("ja"))
		{
			manager.positiveText = "はい";
			manager.negativeText = "キャンセル";
		}
		else
		{
			manager.positiveText = "Yes";
			manager.negativeText = "Cancel";
		}

		// device id built from the telephony and Android ids
		TelephonyManager tm = (TelephonyManager)manager.context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId;
		// Concatenating with an empty string turns a null id into the text "null", so the hashCode
		// calls below never meet null.
		tmDevice  = "" + tm.getDeviceId();
		tmSerial  = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(manager.context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The Android id hash makes the high 64 bits; the device id hash, shifted left by 32, is
		// ORed with the serial hash to make the low 64 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();


		// The version code stays 0 if the package cannot be found.
		int versionCode = 0;

		try
		{
			versionCode = manager.context.getPackageManager().getPackageInfo(manager.context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		WifiManager wifi = (WifiManager)manager.context.getSystemService(Context.WIFI_SERVICE);
		String mac = wifi.getConnectionInfo().getMacAddress();

		// The path segments, in order, are ver joined directly to urlPrefix, then the device id,
		// app key, version code, language, package name, MAC address and a fixed last value.
		String feedUrl = String.format("http://dc.updates.example/ver%s%s/%s/%d/%s/%s/%s/%s", manager.urlPrefix, deviceId, manager.appKey, versionCode, language, manager.context.getPackageName(), mac, "3.3");
		DebugLog.logDebug(manager.urlPrefix, "surl= " + feedUrl);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);

	    try
	    {
	    	SAXParser sp = spf.newSAXParser();
	    	XMLReader xr = sp.getXMLReader();
	    	try
	    	{
	    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	}
	    	catch (SAXException e)
	    	{
	    		// reader cannot turn external entities off
	    	}
	    	FeedHandler feedHandler = new FeedHandler();
	    	xr.setContentHandler(feedHandler);
			InputStream in = new URL(feedUrl).openStream();
			try
			{
				xr.parse(new InputSource(in));
			}
			finally
			{
				in.close();
			}
			// This line runs only after a complete parse, so a failed fetch leaves info and
			// promotion as they were, which is null on a first check.
			manager.info             = feedHandler.getChannel();
			// a feed without a promotion item leaves promotion null
			ArrayList items          = feedHandler.getItems();
			manager.promotion        = items == null || items.isEmpty() ? null : (UpdateInfo)items.get(0);
	    }
	    catch (ParserConfigurationException e)
	    {
			e.printStackTrace();
		}
	    catch (SAXException e)
	    {
			e.printStackTrace();
		}
	    catch (IOException e)
	    {
	    	e.printStackTrace();
		}
	    finally
	    {
	    	// The message goes out after success and after any exception, so the handler can
	    	// always report the outcome.
	    	manager.handler.sendEmptyMessage(1000);
	    }
	}
}
