/*
 * Checks a server for a newer app version, prompts the user, downloads the package and launches
 * its installer, showing progress in a notification. One shared instance from getInstance holds
 * the context, the latest UpdateInfo, a state code, the download path and the notification
 * builder. check fetches UpdateInfo over HTTP. onPostExecute turns it into a state, tells the
 * listener and may open UpdateDialogActivity. startDownload builds the notification and hands the
 * URL to DownloadServiceUtil with an AppDownloadProListener, which posts messages to MyHandle to
 * update the notification and start installation. init binds the download service and exit unbinds
 * it and clears the shared instance.
 */
package com.studio.autoupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpAdapter;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.studio.autoupdate.download.DefaultProgressListener;
import com.studio.autoupdate.download.DownloadFile;
import com.studio.autoupdate.download.Logger;
import com.studio.autoupdate.http.UpdateHttpService;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * app download service for update 
 *
 */

public class UpdateApp {

	// update info
	protected UpdateInfo mUpdateInfo = new UpdateInfo();

	// singleton instance
    private static UpdateApp  mUpdateApp = null;
    // service link
    private DownloadServiceUtil.DownloadServiceToken mDownloadServiceToken;
    // Listener for call back
    private UpdateListener  mUpdateListener;
    // log TAG
	private String TAG = "UpdateApp";
	// storage root
	private static final String ROOT_DIR  = Environment.getExternalStorageDirectory().toString();
	// App download directory
	public static final String APP_FOLDER = ROOT_DIR+ "/auto_update/";
	// the code mode of filefolder
	private	 final int MODE_COVER      = 1;
	/**
	 * Modes for createFolder; checkFolder only ever passes MODE_UNCOVER.
	 */
	private	 final int MODE_UNCOVER    = 0;
	// file download path
    private  String mFileStr           = "";
    // context
    private Context mContext;
    // update state
    private int mState                 = 1;
    // msg handle
    private MyHandle mHandle           = null;
	// check update for dialog
	private boolean mForDialog         = false;
	// notification
	private NotificationManager mNotificationManager = null;
	/**
	 * One id for the start, progress, failure and completion updates, so each replaces the same
	 * notification and cancel removes it.
	 */
	public static final int Update_Notification_Id = 1638801;
	/**
	 * Built in initNotification, which startDownload calls before the download begins, so it
	 * exists when MyHandle receives download messages.
	 */
	private MyNotificationCompat builder;
	// notification channel
	private static final String channelID = "update-ts";
	private static final String channelName = "update";
	private NotificationChannel notificationChannel = null;
	// pending intent
	private PendingIntent mPendingIntent = null;

    /**
     * init UpdateApp
     */
	private UpdateApp(Context context) {
    	mContext = context;
    	// Creates the download folder up front so startDownload has somewhere to write.
    	checkFolder(APP_FOLDER);
    	// A no-argument Handler binds to the constructing thread's looper, so listener messages
    	// and the notification and install work they trigger run on that thread.
    	mHandle = new MyHandle();
	}

    /**
     * get UpdateApp instance
     * @return UpdateApp
     */
	public static UpdateApp getInstance(Context context) {
        // create a new app update instance
		if (mUpdateApp == null) {
			// Only the first call's context is kept; later arguments are ignored until exit clears
			// the instance.
			mUpdateApp = new UpdateApp(context);
		}
		return mUpdateApp;
	}

	/**
	 * Initialization service
	 */
	public void init() {
		// Binding is skipped when the service utility already reports itself initialized, and the
		// existing token is then left unchanged.
		if (!DownloadServiceUtil.isInitialized()) {
			mDownloadServiceToken = DownloadServiceUtil
					.bindToService(mContext.getApplicationContext());
		}
	}

