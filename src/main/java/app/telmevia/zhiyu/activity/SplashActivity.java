/*
 * Shows a full-screen splash, then, when a network is available, asks the server for the latest
 * version after 800 ms and compares it with the installed version code. A newer version opens a
 * dialog: cancel closes the splash, and confirm queues the APK with DownloadManager into the app's
 * external "update" folder. A background thread polls the download by its id and pushes byte
 * counts to the progress bar through mHandler. On the completion broadcast, the file is installed
 * only if its package name and signatures match the installed app; otherwise it is deleted. With
 * no update or no network, initLogin routes by the stored token: no token opens the welcome list;
 * a token triggers a user-info request that opens MainActivity or clears the token.
 */
package app.telmevia.zhiyu.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.me.bean.User;
import app.telmevia.zhiyu.activity.welcome.WelcomeListActivity;
import app.telmevia.zhiyu.bean.LastVersion;
import app.telmevia.zhiyu.util.DialogUtils;
import app.telmevia.zhiyu.util.HttpUtils;
import app.telmevia.zhiyu.util.LoginUtils;
import app.telmevia.zhiyu.util.NetworkUtils;
import app.telmevia.zhiyu.util.SystemUtils;
import app.telmevia.zhiyu.util.TaskUtils;
import app.telmevia.zhiyu.util.UrlUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {

    private DownloadManager dm;
    /**
     * Id returned by DownloadManager.enqueue; the polling thread filters its query by it.
     */
    private long downloadId;
    /**
     * Set in downloadFile and read by the completion receiver to rebuild the APK path.
     */
    private String downloadDir;
    /**
     * File name inside the "update" folder; downloadFile and the receiver must use the same name.
     */
    private String downloadName = "hq.apk";
    private Dialog mDialog;
    private ProgressBar mProgressBar;
    /**
     * Bytes downloaded so far, written by the polling thread and read by mHandler.
     */
    private int newProgress;
    /**
     * Total download size in bytes, written by the polling thread only once a positive size is
     * reported.
     */
    private int maxProgress;
    private TextView mTvUpdate;

    /**
     * Built while the activity is constructed, so it handles messages on the main thread, where
     * views may be touched. The polling thread sends empty messages, and this handler reads the
     * shared progress fields each time.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            mProgressBar.setVisibility(View.VISIBLE);
            // The max becomes the byte total, replacing the 100 set in onCreate.
            mProgressBar.setMax(maxProgress);
            mProgressBar.setProgress(newProgress);
            mTvUpdate.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        android.view.Window window =getWindow();
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setMax(100);
        mTvUpdate = (TextView) findViewById(R.id.tvUpdate);

        // Offline, the update check is skipped and routing starts at once.
        if (NetworkUtils.isAvailable(this)) {
            // Init is used here only as a Runnable: its run executes on the main thread after 800
            // ms and starts a second thread that calls checkUpdate.
            new Handler().postDelayed(new Init(), 800);
        } else {
            initLogin();
        }
    }

    private void initLogin() {

        // TextUtils.isEmpty is true for both a null and an empty token, so either case goes to the
        // welcome list.
        if (TextUtils.isEmpty(LoginUtils.getToken())) {
            Intent intent;
            intent = new Intent(this, WelcomeListActivity.class);
            startActivity(intent);
            finish();
        } else {
            String url = UrlUtils.getUrl(this, R.string.url_me_user_info);
            TaskUtils.httpGet(this, url, new TaskUtils.Callback() {
                @Override
                public void finish(TaskUtils.HttpResponse response) {

                    Intent intent;
                    User user = TaskUtils.toObject((JSONObject) response.object, User.class);
                    // The session counts as valid only if the reply parses into a User with a
                    // username.
                    if (user != null && user.getUsername() != null) {
                        intent = new Intent(SplashActivity.this, MainActivity.class);
                    } else {
                        // Clearing the token makes the next launch go straight to the welcome list
                        // without a request.
                        LoginUtils.setToken("");
                        intent = new Intent(SplashActivity.this, WelcomeListActivity.class);
                    }

                    startActivity(intent);
                    SplashActivity.this.finish();
                }

                @Override
                public void error(int errorCode) {
                    // No network: the saved session is kept and the main screen opens.
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                }
            });
        }
    }

    /**
     * Fetches the APK while a horizontal progress dialog is shown. The file goes to the installer
     * only when hasAppSignature accepts it. An IOException is only printed.
     */
    private void updateApp() {
        try {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("正在下载更新");
            pd.show();
            File file = HttpUtils.getFileFromServer("http://f5.market.xiaomi.com/download/AppStore/32a35008-0c40-4b73-a1c2-b5675063b180/%E5%B9%B8%E7%A6%8F%E9%97%AE%E9%97%AE_0.1.1_2.apk", pd);
            if (file != null && hasAppSignature(file)) {
                SystemUtils.installApk(file, this);
            } else {
                Log.w("down", "apk signature mismatch");
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts an APK only if the archive can be read, carries at least one signature, and has this
     * app's package name. Its signature array must then equal the installed one element by
     * element, in the same order and length. A missing installed package also gives false.
     */
    private boolean hasAppSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void downloadFile(String url) {

        Log.v("down", "下载文件 = " + url);

        // Stored in a field because the polling thread queries the same manager.
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        Uri resource = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(resource);

        // Mobile or Wi-Fi networks and roaming are all allowed, and the system notification stays
        // visible while downloading.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("检测到新版本，请升级");
        request.setDescription("更新");


        // Without mounted external storage, nothing is queued and no receiver is registered.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The app's own external folder, not a shared one that any app may write to.
            downloadDir = getExternalFilesDir("update") + "/";
            File storeDir = new File(downloadDir);

            // Files already in the folder are deleted (subfolders kept), so the fixed path that
            // the receiver rebuilds can point at the new download.
            if(!storeDir.exists()) {
                storeDir.mkdirs();
            } else {
                String[] tempList = storeDir.list();
                for(String temp : tempList) {
                    File file = new File(storeDir, temp);
                    if(file.isFile()) {
                        file.delete();
                    }
                }
            }
            // This is the same "update" folder and downloadName that make up downloadDir +
            // downloadName, where the receiver looks for the file.
            request.setDestinationInExternalFilesDir(this, "update", downloadName);
        } else {
            Log.w("down", "设置下载的目失败");
            return  ;
        }

        String mimeString = mimeTypeMap.getMimeTypeFromExtension(url);
        request.setMimeType(mimeString);

        // The receiver and the poller both start only after the download is queued.
        downloadId = dm.enqueue(request);

        // 注册接收下载完成状态的广播
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mReceiver, filter);

        // Starts the 2-second polling thread that drives the progress bar.
        queryDownloadStatus();
    }

    // 接收下载完成后的intent
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters on its first broadcast, so it handles one completion for
            // each registration.
            unregisterReceiver(mReceiver);

            File apkFile = new File(downloadDir, downloadName);
            if (hasAppSignature(apkFile)) {
                SystemUtils.installApk(apkFile, SplashActivity.this);
            } else {
                Log.w("down", "apk signature mismatch");
                // A rejected file is removed so it cannot be picked up later.
                apkFile.delete();
            }
        }
    };

    /**
     * 检查是否升级
     */
    private void checkUpdate() {

        String url = UrlUtils.getUrl(this, R.string.url_app_versions_latest);
        Map<String, String> params = new HashMap<String, String>();
        params.put("os_type", "1");

        TaskUtils.httpGet(this, url, params, new TaskUtils.Callback() {
            @Override
            public void finish(TaskUtils.HttpResponse response) {
                // The reply is mapped to LastVersion; a null result skips the update path and goes
                // to initLogin.
                final LastVersion lastVersion = TaskUtils.toObject((JSONObject) response.object, LastVersion.class);
                if (lastVersion != null) {

                    int newestCode = 0;
                    try {
                        // A version string that is not a plain integer leaves newestCode at 0, so
                        // no update is offered unless the installed code is below 0.
                        newestCode = Integer.parseInt(lastVersion.getVersion());
                    } catch (Exception e) {
                    }

                    // 当有版本更新，进行版本升级
                    if (SystemUtils.getAppVersionCode(SplashActivity.this) < newestCode) {
                        mDialog = DialogUtils.getVersionUpdateDialog(SplashActivity.this);

                        TextView logsTv = (TextView) mDialog.findViewById(R.id.logs);
                        logsTv.setText(lastVersion.getLogs());
                        TextView versionTv = (TextView) mDialog.findViewById(R.id.update_version);
                        // Puts a dot after each digit, then drops the last dot; for example 112
                        // becomes "1.1.2." and then "1.1.2版".
                        String tempNewestCode = newestCode + "";
                        StringBuilder sb = new StringBuilder();
                        for (char c : tempNewestCode.toCharArray()) {
                            sb.append(c).append(".");
                        }
                        tempNewestCode = sb.toString();
                        versionTv.setText(tempNewestCode.substring(0, tempNewestCode.length() - 1) + "版");

                        Button btnQuxiao = (Button) mDialog.findViewById(R.id.btn_quxiao);
                        btnQuxiao.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                // Cancelling closes the splash itself; initLogin is not reached on
                                // this path.
                                SplashActivity.this.finish();
                            }
                        });

                        Button btn_queren = (Button) mDialog.findViewById(R.id.btn_queren);
                        btn_queren.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                // Confirming starts the download; no routing to login or main
                                // screens follows from here.
                                downloadFile(lastVersion.getUrl());

                            }
                        });
                        mDialog.show();
                    } else {
                        initLogin();
                    }
                } else {
                    // No readable version reply: no update is offered.
                    initLogin();
                }
            }

            @Override
            public void error(int errorCode) {
                // A failed version request falls through to normal routing.
                initLogin();
            }
        });
    }

    /**
     * Polls the download on its own thread every 2 seconds. Progress fields are updated only when
     * a positive total size is reported. The loop stops on success or failure, and pending or
     * paused states just keep looping. One more 2-second sleep runs after the final status before
     * the loop exits.
     */
    private void queryDownloadStatus() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                boolean isRunning = true;
                int status = -1;
                while (isRunning) {

                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        Log.v("down", "getColumnNames total_size = " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                        int size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        if (size > 0) {
                            maxProgress = size;
                            newProgress = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        }

                        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_RUNNING:
                                Log.v("down", "STATUS_RUNNING");
                                Log.v("down", "getColumnNames total_size = " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) + " bytes_so_far = " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                                Message msg = new Message();
                                // An empty message is enough; the handler reads the shared
                                // progress fields itself.
                                mHandler.sendMessage(msg);
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                Log.v("down", "下载完成");
                                Message messageSucc = new Message();
                                mHandler.sendMessage(messageSucc);
                                // A last message on success lets the bar show the final byte count
                                // before polling stops.
                                isRunning = false;
                                break;
                            case DownloadManager.STATUS_FAILED:
                                Log.v("down", "STATUS_FAILED");
                                isRunning = false;
                                break;
                        }
                    }
                    // Each pass opens a new cursor, so each pass closes it.
                    closeCursor(c);

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            private void closeCursor(Cursor c) {
                c.close();
            }
        }).start();
    }


    /**
     * Although it extends Thread, Init is only ever posted as a Runnable; Task is the thread that
     * actually calls checkUpdate off the main thread.
     */
    private class Init extends Thread {

        @Override
        public void run() {
            Task task = new Task();
            task.start();
        }

        class Task extends Thread {
            @Override
            public void run() {
                checkUpdate();
            }
        }
    }
}
