/*
 * Shows one image full-screen, either a local file decoded into an ImageView or a remote image URL
 * rendered in a zoomable WebView through a small generated HTML page. onInitData reads the path,
 * the photo type and an optional image message from the arguments. onInitView then injects the
 * views, picks a display path in setupContent and wires the buttons. When a message is present and
 * a local path exists, confirm copies the image in the background and returns the updated message
 * to the previous screen through goBack(bundle). Otherwise confirm saves the message image to the
 * backup directory.
 */
package com.evdavan.sdk.ui.forum;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.evdavan.pay.payment.StorageDirs;
import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.BitmapUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.lang.reflect.Field;

public class BigBitmapFragment extends BaseFragment {

  /**
   * Constant order matters, because the type travels in the arguments as its ordinal (see
   * createArguments and onInitData), so reordering would change what a stored int means.
   */
  public enum PhotoType {
    LOCAL_PHOTO,
    NET_PHOTO
  }

  @ViewMapping(str_ID = "lib_big_bitmap", type = "id")
  private ImageView bigImageView;

  @ViewMapping(str_ID = "ensure", type = "id")
  private TextView confirmButton;

  @ViewMapping(str_ID = "close", type = "id")
  private View closeButton;

  @ViewMapping(str_ID = "lib_image_big", type = "id")
  private WebView webView;

  @ViewMapping(str_ID = "url_layout", type = "id")
  private View urlLayout;

  @ViewMapping(str_ID = "save", type = "id")
  private View saveButton;

  @ViewMapping(str_ID = "progress", type = "id")
  private ProgressBar progressBar;

  /**
   * A local file path, or the image URL in NET_PHOTO mode. Read from the "BITMAP_PATH" argument.
   */
  private String bitmapPath;
  /**
   * Optional image message. When non-null, the confirm button is shown and acts on it.
   */
  private Message message;

  /**
   * Stays LOCAL_PHOTO unless the "photoType" argument equals NET_PHOTO's ordinal (1).
   */
  private PhotoType photoType = PhotoType.LOCAL_PHOTO;

  @Override protected void onInitData() {
    if (getArguments() != null) {
      bitmapPath = getArguments().getString("BITMAP_PATH");
      // A missing "photoType" key falls back to LOCAL_PHOTO's ordinal, so an absent key means
      // local.
      if (getArguments().getInt("photoType", PhotoType.LOCAL_PHOTO.ordinal())
          == PhotoType.NET_PHOTO.ordinal()) {
        photoType = PhotoType.NET_PHOTO;
      }
      message = getArguments().getParcelable("imageMessage");
    }
  }

