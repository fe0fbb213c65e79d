package com.teltario.davinci.locationpicker.google.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Utils {

    public static class TimerUtil {
        /**
         * Stops the running timer, if any, and returns a new one that runs the task once after
         * delay ms.
         */
        public static Timer start(Timer timer, TimerTask task, long delay) {
            stop(timer);
            Timer newTimer = new Timer(true);
            newTimer.schedule(task, delay);
            return newTimer;
        }

        /**
         * Always returns null, so that the caller can drop its timer in the same statement.
         */
        public static Timer stop(Timer timer) {
            if (timer != null) {
                timer.cancel();
            }
            return null;
        }
    }

    public static class ToastUtil {
        /**
         * Cancels the given toast, if any, and shows the string as a new one, which it returns.
         */
        public static Toast restart(Context context, Toast toast, int resId) {
            if (toast != null) {
                toast.cancel();
            }
            Toast newToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
            newToast.show();
            return newToast;
        }
    }

    public static class RelativeLayoutUtil {
        public static RelativeLayout.LayoutParams getCenterBottomLayoutParams(int bottomMargin) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.bottomMargin = bottomMargin;
            return lp;
        }

        public static RelativeLayout.LayoutParams getMarginLayoutParams(int left, int top, int right, int bottom) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(left, top, right, bottom);
            return lp;
        }
    }

    public static class SearchViewUtil {
        public static void setWidthToFitWindow(Context context, SearchView searchView) {
            searchView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels);
        }

        /**
         * Shows the drawable as the icon of the collapsed search view.
         */
        public static void setSearchButton(SearchView searchView, int drawableRes) {
            int id = searchView.getResources().getIdentifier("android:id/search_button", null, null);
            ImageView searchButton = (ImageView) searchView.findViewById(id);
            searchButton.setImageResource(drawableRes);
        }
    }

    public static class SystemUtil {
        public static int getDeviceSDKVersion() {
            return Build.VERSION.SDK_INT;
        }

        /**
         * Whether the external storage has at least that many megabytes free.
         */
        public static boolean isEnoughAvailableStorage(int megabytes) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes() >= megabytes * 1024L * 1024L;
        }
    }

    public static class BitmapUtil {
        public static void recycleBitmap(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        public static void saveBitmapAsPNGFile(File file, Bitmap bitmap, int quality) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            } catch (IOException e) {
                Logger.d(BitmapUtil.class, "saveBitmapAsPNGFile: " + e);
            }
        }
    }

    public static class FileUtil {
        /**
         * The folder name in the public external-storage folder of that type, made if missing.
         */
        public static File getDir(String type, String name) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(type), name);
            dir.mkdirs();
            return dir;
        }
    }
}
