/*
 * Collects device, app and network identifiers for reports as static helpers that take a Context
 * and return strings or numbers. getDeviceInfo gathers most of them into a DeviceInfo: package
 * version data, the channel, the Android ID and Build fields, then getInfoByApi adds the API 8
 * fields. The channel is the only shared state. getChannel caches it in a static field and loads
 * it from a Chanel.dat file in the app's files directory, which the first run creates from
 * Setting.CHANNEL. The IMSI and UUID helpers left-pad their values with zeros to fixed widths.
 */
package com.ixvotec.util.report;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ixvotec.util.CMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class KInfocCommon
{
private static final String TAG = "KInfocCommon";

/**
 * Target widths for the zero-padded strings built by getUUID, getUUIDForCloud3 and getIMSI.
 */
public static final int UUID_LENGTH = 32 ;
public static final int UUID_LENGTH_CLOUD3 = 16 ;
public static final int IMSI_LENGTH = 20 ;
public static final int IMEI_LENGTH = 20 ;
/**
 * Cached channel. Both "0" and null mean not loaded yet, so getChannel reads the file again while
 * it holds either.
 */
private static String mChanelNum = "0";

public static long firstInstallTime(Context mContext) {
	PackageManager pm = mContext.getPackageManager();
	long installTime = 0;
	try {
		// firstInstallTime exists only from API 9. Older systems fall back to the APK file's
		// modification time. Both are milliseconds since the epoch, and 0 is returned when the
		// package lookup fails.
		if (Build.VERSION.SDK_INT > 8)
		{
			installTime = pm.getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
		}
		else
		{
			ApplicationInfo   applicationInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
			String   sourceDir                 = applicationInfo.sourceDir;
			File file = new File(sourceDir);
			installTime = file.lastModified();
		}

	} catch (NameNotFoundException e) {
		e.printStackTrace();
	}
	return installTime;
}

public static String getAndroidId(Context context)
{
	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	
	return androidId;
}

public static String getAppInfoChanel(final Context context) {
	String chanel;
	try {
		 ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
			 context.getPackageName(), PackageManager.GET_META_DATA);
		 // metaData is null when the manifest declares no meta-data, and the resulting exception
		 // yields "0". A missing "channel" key also gives 0 from getInt.
		 chanel = String.valueOf(appInfo.metaData.getInt("channel"));
		 
    } catch (Exception e) {
    	CMLog.printStackTrace(TAG, e);
    	 chanel = String.valueOf(0);
    }
	return chanel;
}

public static byte [] getApplicationCode(final Context context)
{
	String appCode = "0";
	try
	{
		// The value comes from the compiled constant, not the manifest. With CHANNEL 10001 the
		// result is the bytes of "10001" in the platform default charset.
		int code = Setting.CHANNEL; 
		
		appCode = String.valueOf(code);
		
		return appCode.getBytes();
		
	}catch(Exception e)
	{
		CMLog.printStackTrace(TAG, e);
	}
	
	
	return appCode.getBytes();
}

public static String getApplicationName(Context context) {  
	String applicationName = null; 
	try {  
	PackageManager packageManager = context.getPackageManager(); 
	ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
			context.getPackageName(), 0);  
	applicationName = (String) packageManager .getApplicationLabel(applicationInfo);  
	} catch (NameNotFoundException e) {  
	}  
	return applicationName;  
}

public static String getBluetoothMacAddress() {
	String bluetoothMacAddress = null;
	try {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Devices without Bluetooth have no default adapter, so null is returned; null is also
		// returned when getAddress throws.
		if (bluetoothAdapter == null) {
			return bluetoothMacAddress;
		}
		bluetoothMacAddress = bluetoothAdapter.getAddress();
	} catch (Exception e) {
	}  
	return bluetoothMacAddress;
}




public static synchronized String getChannel(Context context)
{
    // Synchronized so two threads cannot read or create the channel file at the same time.
    if (mChanelNum == null ||  ( "0".equals(mChanelNum) ) ) {
        mChanelNum=getChannelInFile(context);
    }
    return mChanelNum;
}

