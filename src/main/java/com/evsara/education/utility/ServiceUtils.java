/*
 * Static helpers for an Android client: network and device queries, version lookup, media path
 * resolution, QR bitmaps, APK download, and opening attachments and apps. checkAppUpdate posts the
 * current version to the web service. When the reply reports an update, it shows a dialog whose
 * confirm button calls installApkByURL, which runs DownloadAPKAsyncTask to save the APK under
 * ParameterUtil.savePath and then fires an APK-typed view intent. The cancel button and the
 * download loop talk through the static interceptFlag. previewFile and openApp turn a map of
 * string fields into a viewer activity, an install or a native screen, and audio playback uses the
 * static audioPlayer.
 */
package com.evsara.education.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.DBContextApplication;
import com.evsara.education.R;
import com.evsara.education.activity.ActivityListActivity;
import com.evsara.education.application.AppListActivity;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.coor.CoorListActivity;
import com.evsara.education.course.CourseListActivity;
import com.evsara.education.docs.DocListActivity;
import com.evsara.education.extend.FileType;
import com.evsara.education.message.MessageActivity;
import com.evsara.education.pay.PayGroupActivity;
import com.evsara.education.schedule.ScheduleMainActivity;
import com.evsara.education.sign.SignMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.activity.VideoActivity;

