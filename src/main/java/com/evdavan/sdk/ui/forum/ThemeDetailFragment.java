/*
 * Shows one forum thread in a WebView and lets the user page through it, reply with photos, praise
 * posts and collect the thread. Posts are fetched by ThemeDataTask subclasses and rendered to HTML
 * by ThemeFormatter. Page one is loaded as a whole document, while later pages and new replies are
 * pushed into the page through JavaScript calls. Taps inside the page arrive as special URLs in
 * shouldOverrideUrlLoading, which map an index and type back to a post in the loaded ThemeDetail.
 * The fields detail, page, lastFloor, lastReply and replyToId are shared by the tasks and handlers
 * and must stay in step; for example, a new reply is rendered with the index it will get in
 * detail's post list. When a load leaves nothing to show, the fragment leaves after a short delay.
 */
package com.evdavan.sdk.ui.forum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.ForumComment;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ImageUploadResult;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeDetail;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.ForumManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.view.CustomPhotoSelectView;
import com.evdavan.sdk.ui.view.CustomWebView;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeDetailFragment extends BaseFragment {

    /**
     * Fields tagged with ViewMapping are filled by ViewInjector.injectViews in onInitView from the
     * id resources named in the annotation, so they stay null until that call and every use of
     * them must come after it.
     */
    @ViewMapping(str_ID = "lib_refresh_textview", type = "id")
    private TextView refreshText;
    @ViewMapping(str_ID = "lib_goback", type = "id")
    private TextView goBackButton;
    @ViewMapping(str_ID = "lib_title", type = "id")
    private TextView titleText;
    /**
     * Sent with each thread request. The see-who menu flips it before reloading and flips it back
     * if that load fails, so it keeps matching the posts shown.
     */
    private boolean onlyAuthor = true;

    @ViewMapping(str_ID = "lib_top_more_layout", type = "id")
    private View topMoreLayout;
    @ViewMapping(str_ID = "lib_comment_webview", type = "id")
    private volatile CustomWebView webView;
    @ViewMapping(str_ID = "progress", type = "id")
    private ProgressBar progressBar;
    private boolean canLoad = true;

    @ViewMapping(str_ID = "lib_reply_edit", type = "id")
    private EditText replyEdit;
    @ViewMapping(str_ID = "lib_image_camera", type = "id")
    private View cameraButton;
    @ViewMapping(str_ID = "photo_num_tips", type = "id")
    private TextView photoCountTips;
    @ViewMapping(str_ID = "lib_reply_button", type = "id")
    private Button replyButton;
    @ViewMapping(str_ID = "lib_image_content", type = "id")
    private CustomPhotoSelectView photoSelectView;
    @ViewMapping(str_ID = "lib_top_more_framelayout", type = "id")
    private FrameLayout moreFrame;
    @ViewMapping(str_ID = "lib_top_more_linearlayout", type = "id")
    private LinearLayout moreLayout;
    @ViewMapping(str_ID = "lib_theme_detail_refresh", type = "id")
    private RelativeLayout refreshContainer;
    @ViewMapping(str_ID = "lib_theme_detail_collect", type = "id")
    private RelativeLayout collectContainer;
    @ViewMapping(str_ID = "lib_collect_imageview", type = "id")
    private ImageView collectIcon;
    @ViewMapping(str_ID = "lib_collect_textview", type = "id")
    private TextView collectText;
    @ViewMapping(str_ID = "lib_theme_detail_desc_order", type = "id")
    private RelativeLayout orderContainer;
    @ViewMapping(str_ID = "lib_order_imageview", type = "id")
    private ImageView orderIcon;
    @ViewMapping(str_ID = "lib_desc_order_textview", type = "id")
    private TextView orderText;
    @ViewMapping(str_ID = "lib_theme_detail_seewho_layout", type = "id")
    private RelativeLayout seeWhoContainer;
    @ViewMapping(str_ID = "lib_seewho_imageview", type = "id")
    private ImageView seeWhoIcon;
    @ViewMapping(str_ID = "lib_seewho_textview", type = "id")
    private TextView seeWhoText;

    private boolean collecting = false;
    /**
     * Sort order sent with each thread request. The order menu flips it before its reload and
     * flips it back when that reload fails.
     */
    private boolean orderDesc = true;

    /* data */
    private ThemeDetail detail;
    /**
     * Comes from the "subject" argument. When that is absent, it is built from the forum id and
     * name of the first successful response. Its name becomes the title.
     */
    private Section section;
    private Theme theme;
    private ImageGalleryAdapter photoAdapter;
    // 当前page
    private int page = 1;
    // 总的page
    private int lastFloor;
    /**
     * Post id the next reply answers; 0 means the thread itself. It is set from a tapped reply
     * link and cleared after a handled reply or any reset.
     */
    private int replyToId = 0;
    /**
     * Last post of the most recent response that had posts; a later non-append load sends it as
     * the point to continue from. It stays unchanged when a response has no posts.
     */
    private ForumComment lastReply;
    // 快捷回复的字节数限制
    private ReplyLimit lengthLimit;
    /**
     * Non-null while a reply is being sent. The reply button starts a new one only when this is
     * null or finished, and onPostExecute clears it.
     */
    private ReplyTask replyTask;
    /**
     * The selector's selected-image list, taken once in onInitData. Deletions, the count badge,
     * hasUnsavedContent and clearPhotos all work on it.
     */
    private ArrayList<GalleryItem> photos;
    // 是否需要page down, 在回复发表后，需要等web加载后再pagedown
    private boolean pendingScroll = false;
    private ThemeFormatter htmlBuilder;
    private Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread, so it posts goBack to handler to make the fragment change on
     * the thread that owns handler. Timer accepts a given TimerTask instance only once; scheduling
     * it again throws IllegalStateException.
     */
    private TimerTask backTask = new TimerTask() {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    goBack();
                }
            });
        }
    };

    /**
     * Built without a Looper argument, so it uses the looper of the thread that creates the
     * fragment. Message 100 pages the WebView down and ends any pending scroll; returning false
     * lets Handler.handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                webView.pageDown(true);
                pendingScroll = false;
            }
            return false;
        }
    });
    /**
     * Hold the photo panel state and reply text across a configuration change, from
     * saveDataBeforeConfigurationChanged until restoreDataFromLastConfiguration writes them into
     * the rebuilt views.
     */
    private boolean savedPhotoSelected;
    private String savedReply = "";

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Read here because these views are replaced when the configuration changes.
        savedPhotoSelected = cameraButton.isSelected();
        savedReply = replyEdit.getText().toString();
    }

    /**
     * The views are rebuilt on rotation, so the saved text and photo panel state are put back and
     * any loaded thread is rendered again, every page loaded so far as one document, since the new
     * WebView is empty.
     */
    @Override
    protected void restoreDataFromLastConfiguration() {
        replyEdit.setText(savedReply);
        if (detail != null) {
            loadThemeHtml(detail);
        }
        cameraButton.setSelected(savedPhotoSelected);
        // Lays out the photo panel again for the restored selection and refreshes the count badge.
        updatePhotoLayout();
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        // Without arguments, section and theme stay null here; section may be filled later from a
        // response.
        if (getArguments() != null) {
            section = getArguments().getParcelable("subject");
            theme = getArguments().getParcelable("theme");
            theme = Theme.from(theme);
        }
        htmlBuilder = new ThemeFormatter(mContext, theme, mCorePlatform);
        // The selector is created before the adapter because the adapter is given the selector's
        // selected images.
        mPhotoSelector = new PhotoSelector(mContext);
        photoAdapter = new ImageGalleryAdapter(mContext, mPhotoSelector.getSelectedImages());
        photos = mPhotoSelector.getSelectedImages();
    }

    @Override
    protected View onInitView(View container) {
        // The layout is looked up by resource name through getResId and inflated without a parent.
        View resultView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_theme_detail", "layout"), null);
        // Injection must come before the three calls below, all of which use injected views.
        ViewInjector.injectViews(this, resultView);
        // The more-menu starts hidden; onBackPressed and toggleMoreMenu read this visibility.
        moreFrame.setVisibility(View.GONE);
        setupWebView();
        bindListeners();
        return resultView;
    }

    @Override
    protected void onInitViewData() {
        // Labels are set from string resources looked up by name.
        seeWhoText.setText(getResString("lib_theme_only_author"));
        refreshText.setText(getResString("lib_theme_refresh_card"));
        collectText.setText(getResString("lib_theme_save_card"));
        orderText.setText(getResString("lib_theme_reverse_order_view"));
        ((TextView) cameraButton).setText(getResString("lib_picture"));
        replyEdit.setHint(getResString("lib_reply_subject"));
        replyButton.setText(getResString("lib_reply"));
    }

    private void setupWebView() {
        // JavaScript must be on because the rendered page is driven through functions such as
        // nextBtnShow, fullReplayAdd and praisePlus.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new ThemeWebViewClient());
        webView.setWebChromeClient(new JsDialogChromeClient());
        // Passes one third of the display width in pixels, for example 360 on a 1080-pixel-wide
        // screen.
        webView.setGobackWidth(mActivity.getWindowManager().getDefaultDisplay().getWidth() / 3);
        webView.setGoBackListener(new CustomWebView.IGoBackListener() {
            public void finish() {
                onBackPressed();
            }
        });
        // Scrolling or tapping the page hides the soft keyboard.
        webView.setScrollListener(new CustomWebView.IScrollListener() {
            public void onScroll() {
                hiddenInputKeyboard();
            }
        });
        webView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hiddenInputKeyboard();
            }
        });
    }

    /**
     * Back first closes an open more-menu. Only when the menu is closed does it either ask before
     * leaving with unsent text or photos, or leave at once.
     */
    @Override
    public void onBackPressed() {
        if (moreFrame.getVisibility() == View.VISIBLE) {
            moreFrame.setVisibility(View.GONE);
        } else {
            if (hasUnsavedContent()) {
                confirmExit();
            } else {
                goBack();
            }
        }
    }

    private void bindListeners() {
        photoAdapter.setOnItemDeleteListener(new ImageGalleryAdapter.OnItemDeleteListener() {
            public void onItemDelete(int position) {
                // The adapter position indexes photos directly. The badge and layout are then
                // refreshed without scrolling.
                photos.remove(position);
                refreshPhotos(false);
            }
        });
        photoSelectView.setAdapter(photoAdapter);
        photoSelectView.setPhotoSelectListener(mPhotoSelector);
        photoSelectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the full-size preview of that photo's local file path.
                GalleryItem img = mPhotoSelector.getSelectedImages().get(position);
                if (img != null) {
                    Bundle extra = new Bundle();
                    extra.putString("BITMAP_PATH", photos.get(position).getFilePath());
                    switchFragment(BigBitmapFragment.class, extra);
                }
            }
        });

        goBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refresh drops the paging state and reloads from page 1 in append mode, which
                // replaces detail and renders a whole document.
                resetPaging();
                new ThemeDataTask(true) {
                    void onDataLoaded() {
                    }
                }.start();
                moreFrame.setVisibility(View.GONE);
            }
        });
        topMoreLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleMoreMenu();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePhotoCamera();
            }
        });
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reply is sent only with a network, a content length within limits and no reply
                // already in flight. checkReplyLength runs first, so its toasts show even while a
                // reply is pending.
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    String content = replyEdit.getText().toString().trim();
                    if (checkReplyLength(content) && (replyTask == null || replyTask.isFinished())) {
                        replyTask = new ReplyTask(content);
                        replyTask.start();
                    }
                }
            }
        });
        moreFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreFrame.setVisibility(View.GONE);
            }
        });
        collectContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Collecting needs a loaded thread and a network; the menu closes whether or not a
                // request starts.
                if (detail != null
                        && !collecting
                        && NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    new ThemeCollectTask() {
                        // Calls the base onSuccess for its toast, then marks the thread as saved.
                        protected void onSuccess(ForumBaseResult result) {
                            super.onSuccess(result);
                            collectIcon.setSelected(true);
                            collectText.setText(getResString("lib_theme_has_saved"));
                        }
                    }.start();
                }
                moreFrame.setVisibility(View.GONE);
            }
        });
        orderContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Paging is reset even when offline and no request starts.
                resetPaging();
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    // Flipped before the task starts because request reads orderDesc. onFailure
                    // flips it back, so a descending list stays descending when a switch to
                    // ascending fails.
                    orderDesc = !orderDesc;
                    new ThemeDataTask(true) {
                        void onDataLoaded() {
                            // The icon is selected while the order is ascending, and the label
                            // names the order shown.
                            orderIcon.setSelected(!orderDesc);
                            orderText.setText(orderDesc ?
                                    getResString("ThemeDetailFragment_3")
                                    : getResString("ThemeDetailFragment_4"));
                        }

                        @Override
                        protected void onFailure(ForumBaseResult result) {
                            super.onFailure(result);
                            orderDesc = !orderDesc;
                        }
                    }.start();
                }
                moreFrame.setVisibility(View.GONE);
            }
        });
        //只看楼主
        seeWhoContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the order menu, there is no network check here. When offline,
                // ThemeDataTask.checkNetworkUnavailable calls onFailure(null), whose override
                // below flips the flag back after the base handling.
                resetPaging();
                onlyAuthor = !onlyAuthor;
                new ThemeDataTask(true) {
                    void onDataLoaded() {
                        seeWhoIcon.setSelected(!onlyAuthor);
                        seeWhoText.setText(onlyAuthor ?
                                getResString("lib_theme_only_author")
                                : getResString("lib_theme_view_all"));
                    }

                    @Override
                    protected void onFailure(ForumBaseResult result) {
                        super.onFailure(result);
                        onlyAuthor = !onlyAuthor;
                    }
                }.start();
                moreFrame.setVisibility(View.GONE);
            }
        });
        replyEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Clearing lastFloor makes the next successful load take the page count afresh; the reply
     * target is also dropped.
     */
    private void resetPaging() {
        resetReplyHint();
        lastFloor = 0;
    }

    /**
     * Makes the next reply answer the thread itself and restores the default hint.
     */
    private void resetReplyHint() {
        replyToId = 0;
        replyEdit.setHint(getResString("ThemeDetailFragment_7"));
    }

    /**
     * Flips the photo panel open or closed and lays it out again.
     */
    private void togglePhotoCamera() {
        cameraButton.setSelected(!cameraButton.isSelected());
        updatePhotoLayout();
    }

    private void refreshPhotos(boolean scroll) {
        updatePhotoCount();
        photoSelectView.refreshLayout(scroll);
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout when no photo is selected.
     */
    private void updatePhotoCount() {
        if (photos.size() > 0) {
            photoCountTips.setVisibility(View.VISIBLE);
            photoCountTips.setText(photos.size() + "");
        } else {
            photoCountTips.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onInitRequest() {
        super.onInitRequest();
        // The first load runs in append mode, so its result becomes detail and page 1 is rendered
        // as a whole document.
        new InitialThemeTask(this, true).start();
    }

    /**
     * Length is counted in GBK bytes, where an ASCII letter takes one byte and a common Chinese
     * character two. With the default limits, "你好" is 4 bytes and gets the too-short toast, while
     * five Chinese characters make 10 bytes and pass. Empty content gets its own toast. If GBK is
     * unsupported, the stack trace is printed and false is returned with no toast.
     */
    private boolean checkReplyLength(String content) {
        if (!TextUtils.isEmpty(content)) {
            if (lengthLimit == null) {
                lengthLimit = new ReplyLimit();
                lengthLimit.setMaxPostSize(10000);
                lengthLimit.setMinPostSize(10);
            }
            try {
                int size = content.getBytes("GBK").length;
                if (size < lengthLimit.getMinPostSize()) {
                    ToastUtil.showToast(mContext, String.format(
                            getResString("ThemeDetailFragment_11"),
                            lengthLimit.getMinPostSize()));
                } else if (size > lengthLimit.getMaxPostSize()) {
                    ToastUtil.showToast(mContext, String.format(
                            getResString("ThemeDetailFragment_12"),
                            lengthLimit.getMaxPostSize()));
                } else {
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.showToast(mContext, getResString("ThemeDetailFragment_13"));
        }
        return false;
    }

    /**
     * The Class ThemeWebViewClient.
     */
    private class ThemeWebViewClient extends WebViewClient {

        /**
         * Shows the progress bar while a page loads; onPageFinished hides it.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            // The next-page link shows while more pages exist, for example on page 2 of 5. It
            // hides on the last page or before any data has loaded.
            if (detail != null && page < detail.getPageCount()) {
                evaluateJs("javascript:nextBtnShow();");
            } else {
                evaluateJs("javascript:nextBtnHide();");
            }
            // Scrolling to the new reply must wait until the WebView has laid out content. The
            // height is polled on the main thread, as WebView requires, every 200 ms while the
            // scroll is pending, then the handler is asked to page down after 500 ms.
            if (pendingScroll) {
                handler.post(new Runnable() {
                    public void run() {
                        if (webView.getContentHeight() != 0) {
                            handler.sendEmptyMessageDelayed(100, 500);
                        } else if (pendingScroll) {
                            handler.postDelayed(this, 200L);
                        }
                    }
                });
            }
        }

        /**
         * The URL is decoded first so the markers match even when percent-encoded. Checks run in
         * order and the first marker found wins; an imageindex link is swallowed. Any other http
         * or https link is opened outside through ACTION_VIEW. Returning true keeps the WebView
         * from loading any of these URLs itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (url.contains("http://replyindex=")) { // 点击回复按钮
                jumpToReply(url);
            } else if (url.contains("http://praiseindex")) { //点赞
                praiseReply(url);
            } else if (url.contains("http://imageindex=")) {
            } else if (url.contains("type=nextpage")) { // 点击下一页
                loadNextPage();
            } else if (url.contains("http://imageurl=")) { // 点击大图
                loadPhotoPreview(url);
            } else {
                if (url.contains("http://") || url.contains("https://")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
            return true;
        }

        private void loadPhotoPreview(String url) {
            String target = url.substring(url.indexOf('=') + 1);
            if (target.startsWith("http//")) {
                target = target.replaceFirst("http//", "http://");
            }
            final Bundle bundle = BigBitmapFragment.createArguments(BigBitmapFragment.PhotoType.NET_PHOTO);
            bundle.putString("BITMAP_PATH", target);
            switchFragment(BigBitmapFragment.class, bundle);
        }

        private void loadNextPage() {
            // Asks for the following page in non-append mode. The request then continues from
            // lastReply, the posts are added to detail, and their HTML is appended because page is
            // then above 1.
            new ThemeDataTask(page + 1, false) {
                void onDataLoaded() {
                }
            }.start();
        }

        private void jumpToReply(String url) {
            try {
                List<String> index = findMatches("(?<=http://replyindex=)-?(\\d+?)&&type=(\\d+?)",
                        url, true);
                // Exactly one match yields two entries; anything else is ignored.
                if (index.size() == 2) {
                    ForumComment comment;
                    switch (Integer.parseInt(index.get(1))) {
                        case 1:
                            comment = detail.getOwner();
                            break;
                        case 2:
                            comment = detail.getPostWonderful().get(Integer.parseInt(index.get(0)));
                            break;
                        default:
                            comment = detail.getPostList().get(Integer.parseInt(index.get(0)));
                            break;
                    }
                    replyToId = comment.getPostId();
                    // Answering the owner's post keeps the default hint; any other post names its
                    // author in the hint.
                    if (detail != null && detail.getOwner() != null && replyToId == detail.getOwner().getPostId()) {
                        replyEdit.setHint(getResString("ThemeDetailFragment_7"));
                    } else {
                        replyEdit.setHint(String.format(getResString("ThemeDetailFragment_6"), comment.getAuthor()));
                    }
                    // Focus and the soft keyboard move to the reply box so the user can type at
                    // once.
                    replyEdit.requestFocus();
                    mInputMethodManager.showSoftInput(replyEdit, 0);
                }
            } catch (NumberFormatException e) {
                Logger.e("ThemeDetailFragment", "error when try to jump to url:" + url
                        + "\n, error:" + e.getMessage());
                ToastUtil.showErrorToast(mContext, getResString("ThemeDetailFragment_8"));
            }
        }

        /**
         * Collects groups 1 and 2 of each match in order, so n matches give 2n entries.
         */
        private List<String> findMatches(String regex, String url, boolean caseInsensitive) {
            List<String> idList = new ArrayList<String>();
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);
            while (matcher.find()) {
                idList.add(matcher.group(1));
                idList.add(matcher.group(2));
            }
            return idList;
        }

        /**
         * Parses the link as jumpToReply does, then praises the chosen post by its post id. The
         * type passed along is 1 for the owner's post, 2 for a highlighted one and 3 otherwise.
         */
        private void praiseReply(String url) {
            try {
                List<String> index = findMatches("(?<=http://praiseindex=)-?(\\d+?)&&type=(\\d+?)",
                        url, true);
                if (index.size() == 2) {
                    ForumComment comment;
                    int objectIndex, type;
                    switch (Integer.parseInt(index.get(1))) {
                        case 1:
                            // 楼主回复
                            comment = detail.getOwner();
                            objectIndex = comment.getPostId();
                            type = 1;
                            break;
                        case 2:
                            // 精华回复
                            comment = detail.getPostWonderful().get(Integer.parseInt(index.get(0)));
                            objectIndex = comment.getPostId();
                            type = 2;
                            break;
                        default:
                            // 普通回复
                            comment = detail.getPostList().get(Integer.parseInt(index.get(0)));
                            objectIndex = comment.getPostId();
                            type = 3;
                            break;
                    }
                    new PraiseTask(objectIndex, type).start();
                }
            } catch (NumberFormatException e) {
                Logger.e("ThemeDetailFragment", "error when try to jump to url:" + url
                        + "\n, error:" + e.getMessage());
                ToastUtil.showErrorToast(mContext, getResString("ThemeDetailFragment_8"));
            }
        }
    }

    /**
     * The Class JsDialogChromeClient.
     */
    private class JsDialogChromeClient extends WebChromeClient {
        /**
         * The native dialog is shown and the result confirmed at once, so the page script goes on
         * without waiting for the button.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getResString("ThemeDetailFragment_9"))
                    .setMessage(message)
                    .setPositiveButton(getResString("ThemeDetailFragment_11"), null);
            AlertDialog dialog = builder.create();
            dialog.show();
            result.confirm();
            return true;
        }

        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(mContext).setTitle(getResString("ThemeDetailFragment_9"))
                    .setMessage(message)
                    .setPositiveButton(getResString("ThemeDetailFragment_10"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            });
            return super.onJsConfirm(view, url, message, result);
        }

        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {

            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    /**
     * The Class ThemeDataTask.
     */
    abstract class ThemeDataTask extends LoginResponseTask {
        /**
         * Page this task loads, 1 unless given, and copied to the fragment's page on success.
         * Inside this class it shadows the fragment's field of the same name.
         */
        private int page = 1;
        private List<ForumComment> list;
        /**
         * True replaces detail with the response; false continues after lastReply and adds the
         * posts to detail's list.
         */
        private boolean append;

        public ThemeDataTask(int page, boolean append) {
            super(mContext, getResString("ThemeDetailFragment_19"));
            this.page = page;
            this.append = append;
        }

        public ThemeDataTask(boolean append) {
            super(mContext, getResString("ThemeDetailFragment_19"));
            this.append = append;
        }

        /**
         * If the activity is gone or finishing, the task is cancelled quietly. When offline, it is
         * cancelled and onFailure(null) runs, so subclass rollbacks run and the fragment may
         * schedule leaving. Otherwise the base check decides.
         */
        @Override
        protected boolean checkNetworkUnavailable() {
            if (getActivity() == null || getActivity().isFinishing()) {
                cancel(true);
                return true;
            } else if (!NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                cancel(true);
                onFailure(null);
                return true;
            }
            return super.checkNetworkUnavailable();
        }

        /**
         * Cancelling the loading dialog leaves the fragment when nothing has been loaded.
         */
        @Override
        protected void onDialogCancelled() {
            scheduleIfNeeded();
        }

        /**
         * The owner's author id is sent once a thread is loaded, and an empty string before that.
         * Every request passes -1 in the second slot. A non-append request is sent only when
         * detail already has a post list, which gives onSuccess a list to add to; otherwise
         * request returns null.
         */
        protected ForumBaseResult request(Object... arg0) {
            ApiClient client = new ApiClient(mContext);
            String openid = "";
            if (detail != null && detail.getOwner() != null) {
                openid = detail.getOwner().getAuthorId() + "";
            }
            if (append) {
                return client.getThemeDetail(theme.getId(), -1, orderDesc, onlyAuthor, openid, null);
            } else {
                return detail != null && detail.getPostList() != null ?
                        client.getThemeDetail(theme.getId(), -1, orderDesc, onlyAuthor, openid, lastReply)
                        : null;
            }
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            // Reads the thread, its subject and its post list from the result before deciding how
            // to merge.
            ThemeDetail t = (ThemeDetail) result.getContent();
            theme.setSubject(t.getSubject());
            list = t.getPostList();
            if (section == null) {
                Section s = new Section();
                s.setId(t.getForumId());
                s.setName(t.getForumName());
                section = s;
            }
            // After resetPaging, a response with a page count of 4 sets lastFloor to 4; a count of
            // 0 leaves it at 0, and the next check makes it 1.
            if (lastFloor == 0) {
                lastFloor = t.getPageCount();
            }
            if (lastFloor <= 0) {
                lastFloor = 1;
            }
            // The cursor moves only when this response has posts.
            lastReply = t.getPostList() != null && !t.getPostList().isEmpty() ?
                    t.getPostList().get(t.getPostList().size() - 1) : lastReply;
            // A response with no post list also replaces detail, since there is nothing to add.
            // The saved mark is set only when the thread is a favourite and is not cleared here.
            if (append || list == null) {
                detail = t;
                if (detail.isFavourite()) {
                    collectIcon.setSelected(true);
                    collectText.setText(getResString("lib_theme_has_saved"));
                }
            } else {
                detail.getPostList().addAll(list);
            }
            // With content, the page number is adopted and the response rendered; an empty thread
            // schedules leaving. onDataLoaded runs in both cases.
            if (!detail.isEmpty()) {
                ThemeDetailFragment.this.page = page;
                showPage(t);
            } else {
                scheduleIfNeeded();
            }
            onDataLoaded();
        }

        @Override
        protected void onFailure(ForumBaseResult result) {
            super.onFailure(result);
            // Any failure leaves the fragment when there is still nothing to show.
            scheduleIfNeeded();
        }

        /**
         * Leaves only while no thread or an empty one is loaded, so failures after content is
         * shown keep the user on the page.
         */
        private void scheduleIfNeeded() {
            if (detail == null || detail.isEmpty()) {
                // schedule a task to go back
                scheduleGoBack();
            }
        }

        /**
         * Hook each subclass fills; it runs after the response has been merged and rendered.
         */
        abstract void onDataLoaded();
    }

    /**
     * The Class ThemeCollectTask.
     */
    private class ThemeCollectTask extends LoginResponseTask {

        private ThemeCollectTask() {
            super(mContext, getResString("ThemeDetailFragment_17"));
        }

        protected ForumBaseResult request(Object... arg0) {
            return new ApiClient(mContext).collectTheme(theme.getId());
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            // Shows the saved toast; the menu's subclass also updates the icon.
            ToastUtil.showToast(mContext, getResString("ThemeDetailFragment_18"));
        }
    }

    /**
     * The Class ReplyTask.
     */
    private class ReplyTask extends LoginResponseTask {
        /**
         * Trimmed text captured at click time; later edits to the box do not change it.
         */
        private String content;
        private ArrayList<ForumComment> newReplies;

        public ReplyTask(String content) {
            super(mContext, getResString("ThemeDetailFragment_14"));
            this.content = content;
        }

        /**
         * Images are uploaded first. The reply is then posted to the thread with their attachment
         * ids and the reply target read at that moment.
         */
        protected ForumBaseResult request(Object... arg0) {
            ApiClient client = new ApiClient(mContext);
            ArrayList<Integer> images = collectPhotoIds(client);
            return client.replyTheme(theme.getId(), content, replyToId, images);
        }

        /**
         * Uploads run one after another. An upload with a nonzero code, no content or an id not
         * above zero is left out, so the reply still posts with fewer images.
         */
        private ArrayList<Integer> collectPhotoIds(ApiClient client) {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            if (mPhotoSelector.getSelectedImages() != null
                    && !mPhotoSelector.getSelectedImages().isEmpty()) {
                for (GalleryItem item : mPhotoSelector.getSelectedImages()) {
                    ForumBaseResult<ImageUploadResult> uploadResult = client.uploadImage(item.getFilePath());
                    if (uploadResult.getCode() == 0) {
                        ImageUploadResult r = uploadResult.getContent();
                        if (r != null && r.getAttachmentId() > 0) {
                            ids.add(r.getAttachmentId());
                        }
                    }
                }
            }
            return ids;
        }

        @Override
        protected void onPostExecute(ForumBaseResult result) {
            super.onPostExecute(result);
            // Cleared after the base handling so the reply button can start another reply.
            replyTask = null;
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            // The returned comment is tagged as the user's own reply and labelled with the
            // my-reply string before rendering.
            ForumComment reply = (ForumComment) result.getContent();
            if (reply != null) {
                reply.setReply(true);
                reply.setFloorName(getResString("lib_theme_my_reply"));
                newReplies = new ArrayList<ForumComment>();
                newReplies.add(reply);
            }
            // Set before appendReplies so onPageFinished polls until message 100 pages down.
            pendingScroll = true;
            // Rendered before the reply is added to detail, so its index equals the list size at
            // this point. With 20 posts, it gets index 20 and is then stored at position 20,
            // matching the index in its links.
            appendReplies(newReplies);
            resetReplyInput();
            if (detail.getPostList() == null) {
                List<ForumComment> l = new ArrayList<ForumComment>();
                l.add(reply);
                detail.setPostList(l);
            } else {
                detail.getPostList().add(reply);
            }

            ToastUtil.showToast(mContext, getResString("ThemeDetailFragment_16"));
            ForumManager.getInstance().setReady(true);
        }

        @Override
        protected void onFailure(ForumBaseResult result) {
            // Only code 101245 clears the input and shows the error description; other failures
            // keep the typed text and photos.
            if (result.getCode() == 101245) {
                resetReplyInput();
                ToastUtil.showToast(mContext, result.describeError(mContext));
            }
        }

        private void resetReplyInput() {
            resetReplyHint();
            replyEdit.setText("");
            clearPhotos();
        }

        private void clearPhotos() {
            // The photos list is emptied, then the panel is closed and laid out again.
            photos.clear();//删除已经选择的图片
            cameraButton.setSelected(false);
            updatePhotoLayout();
        }
    }

    private void appendReplies(List<ForumComment> replies) {
        // The new reply is added at the end of detail's post list right after this, so its links
        // carry that index.
        String out = htmlBuilder.renderComments(replies,
                detail.getPostList() == null ? 0 : detail.getPostList().size());
        // The page script is told whether the current page is the last one.
        appendReplyHtml(page, lastFloor, out);
        // Pages down after 500 ms through the handler.
        handler.sendEmptyMessageDelayed(100, 500);
        // Raises the comment count shown by the page.
        evaluateJs("javascript:commentCountPlus();");
    }

    @SuppressLint("NewApi")
    private void evaluateJs(String js) {
        // Before KitKat (API 19), WebView has no evaluateJavascript, so the javascript: URL goes
        // through loadUrl. From 19 on, evaluateJavascript runs it without a result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl(js);
        } else {
            webView.evaluateJavascript(js, null);
        }
    }

    private void scheduleGoBack() {
        // Leaves 500 ms later on the Timer thread, which posts goBack to the handler.
        timer.schedule(backTask, 500L);
    }

    private void showPage(ThemeDetail t) {
        // Page 1 replaces the document. Later pages append the response's posts, numbered from the
        // merged list size minus their count: with 30 posts after merging 10, they take indexes 20
        // to 29.
        if (page == 1) {
            loadThemeHtml(t);
        } else {
            List<ForumComment> list = detail.getPostList();
            String content = htmlBuilder.renderComments(t.getPostList(), list.size() - t.getPostList().size());
            appendReplyHtml(page, lastFloor, content);
        }
    }

    /**
     * Renders the thread as a whole document. showPage calls it for page 1, and a rotation for
     * every page loaded so far.
     */
    private void loadThemeHtml(ThemeDetail t) {
        String content = htmlBuilder.render(t);
        if (!TextUtils.isEmpty(content)) {
            // Loaded as UTF-8 HTML with a null base URL; nothing changes when the formatter
            // returns empty content.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            // The title comes from section, which onInitData or the first response supplies.
            titleText.setText(section.getName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the selector, whatever the result code, and the photos are
        // then refreshed with scrolling.
        mPhotoSelector.onActivityResult(requestCode, data);
        refreshPhotos(true);
    }

    /**
     * The Class PraiseTask.
     */
    private class PraiseTask extends LoginResponseTask {
        private final int replyId;
        private final int type;

        public PraiseTask(int replyId, int type) {
            super(mContext, CommonParams.getString(mContext, "lib_theme_is_praising"));
            this.replyId = replyId;
            this.type = type;
        }

        @Override
        protected ForumBaseResult request(Object... arg0) {
            ApiClient client = new ApiClient(mContext);
            // The thread id and post id are sent as strings.
            return client.praise("" + theme.getId(), "" + replyId);
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            super.onSuccess(result);
            notifyPraised();
        }

        private void notifyPraised() {
            // Only type 1 is a "post" to the page script; for post id 57 with type 3, the call is
            // praisePlus('57','comment').
            String identity = type == 1 ? "post" : "comment";
            evaluateJs("javascript:praisePlus('" + replyId + "','" + identity + "')");
        }

        @Override
        protected void onFailure(ForumBaseResult result) {
            super.onFailure(result);
            // The result content is shown as the error text.
            ToastUtil.showToast(mContext, (String) result.getContent());
        }
    }

    /**
     * 显示或隐藏更多菜单，并播放动画
     */
    protected void toggleMoreMenu() {
        // On show, the menu slides in from one width right and one height up to its place over 300
        // ms; the hide animation runs the reverse.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        TranslateAnimation animation2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        animation2.setDuration(300);
        // GONE and INVISIBLE both count as closed.
        if (moreFrame.getVisibility() == View.GONE ||
                moreFrame.getVisibility() == View.INVISIBLE) {
            moreFrame.setVisibility(View.VISIBLE);
            moreLayout.startAnimation(animation);
        } else {
            moreFrame.setVisibility(View.GONE);
            moreLayout.startAnimation(animation2);
        }
    }

    private void appendReplyHtml(int page, int lastPage, String content) {
        // 去除所有换行，并转义反斜杠和单引号
        content = content.replace("\r", "").replace("\n", "").replace("\b", "")
                .replace("\\", "\\\\").replace("'", "\\'");
        // The content goes into a single-quoted JavaScript string, so backslashes are doubled
        // before quotes are escaped; in the other order, the escaping backslashes would be doubled
        // again. The second argument is true when page is at or past lastPage, for example page 3
        // of 3.
        String info = "javascript:fullReplayAdd('" + content + "'," + (page >= lastPage) + ")";
        evaluateJs(info);
    }

    /**
     * && binds tighter than ||, so non-empty text alone counts as unsaved. With the panel open,
     * more than one photo counts; with it closed, any photo does. For example, an open panel with
     * one photo and no text gives false.
     */
    private boolean hasUnsavedContent() {
        return photos != null && (!cameraButton.isSelected() ? !photos.isEmpty() : photos.size() > 1)
                || !TextUtils.isEmpty(replyEdit.getText().toString());
    }

    private void confirmExit() {
        showConfirmDialog(getResString("ThemeDetailFragment_20"));
    }

    /**
     * Opening the panel hides the keyboard first. The panel is then laid out against the camera
     * button and the badge updated.
     */
    private void updatePhotoLayout() {
        if (cameraButton.isSelected()) {
            hiddenInputKeyboard();
        }
        photoSelectView.resetLayout(cameraButton);
        updatePhotoCount();
    }

}
