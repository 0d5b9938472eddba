/*
 * Lets the user take a photo or pick one from the system gallery, shrinks and rotates it, and
 * collects the resulting file paths in a list. Callers start a pick with startSelect, launch or
 * the choice dialog, which sends an Activity request with code 8 (camera) or 9 (album). The host
 * Activity must pass the results back to onActivityResult, which adds images to the list, or to
 * onResultRaw, which sends them on to the crop screen under code 10. The camera target path is
 * held in cameraFile between the launch and the result, so both calls must go to the same
 * instance. compressImage does the shared work of downscaling to screen size and turning by the
 * EXIF angle.
 */
package com.evdavan.sdk.ui.forum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evdavan.pay.payment.StorageDirs;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.provider.EvdavanFileProvider;
import com.evdavan.sdk.ui.view.SelectDialog;
import com.evdavan.sdk.util.BitmapUtil;
import com.evdavan.sdk.util.IoUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.PermissionUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.avatar.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <pre>
 * 拍照或相册选图辅助类。
 * 图片数量限制在 7 张以内。
 * 对拍照或相册选图后的图片，做压缩、转向处理，该处理有耗时。
 * </pre>
 */
public class PhotoSelector {

    /**
     * 启动拍照或相册选图
     */
    public enum LaunchType {
        LAUNCH_CAMERA,
        LAUNCH_ALBUM
    }

    // 当前上下文对象
    private Context context;
    // 拍照的文件
    private File cameraFile;
    // 选择对话框
    private SelectDialog selectDialog;
    // 选择对话框的数据源
    private String[] dialogItems;
    // 选择的图片列表
    private ArrayList<GalleryItem> selectedImages = new ArrayList<>();

    /**
     * The context is later cast to Activity to start requests, so it must be an Activity; the
     * three dialog labels are read from resources before the dialog is built from them.
     */
    public PhotoSelector(Context context) {
        this.context = context;
        dialogItems = new String[] {
                CommonParams.getString(context, "PhotoSelect_1"),
                CommonParams.getString(context, "PhotoSelect_2"),
                CommonParams.getString(context, "PhotoSelect_3")
        };
        initDialog();
    }

    /**
     * 初始化选择对话框
     */
    private void initDialog() {
        // The dialog cannot be dismissed by touching outside it, so the user has to choose an
        // item.
        selectDialog = new SelectDialog(context, dialogItems);
        selectDialog.setCanceledOnTouchOutside(false);
        selectDialog.setOnItemSelectedListener(new SelectDialog.LibOnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Item 0 opens the camera and item 1 the album; any other position, such as the
                // third label, does nothing here.
                switch (position) {
                    case 0:
                        launchCamera();
                        break;
                    case 1:
                        launchAlbum();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns the live list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<GalleryItem> getSelectedImages() {
        return selectedImages;
    }

    /**
     * 开始选择图片
     * @param type 选择类型
     */
    public void startSelect(LaunchType type) {

        // The limit is checked only here, by exact equality with 7; launch, launchCamera and
        // launchAlbum called directly do not check it.
        if(selectedImages.size() == 7) {
            ToastUtil.showToast(context,
                    CommonParams.getString(context, "PhotoSelect_max_photo_limit"));
        } else {
            launch(type);
        }
    }

    /**
     * 启动
     * @param type 启动类型
     */
    public void launch(LaunchType type) {
        if(type == LaunchType.LAUNCH_CAMERA) {
            launchCamera();
        } else if(type == LaunchType.LAUNCH_ALBUM) {
            launchAlbum();
        }
    }

    /**
     * 启动系统摄像头
     */
    public void launchCamera() {

        // The capture intent is sent only once permission is granted; when it is denied nothing is
        // shown or started.
        PermissionUtil.requestPermission(context, new PermissionUtil.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {

                if(granted) {
                    try {
                        // The new path is stored in the field before launching, because the camera
                        // returns no data and the result handlers read the photo from this file.
                        cameraFile = new File(createImagePath());
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // 指定图片路径，在onActivityResult方法才会有返回值
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                               Build.VERSION.SDK_INT < 24 ? Uri.fromFile(cameraFile): EvdavanFileProvider.getUriForFile(context, context.getPackageName() + ".laohufileprovider", cameraFile));
                        ((Activity) context).startActivityForResult(intent, 8);
                    } catch (ActivityNotFoundException e) {
                        ToastUtil.showToast(context,
                                CommonParams.getString(context, "PhotoSelect_no_camera"));
                    }
                }
            }
        });
    }

    /**
     * 启动系统相册
     */
    public void launchAlbum() {
        try {
            // GET_CONTENT with CATEGORY_OPENABLE and EXTRA_LOCAL_ONLY asks for an image on the
            // device that can be opened as a stream; the chosen Uri comes back under code 9.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setType("image/*");
            ((Activity)context).startActivityForResult(intent, 9);

        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_no_album"));
        }

    }

    /**
     * 随机创建图片路径
     * @return 图片路径
     */
    private String createImagePath() {
        // The name is the current time in whole seconds, for example 12345678 ms gives
        // "12345.jpg", placed under the app's "images/" files directory.
        String tempName = System.currentTimeMillis() / 1000 + ".jpg";
        return StorageDirs.getFilesDirPath(context, "images/") + tempName;
    }

    /**
     * 裁剪图片
     * @param uri 图片路径
     */
    public void cropImage(Uri uri) {
        try {
            // Asks the crop screen for a square (1:1) result scaled to 96 by 96 pixels, written to
            // a fresh path instead of being returned in the intent; the result comes back under
            // code 10.
            Intent intent = new Intent(context, CropImage.class);
            intent.putExtra("scale", true);
            String imagePath = createImagePath();
            intent.putExtra("save-path", imagePath);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 96); // for icon
            intent.putExtra("outputY", 96); // for icon

            intent.putExtra("return-data", false);
            intent.putExtra("image-path", StringUtils.uriToPath(uri));
            ((Activity) context).startActivityForResult(intent, 10);
        } catch (Exception e) {
            // Any failure, including a context that is not an Activity or a Uri that cannot be
            // turned into a path, is logged and shown as a toast, and no crop starts.
            Logger.error("PhotoSelect", e.getMessage() + "\n" + e.getCause());
            ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_4"));
        }
    }