public class ServiceUtils {
    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * ConnectivityManager or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context con) {
        boolean b = false;
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo i = cm.getActiveNetworkInfo();
            if (i != null) {
                b = i.isConnected();

            }
        }

        return b;
    }

    /**
     * Encodes the active connection as 0 for Wi-Fi and 1 for mobile. Every other case gives -1: no
     * active network, a network that is not connected, a connected network of another type, or any
     * exception while querying.
     */
    public static int getConnectivityManagerType(Context con) {
        int b = -1;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo == null) {
                b = -1;
            } else if (activeNetInfo.isConnected()) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    b = 0;
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    b = 1;
                }
            }
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * String form of the same check, with two distinct empty results: no active network or an
     * exception gives "", while a network that is not connected, or is connected with another
     * type, leaves the initial null. Callers must handle both.
     */
    public static String getConnectionManagerType(Context con) {
        String b = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo == null) {
                b = "";
            } else if (activeNetInfo.isConnected()) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    b = "WIFI";
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    b = "3G";
                }
            }
        } catch (Exception e) {
            b = "";
        }

        return b;

    }

    public static String getUniqueID() {
        // A fixed "35" prefix followed by the last digit of the length of each of thirteen Build
        // fields; for example a MODEL of 12 characters contributes 2. Only the lengths matter, so
        // devices whose fields have the same lengths produce the same string.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        String serial, uniqueId;
        try {
            // SERIAL is read by reflection. If anything throws, the literal "serial" is used
            // instead, so an id is still produced, but it then varies only with the length digits.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            // The two String hashCodes become the most and least significant halves. Each int is
            // sign-extended to long, so the upper 32 bits of each half are all zeros or all ones
            // depending on the hash sign.
            uniqueId = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "serial";
            uniqueId = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }

        return uniqueId;

    }

    /**
     * Keeps the default "1.0.0" if the package lookup throws; the same fallback pattern gives 1
     * for the version code below.
     */
    public static String getCurVersionName(Context con) {
        String vn = "1.0.0";
        try {
            PackageInfo info = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            vn = info.versionName;
        } catch (Exception e) {
        }
        return vn;
    }

    public static int getCurVersionCode(Context con) {
        int vc = 1;
        try {
            PackageInfo info = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            vc = info.versionCode;
        } catch (Exception e) {
        }
        return vc;
    }

    /**
     * Returns "" only when something throws, such as a missing Wi-Fi service; otherwise it passes
     * through whatever WifiInfo reports.
     */
    public static String getMacAddress(Context context) {
        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            result = wifiInfo.getMacAddress();
        } catch (Exception cc) {

        }
        return result;
    }

    public static String getBuildMODEL(Context con) {
        String result = "";
        try {
            result = android.os.Build.MODEL;
        } catch (Exception cc) {

        }
        return result;
    }

    /**
     * Resolves a content Uri to a filesystem path by reading the MediaStore DATA column, either
     * through a media row lookup or by querying the Uri itself.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String filePath = "";
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // Only a media document id ("image:12") names a media row; any other document is asked for its own path.
        if (isKitKat && DocumentsContract.isDocumentUri(context, contentUri) && DocumentsContract.getDocumentId(contentUri).contains(":")) {
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            // Takes the text after the first colon, so "image:12" gives "12". That id is always
            // looked up in the external images table, whatever the prefix names.
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            // With no matching row, filePath stays "".
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Other Uris are queried directly, and the DATA value of the first row is returned.
            Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(column_index);
        }
        return filePath;
    }

    /**
     * 根据url生成二维码
     */
    public static Bitmap createQRImage(String url, final int QR_WIDTH, final int QR_HEIGHT) {
        Bitmap qrBitmap = null;
        try {
            //判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                // A null or empty url returns null before any encoding is attempted.
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            //图像数据转换，使用了矩阵转换
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // A WriterException from encoding is caught below, so the method then returns null.
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Row-major layout: pixel (x, y) lands at y * QR_WIDTH + x, so with a
                        // width of 200, pixel (3, 2) lands at index 403. The stride passed to
                        // setPixels matches this layout.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            //生成二维码图片的格式，使用ARGB_8888
            qrBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            qrBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
        } catch (WriterException e) {

        }
        return qrBitmap;
    }

    /**
     * Sends userID plus a JSON clientInfo string holding OS type, version name and version code.
     * The update dialog or a message is shown from the response callback.
     */
    public static void checkAppUpdate(final Context context, String userID, final boolean updateHint) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject clientInfo = new JSONObject();
        try {
            clientInfo.put("OSType", "Android");
            clientInfo.put("VersionName", getCurVersionName(context));
            clientInfo.put("VersionCode", getCurVersionCode(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("userID", userID);
        params.put("clientInfo", clientInfo.toString());
        client.post(ParameterUtil.webServiceUrl + "system/v2/CheckAPPUpdate", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // An empty body shows the generic operation-error toast. A body that is not valid
                // JSON, or lacks the expected keys, is only printed by the catch below.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A true result means an update exists; downLoadURL, versionName and msg
                        // are then read from the same object.
                        if (jsonObject.getBoolean("result")) {
                            final String apkUrl = jsonObject.getString("downLoadURL");
                            final Dialog dialog = new Dialog(context, R.style.dialog_translucent);
                            Window window = dialog.getWindow();
                            // This LayoutParams shadows the outer RequestParams name inside the
                            // callback; it carries the window alpha and, later, the size.
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.alpha = 0.92f;
                            window.setGravity(Gravity.CENTER);
                            window.setAttributes(params);

                            LayoutInflater fac = LayoutInflater.from(context);
                            View pop_window = fac.inflate(R.layout.pop_update_layout, null);
                            dialog.setCanceledOnTouchOutside(false);

                            dialog.setContentView(pop_window);
                            try {
                                TextView tv_version = (TextView) pop_window.findViewById(R.id.tv_version);
                                tv_version.setText(context.getString(R.string.new_version, jsonObject.getString("versionName")));
                                TextView tv_content = (TextView) pop_window.findViewById(R.id.tv_content);
                                tv_content.setText(jsonObject.getString("msg"));
                                ImageView op_cancel = (ImageView) pop_window.findViewById(R.id.btn_close);
                                op_cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                TextView op_do = (TextView) pop_window.findViewById(R.id.btn_do);
                                op_do.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        installApkByURL(context, apkUrl);
                                        dialog.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
//                            设置dailog宽高
                            DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
                            // The size is the screen minus fixed margins; on a 1080x1920 screen
                            // this asks for 960 wide by 1520 tall.
                            params.height = dm.heightPixels - 400;
                            params.width = dm.widthPixels - 120;
                            dialog.show();
                        } else {
                            // With updateHint false, a "no update" reply stays silent, which suits
                            // a background check; true shows the server's msg.
                            if (updateHint) {
                                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.str_error_operate), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Network failures are only printed, so the user sees nothing.
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * Shared by every download: the cancel button and I/O errors set it, the read loop checks it
     * after each chunk, and doInBackground resets it to false before returning.
     */
    private static boolean interceptFlag = false;

    /**
     * Starts the download before the progress dialog is built and shown. The task writes progress
     * into the ProgressBar inside this same inflated view.
     */
    public static void installApkByURL(final Context context, final String apkUrl) {
        LayoutInflater fac = LayoutInflater.from(context);
        View view = fac.inflate(R.layout.dialog_progress, null);
        final Dialog dialogDownload = new Dialog(context, R.style.dialog_none_login);
        final DownloadAPKAsyncTask downAsyncTask = new DownloadAPKAsyncTask(dialogDownload, view, apkUrl);
        downAsyncTask.execute();

        Window win = dialogDownload.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setGravity(Gravity.CENTER);
        win.setAttributes(params);

        dialogDownload.setCanceledOnTouchOutside(false);

        dialogDownload.setContentView(view);
        dialogDownload.show();

        view.findViewById(R.id.none_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag makes the read loop stop after its current chunk. cancel(true)
                // also marks the task cancelled, so AsyncTask calls onCancelled instead of
                // onPostExecute and no install is started.
                interceptFlag = true;
                dialogDownload.dismiss();
                downAsyncTask.cancel(true);
            }
        });

    }

    /**
     * 安装Apk
     */
    private static void installApk(View view, String apkFile) {
        File installFile = new File(apkFile);
        if (installFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + installFile.toString()), "application/vnd.android.package-archive");
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. For example, base
     * "/sdcard/dl" and target "/sdcard/dl/../x.apk" become "/sdcard/x.apk", which fails. The
     * trailing separator stops a sibling such as "/sdcard/dl2" from matching.
     */
    private static boolean isInsideBase(String base, File target) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Downloads one APK off the UI thread and returns 0 when it finished normally or 1 when it was
     * cancelled or failed. onPostExecute installs only on 0.
     */
    static class DownloadAPKAsyncTask extends AsyncTask<Void, Integer, Integer> {
        private Dialog dialogDown;
        private ProgressBar progressBar;
        private View view;
        private String apkUrl = "";
        private String apkFile = "";

        private DownloadAPKAsyncTask(Dialog dialogDownload, View view, String apkUrl) {
            this.dialogDown = dialogDownload;
            this.apkUrl = apkUrl;
            this.view = view;
            this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        }


        @Override
        protected Integer doInBackground(Void... params) {

            try {
                URL url = new URL(apkUrl);
                System.out.println("apkUrl=====" + apkUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength gives -1 when the server sends no length.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                int progress;
                int count = 0;
                byte buf[] = new byte[1024];

                // The local path mirrors the URL: the resourceDownloadUrl prefix is stripped and
                // the rest is appended to savePath, so resourceDownloadUrl + "apps/x.apk" becomes
                // savePath + "apps/x.apk".
                String pathName = ParameterUtil.savePath + apkUrl.replace(ParameterUtil.resourceDownloadUrl, "");
                // A path that escapes savePath throws an IOException; the catch below sets
                // interceptFlag, so the result is 1 and nothing is installed.
                if (!isInsideBase(ParameterUtil.savePath, new File(pathName))) {
                    is.close();
                    throw new IOException("Invalid file path: " + pathName);
                }

                // Creates the parent directory, taken as everything before the last "/", before
                // the file is opened.
                File file = new File(pathName.substring(0, pathName.lastIndexOf("/")));
                if (!file.exists()) {
                    file.mkdirs();
                }
                apkFile = pathName;
                File ApkFile = new File(apkFile);

                FileOutputStream fos = new FileOutputStream(ApkFile);

                // Runs until end of stream or until interceptFlag is set.
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Percentage of bytes read so far: 512 KiB of a 2 MiB file gives 25. count is
                    // updated before the end check, so the final -1 read is added, but that pass
                    // breaks before publishing.
                    progress = (int) (((float) count / length) * 100);
                    if (numread <= 0) {
                        break;
                    }
                    fos.write(buf, 0, numread);
                    publishProgress(progress);
                } while (!interceptFlag);

                fos.close();
                is.close();

            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                interceptFlag = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                interceptFlag = true;
            }
            // a cancelled or failed download is not installed, and the flag is reset for the next one
            if (interceptFlag) {
                interceptFlag = false;
                return 1;
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the latest percentage from publishProgress.
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            dialogDown.dismiss();
            // The dialog closes either way; only a normal finish (0) goes on to the installer.
            if (result != 1) {
                installApk(view, apkFile);
            }
        }
    }

    private static String convertParam(String param) {
        SharedPreferences sp = DBContextApplication.getDBcApplication().
                getSharedPreferences(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, Context.MODE_PRIVATE);
        if (param.contains("@"))
            return sp.getString(param.replace("@", ""), "");
        else
            return param;
    }

    /**
     * Chooses a viewer by testing AttachType against the FileType arrays in order: video, audio,
     * image, office. A type found in none of them does nothing.
     */
    public static void previewFile(Map<String, String> mMap, Context context) {
        String attachType = mMap.get("AttachType");
        // video 视频
        if (Arrays.asList(FileType.videoFile).contains(attachType)) {
            String url = ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL");
            String title = mMap.get("AttachName");
            VideoActivity.intentTo(context, url, title);
        }
        // audio 音频
        else if (Arrays.asList(FileType.audioFile).contains(attachType)) {
            String audioUri;
            // A URL containing "/storage" is used as a local path unchanged; anything else is
            // treated as relative to resourceDownloadUrl.
            if (mMap.get("AttachURL").contains("/storage")) {
                audioUri = mMap.get("AttachURL");
            } else {
                audioUri = ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL");
            }

            final Dialog audioDialog = new Dialog(context, R.style.dialog_translucent);
            Window window = audioDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 0.92f;
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setAttributes(params);

            LayoutInflater fac = LayoutInflater.from(context);
            View pop_window = fac.inflate(R.layout.dialog_audio_play, null);
            audioDialog.setCanceledOnTouchOutside(true);
            // Back or an outside touch cancels the dialog, which stops and releases the shared
            // player created by AudioPlayClass.
            audioDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    audioPlayer.stop();
                    audioPlayer.release();
                }
            });
            audioDialog.setContentView(pop_window);
            // Constructing it binds the buttons, creates audioPlayer and starts asynchronous
            // preparation; the instance is not kept, because the view's listeners hold it.
            new AudioPlayClass(pop_window, audioUri);
//                            设置dailog宽高
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Width is the screen width minus 30 px, and height wraps the content.
            params.width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels - 30;
            audioDialog.show();
        }
        // image 图片
        else if (Arrays.asList(FileType.picFile).contains(attachType)) {
            List<Map<String, String>> imgList = new ArrayList<>();
            String pre_url, full_url;

            if (mMap.get("AttachURL").contains("/storage")) {
                pre_url = mMap.get("AttachURL");
                full_url = mMap.get("AttachURL");
            } else {
                pre_url = ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL");
                // Swaps every "/s/" for "/o/" to get the full-size image, so ".../s/a.jpg" becomes
                // ".../o/a.jpg"; local files use one path for both.
                full_url = pre_url.replace("/s/", "/o/");
            }

            Map<String, String> map = new HashMap<>();
            map.put("attachID", mMap.get("AttachID"));
            map.put("preview_url", pre_url);
            map.put("full_url", full_url);
            imgList.add(map);

            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.putExtra("index", 0);
            // The viewer receives a one-element list and starts at index 0; the cast works because
            // ArrayList and HashMap are Serializable.
            intent.putExtra("listData", (Serializable) imgList);
            context.startActivity(intent);
        }
        //office文件
        else if (Arrays.asList(FileType.officeFile).contains(attachType)) {
            Intent intent = new Intent(context, HtmlViewerActivity.class);
            intent.putExtra("title", mMap.get("AttachName"));
            // Office files open as a web page: AttachURL is appended as the fileURL query value of
            // the service's FilePreview address.
            String url = ParameterUtil.webServiceUrl + "file/FilePreview";
            url += "?fileURL=" + mMap.get("AttachURL");
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Dispatches on AppType: 0 opens an HTML page, 1 opens or installs a package, 2 opens a native
     * screen. Other numbers do nothing, and a non-numeric value throws NumberFormatException.
     */
    public static void openApp(Map<String, String> mMap, Context context) {
        Intent intent = null;
        switch (Integer.parseInt(mMap.get("AppType"))) {
//            Html应用打开
            case 0:
                intent = new Intent(context, HtmlViewerActivity.class);
                intent.putExtra("title", mMap.get("DisplayName"));
                // The separator depends on whether a query already exists, and each pair ends with
                // "&". For example, Android_URL "/p" with [{Key:a, Value:1}] gives "/p?a=1&". If
                // Android_Key is not a JSON array, only the separator is appended.
                String params = mMap.get("Android_URL").contains("?") ? "&" : "?";
                try {
                    JSONArray ja = new JSONArray(mMap.get("Android_Key"));
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        params += jo.get("Key") + "=" +
                                convertParam(jo.get("Value").toString()) + "&";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                intent.putExtra("url", mMap.get("Android_URL") + params);
                context.startActivity(intent);
                break;
//            安装包应用
            case 1:
                PackageManager pm = context.getPackageManager();
                // Here Android_Key holds a package name rather than the JSON pair array used by
                // the other cases.
                intent = pm.getLaunchIntentForPackage(mMap.get("Android_Key"));
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    boolean curIsWifi = false;
                    SharedPreferences sp = DBContextApplication.getDBcApplication().
                            getSharedPreferences(ParameterUtil.SYS_SETTING_XML, Context.MODE_PRIVATE);
                    // A wifiSet of "1" counts as Wi-Fi without checking the network; otherwise the
                    // active network type decides.
                    if ("1".equals(sp.getString("wifiSet", "0"))) {
                        curIsWifi = true;
                    } else {
                        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = connectMgr.getActiveNetworkInfo();
                        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                            curIsWifi = true;
                        }
                    }
                    if (curIsWifi) {
                        // substring(1) drops the first character, so "/apps/x.apk" becomes
                        // "apps/x.apk" before the download prefix is added.
                        String appURL = ParameterUtil.resourceDownloadUrl + mMap.get("Android_URL").substring(1);
                        installApkByURL(context, appURL);
                    } else
                        Toast.makeText(context, context.getString(R.string.str_wifi_set), Toast.LENGTH_SHORT).show();
                }
                break;
//            原声代码应用
            case 2:
                // Maps AppCode to a native screen; "folder" also passes the folder's ID and name
                // so AppListActivity can list its contents.
                if ("folder".equals(mMap.get("AppCode"))) {
                    intent = new Intent(context, AppListActivity.class);
                    intent.putExtra("folderID", mMap.get("AppID"));
                    intent.putExtra("folderName", mMap.get("AppName"));
                } else if ("message".equals(mMap.get("AppCode")))
                    intent = new Intent(context, MessageActivity.class);
                else if ("docs".equals(mMap.get("AppCode")))
                    intent = new Intent(context, DocListActivity.class);
                else if ("coor".equals(mMap.get("AppCode")))
                    intent = new Intent(context, CoorListActivity.class);
                else if ("sign".equals(mMap.get("AppCode")))
                    intent = new Intent(context, SignMainActivity.class);
                else if ("course".equals(mMap.get("AppCode")))
                    intent = new Intent(context, CourseListActivity.class);
                else if ("activity".equals(mMap.get("AppCode")))
                    intent = new Intent(context, ActivityListActivity.class);
                else if ("docs".equals(mMap.get("AppCode")))
                    intent = new Intent(context, DocListActivity.class);
                else if ("schedule".equals(mMap.get("AppCode")))
                    intent = new Intent(context, ScheduleMainActivity.class);
                else if ("pay".equals(mMap.get("AppCode")))
                    intent = new Intent(context, PayGroupActivity.class);
                else {
                    // a native app this version does not have
                    Toast.makeText(context, context.getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                    // Leaves the switch without starting any activity.
                    break;
                }
                // Each Key/Value pair in Android_Key becomes a string extra after convertParam,
                // and a parse error skips the remaining pairs.
                try {
                    JSONArray ja = new JSONArray(mMap.get("Android_Key"));
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        intent.putExtra(jo.get("Key").toString(), convertParam(jo.get("Value").toString()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Only one player is referenced at a time: each AudioPlayClass replaces it, and the dialog's
     * cancel listener releases whichever one is current.
     */
    private static MediaPlayer audioPlayer;

    /**
     * Drives the play and pause buttons of the audio dialog, showing only one of them at a time
     * and keeping the tip text in step with the player state.
     */
    static class AudioPlayClass implements View.OnClickListener {
        private TextView tv_audio_tip;
        private Button btn_play;
        private Button btn_pause;
        private String audioUri;
        private View view;

        public AudioPlayClass(View view, String audioUri) {
            this.view = view;
            this.audioUri = audioUri;

            tv_audio_tip = (TextView) view.findViewById(R.id.tv_audio_tip);
            btn_play = (Button) view.findViewById(R.id.btn_play);
            btn_play.setOnClickListener(this);
            btn_pause = (Button) view.findViewById(R.id.btn_pause);
            btn_pause.setOnClickListener(this);
            initializeAudio();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                    audioPlayer.start();
                    tv_audio_tip.setText(view.getContext().getString(R.string.audio_play_pause_tips));
                    btn_pause.setVisibility(View.VISIBLE);
                    btn_play.setVisibility(View.GONE);
                    break;
                case R.id.btn_pause:
                    audioPlayer.pause();
                    tv_audio_tip.setText(view.getContext().getString(R.string.audio_play_start_tips));
                    btn_pause.setVisibility(View.GONE);
                    btn_play.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        private void initializeAudio() {
            audioPlayer = new MediaPlayer();
            // When playback ends, the UI returns to the play state, matching what the pause button
            // does.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    tv_audio_tip.setText(view.getContext().getString(R.string.audio_play_start_tips));
                    btn_pause.setVisibility(View.GONE);
                    btn_play.setVisibility(View.VISIBLE);
                }
            });
            try {
                // The application context is used for the data source, so playback does not depend
                // on the dialog's context; the string is either a remote URL or a local path.
                audioPlayer.setDataSource(DBContextApplication.getContext(), Uri.parse(audioUri));
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Playback starts on its own once asynchronous preparation completes,
                        // without a tap on play.
                        audioPlayer.start();
                    }
                });
                audioPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