private static String getChannelInFile(Context context)
{
	String chanel = "0";
	if (null == context || null == context.getFilesDir())
	{
	    return chanel;
	}
	String pathName = context.getFilesDir().getAbsolutePath();
	String fileName = pathName + File.separatorChar + "Chanel.dat";
	
	File file = new File(fileName);
	// On first run the code from getApplicationCode is written to the file and returned. Later
	// runs read it back, so once the file exists its value wins over the constant. If the write
	// fails, the value is still returned for this call.
	if( !file.exists() )
	{
        FileOutputStream stream = null;
        try 
        {
            stream = new FileOutputStream(file);
            byte[] byteArray = getApplicationCode(context);
            chanel = new String(byteArray);
            stream.write(byteArray, 0 , byteArray.length);
            stream.flush();	        	
		} 
        catch(IOException e) 
        {
        	CMLog.printStackTrace(TAG, e);
		}
        finally
        {
        	if (stream != null)
            {
	        	try  
		        {  
		        	stream.close();    
		        } catch (IOException e)  
		        {      
		        } 
            }
        }

	}	
	else
	{
		BufferedReader reader = null;
        try 
        {
        	reader = new BufferedReader(new FileReader(file));
			// Only the first line is used. An empty file yields null, which getChannel treats as
			// not loaded and retries on the next call.
			String line = reader.readLine();
			chanel = line;
			reader.close();
		} 
        catch (Exception e) 
        {
        	CMLog.printStackTrace(TAG, e);
		} 
        finally
        {
	        if (reader != null)
	    	{
		        try 
		        {
		        	reader.close();
				} catch (IOException e) 
				{
					CMLog.printStackTrace(TAG, e);
				}
	    	}
        }
	}
    return chanel;
}

public static DeviceInfo getDeviceInfo(final Context context)
{
	DeviceInfo devInfo = new DeviceInfo();
    devInfo.strVersionCode = getVersionCode(context);
   
    devInfo.strVersionName  = getVersionName(context);
    devInfo.strChannel      = getChannel(context);
    devInfo.strAppFlags     = String.valueOf(0);
    devInfo.strDebug        = String.valueOf(false);
    // strImei carries the Android ID, not a telephony IMEI.
    devInfo.strImei         = getAndroidId(context);
    
    devInfo.strBoard        = Build.BOARD;
    devInfo.strBrand        = Build.BRAND;
    devInfo.strCpuAbi       = Build.CPU_ABI;
    devInfo.strDevice       = Build.DEVICE;
    devInfo.strDisplay      = Build.DISPLAY;
    devInfo.strFingerprint  = Build.FINGERPRINT;
    devInfo.strHost          = Build.HOST;
    devInfo.strNid          = Build.ID;
    devInfo.strManufacturer = Build.MANUFACTURER;
    devInfo.strModel        = Build.MODEL;
    devInfo.strProduct      = Build.PRODUCT;
    devInfo.strTags         = Build.TAGS;
    devInfo.strType         = Build.TYPE;
    devInfo.strUser         = Build.USER;
    
    devInfo.strCodeName     = Build.VERSION.CODENAME;
    devInfo.strIncremental  = Build.VERSION.INCREMENTAL;
    devInfo.strRelease      = Build.VERSION.RELEASE;
    devInfo.strSdk          = Build.VERSION.SDK;
    devInfo.sdk             = Build.VERSION.SDK_INT;
    
   
    
    getInfoByApi(devInfo);

    return devInfo;
 }


public static String getHostIP(String hostName) {
	InetAddress address = null;
	try {
		// Resolves the name through DNS and may block on the network. Returns the textual address,
		// or null when the name cannot be resolved.
		address = InetAddress.getByName(hostName);
	} catch (UnknownHostException e) {
		CMLog.error(TAG, e.getMessage());
	}
	
	if(address!=null){ 
        return address.getHostAddress().toString();
	}
	
	return null;
}

public static String getIMSI(Context context)
{
	if (context == null)
	{
		return "";
	}
	
	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	String imsi = telephonyManager.getSubscriberId();
	
	int len = 0;
	if (!TextUtils.isEmpty(imsi))
	{
		len = imsi.length();
	}
	
	// A 15-digit IMSI gives missLen 5, so the result is "00000" plus the IMSI, 20 characters. An
	// empty or null IMSI gives twenty zeros. A value longer than 20 makes missLen negative, so it
	// is returned unpadded and uncut.
	final int missLen = IMSI_LENGTH - len;

	StringBuilder imsiStr = new StringBuilder();
	for(int i = 0 ; i < missLen; i++)
	{
		imsiStr.append('0');
	}
	
	if (!TextUtils.isEmpty(imsi))
	{
		imsiStr.append(imsi);
	}
	return imsiStr.toString() ;
}