	/**
	 * version for comparing
	 *
	 * <br/> <b>Examples:</b>
	 * <li>version1 > version2 positive
	 * <li>version1 == version2 0
	 * <li>version1 < version2 negative
	 *
	 */
	public static int compareAppVersion(String version1, String version2) {
		// A null on either side compares as equal.
		if(version1 == null || version2 == null){
			return 0;
		}
		int compareResult = 0;
		try {
			String[] versionArray1 = version1.split("\\.");
			String[] versionArray2 = version2.split("\\.");
			// Segments are compared pairwise up to the shorter array; a longer segment string
			// counts as larger, and equal-length segments compare character by character, which
			// orders plain digit strings numerically.
			int maxIndex = Math.min(versionArray1.length, versionArray2.length);
			for (int index = 0; index < maxIndex; index++) {
				// Example: 1.10 vs 1.9: the first segments match, then "10" is one character
				// longer than "9", so the result is 1 and 1.10 is newer.
				int diff = versionArray1[index].length() - versionArray2[index].length();
				if (diff != 0) {
					compareResult = diff;
					break;
				}
				diff = versionArray1[index].compareTo(versionArray2[index]);
				if (diff != 0) {
					compareResult = diff;
					break;
				}
			}
			// If all shared segments match, the version with more segments is larger: 1.2.1 vs 1.2
			// gives 3 - 2 = 1.
			compareResult = (compareResult != 0) ? compareResult
					: (versionArray1.length - versionArray2.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return compareResult;
	}

	// Get the current application SHA1
	public  String get_sha1_cert()
	{
		try {

			// Hashes only the first signing certificate of the installed package.
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			byte [] certBytes = packageInfo.signatures[0].toByteArray();
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			certBytes = messageDigest.digest(certBytes);
			StringBuffer hexString = new StringBuffer();

			for(int i =0; i < certBytes.length; i++)
			{
				// Masking with 0xFF maps the signed byte to 0..255, and a single digit gets a
				// leading zero, so each byte is two uppercase hex digits; 0x0A becomes "0A".
				String str = Integer.toHexString(certBytes[i] & 0xFF).toUpperCase(Locale.US);
				if (str.length() == 1) {
					hexString.append("0");
				}
				hexString.append(str);
				hexString.append(":");
			}

			String strlocal_sha1 = hexString.toString();
			// Drops the trailing colon, leaving the form XX:XX:...:XX.
			strlocal_sha1 = strlocal_sha1.substring(0, strlocal_sha1.length()-1);
			return strlocal_sha1;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Returned when the package or algorithm lookup fails; onPostExecute then skips its
		// certificate comparison.
		return  null;
	}
	/**
	 * Update inspection
	 *
	 */
	public void check() {
        Logger.debug(TAG, "---------check------------");
        mForDialog         = false;
        // HTTP task processing
        UpdateHttpService updateHttpService = HttpAdapter.instance.create(UpdateHttpService.class);
        // ThunderSurf
        if (ToolUtils.isThunderSurf()) {
            // The endpoint depends on ToolUtils flags: update_ts when the first flag is set,
            // update otherwise, and when isRocket is true no request is sent, so onPostExecute
            // never runs and the listener is never called.
            updateHttpService.update_ts().enqueue(new BaseHttpCallback<BaseHttpResponse<UpdateInfo>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<UpdateInfo>> call, Response<BaseHttpResponse<UpdateInfo>> response) {
                    // Only the success callback is overridden here; the stored info is replaced
                    // before onPostExecute evaluates it.
                    mUpdateInfo = response.body().data;
                    onPostExecute();
                }
            });
        } else if(!ToolUtils.isRocket()) {
            updateHttpService.update().enqueue(new BaseHttpCallback<BaseHttpResponse<UpdateInfo>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<UpdateInfo>> call, Response<BaseHttpResponse<UpdateInfo>> response) {
                    mUpdateInfo = response.body().data;
                    onPostExecute();
                }
            });
        }
    }

    /**
     * Derives mState from mUpdateInfo. It starts at 6, which is kept when code is non-zero. With
     * code 0 and a newer current version it becomes 3 (forced) if the installed version is below
     * latest_compatible, otherwise 7. With no newer version it becomes 2. Example: installed 1.2,
     * current 1.4, latest_compatible 1.3 gives 3; with latest_compatible 1.1 it gives 7.
     */
    protected void onPostExecute() {
        mState   = 6;
        if (mUpdateInfo.code == 0) {
            String currentVersion = getVersionName();// current version
            if (mUpdateInfo.current != null && compareAppVersion(mUpdateInfo.current.number,currentVersion) > 0) {
                if (compareAppVersion(currentVersion, mUpdateInfo.latest_compatible.number) < 0) {
                    mUpdateInfo.isForce = true;
                    mState   = 3;
                } else {
                    mUpdateInfo.isForce = false;
                    mState   = 7;
                }
            } else {
                mState   = 2;
            }
        }

        {
            // Builds not signed with the release certificate are treated as having no update
            String upload_sha1_cert = "8F:70:EF:B8:3C:21:A9:8D:10:83:F4:C3:37:FE:E4:60:37:38:95:13";
            // This runs after the version result and overrides any state, including 6, to 2; a
            // null fingerprint leaves the state as computed.
            String this_sha1_cert =get_sha1_cert();
            if(this_sha1_cert!=null && !this_sha1_cert.equals(upload_sha1_cert)) {
                mUpdateInfo.isForce  = false;
                mState               = 2;
            }
        }

        if (mUpdateListener != null) {
            // The listener receives null info only for state 6, and it is called before any dialog
            // is opened.
            mUpdateListener.onUpdateReturned(mState, mState == 6? null:mUpdateInfo);
        }
        // If a new version is available a download dialog box pops up
        if(mState == 3 || mState == 7) {
            // Only states 3 and 7 open the dialog; NEW_TASK is required because an Activity is
            // started from a plain Context.
            Intent dialog = new Intent(mContext, UpdateDialogActivity.class);
            // The whole UpdateInfo is passed as a Serializable extra keyed by its simple class
            // name, and UpdateDialogActivity reads it back with the same key.
            dialog.putExtra(UpdateInfo.class.getSimpleName(), mUpdateInfo);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(dialog);
        }
        Logger.debug(TAG, "UpdateStatus.status:" + mState);
    }

    /** init notification */
    private void initNotification(){
        // Reads mUpdateInfo.current.number, so the text shows the info from the last check, not
        // the UpdateInfo passed to startDownload.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        {
            if (MyNotificationCompat.isAndroid_O()) {
                // On Android O targets a channel must exist before posting; low importance keeps
                // the repeated progress posts from making sound.
                notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
        {
            builder = new MyNotificationCompat(mContext.getApplicationContext());
            builder.setSmallIcon(mContext.getApplicationInfo().icon)
                    .setTicker("downloading new version:" + mUpdateInfo.current.number)
                    .setContentTitle("UPDATE")
                    .setContentText("downloading new version:" + mUpdateInfo.current.number)
                    .setNumber(0)
                    .setAutoCancel(true);

            // Posts the initial notification under the shared id before any progress arrives.
            mNotificationManager.notify(Update_Notification_Id, builder.build());
        }
    }

	// Callback Msg
	private void  sendEmptyHandle(int msg) {
		mHandle.sendEmptyMessage(msg);
	}

	// Callback Msg
	private void  sendMessage(Message message) {
		mHandle.sendMessage(message);
	}

	// Set callback
	public void setUpdateListener(UpdateListener updateListener) {
	    mUpdateListener = updateListener;
	}

	/**
	 * Handle Msg
	 */
	private class MyHandle extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// Codes are sent by AppDownloadProListener: 65537 after the package passed the
			// signature check, 65538 on failure, 65539 with a percentage in arg1.
			switch (msg.what) {
                // download finished: install the package
                case 65537:
                {
                    Intent intent       = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= 24) {
                        Uri contentUri  = FileProvider.getUriForFile(mContext, "com.mellelia.eng.alwayshome.auto.fileprovider", new File(mFileStr));
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        Uri uri = Uri.fromFile(new File(mFileStr));
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // notify
                    mNotificationManager.notify(Update_Notification_Id, builder.build());
                    // Install the file
                    mContext.startActivity(intent);
                    // cancel notification
                    mNotificationManager.cancel(Update_Notification_Id);
                    // remove the notification channel
                    if (MyNotificationCompat.isAndroid_O()) {
                        // Deleting the channel after install means the next download's
                        // initNotification creates it again.
                        mNotificationManager.deleteNotificationChannel(channelID);
                    }

				}
				break;
				// download failed
				case 65538:
                {
                    // Adds failure text to the existing notification; the progress bar stays as
                    // last set.
                    builder.setContentInfo("fail to download：Version" + mUpdateInfo.latest_compatible.number);
                    // notify
                    mNotificationManager.notify(Update_Notification_Id, builder.build());

				}
				break;
				// download progress
				case 65539: {
                    // arg1 holds 0..100, matching the max of 100 given to setProgress.
                    int downloadPer = msg.arg1;
                    builder.setProgress(100, downloadPer, false);
                    builder.setContentInfo(downloadPer + "%");
                    // notify
                    mNotificationManager.notify(Update_Notification_Id, builder.build());
				}
				break;
			}		
		}
	}


    /**
     * Wraps either a platform Notification.Builder tied to channelID or a support
     * NotificationCompat.Builder, chosen once in the constructor; every setter forwards to
     * whichever one exists and returns this for chaining.
     */
    private static class MyNotificationCompat {
        private NotificationCompat.Builder builder = null;
        private Notification.Builder builder_O = null;
        private boolean isAndroid_O;
        private MyNotificationCompat(Context context ){
            if (isAndroid_O()) {
                isAndroid_O = true;
                builder_O = new Notification.Builder(context.getApplicationContext(), channelID);
                // Alert only once, so each progress repost stays silent.
                builder_O.setOnlyAlertOnce(true);
            } else {
                isAndroid_O = false;
                builder = new NotificationCompat.Builder(context.getApplicationContext());
            }
        }

        /**
         * True only when both the device and the app's targetSdkVersion are at least O, the case
         * in which notification channels are required.
         */
        public static boolean isAndroid_O(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && AlwayshomeApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return true;
            }
            else {
                return false;
            }
        }

        public MyNotificationCompat setSmallIcon(int icon) {
            if (isAndroid_O) {
                builder_O.setSmallIcon(icon);
            } else {
                builder.setSmallIcon(icon);
            }
            return this;
        }

        public MyNotificationCompat setTicker(CharSequence tickerText) {
            if (isAndroid_O) {
                builder_O.setTicker(tickerText);
            } else {
                builder.setTicker(tickerText);
            }
            return this;
        }

        public MyNotificationCompat setContentTitle(CharSequence title) {
            if (isAndroid_O) {
                builder_O.setContentTitle(title);
            } else {
                builder.setContentTitle(title);
            }
            return this;
        }

        public MyNotificationCompat setContentText(CharSequence text) {
            if (isAndroid_O) {
                builder_O.setContentText(text);
            } else {
                builder.setContentText(text);
            }
            return this;
        }

        /**
         * On the O path the content info is shown as the sub text.
         */
        public MyNotificationCompat setContentInfo(CharSequence info) {
            if (isAndroid_O) {
                builder_O.setSubText(info);
            } else {
                builder.setContentInfo(info);
            }
            return this;
        }

        public MyNotificationCompat setNumber(int number) {
            if (isAndroid_O) {
                builder_O.setNumber(number);
            } else {
                builder.setNumber(number);
            }
            return this;
        }

        public MyNotificationCompat setAutoCancel(boolean autoCancel) {
            if (isAndroid_O) {
                builder_O.setAutoCancel(autoCancel);
            } else {
                builder.setAutoCancel(autoCancel);
            }
            return this;
        }

        public MyNotificationCompat setProgress(int max, int progress, boolean indeterminate) {
            if (isAndroid_O) {
                builder_O.setProgress(max,progress,indeterminate);
            } else {
                builder.setProgress(max,progress,indeterminate);
            }
            return this;
        }

        public Notification build() {
            if (isAndroid_O) {
                return builder_O.build();
            }else {
                return builder.build();
            }
        }

    }

    /**
     * Download progress listener
     */
	private  class AppDownloadProListener extends  DefaultProgressListener{

		private  long haveRead = 0;
		private  long fileSize = 1;
		
		@Override
		public void  onProgressChanged(DownloadFile downloadFile, int downloadStatus) {
			super.onProgressChanged(downloadFile, downloadStatus);
			// download completed
			if (downloadStatus == DownloadFile.STATE_FINISHED) {
				// A finished file is installed only if its package name and signatures match the
				// installed app; otherwise it is deleted and reported as a failure with state 6.
				if (isSignedLikeInstalledApp(mFileStr)) {
					sendEmptyHandle(65537);
				} else {
					new File(mFileStr).delete();
					mState   = 6;
					sendEmptyHandle(65538);
				}
				return;
			}
			// A stopped download produces no progress message.
			if (downloadStatus == DownloadFile.STATE_STOPPED) {
				return;
			}
			// download progress
			haveRead = downloadFile.getHaveRead();
			fileSize = downloadFile.getFileSize();
			// Multiplying before dividing keeps integer precision, and long arithmetic keeps large
			// sizes from overflowing: 512 of 2048 bytes gives 51200 / 2048 = 25.
			int downloadPer = (int) ((haveRead * 100) / fileSize);
			// Sent through MyHandle so the notification update runs on the handler's thread, not
			// the listener's.
			Message msg = new Message();
			msg.arg1    = downloadPer;
			msg.what    = 65539;
			sendMessage(msg);
		}

		@Override
		public void  onError(DownloadFile downloadFile, int errorType) {
			super.onError(downloadFile, errorType);
            // download failed
			mState   = 6;
			// Errors take the same failure path and state 6 as a rejected package.
			sendEmptyHandle(65538);
		}
	}

	/**
	 * Whether the package file belongs to this application and carries the same signing certificates
	 */
	private boolean isSignedLikeInstalledApp(String apkPath) {
		try {
			PackageManager manager = mContext.getPackageManager();
			// Parses the downloaded archive without installing it; an archive that can't be parsed
			// yields null and is rejected.
			PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !mContext.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares each Signature by value and position, so the whole
			// certificate list must match the installed one.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Application current version code
	 */
	private int getVersionCode() {
		// Returns 0 when the package lookup fails.
		PackageManager manager = mContext.getPackageManager();  
        int versionCode        = 0;
		try {  
			PackageInfo info = manager.getPackageInfo(mContext.getApplicationInfo().packageName, 0);
			versionCode      = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return versionCode;
	}
	
	/**
	 * Application current version name
	 */	
	private String getVersionName() {  
        PackageManager packageManager = mContext.getPackageManager();
        // The default is kept only when the lookup throws; a null versionName is returned as is,
        // which compareAppVersion treats as equal.
        String versionName            = "1.0.0";
		try {
			PackageInfo info = packageManager.getPackageInfo(mContext.getApplicationInfo().packageName, 0);
			versionName      = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return  versionName;
	}

	/**
	 * Release resources
	 *
	 */
	public  void exit(){
        // Unbinds with the token saved by init; clearing mUpdateApp makes the next getInstance
        // build a new instance with a new handler.
        DownloadServiceUtil.unbindFromService(mDownloadServiceToken);
		mUpdateApp = null;
        Logger.debug(TAG, "exit.....");
	}


    /**
     * Download the latest version of the package file
     */
    public void startDownload(UpdateInfo updateInfo) {
        if(updateInfo == null){
            throw new RuntimeException(UpdateInfo.class.getName() + "不能为空");
        }
        // State 4 here and 5 in cancelDownload are only stored; the listener is not called for
        // either.
        mState   = 4;
        initNotification();
        // file name is the MD5 of the download url
        mFileStr = APP_FOLDER + MD5Util.getMD5ofByte(updateInfo.current.url.getBytes());
        // mFileStr must be set before the download starts because the listener and MyHandle read
        // it to verify and install; the same URL always maps to the same path.
        DownloadServiceUtil.download(updateInfo.current.url,mFileStr, new AppDownloadProListener());
        Logger.debug(TAG, "startDownload[开始下载："+updateInfo.toString()+"]");
    }

    /**
     * Cancel download
     */
    public void cancelDownload(UpdateInfo updateInfo) {
        if(updateInfo == null){
            throw new RuntimeException(UpdateInfo.class.getName() + "不能为空");
        }
        mState   = 5;
        // The download is identified by its URL, the same key startDownload passes to download.
        DownloadServiceUtil.stopDownload(updateInfo.current.url);
        Logger.debug(TAG, "cancelDownload[取消下载："+updateInfo.toString()+"]");
    }
	
	/**
	 * Set whether debug logging is enabled
	 * 
	 */	
	public void   setLogDebug(boolean debug){
		Logger.setDebug(debug);
	}
	
	/**
	 * check foler
	 */
	private  void checkFolder(String folderPath){
		// Only creates the folder when it is missing; an existing one is left as is.
		if (!isExist(folderPath)) {
			createFolder(folderPath, MODE_UNCOVER);
		}
	}
	
	
	/**
	 * Whether the file or directory exists
	 * 
	 * @param strPath		file path(null)
	 * @return	true(exist)/false(not exist)
	 */
	private  boolean isExist(String strPath) {
		// Null or empty paths count as missing.
		if (TextUtils.isEmpty(strPath)) {
			return false;
		}
		try {
			return new File(strPath).exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Create a folder
	 * 
	 * @param strFolder		folder path to be created
	 * @param mode			folder mode(override or not) - MODE_COVER,MODE_UNCOVER
	 */
	private  void createFolder(String strFolder, int mode) {
		try {
			File objFolder = new File(strFolder);
			// MODE_COVER deletes and then recreates an existing folder; MODE_UNCOVER leaves it
			// untouched.
			if (objFolder.exists()) {
				if (mode == MODE_COVER) {
					// del
					objFolder.delete();
					// cre
					objFolder.mkdirs();
				}
			}else {
				objFolder.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