    /**
     * Handles codes 8 and 9 and ignores every other code, including the crop code 10.
     */
    public void onActivityResult(int requestCode, Intent data) {

        switch (requestCode) {
            case 8:
                // For a camera result the data intent is not read; the photo is compressed in
                // place, overwriting the captured file, and that same path is added to the list
                // even if compression failed.
                if(cameraFile != null) {
                    // 当从系统拍照回来，再对图片进行压缩和转向
                    compressImage(cameraFile.getAbsolutePath(), false);
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.setFilePath(cameraFile.getAbsolutePath());
                    selectedImages.add(galleryItem);
                }
                break;
            case 9:

                if(data == null) {
                    ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_5"));
                } else {

                    Uri path = data.getData();

                    // Uris with no path, like a missing Uri or a missing intent, produce the same
                    // toast and add nothing.
                    if(path != null && !TextUtils.isEmpty(path.getPath())) {
                        Logger.debug("PhotoSelect", "get image from album, path:" + path.getPath());

                        // A file: Uri with an image extension is compressed from its own path; a
                        // documents-provider Uri is copied as is without compression; any other
                        // Uri is looked up in the media store for a file path, which may be null
                        // and then only gives a toast.
                        if(isImageFile(path)) {
                            // 文件
                            addCompressedImage(path.getPath());
                        } else if(isDocumentUri(path)) {
                            // 文档
                            copyAndAddImage(path);
                        } else {
                            addCompressedImage(getPathFromUri(path));
                        }

                    } else {
                        ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_5"));
                    }
                }
                break;
        }

    }

    /**
     * 复制图片文件，并添加到指定目录
     * @param fileUri Uri
     */
    private void copyAndAddImage(Uri fileUri) {
        // The path is added whether or not the copy succeeded, so the list may hold a file that is
        // empty or absent.
        String tempPath = copyUriToFile(fileUri);
        GalleryItem galleryItem = new GalleryItem();
        galleryItem.setFilePath(tempPath);
        selectedImages.add(galleryItem);
    }

