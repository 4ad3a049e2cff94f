/*
 * Sets up process-wide services once, when the app process starts. It puts a crash handler in
 * front of the previous default handler and installs leak detection. It saves the instance and
 * application context in static fields and configures the shared image loader with size-capped
 * memory and disk caches. It then registers a screen on/off receiver, builds the cache manager,
 * starts the file downloader and, when enabled, push registration, feedback and the socket
 * sender's context. Code elsewhere reaches these through the static getters, which return null
 * until onCreate has run.
 */
package com.evletix.italk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.leakcanary.LeakCanary;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.CrashHandler;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.receiver.ScreenReceiver;
import com.evletix.italk.socket.SocketPacketParser;
import com.evletix.italk.socket.SocketSender;
import com.evletix.player.decoder.MusicDecoder;
import com.elnolin.italk.R;

import java.io.File;

public class FWApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null to anything that runs before the
     * application is created.
     */
    private static FWApplication instance;
    private static Looper mainLooper = null;
    private static Context appContext = null;

    private CacheManager cacheManager;

    private boolean ready = true;

    public static FWApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Creates the manager on first use and calls init on it. onCreate also goes through the same
     * null check, so every caller gets one shared instance. It builds from appContext, which is
     * set only in onCreate.
     */
    public final CacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager(appContext);
            cacheManager.init();
        }
        return cacheManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so MultiDex is installed before any class in a
        // secondary dex file is loaded.
        super.attachBaseContext(base);
//        加载Dex文件
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //注册错误日志捕获服务
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.context = this;
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        LeakCanary.install(this);

        // These static fields back the static getters, so they must be set before any code that
        // calls getInstance or getAppContext.
        instance = this;
        mainLooper = this.getMainLooper();
        appContext = getApplicationContext();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
        // 5*1024*1024 = 5,242,880 bytes, the same cap as the disk cache's 5242880L below.
        LruMemoryCache memoryCache = new LruMemoryCache(5*1024*1024);
        config.memoryCache(memoryCache);
        Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(fileNameGenerator);
        config.diskCacheFileCount(100);
        // With LIFO, the most recently requested image loads first, which favours rows the user
        // has just scrolled to.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
        File cacheDir = new File(UriUtils.getBasePath() + "image");
        try {
            // The arguments are the cache dir, no reserve dir, MD5 file names, a 5 MB size cap and
            // at most 100 files. If the constructor throws, the fallback uses the same directory
            // with no size or count limit.
            config.diskCache(new LruDiskCache(cacheDir, null, fileNameGenerator, 5242880L, 100));
        } catch (Exception e) {
            config.diskCache(new UnlimitedDiskCache(cacheDir));
        }
        if (AppConfig.isDebug()) {
            config.writeDebugLogs();
        }

        ImageLoader.getInstance().init(config.build());
        MusicDecoder.debug = AppConfig.mediaDebug;
        // Registered on the application context for SCREEN_ON and SCREEN_OFF. It is released in
        // onTerminate.
        screenReceiver = new ScreenReceiver();
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("android.intent.action.SCREEN_ON");
        intent_filter.addAction("android.intent.action.SCREEN_OFF");
        appContext.registerReceiver(screenReceiver, intent_filter);

        // Guards against replacing a manager that getCacheManager may already have created.
        if (cacheManager == null) {
            cacheManager = new CacheManager(appContext);
            cacheManager.init();
        }

        FileDownloader.init(appContext);

        if (AppConfig.pushEnabled) {
            PushAgent umengPush = PushAgent.getInstance(this);
            umengPush.setDebugMode(false);
            umengPush.register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    Log.e("umeng", "umengPush.onSuccess, deviceToken="+deviceToken);
                }

                @Override
                public void onFailure(String s, String s1) {
                    Log.e("umeng", "umengPush.onFailure, s=" + s + ", s1=" + s1);
                }
            });
        }
        getResources().getDrawable(R.drawable.yw_1222);
        FeedbackAPI.init(this, "YOUR_FEEDBACK_APP_KEY");

        SocketSender.setContext(getApplicationContext());
        SocketPacketParser.initUiHandler();
    }

    private ScreenReceiver screenReceiver;

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (screenReceiver != null) {
            appContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }
}
