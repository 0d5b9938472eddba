/*
 * Loads, caches and shows images for chat messages and user avatars, and saves images to storage.
 * Message images live in the large-image cache under the message id followed by true for the 120dp
 * thumbnail or false for the full image. That cache is filled either from local files or by a
 * network request whose callback decodes, caches and displays the bytes. Avatars live in the head
 * cache keyed by URL and are fetched by LoadImageTask, with loadingUrls keeping one download per
 * URL in flight. Save results are reported by toast.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.pay.payment.StorageDirs;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.cache.CacheEntry;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.util.BitmapUtil;
import com.evdavan.sdk.util.ByteArrayBuffer;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.IoUtils;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {
    private static final String TAG = "g";
    private static ImageLoader instance;

    /**
     * URLs whose avatar download is running. Each is added before a LoadImageTask starts and
     * removed in its onPostExecute whether or not a bitmap came back.
     */
    private Set<String> loadingUrls = new HashSet<String>(20);

    private Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Keeps the application context so the singleton does not hold an Activity passed in by a
     * caller.
     */
    private void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily creates the one instance under the class lock, and every call rebinds it to the
     * caller's application context before returning it.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        instance.initContext(context);
        return instance;
    }

    /**
     * 缓存大图到缓存目录
     */
    public void cacheImageFile(String path, Message message) {
        byte[] data = null;
        FileInputStream fileInputStream = null;
        ByteArrayBuffer in = null;
        try {
            // Runs only when no thumbnail path is stored under the id followed by true (e.g.
            // "42true" for id 42) and a source path is given, so an existing thumbnail is not
            // rebuilt from the file.
            if (TextUtils.isEmpty(
                    CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_LARGE_IMAGE).getPath(
                            "image", "" + message.getId() + true)) && !TextUtils.isEmpty(path)) {
                fileInputStream = new FileInputStream(new File(path));
                in = new ByteArrayBuffer();
                int b;
                // Reads the file one byte at a time into the growable buffer. decodeBitmap then
                // decodes the bytes and, with scale true, caches them under the thumbnail key.
                while ((b = fileInputStream.read()) != -1) {
                    in.write(b);
                }
                data = in.toByteArray();
                decodeBitmap(data, message, true);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
                if (null != fileInputStream) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public String copyImageToPictures(String path) {
        File file;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // The name is the current time in milliseconds plus .jpg, appended straight to the
            // temp image directory string.
            file = new File(StorageDirs.getTempImageDir(context) + System.currentTimeMillis() + ".jpg");
            boolean b = file.createNewFile();
            // createNewFile returns false when a file of that name already exists, in which case
            // nothing is copied and null is returned.
            if (b) {
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                fis = new FileInputStream(new File(path));
                fos = new FileOutputStream(file);
                byte[] byteBuffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks, writing only the len bytes each read returned.
                while ((len = fis.read(byteBuffer)) != -1) {
                    fos.write(byteBuffer, 0, len);
                }
                fos.flush();
                return file.getAbsolutePath();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Reached only after an exception, since every branch of the try returns.
        return null;
    }

    public void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // An empty path or a missing file is ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Files the thumbnail cached under cacheKey, made with the message's local id, under its current id.
     */
    public void put(String cacheKey, Message message) {
        // The entry is read with width and height 0, and when present cacheBitmap stores it again
        // with a fresh timestamp.
        CacheEntry entry = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                .getStoredEntry("image", cacheKey, 0, 0);
        if (entry != null) {
            cacheBitmap(message, true, entry.getBitmap());
        }
    }

    public void showImage(ImageView imageView, Message message) {
        // Full-size display: no scaling, no styling, and a download when the cache misses.
        showImageInternal(imageView, message, true, false, false);
    }

    public void showImageWithOptions(ImageView imageView, Message message, boolean downloadAndCache, boolean isOther) {
        // Thumbnail display at 120dp, styled by processBitmap with isOther, downloading only when
        // downloadAndCache is set.
        showImageInternal(imageView, message, downloadAndCache, true, isOther);
    }

    private void showImageInternal(final ImageView imageView, final Message message, boolean downloadAndCache,
                                   final boolean scale, boolean isOther) {
        if (message == null)
            return;

        // Width and height stay 0 for full images; thumbnails ask for a 120dp square in pixels.
        int width = 0, height = 0;
        if (scale) {
            width = DensityUtil.dpToPx(context, 120);
            height = width;
        }

        // The key is the id with the scale flag appended, so id 42 looks up "42true" for a
        // thumbnail and "42false" for the full image.
        CacheEntry entry = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                .getScaledEntry("image", "" + message.getId() + scale, width, height);
        if (entry != null) {
            setBitmapToView(entry.getBitmap(), scale, imageView, isOther);

        } else {
            // On a full-image miss, the thumbnail under the id plus true (!scale is true here) is
            // shown while the full image downloads.
            if (!scale) {
                entry = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                        .getEntry("image", "" + message.getId() + !scale);
                if (entry != null) {
                    setBitmapToView(entry.getBitmap(), scale, imageView, isOther);
                }
            } else {
                // On a thumbnail miss, a placeholder drawable is shown, chosen by isOther.
                if (isOther)
                    imageView.setImageResource(CommonParams.getDrawableId(context,
                            "lib_image_message_other_to_me_background"));
                else
                    imageView.setImageResource(CommonParams.getDrawableId(context,
                            "lib_image_message_me_to_other_background"));
            }
            // Without downloadAndCache a miss leaves the view as set above.
            if (downloadAndCache) {
                loadImageFromNetwork(imageView, message, scale, isOther);
            }
        }
    }

    private void loadImageFromNetwork(final ImageView imageView, final Message message, final boolean scale,
                                      final boolean isOther) {
        // The execute callback fetches through ApiClient with the current account. The result
        // callback expects the result payload to be the raw image bytes.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                ApiClient apiClient = new ApiClient(context);

                return apiClient.fetchImage(CorePlatform.getInstance().getCurrentAccount(context), message, scale);
            }
        });
        builder.setResultCallback(new RequestManager.SimpleResponseCallback() {
            @Override
            public void onSuccess(StandardBaseResult result) {
                super.onSuccess(result);
                // decodeBitmap caches the bitmap under the message key before the null checks, so
                // the cache is filled even when no view is given.
                byte[] data = (byte[]) result.getResult();

                Bitmap bitmap = decodeBitmap(data, message, scale);
                if (imageView == null || bitmap == null) {
                    return;
                }
                setBitmapToView(bitmap, scale, imageView, isOther);
            }
        });
        RequestManager.getInstance().request(context, builder.build());
    }

    private void setBitmapToView(Bitmap bitmap, boolean scale, ImageView imageView, boolean other) {
        // Only thumbnails go through processBitmap with the other flag; full images are set
        // unchanged.
        if (scale) {
            // 绘制相应样式
            Bitmap processedBitmap = BitmapUtil.processBitmap(context, bitmap, other);
            imageView.setImageBitmap(processedBitmap);
        } else {
            // 直接显示
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns null for null or empty data; otherwise decodes the bytes and caches what decoding
     * returned under the id plus scale.
     */
    private Bitmap decodeBitmap(byte[] data, Message message, boolean scale) {
        if (data == null || data.length == 0) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        cacheBitmap(message, scale, bitmap);
        return bitmap;
    }

    private void cacheBitmap(Message message, boolean scale, Bitmap bitmap) {
        // Builds a fresh entry stamped with the current time and files it under the message id
        // followed by the scale flag.
        CacheEntry entry = new CacheEntry();
        entry.setBitmap(bitmap);
        entry.setTime(System.currentTimeMillis());
        CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                .put("image", "" + message.getId() + scale, entry);
    }

    public void showScaledLocalImage(Message message, String filePath) {
        // Decodes the file sampled toward a 120dp square and caches it as the message's thumbnail
        // only. No view is touched, so a later thumbnail display finds it in the cache.
        int width = DensityUtil.dpToPx(context, 120);
        int height = width;
        Bitmap bitmap = BitmapUtil.decodeSampledFile(filePath, width, height);
        cacheBitmap(message, true, bitmap);
    }

    public void showHeadImage(ImageView imageView, String url) {
        // Shows the avatar and fetches it on a cache miss.
        showHeadImageOrFetch(imageView, url, true);
    }

    public void showHeadImageOrFetch(final ImageView imageView, final String url, final boolean fetch) {
        // An empty URL clears the view so it shows no avatar.
        if (TextUtils.isEmpty(url) || imageView == null) {
            if (imageView != null)
                imageView.setImageBitmap(null);
            return;
        }

        final CacheEntry entry = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_HEAD)
                .getEntry("head", url);
        if (entry != null) {
            Bitmap processedBitmap = BitmapUtil.processBitmap(context, entry.getBitmap());
            imageView.setImageBitmap(processedBitmap);
        } else {
            // The view is cleared while the download runs, and the task later sets the bitmap on
            // this same view.
            imageView.setImageBitmap(null);
            // With fetch false a miss only clears the view. A URL already in flight is not started
            // twice, and only the task that started it sets its view.
            if (fetch && !loadingUrls.contains(url)) {
                loadingUrls.add(url);
                LoadImageTask task = new LoadImageTask(imageView, url);
                task.start();
            }
        }
    }

    public void loadHeadImage(final ImageView imageView, final String url) {
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }

        CacheEntry entry = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_HEAD)
                .getEntry("head", url);
        if (entry != null) {
            Bitmap processedBitmap = BitmapUtil.processBitmap(context, entry.getBitmap());
            imageView.setImageBitmap(processedBitmap);
        } else {
            // Unlike the other avatar methods, a miss leaves the view unchanged. The task built
            // with refreshUser notifies account listeners with the current account instead of
            // setting this view.
            if (!loadingUrls.contains(url)) {
                loadingUrls.add(url);
                LoadImageTask task = new LoadImageTask(true, url);
                task.start();
            }
        }
    }

    public void showHeadImageWithAdapter(final ImageView imageView, final String url, final BaseAdapter adapter) {
        if (TextUtils.isEmpty(url) || imageView == null) {
            if (imageView != null)
                imageView.setImageBitmap(null);
            return;
        }

        final CacheEntry entry = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_HEAD)
                .getEntry("head", url);
        long currTime = System.currentTimeMillis();
        // Cached avatars count only while younger than 7 days: 7*24*60*60*1000 = 604,800,000 ms,
        // which still fits in an int. An older entry leaves the view blank and is downloaded
        // again.
        if (entry != null && currTime - entry.getTime() <= 7 * 24 * 60 * 60 * 1000) {
            imageView.setImageBitmap(BitmapUtil.processBitmap(context, entry.getBitmap()));
        } else {
            imageView.setImageBitmap(null);
            if (!loadingUrls.contains(url)) {
                loadingUrls.add(url);
                // When the download finishes the adapter is refreshed, so the list rebinds and the
                // next call finds the new entry in the cache.
                new LoadImageTask(imageView, url, adapter).start();
            }
        }
    }

    /**
     * Downloads one avatar URL in the background and caches it in the head cache. The constructor
     * used decides what happens afterwards. onPostExecute checks the options in this order: an
     * adapter refresh, an account-change notice, or setting the bitmap on the view.
     */
    private class LoadImageTask extends AsyncLoader<Integer, Integer, Bitmap> {
        private ImageView imageView;
        private String url;
        private BaseAdapter adapter;
        private boolean refreshUser;

        public LoadImageTask(ImageView imageView, String url, BaseAdapter adapter) {
            this.imageView = imageView;
            this.url = url;
            this.adapter = adapter;
        }

        public LoadImageTask(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
        }

        public LoadImageTask(boolean refreshUser, String url) {
            this.refreshUser = refreshUser;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            ApiClient apiClient = new ApiClient(context);
            byte[] data = apiClient.downloadImage(url);
            // A failed or empty download returns null, which caches nothing and skips every
            // follow-up step.
            if (data == null || data.length == 0) {
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            CacheEntry entry = new CacheEntry();
            entry.setBitmap(bitmap);
            // This timestamp is what showHeadImageWithAdapter measures the 7-day age against.
            entry.setTime(System.currentTimeMillis());
            CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_HEAD)
                    .put("head", url, entry);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Removed before the null check so a failed URL can be requested again.
            loadingUrls.remove(url);
            if (result == null) {
                return;
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                if (refreshUser) {
                    AccountManager.getInstance().notifyAccountChanged(
                            CorePlatform.getInstance().getCurrentAccount(context));
                } else {
                    if (imageView != null) {
                        Bitmap processedBitmap = BitmapUtil.processBitmap(context, result);
                        imageView.setImageBitmap(processedBitmap);
                    }
                }
            }
        }

        public void start() {
            // API 11 and above run on the loader's THREAD_POOL_EXECUTOR; older versions call plain
            // execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
    }

    public void saveImageToDir(final Message message, final String dir) {
        // Copies the full image (key id plus "false") from its cache file. Nothing happens, and no
        // toast shows, when it has no stored path or dir is empty.
        final String path = CacheManager.getInstance(context).forType(CacheManager.CacheType.TYPE_LARGE_IMAGE).getPath(
                "image", message.getId() + "false");
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(dir)) {
            return;
        } else {
            new AsyncLoader<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    File file = new File(path);
                    // dir is joined directly to the millisecond timestamp, so it must end with a
                    // path separator.
                    File desFile = new File(dir + System.currentTimeMillis() + ".jpg");

                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                        if (!desFile.exists()) {
                            desFile.createNewFile();
                        }
                        outputStream = new FileOutputStream(desFile);
                        IoUtils.copyStream(inputStream, outputStream);
                        // 1 means copied and 0 means an IOException; showSaveResult turns these
                        // into the two toasts.
                        return 1;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    return 0;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    showSaveResult(result, dir);
                }
            }.execute();
        }
    }

    public interface OnResultListener {
        public void onProgress(int progress);
    }

    public void downloadImageTo(String url, String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }
        // With empty arguments or no connection the call returns silently, with no toast.
        if (!NetworkUtil.getInstance(context).isConnected()) {
            return;
        }

        new SaveImageTask(url, path).execute();

    }

    private class SaveImageTask extends AsyncLoader<Integer, Integer, Integer> {
        private String url;
        private String path;

        public SaveImageTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            ApiClient apiClient = new ApiClient(context);
            byte[] data = apiClient.downloadImage(url);

            if (data == null || data.length == 0) {
                return 0;
            }
            // As with dir in saveImageToDir, path is joined straight to the timestamp file name,
            // so it must end with a separator.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            StorageDirs.ensureDirExists(path);
            BitmapUtil.saveBitmap(bitmap, path + System.currentTimeMillis() + ".jpg");
            // 1 is returned after saveBitmap; only an empty or failed download gives 0.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            showSaveResult(result, path);
        }
    }

    private void showSaveResult(Integer result, String path) {
        // 1 shows the saved-to message followed by the path, and 0 the failure message; other
        // values show nothing.
        switch (result) {
            case 1:
                ToastUtil.show(context, CommonParams.getString(context, "lib_forum_save_pic_to") + path);
                break;
            case 0:
                ToastUtil.show(context, CommonParams.getString(context, "lib_forum_save_pic_failed"));
                break;
        }
    }
}
