/*
 * Application object for the whole process, created before any screen. At startup it publishes
 * itself in a static field and deletes the app's own export folder with the files directly inside
 * it. It then sets up the Universal Image Loader with a memory cache and an unbounded disc cache.
 * It also holds app-wide values that screens set and read: the main event id, the design colors
 * and the app title.
 */
package com.calledor.wgc2022.atv;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MainApplication extends Application {

    private int mainEventId;

    public static MainApplication application;

    private static File cacheDir;
    public int contact_module_id = 0;
    private static String design_maincolor = "";
    private static String design_subcolor = "";
    private static String app_name = "";

    @Override
    public void onCreate() {

        // Assigned before super.onCreate so the static handle is already set when anything else
        // starts running.
        application = this;
        super.onCreate();

        // Before API 30 the folder lives in shared external storage, named after the package. From
        // API 30 (R) on it moves under the app-specific pictures directory.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + getPackageName() + "/";

        // 앱 전용 폴더와 그 안의 파일 삭제
        File folder = new File(path);
        // Only direct children are deleted, and each result is ignored. If a subfolder inside is
        // not empty, folder.delete fails and the folder remains.
        if (folder.exists()) {
            String[] flist = folder.list();
            for (String s : flist) {
                File f = new File(path + s);
                f.delete();
            }
            folder.delete();
        }
        Log.i("MainApp application path", path);

        // UNIVERSAL IMAGE LOADER SETUP
        initImageLoader(getApplicationContext());
    }

    /**
     * Static, and it rewrites the static cacheDir, picking the storage root by API level just as
     * onCreate does. It must run before any ImageLoader call, which is why onCreate calls it.
     */
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.

        // UNIVERSAL IMAGE LOADER SETUP
        cacheDir = new File(Environment.getExternalStorageDirectory(), "UniversalImageLoader/Cache");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            cacheDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "UniversalImageLoader/Cache");

        // Threads run at priority 3 (NORM_PRIORITY 5 minus 2). LIFO loads the most recently
        // requested images first, and only one decoded size per image is kept in memory. The
        // memory cache is capped at 2000000 bytes and evicts the least used images first, while
        // disc files are named by the MD5 of the image URI with no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .memoryCache(new UsingFreqLimitedMemoryCache(2000000))
                .discCache(new UnlimitedDiscCache(cacheDir))
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    public static class Extra {
        public static final String IMAGES = "com.calledor.wgc2022.IMAGES";
        public static final String IMAGE_POSITION = "com.calledor.wgc2022.IMAGE_POSITION";
    }

    /**
     * @return return mainEventId
     */
    public int getMainEventId() {
        return mainEventId;
    }

    /**
     * @param mainEventId set mainEventId
     */
    public void setMainEventId(int mainEventId) {
        this.mainEventId = mainEventId;
    }

    /**
     * Colors and title are stored in static fields, so every instance shares them. They last only
     * for the life of the process and are empty strings until set.
     */
    public void setMainColor(String color){
        MainApplication.design_maincolor = color;
    }

    public void setSubColor(String color){
        MainApplication.design_subcolor = color;
    }

    /**
     * Reads the static field through this; the value is the same whichever instance is asked.
     */
    public String getMainColor(){
        return this.design_maincolor;
    }

    public String getSubColor(){
        return this.design_subcolor;
    }
    public void setAppTitle(String title){
        this.app_name = title;
    }
    public String getAppTitle(){
        return this.app_name;
    }

}