  @Override protected View onInitView(View convertView) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    int layoutResId = getResLayoutId("lib_fragment_bigbitmap");
    View rootView = inflater.inflate(layoutResId, null);
    // Injection must run before setupContent and setupClickListeners, since both dereference the
    // annotated view fields.
    ViewInjector.injectViews(this, rootView);
    setupContent();
    setupClickListeners();
    return rootView;
  }

  private void setupContent() {
    ((BaseActivity) getActivity()).setBackgroundTransparent();

    setupWebView();

    // With a message: an empty path loads the message image through ImageLoader and labels the
    // button "save", while a path decodes the local file. Without a message, photoType decides
    // between the ImageView and the WebView layout.
    if (message != null) {
      confirmButton.setVisibility(View.VISIBLE);
      if (TextUtils.isEmpty(bitmapPath)) {
        confirmButton.setText(getResString("save"));
        ImageLoader.getInstance(mContext).showImage(bigImageView, message);
      } else {
        showLocalBitmap();
      }
    } else {
      confirmButton.setVisibility(View.INVISIBLE);
      if (photoType == PhotoType.LOCAL_PHOTO) {
        urlLayout.setVisibility(View.INVISIBLE);
        bigImageView.setVisibility(View.VISIBLE);
        showLocalBitmap();
      } else if (photoType == PhotoType.NET_PHOTO) {
        urlLayout.setVisibility(View.VISIBLE);
        bigImageView.setVisibility(View.INVISIBLE);
        showNetBitmap();
      }
    }
  }

  @SuppressLint("NewApi")
  private void setupWebView() {
    WebSettings settings = webView.getSettings();
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    // Overview mode plus a wide viewport make the page fit its width at first, while zoom support
    // lets the user enlarge it.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // From Honeycomb on, built-in zoom stays enabled but its on-screen buttons are hidden. Older
    // versions hide them through hideZoomControls.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      settings.setDisplayZoomControls(false);
    } else {
      hideZoomControls(webView);
    }
    // The progress bar follows loading of the generated page, which includes fetching the image.
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.INVISIBLE);
      }
    });
  }

  /**
   * Uses reflection to put a new ZoomButtonsController, whose zoom controls are GONE, into
   * WebView's private "mZoomButtonsController" field. Any reflection failure is caught and
   * printed, leaving the default controls in place.
   */
  public void hideZoomControls(View view) {
    try {
      Field field = WebView.class.getDeclaredField("mZoomButtonsController");
      field.setAccessible(true);
      ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
      mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
      try {
        field.set(view, mZoomButtonsController);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    }
  }

  /**
   * setupContent may also set the "save" label, so which text remains depends on which of the two
   * runs last.
   */
  @Override protected void onInitViewData() {
    confirmButton.setText(getResString("lib_confirm"));
  }

  private void setupClickListeners() {
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The image is copied and returned only when both a message and a local path exist. Every
        // other case saves the message image to the backup directory.
        if (message != null && !TextUtils.isEmpty(bitmapPath)) {
          downloadAndReturn();
        } else {
          ImageLoader.getInstance(mContext).saveImageToDir(message,
              StorageDirs.getBackupDir(mContext));
        }
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goBack();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // In NET_PHOTO mode bitmapPath holds the URL, so this downloads the shown image into the
        // backup directory.
        ImageLoader.getInstance(mContext).downloadImageTo(bitmapPath, StorageDirs.getBackupDir(mContext));
      }
    });
  }

  /**
   * The copy runs in doInBackground, while onPreExecute and onPostExecute toggle the progress bar
   * around it.
   */
  private void downloadAndReturn() {
    new AsyncLoader<Void, Void, String>() {

      @Override protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
      }

      @Override protected String doInBackground(Void... params) {
        return ImageLoader.getInstance(mContext).copyImageToPictures(bitmapPath);
      }

      // The parameter shadows the field and is the path returned by copyImageToPictures. An empty
      // or null result leaves the fragment open and the message unchanged.
      @Override protected void onPostExecute(String bitmapPath) {
        super.onPostExecute(bitmapPath);
        progressBar.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(bitmapPath)) {
          // The updated message goes back under "imageMessage", the same key onInitData reads.
          message.setLocalPath(bitmapPath);
          ImageLoader.getInstance(mContext).showScaledLocalImage(message, bitmapPath);
          Bundle bundle = new Bundle();
          bundle.putParcelable("imageMessage", message);
          goBack(bundle);
        }
      }
    }.execute();
  }

  private void showLocalBitmap() {
    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
    // Requests the shorter screen side for both bounds; for example, a 1080x1920 screen asks for
    // 1080x1080.
    int size = Math.min(metrics.widthPixels, metrics.heightPixels);
    Bitmap bitmap = BitmapUtil.decodeSampledBitmap(bitmapPath, size, size);
    if (bitmap != null) {
      bigImageView.setImageBitmap(bitmap);
    } else {
      ToastUtil.show(getActivity(), getResString("lib_acquire_bitmap_fail"));
    }
  }

  private void showNetBitmap() {
    // An empty path loads nothing, so the WebView stays blank.
    if (!TextUtils.isEmpty(bitmapPath)) {
      webView.clearView();
      // The HTML is passed inline with a null base URL, so the image src must be an absolute URL.
      webView.loadDataWithBaseURL(null, buildHtml(bitmapPath), "text/html", null, null);
    }
  }

  private String buildHtml(String imageUrl) {
    StringBuilder sb = new StringBuilder(100);
    sb.append("<html>");
    sb.append("<head>");
    sb.append("<style type=\"text/css\">");
    // The old -webkit-box flex rules center the image both ways inside a full-viewport body. The
    // .center rule below makes the image 90% wide.
    sb.append("html,body{padding:0;margin:0;width:100%;height:100%;display: -webkit-box;-webkit-box-orient: horizontal;-webkit-box-pack: center;-webkit-box-align: center;}");
    sb.append(".center {width: 90%;display: -webkit-box;-webkit-box-orient: horizontal;-webkit-box-pack: center;-webkit-box-align: center;}");
    sb.append("</style>");
    sb.append("</head>");
    sb.append("<body>");
    // htmlEncode escapes quotes and ampersands so the URL cannot break out of the single-quoted
    // src attribute.
    sb.append("<img class=\"center\" src='" + TextUtils.htmlEncode(imageUrl) + "'/>");
    sb.append("</body>");
    sb.append("</html>");
    return sb.toString();
  }

  /**
   * Holds only the photo type. The "BITMAP_PATH" and "imageMessage" keys that onInitData reads are
   * not in this bundle.
   */
  public static Bundle createArguments(PhotoType type) {
    Bundle bundle = new Bundle();
    bundle.putInt("photoType", type.ordinal());
    return bundle;
  }
}