    /**
     * 将 Uri 对应的内容复制到新建的图片文件
     * @param fileUri Uri
     * @return 新文件路径
     */
    private String copyUriToFile(Uri fileUri) {
        String tempPath = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            // The path is set before any stream is opened, so it is returned even when opening or
            // copying throws; a null return happens only if creating the path itself fails.
            tempPath = createImagePath();
            File tempFile = new File(tempPath);
            inputStream = context.getContentResolver().openInputStream(fileUri);
            fileOutputStream = new FileOutputStream(tempFile);
            IoUtils.copyStream(inputStream, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The output stream is closed first; if its close throws, the input stream is left
                // unclosed.
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempPath;
    }

    /**
     * 对图片压缩和转向，保存为新图片，并添加到指定数组
     * @param filePath  图片路径
     */
    private void addCompressedImage(String filePath) {
        // compressImage returns "" for an empty path and null when the file is missing or cannot
        // be decoded; isEmpty covers both, so only images that were written are added.
        String path = compressImage(filePath, true);
        if(!TextUtils.isEmpty(path)) {
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.setFilePath(path);
            selectedImages.add(galleryItem);
        }
    }

    /**
     * 判断是否为图片文件
     * @param uri Uri
     */
    private boolean isImageFile(Uri uri) {
        // True when the pattern, which starts with "file:", finds a match anywhere in the Uri
        // string.
        return !TextUtils.isEmpty(StringUtils.extractFirstMatch("file:.*\\.[jpg|png|jpeg|gif]", uri.toString(), true));
    }

    /**
     * 判断是否为文档 Uri
     * @param uri Uri
     */
    private boolean isDocumentUri(Uri uri) {
        return uri.toString().startsWith("content:") && uri.getHost() != null && uri.getHost().endsWith(".documents");
    }

    /**
     * Crop flow: rather than adding to the list, each picked image is sent to cropImage. The album
     * branch reads data and its Uri without a null check.
     */
    public void onResultRaw(int requestCode, Intent data) {

        switch (requestCode) {

            case 8:

                if(cameraFile != null) {
                    // 当从系统拍照回来，再对图片进行压缩和转向
                    compressImage(cameraFile.getAbsolutePath(), false);
                    cropImage(Uri.fromFile(cameraFile));
                }
                break;

            case 9:
                Uri uri = data.getData();
                Logger.debug("PhotoSelect", "get image from album, path:" + uri);

                // Paths that begin with "storage:" or "file:" are cropped only after
                // checkFileExists confirms the file, which shows a toast otherwise; all other Uris
                // go to the crop screen unchecked.
                if(uri.getPath().startsWith("storage:") || uri.getPath().startsWith("file:")) {
                    if(checkFileExists(uri.getPath())) {
                        cropImage(uri);
                    }
                } else {
                    cropImage(data.getData());
                }

                break;
        }

    }

    /**
     * 根据Uri返回在SD卡中的路径
     * @param uri   Uri
     * @return  路径
     */
    private String getPathFromUri(Uri uri) {

        // Returns null in three cases: a null Uri, a null cursor from the resolver, or no DATA
        // column or no rows.
        if(uri == null) {
            return null;
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if(cursor == null) {
            return null;
        }

        // This gives a null path if the provider has no DATA column.
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = null;

        // moveToFirst returns false for an empty result, so only the first row's value is used.
        if(columnIndex >= 0 && cursor.moveToFirst()) {
            path = cursor.getString(columnIndex);
        }

        cursor.close();

        return path;
    }

    private boolean checkFileExists(String path) {

        // Shows a toast for an empty path (PhotoSelect_5) or a missing file (PhotoSelect_6), and
        // reports false in both cases.
        if(TextUtils.isEmpty(path)) {
            ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_5"));
            return false;
        } else {
            File file = new File(path);
            if(file.exists()) {
                return true;
            } else {
                ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_6"));
                return false;
            }
        }
    }

    /**
     * With createNewFile false the original file is overwritten and its own path returned; with
     * true the result goes to a new timestamped path and the original is kept.
     */
    private String compressImage(String filePath, boolean createNewFile) {

        String newFilePath = null;

        if(TextUtils.isEmpty(filePath)) {
            ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_5"));
            return "";
        } else {
            File file = new File(filePath);
            if(file.exists()) {

                Logger.debug("filePath:" + filePath);

                // The EXIF angle is read before decoding, since the decoded bitmap does not carry
                // the orientation tag.
                int degree = BitmapUtil.readExifDegree(filePath);
                Logger.debug("degree:" + degree);

                // 获取屏幕大小
                DisplayMetrics dm = context.getResources().getDisplayMetrics();

                // 将图片大小压缩至不超过屏幕大小，并返回位图
                Bitmap bitmap = BitmapUtil.decodeFile(file, dm.widthPixels, dm.heightPixels);
                Logger.debug("bitmap:" + bitmap);

                if (bitmap != null) {

                    // 对照片进行转向处理
                    if (degree > 0) {
                        bitmap = BitmapUtil.rotateBitmap(degree, bitmap);
                    }

                    Logger.debug("bitmap:" + bitmap);
                    if (createNewFile) {
                        newFilePath = createImagePath();
                    } else {
                        newFilePath = filePath;
                    }

                    // 将位图保存至指定路径
                    BitmapUtil.saveBitmap(bitmap, newFilePath);

                    // The bitmap is recycled once saved, because it is not used after this method
                    // returns.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_5"));
                }


            } else {
                ToastUtil.showToast(context, CommonParams.getString(context, "PhotoSelect_6"));
            }
        }

        return newFilePath;
    }

    /**
     * 删除在压缩和转向过程中生成的临时文件
     */
    public void deleteTempFiles() {
        // Deletes every listed file that exists, including camera photos and document copies, but
        // does not clear the list, so getSelectedImages still returns the removed paths
        // afterwards.
        if(selectedImages != null && selectedImages.size() > 0) {
            for(GalleryItem galleryItem:selectedImages) {
                File file = new File(galleryItem.getFilePath());
                if(file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
