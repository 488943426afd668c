/*
 * Extracts two zip archives bundled as assets the first time the app launches, one into the app's
 * data directory and one onto external storage, then hands off to the game activity. onCreateTH
 * first checks whether either archive is bundled and whether a stored boolean flag says extraction
 * already finished; in either case it starts the game at once. Otherwise it shows a non-cancelable
 * progress dialog and runs ccplaydata on a background thread, which posts an empty message to
 * mHandler when it returns. The handler, running on the main thread, stores the flag unless the
 * failed field was set, then starts the game and finishes this activity.
 */
package com.beldevo.farmest.j9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.beldevo.farmest.UnityPlayerNativeActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.thdl.THAdsManager;

public class StartActivity extends Activity {

    /**
     * The SharedPreferences file and key that hold the finished-extraction flag; onCreateTH reads
     * them and mHandler writes them.
     */
    private String fileName = "ccdata";  //xml存储文件名
    private String key = "state"; //xml key
    private String noticeTitle = "游戏提示";
    private String noticeMsg = "第一次进入需要解压数据，请稍后...";
    private ProgressDialog progressDialog;
    private boolean done = false;
    /**
     * Set on the worker thread in copyfile and read in mHandler after the message arrives. It
     * starts false for each activity instance, so a failure only keeps the flag unset for that
     * launch.
     */
    private boolean failed = false;

    /**
     * Tokens that getPath swaps for real directories; any path built from them must pass through
     * getPath before use.
     */
    private String dataDirPlaceholder = "$$Da";
    private String sdPlaceholder = "$$Sd";
    private String packPlaceholder = "$$pack";

    private String assetsData = "data.cfbe";
    private String assetsObb = "obb.cfbe";

    /**
     * Runs on the background thread. Each path ends with a slash because copyfile joins it to
     * entry names by plain concatenation, e.g. "$$Da/$$pack/" becomes "/data/data/<package>/".
     */
    final void ccplaydata() {
        String dataPath = dataDirPlaceholder + "/" + packPlaceholder + "/";
        copyfile(dataPath, assetsData);

        String obbPath = sdPlaceholder + "/";
        copyfile(obbPath, assetsObb);
    }

    /**
     * Entries whose target already exists are skipped, so a retried run resumes where it stopped
     * and never overwrites files already on disk.
     */
    private void copyfile(String filePath, String fileName) {
        //1,找到源文件
        AssetManager am = getAssets();
        //2,文件拷贝
        //2.1解析目标路径
        String path = getPath(filePath);
        //2.2,如果目标目录文件夹不存在创建文件夹
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            //3,加载源文件
            InputStream inputStream = am.open(fileName);
            ZipInputStream zipIn = new ZipInputStream(inputStream);
            try {
                ZipEntry entry;
                //5,循环读取输入文件
                while ((entry = zipIn.getNextEntry()) != null) {
                    File desfile = new File(path + entry.getName());
                    //如果文件存在,跳过
                    if (desfile.exists()) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        desfile.mkdirs();
                    } else {
                        // The buffer length also sets the output stream's buffer size, 2048 bytes.
                        byte buffer[] = new byte[2048];
                        //输出文件的父目录是否存在,如果不存在则创建
                        File fileParent = new File(desfile.getParent());
                        if (!fileParent.exists()) {
                            fileParent.mkdirs();
                        }
                        //写入输出文件
                        BufferedOutputStream buffout = new BufferedOutputStream(new FileOutputStream(desfile), buffer.length);
                        try {
                            int readedBytes;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this loop copies exactly one entry.
                            while ((readedBytes = zipIn.read(buffer, 0, buffer.length)) != -1) {
                                buffout.write(buffer, 0, readedBytes);
                            }

                            buffout.flush();
                        } catch (IOException e) {
                            // A partly written file would be skipped as existing when a later launch retries.
                            desfile.delete();
                            throw e;
                        } finally {
                            // Runs after a failure as well, so the file handle is released before
                            // the outer catch.
                            buffout.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Extraction broke partway: the flag is not stored, so the next launch retries.
                failed = true;
                e.printStackTrace();
            } finally {
                zipIn.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishing this activity means Back from the game does not return to it.
     */
    private void startWelcome() {
        startActivity(new Intent(StartActivity.this, UnityPlayerNativeActivity.class));
        StartActivity.this.finish();
    }

    /**
     * Built during construction on the main thread, so handleMessage runs on the UI thread. The
     * message content is ignored; its arrival only signals that ccplaydata returned.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The flag is written only when extraction worked; an archive that is not bundled
            // does not count as a failure.
            if (!failed) {
                SharedPreferences prefs = getSharedPreferences(fileName, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, true);
                editor.commit();
            }
            startWelcome();
        }
    };

    /**
     * Each token is replaced wherever it occurs, so "$$Sd/" becomes the external storage path
     * followed by a slash.
     */
    public String getPath(String rawPath) {

        return rawPath.replace(dataDirPlaceholder, "/data/data")
                .replace(sdPlaceholder, Environment.getExternalStorageDirectory().toString())
                .replace(packPlaceholder, getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreateTH(savedInstanceState);
        THAdsManager.a(this);
    }

    public void onCreateTH(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true if listing the assets throws, so an IO error leads to the flag check instead
        // of skipping it.
        boolean needCheck = true;
        try {
            List<String> names = Arrays.asList(getAssets().list(""));
            // Extraction is skipped only when neither archive is bundled.
            if (!names.contains(assetsData) && !names.contains(assetsObb)) {
                needCheck = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (needCheck) {
            // Mode 0 is private mode.
            SharedPreferences pareferences = getSharedPreferences(fileName, 0);
            done = pareferences.getBoolean(key, false);
            if (done) { //从.xml文件中读取状态值，判断是否解压数据到文件
                startWelcome();
            } else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgress(0);
                progressDialog.setProgress(1);
                progressDialog.setTitle(noticeTitle);
                progressDialog.setMessage(noticeMsg);
                progressDialog.setCancelable(false);// false: 表示加载框不可以被取消
                progressDialog.show();
                // Extraction runs off the main thread so the dialog keeps drawing. The dialog is
                // not dismissed here but in onDestroy, after startWelcome finishes the activity.
                new Thread() {
                    public void run() {
                        super.run();
                        ccplaydata();//解压数据
                        Message msg = new Message();
                        mHandler.sendMessage(msg);
                    }
                }.start();
            }
        } else {
            startWelcome();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog when the activity goes away keeps its window from outliving the
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        THAdsManager.b("reward");
    }

}
