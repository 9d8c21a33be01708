/*
 * Saves bitmaps as PNG files under external storage and reads them back as BitmapDrawables. Every
 * path is SD_CARD + "/" + cate + "/" + name + ".png", so saveBitmap and the two getters find the
 * same file from the same name and cate. The folder constants hang under one name taken from a
 * fixed package string and are set when the class loads.
 */
package app.telmevia.zhiyu.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;

import app.telmevia.zhiyu.application.HQApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSDCard {

    private static final String TAG = ImageSDCard.class.getSimpleName();

    /**
     * Keeps the text after the last dot: lastIndexOf(".") is 3 in "com.appjimu", so substring(4)
     * gives "appjimu".
     */
    private static String extractFolderName() {
        String packageName = "com.appjimu";
        int index = packageName.lastIndexOf(".");
        return packageName.substring(index + 1);
    }
    public static final String FOLDER_NAME = extractFolderName();
    /**
     * Relative to SD_CARD and usable as cate arguments; the small and middle folders have
     * dot-prefixed names, which Unix-like listings treat as hidden.
     */
    public static final String SMALL = FOLDER_NAME + "/.small";
    public static final String MIDDLE = FOLDER_NAME + "/.middle";
    public static final String ORIGIN = FOLDER_NAME + "/origin";
    public static final String DOWNLOAD = FOLDER_NAME + "/download";

    /**
     * Read once at class initialisation, so the absolute paths below keep that root even if the
     * storage directory changes later.
     */
    public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String IMAGE_SMALL_PATH = SD_CARD + "/" + SMALL;
    public static final String AVATAR_PATH = SD_CARD + "/" + MIDDLE;
    public static final String IMAGE_PATH = SD_CARD + "/" + ORIGIN;
    public static final String DOWNLOAD_PATH = SD_CARD + "/" + DOWNLOAD;


    /**
     * 保存Bitmap图片在SD卡中 *
     *
     * @param bitmap 图片位图
     * @param name   名称
     */
    public String saveBitmap(Bitmap bitmap, String name, String cate) {
        // Returns the PNG's absolute path, or null when bitmap is null, storage is unmounted, or
        // writing fails. An existing file is never overwritten: its path is returned as is, even
        // if it holds another image.
        File file = null;
        if (null != bitmap) {
            // Any state other than MEDIA_UNMOUNTED, such as read-only or removed, still goes on to
            // write.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
                // 先检查目录是否存在,不存在则新建
                FileUtil.makeDir(SD_CARD + "/" + cate);
                file = new File(SD_CARD + "/" + cate + "/" + name + ".png");
                if (!file.exists()) {
                    FileOutputStream outputStream = null;
                    try {
                        file.createNewFile();
                        outputStream = new FileOutputStream(file);
                        // PNG is lossless, so the quality 80 is ignored; compress returns false
                        // when the bitmap cannot be written.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream)) {
                            outputStream.flush();
                            Log.d(TAG, "SDCard save image: " + file.getPath());
                        } else {
                            // nothing saved: no path, and no empty file left to block a later save
                            file.delete();
                            file = null;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.toString());
                        // Same clean-up as a failed compress, here for a create or write error.
                        file.delete();
                        file = null;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                Log.d(TAG, e.toString());
                            }
                        }
                    }
                }
            }
        }
        return (null != file) ? file.getAbsolutePath() : null;
    }

    /**
     * 保存BitmapDrawable在SD卡中 *
     *
     * @param drawable 图片位图
     * @param name     名称
     */
    public String saveBitmapDrawable(BitmapDrawable drawable, String name, String cate) {
        // A null drawable gives null without touching storage.
        String imgpath = null;
        if (null != drawable) {
            Bitmap bitmap = drawable.getBitmap();
            imgpath = saveBitmap(bitmap, name, cate);
        }
        return imgpath;
    }

    /**
     * 文件流写入到
     *
     * @param inputStream 图片流
     * @param name        名称
     */
    public void saveGif(InputStream inputStream, String name) {
        // name is the whole file path here, not joined to SD_CARD or a cate folder, and no
        // extension is added.
        File file = new File(name);
        FileUtil.write2SDFromInput(file, inputStream);
    }

    /**
     * 从SD卡获取图片 *
     *
     * @param name 名称
     * @return 位图
     */
    public BitmapDrawable getDrawable(String name, String cate) {
        // Returns null unless the file saved under that name and cate exists and opens; the
        // BitmapDrawable constructor decodes the whole stream, so fis can be closed in finally
        // right after.
        BitmapDrawable bitmapDrawable = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
            File file = new File(SD_CARD + "/" + cate + "/" + name + ".png");
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    bitmapDrawable = new BitmapDrawable(fis);
                } catch (FileNotFoundException e) {
                    Log.d(TAG, e.toString());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        return bitmapDrawable;
    }

    /**
     * 从SD卡获取图片 * without the density adaptation *
     *
     * @param name 名称
     * @return 位图
     */
    public BitmapDrawable getDrawableNoScale(String name, String cate) {
        BitmapDrawable bitmapDrawable = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
            File file = new File(SD_CARD + "/" + cate + "/" + name + ".png");
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    bitmapDrawable = new BitmapDrawable(fis);
                    // Unlike getDrawable, the drawable's target density is set from
                    // HQApplication.DM, which BitmapDrawable uses to scale its reported intrinsic
                    // size.
                    bitmapDrawable.setTargetDensity(HQApplication.DM);
                } catch (FileNotFoundException e) {
                    Log.d(TAG, e.toString());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        return bitmapDrawable;
    }
}