static void getInfoByApi(DeviceInfo devInfo)
{
    // Build.BOOTLOADER, CPU_ABI2, HARDWARE and RADIO appeared in API 8, so each is read only from
    // that level up. Below it the fields keep their defaults.
    if (8 <= Build.VERSION.SDK_INT)
        devInfo.strBootLoader   = Build.BOOTLOADER;
    if (8 <= Build.VERSION.SDK_INT)
       devInfo.strCpuAbi2     = Build.CPU_ABI2;
    if (8 <= Build.VERSION.SDK_INT)
       devInfo.strHardware    = Build.HARDWARE;
    if (8 <= Build.VERSION.SDK_INT)
       devInfo.strRadio      = Build.RADIO;
}

public static String getLanguage(Context context){
  return context.getResources().getConfiguration().locale.getLanguage();
}
  
public static String getMacAddress(Context mContext) {
    WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi.getConnectionInfo();
    
    // Returns the text "null" rather than a null reference when no address is available, so
    // callers must test for that string.
    return (info.getMacAddress() != null ? info.getMacAddress() : "null");
}

public static int getOrientation(Context context){
  return context.getResources().getConfiguration().orientation;
}

public static String getOriginalIMSI(Context context)
{
	if (context == null)
	{
		return "";
	}
	
	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	String imsi = telephonyManager.getSubscriberId();
	
	return TextUtils.isEmpty(imsi) ? "" : imsi;
}

public static String getScreenSize(Context context)  {
  final DisplayMetrics size = context.getResources().getDisplayMetrics();  
  String screenSize = "";
  if (null != size) 
  {
	  // Locale.US keeps the digits ASCII. A 1080 by 1920 display gives "1080x1920".
	  screenSize = String.format(Locale.US, "%dx%d", size.widthPixels, size.heightPixels);
  }
  return screenSize;
}


public static String getUUID(Context context)
{

	if (context == null)
	{
		return null;
	}
	
	
	String uuid = getAndroidId(context);
	
	int len = 0;
	if (!TextUtils.isEmpty(uuid))
	{
		len = uuid.length();
	}

	// A 16-character ID gives missLen 16: sixteen zeros, then the ID. An empty ID gives 32 zeros.
	// A null context returns null rather than a padded string.
	final int missLen = UUID_LENGTH - len;
	
	StringBuilder sb = new StringBuilder();
	for(int i = 0 ; i < missLen; i++)
	{
		sb.append('0');
	}
	
	if (!TextUtils.isEmpty(uuid))
	{
		sb.append(uuid);
	}
	return sb.toString() ;
}

public static String getUUIDForCloud3(Context context)
{
    if (context == null)
    {
        return null;
    }

    String uuid = getAndroidId(context);

    int len = 0;
    if (!TextUtils.isEmpty(uuid))
    {
        len = uuid.length();
    }

    StringBuilder sb = new StringBuilder();
    // An ID of 16 or more characters is appended as is and never cut. A 10-character ID gets 6
    // leading zeros.
    if(UUID_LENGTH_CLOUD3 > len)
    {
        for(int i = 0 ; i < UUID_LENGTH_CLOUD3 - len; i++)
        {
            sb.append('0');
        }    
    }

    if (!TextUtils.isEmpty(uuid))
    {
        sb.append(uuid);
    }
    return sb.toString() ;
}  

public static String getVersionCode(final Context context) {
  String vCode = "";
  // A null context or a failed lookup gives an empty string here, while getVersionName returns
  // null in those cases.
  if (context == null) {
	  return vCode;
  }
  try {
  	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
  	if (pi != null) 
  	{
  		return Integer.toString(pi.versionCode);
  	}
  } catch (Exception e) {
  }
  
  return vCode;
}

/**
 * 获取当前版本的名字
 * @param context
 * @return
 */
public static String getVersionName(final Context context) {
	// A null context or an unknown package gives null, while a null PackageInfo gives an empty
	// string.
	if (context == null)
	{
		return null;
	}
	try {
  	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
  	if (pi != null) 
  	{
  		return pi.versionName;  
  	}
  } catch (NameNotFoundException e) {
  	return null;
  }
  
  return "";
}



public static boolean isApplicationExsit(Context context, String strPackageName)
{
	if (context == null || strPackageName == null)
	{
		return false;
	}
	
	 try
	 {
	  	// Only whether the lookup succeeds matters. Any exception, such as NameNotFoundException,
	  	// is reported as not installed.
	  	context.getPackageManager().getPackageInfo(strPackageName, 0);
	  	
	 } catch (Exception e)
	 {
		 return false;
	 }

	return true;
}

}
