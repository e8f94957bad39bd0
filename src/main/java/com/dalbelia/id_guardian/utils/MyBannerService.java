/*
 * Runs a one-shot banner refresh in a started service. onStartCommand goes to the foreground on
 * API 26 and later, then starts requestBannerTone, which POSTs format=json on a worker thread and
 * writes the raw reply under flutter.banner_list. It collects the picture paths from the reply's
 * data array, prunes the local banner folder with judgeBannerPic, and passes each file name to
 * requestBannerPic. That method finds the file already cached or downloads it on another thread,
 * and either way writes the folder path under flutter.banner_path. The threads share that folder
 * under the app's external files dir and the preferences file behind the helper.
 */
package com.dalbelia.id_guardian.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background service SplashActivity starts: it refreshes the banner list and the banner
 * picture cache that the Flutter home screen reads.
 */
public class MyBannerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService (API 26+), the service must go to the foreground at
        // once, which needs a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder below uses the same id "banner", so the notification lands in this
            // channel; re-creating a channel that already exists with the same values does
            // nothing.
            NotificationChannel channel = new NotificationChannel("banner", "Banner", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            startForeground(1, new Notification.Builder(this, "banner")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("正在更新广告图片").build());
        }
        // The work runs on its own thread, so this call returns at once and onStartCommand does
        // not block the main thread.
        requestBannerTone();
        // If the process is killed, the system does not restart the service; the next refresh
        // waits for the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * A service has no runOnUiThread: the runnable is posted to the main thread.
     */
    private void runOnUiThread(Runnable action) {
        // A new Handler on the main looper is made per call; runnables posted this way run later
        // on the main thread, in the order they were posted.
        new Handler(Looper.getMainLooper()).post(action);
    }

    private void requestBannerTone(){

        // The Flutter shared_preferences plugin on Android reads this file and prefixes its keys
        // with "flutter.", so the keys written below appear on the Dart side without that prefix.
        final SharedPreferencesUtils helper = new SharedPreferencesUtils(getApplicationContext(), "FlutterSharedPreferences");


        // Android does not allow network access on the main thread, so the POST and the parsing
        // run here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url;
                try {
                    url = new URL("http://www.bannerhost.example/" + "mobile/getbanners.do");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connecting is limited to 5000 ms; a timeout or refused connection ends in
                    // the IOException catch below.
                    conn.setConnectTimeout(5000);
                    // Needed before getOutputStream, so the request can carry a form body.
                    conn.setDoOutput(true);

                    conn.setRequestMethod("POST");
                    // 获取URLConnection对象对应的输出流
                    OutputStream out=conn.getOutputStream();
                    if (out != null) {
                        // 创建dataOutputStream对象
                        DataOutputStream dos=new DataOutputStream(out);
                        // 定义两个变量
                        String sourceStr="";
                        // Holds the whole reply text; it stays "" when the body has no lines.
                        String result="";
                        // 设置请求参数
                        StringBuilder content = new StringBuilder();
                        // With one entry, the loop below builds the body "format=json&", trailing
                        // ampersand included.
                        Map<String,String> map=new HashMap<>();
                        map.put("format","json");

                        Set<String> keySet = map.keySet();
                        for (String key : keySet) {
                            // 将参数遍历组装到content中
                            content.append(key+"="+ URLEncoder.encode(map.get(key),"UTF-8")+"&");
                        }


                        // 提取参数
                        sourceStr=content.toString();
                        // 将参数输出到连接
                        dos.writeBytes(sourceStr);
                        // 输出完成后刷新并关闭流
                        dos.flush();
                        // Closing ends the request body; getInputStream then reads the reply and
                        // throws an IOException for an error status, which is caught below.
                        dos.close(); // 重要且易忽略步骤 (关闭资源，释放内存)

                        InputStream inptStrm = conn.getInputStream();
                        InputStreamReader inr = new InputStreamReader(inptStrm, "UTF-8");
                        BufferedReader inds = new BufferedReader(inr);

                        StringBuilder rslt = new StringBuilder();
                        // readLine drops line breaks, so a reply spread over several lines is
                        // joined with no separator before parsing.
                        while(true){
                            //循环从流中读取
                            String lines = inds.readLine();
                            if (lines == null){
                                break;
                            }
                            rslt.append(lines);
                            result = rslt.toString();
                        }
                        Log.i("Test--","resylll=="+result);


                        // The raw reply is written before parsing, so banner_list is replaced even
                        // when the text below fails to parse as JSON.
                        helper.putValues(new SharedPreferencesUtils.ContentValue("flutter.banner_list", result));



                        try {
                            // The expected shape is an object whose "data" is an array of strings;
                            // a missing or non-array "data" throws JSONException, which is only
                            // logged, and no picture work follows.
                            JSONObject json = new JSONObject(result);

                            JSONArray jsonArray = json.getJSONArray("data");

                            String fileName = "";

                            List<String> bannerPicNameList = new ArrayList();
                            String baseUrl = "";
                            // Logging pass only; the real selection is the next loop.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Log.i("Test--","resy222=="+jsonArray.getString(i).toString());
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                String s1 = jsonArray.getString(i);
                                // Only entries ending in jpg or png, all lower or all upper case,
                                // count as pictures. For "upload/banner/a.png", baseUrl becomes
                                // the host plus "upload/banner/" and the name "a.png" is added.
                                if (s1.endsWith("jpg") || s1.endsWith("png") || s1.endsWith("JPG") || s1.endsWith("PNG")) {
                                    // baseUrl is overwritten on each match, so every download
                                    // below uses the folder of the last picture entry.
                                    baseUrl = "http://www.bannerhost.example/" + s1.substring(0, s1.lastIndexOf("/") + 1);
                                    bannerPicNameList.add(s1.substring(s1.lastIndexOf("/") + 1, s1.length()));
                                }
                            }
                            //判断本地
                            judgeBannerPic(bannerPicNameList);

                            // This runs after judgeBannerPic, so any pruning of the folder happens
                            // before the existence checks in requestBannerPic.
                            for (int i = 0; i < bannerPicNameList.size(); i++) {
                                if (bannerPicNameList.get(i) == "" || bannerPicNameList.get(i) == null) {
                                    continue;
                                }
                                fileName = bannerPicNameList.get(i);
                                // Each call either returns at once for a cached file or starts its
                                // own download thread.
                                requestBannerPic(baseUrl, fileName, helper);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }else{
                        Log.i("Test--","could not Connect IMAGE file1");
                    }

                } catch (MalformedURLException e1) {

                    e1.printStackTrace();
                    Log.i("Test--","could not Connect IMAGE file2",e1);
                } catch (IOException e1) {

                    e1.printStackTrace();
                    Log.i("Test--","could not Connect IMAGE file3",e1);
                } catch (Exception e) {
                    // Any other failure, such as a JSON value of the wrong type, ends the refresh
                    // with a log line; banner_list may already have been written by then.
                    Log.i("Test--","could not Connect IMAGE file4",e);
                }
            }
        }).start();

    }


    /**
     * Rules for the cache folder: if it is absent, it is created. If it holds more than 30
     * entries, all are deleted. Otherwise, all are deleted only when none matches a current name.
     * For example, with a.jpg and b.jpg on disk, the list [c.jpg] gives count 0 and both go, while
     * [a.jpg, c.jpg] gives count 1 and both stay.
     */
    private void judgeBannerPic(List<String> bannerPicList){
        // getExternalFilesDir creates the app's own folder if needed, so mkdir only has to make
        // the banner subfolder.
        String currentPath = getExternalFilesDir(null).getPath() + "/banner/";
        File currentFile = new File(currentPath);
        if (!currentFile.exists()) {
            //不存在新建文件
            currentFile.mkdir();
        }else {
            int count = 0;
            File[] files = currentFile.listFiles();   //文件数量
            // With 31 files, everything goes regardless of the list, and every current picture is
            // then downloaded again.
            if (files.length > 30){
                //大于30个，全部删除
                for (File file : files) {
                    file.delete();
                }
            }else{
                //判断当前远程图片是否都存在本地
                for (int j = 0; j < bannerPicList.size(); j++) {
                    // Only zero versus non-zero matters, so a name listed twice or matching once
                    // makes no difference.
                    for (File file : files) {
                        if (file.getName().equals(bannerPicList.get(j))){
                            count++;
                        }
                    }
                }

                if (count == 0){
                    //删除以前图片
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * 请求远程广告图片
     */
    private void requestBannerPic(final String baseUrl, final String fileName, SharedPreferencesUtils helper){
        // The same folder judgeBannerPic prunes; a file's presence there by name is the whole
        // cache test.
        String cacheDir = getExternalFilesDir(null).getPath() + "/banner/";
        String filePath = cacheDir + fileName;
        File cacheFile = new File(cacheDir);

        if (!cacheFile.exists()) {
            //不存在新建文件
            cacheFile.mkdir();
        }

        File file = new File(filePath);
        // The path stored is the folder, not the file, and here it is written on the calling
        // worker thread, while the download branch writes it on the main thread.
        if (file.exists()){
            helper.putValues(new SharedPreferencesUtils.ContentValue("flutter.banner_path", cacheDir));
            return;
        }else {
            Runnable download_task = new Runnable() {
                public void run() {
                    try {
                        URL myURL = new URL(baseUrl + fileName);
                        HttpURLConnection conn = (HttpURLConnection)myURL.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        // 必须连接上网站,才能获得流
                        conn.connect();

                        // Only a 200 status saves a file; any other code just logs on the main
                        // thread.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            //获取http连接的输入流,将会获得网络上的图片
                            InputStream is = conn.getInputStream();
                            //使用BitmapFactory类的方法decodeStream(),传进去一个输入流,将会获得图片
                            Bitmap bm = BitmapFactory.decodeStream(is);

                            //保存到本地缓存目录
                            File file = new File(cacheDir, fileName);
                            FileOutputStream fos = new FileOutputStream(file);
                            // The picture is re-encoded as JPEG at quality 100 whatever its name's
                            // extension, so a .png name holds JPEG bytes. A stream that doesn't
                            // decode gives a null bitmap, and the failing compress call lands in
                            // the catch below, which only logs.
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();

                            // banner_path is published only after this file has been written and
                            // closed.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    helper.putValues(new SharedPreferencesUtils.ContentValue("flutter.banner_path", cacheDir));
                                }
                            });


                        }else{
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    Log.i("Test--","could not download and save IMAGE file5");
                                }
                            });

                        }
                    } catch (Exception ex) {
                        Log.i("Test--","could not download and save IMAGE file6",ex);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            };
            // One thread per missing picture, so downloads run in parallel, and each success
            // writes the same folder path.
            new Thread(download_task).start();
        }

    }
}
