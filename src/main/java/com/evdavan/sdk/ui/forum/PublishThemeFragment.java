/*
 * Lets the user compose and publish a new forum theme with a title, body text, an optional
 * category and optional photos. Views are injected from the layout in onInitView, and
 * bindListeners then wires the buttons, photo grid and text watchers. onInitRequest starts
 * CategoryLoadTask, whose result fills the category popup. The title bar's publish button stays
 * disabled until both fields hold non-blank text; clicking it validates the input and runs
 * PublishTask, which uploads the photos for attachment ids before posting. Picture mode is held in
 * addPictureView's selected state, and turning it on hides the title bar and keyboard while the
 * photo picker is shown.
 */
package com.evdavan.sdk.ui.forum;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ImageUploadResult;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.ThemeType;
import com.evdavan.sdk.bean.ThemeTypeList;
import com.evdavan.sdk.manager.ForumManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.view.CustomPhotoSelectView;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发表主题
 */
public class PublishThemeFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_function", type = "id")
    private View functionButton;
    @ViewMapping(str_ID = "lib_add_picture", type = "id")
    private View addPictureView;
    @ViewMapping(str_ID = "photo_num_tips", type = "id")
    private TextView photoNumTips;
    @ViewMapping(str_ID = "lib_theme_title_edit", type = "id")
    private EditText themeTitleEdit;
    @ViewMapping(str_ID = "lib_content_edit", type = "id")
    private EditText contentEdit;
    @ViewMapping(str_ID = "lib_image_content", type = "id")
    private CustomPhotoSelectView photoSelectView;

    /**
     * Forum id read from the "fid" argument. It stays 0 when no arguments are passed, and it is
     * sent with both the category request and the publish request.
     */
    private int forumId;
    /**
     * Category chosen in the popup. It is null until the user picks one, and in that case
     * PublishTask sends category id 0.
     */
    private ThemeType selectedCategory;
    private List<ThemeType> categories;
    /**
     * Built in showCategoryPopup at the same indexes as categories, so adapter position i matches
     * categories.get(i).
     */
    private String[] categoryNames;
    /**
     * Byte-length limits for the post body. When it is null at validation time, checkPublishInput
     * fills it with defaults of 10 to 10000.
     */
    private ReplyLimit publishConfig;
    private ImageGalleryAdapter photoAdapter;
    /**
     * The publish task that is currently running, or null. It stops a second tap from starting
     * another publish while one is in flight.
     */
    private PublishTask publishTask;
    private CategoryAdapter categoryAdapter;
    /**
     * Photo list taken from the photo selector. The adapter, the delete handler and PublishTask
     * all read and change this same reference.
     */
    private ArrayList<GalleryItem> photos;

    /**
     * Values captured before a configuration change and reapplied by
     * restoreDataFromLastConfiguration.
     */
    private String savedTitle;
    private String savedContent;
    private boolean savedPictureMode;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        String title = themeTitleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        if (!TextUtils.isEmpty(title)) {
            savedTitle = title;
        } else {
            savedTitle = "";
        }
        if (!TextUtils.isEmpty(content)) {
            savedContent = content;
        } else {
            savedContent = "";
        }
        savedPictureMode = addPictureView.isSelected();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if (!TextUtils.isEmpty(savedTitle)) {
            themeTitleEdit.setText(savedTitle);
        }
        if (!TextUtils.isEmpty(savedContent)) {
            contentEdit.setText(savedContent);
        }
        addPictureView.setSelected(savedPictureMode);
        refreshPictureView();
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        if (getArguments() != null) {
            forumId = getArguments().getInt("fid");
        }
        mHiddenSectionPopUp = new HiddenPopUp(mContext);
        mPhotoSelector = new PhotoSelector(mContext);
        // The gallery adapter is built on the selector's list, so the grid and the photos field
        // show the same items.
        photos = mPhotoSelector.getSelectedImages();
        photoAdapter = new ImageGalleryAdapter(mContext, photos);
        categoryAdapter = new CategoryAdapter();
    }

    @Override
    protected void onInitViewData() {
        themeTitleEdit.setHint(getResString("lib_input_theme_title"));
        contentEdit.setHint(getResString("lib_input_theme_content"));
        ((TextView) addPictureView).setText(getResString("lib_picture"));
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PublishNewThemeFragment_1"));
        mTitleLayout.setRightTextViewDrawable(getResDrawableId("lib_button_red_background"));
        mTitleLayout.setRightTextViewSize(DensityUtil.dip2px(mContext, 55), DensityUtil.dip2px(mContext, 35));
        mTitleLayout.setRightText(getResString("lib_blank_publish"));
        mTitleLayout.setRightTextViewColor(Color.WHITE);
        mTitleLayout.setRightTextViewEnable(false);
        mTitleLayout.setRightListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed before it is checked and sent, so leading and trailing
                // whitespace is never posted.
                String title = themeTitleEdit.getText().toString().trim();
                String content = contentEdit.getText().toString().trim();
                if (checkPublishInput(content, title)) {
                    // A new task starts only when none exists or the previous one has finished.
                    // onPostExecute also clears the field, so later taps can publish again.
                    if (publishTask == null || publishTask.isFinished()) {
                        publishTask = new PublishTask(title, content);
                        publishTask.start();
                    }
                }
            }
        });
    }

    @Override
    protected View onInitView(View v) {
        // Inflates the layout without a parent, then ViewInjector fills the @ViewMapping fields.
        // Listeners are bound only after injection because they use those fields.
        v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_publish_new_theme"), null);
        ViewInjector.injectViews(this, v);
        bindListeners();
        return v;
    }

    @Override
    protected void onInitRequest() {
        // Categories are requested here. Until they arrive, categoryNames stays null and the popup
        // list has no rows.
        new CategoryLoadTask().start();
    }

    private void bindListeners() {
        // This button leaves picture mode; when picture mode is off it opens the category list.
        functionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addPictureView.isSelected()) {
                    togglePictureMode();
                } else {
                    mHiddenSectionPopUp.showAndHide(v);
                }
            }
        });

        addPictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePictureMode();
            }
        });
        // A delete removes the item from the shared photos list by position, then refreshes the
        // count badge and the grid without a full layout update.
        photoAdapter.setOnItemDeleteListener(new ImageGalleryAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(int position) {
                photos.remove(position);
                refreshPhotoLayout(false);
            }
        });
        photoSelectView.setAdapter(photoAdapter);
        photoSelectView.setPhotoSelectListener(mPhotoSelector);
        photoSelectView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a photo opens it full size by passing its file path under BITMAP_PATH.
                // Null entries are ignored.
                GalleryItem galleryItem = photos.get(position);
                if (galleryItem != null) {
                    Bundle b = new Bundle();
                    b.putString("BITMAP_PATH", photos.get(position).getFilePath());
                    switchFragment(BigBitmapFragment.class, b);
                }
            }
        });

        themeTitleEdit.addTextChangedListener(textWatcher);
        contentEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Every edit in either field re-evaluates whether the publish button may be enabled; the other
     * two callbacks do nothing.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePublishButton();
        }
    };

    /**
     * The update flag is passed on to the photo view: it is true after a new selection result and
     * false after a single delete.
     */
    private void refreshPhotoLayout(boolean update) {
        updatePhotoCount();
        photoSelectView.refreshLayout(update);
    }

    private void updatePhotoCount() {
        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift when
        // the count drops to zero.
        if (photos.size() > 0) {
            photoNumTips.setVisibility(View.VISIBLE);
            photoNumTips.setText(photos.size() + "");
        } else {
            photoNumTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Publish is enabled only when both trimmed fields are non-empty as judged by
     * StringUtils.isEmptyValue, which mirrors the first check in checkPublishInput.
     */
    private void updatePublishButton() {
        String title = themeTitleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        if (StringUtils.isEmptyValue(title) || StringUtils.isEmptyValue(content)) {
            mTitleLayout.setRightTextViewEnable(false);
        } else {
            mTitleLayout.setRightTextViewEnable(true);
        }
    }

    /**
     * Picture mode lives only in addPictureView's selected flag. Every toggle goes through
     * refreshPictureView, so the keyboard, photo layout, badge and title bar follow it.
     */
    private void togglePictureMode() {
        addPictureView.setSelected(!addPictureView.isSelected());
        refreshPictureView();
    }

    private void refreshPictureView() {
        // Entering picture mode hides the soft keyboard first, so the keyboard does not cover the
        // photo area.
        if (addPictureView.isSelected()) {
            hiddenInputKeyboard();
        }
        photoSelectView.resetLayout(addPictureView);
        updatePhotoCount();
        // Hiding the title bar in picture mode also hides the publish button, so a post can only
        // be sent after leaving picture mode.
        if (addPictureView.isSelected()) {
            hideTitleBar();
        } else {
            showTitleBar();
        }
    }

    private void hideTitleBar() {
        mTitleLayout.setVisibility(View.GONE);
    }

    private void showTitleBar() {
        mTitleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (hasUnsavedInput()) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPhotoSelector.onActivityResult(requestCode, data);
        refreshPhotoLayout(true);
    }

    /**
     * Returns false with a toast when title or content is empty, and otherwise applies the
     * byte-length limits. The parameters are ordered content then title, and the click handler
     * passes them in that order.
     */
    private boolean checkPublishInput(String content, String title) {
        boolean ret = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content);
        if (!ret) {
            ToastUtil.show(mContext, getResString("PublishNewThemeFragment_2"));
            return ret;
        }
        if (publishConfig == null) {
            publishConfig = new ReplyLimit();
            publishConfig.setMaxPostSize(10000);
            publishConfig.setMinPostSize(10);
        }
        ret = checkContentBytes(content);
        return ret;
    }

    /** 检查内容的GBK字节长度是否符合长度限制 */
    private boolean checkContentBytes(String content) {
        // Length is counted in GBK bytes, not characters: ASCII letters take one byte and common
        // Chinese characters take two. With the default minimum of 10, a body of five Chinese
        // characters (10 bytes) passes and four (8 bytes) fails. If the GBK charset is
        // unavailable, the stack trace is printed and the method returns true, so no length limit
        // applies.
        try {
            int length = content.getBytes("GBK").length;
            if (length < publishConfig.getMinPostSize()) {
                ToastUtil.show(mContext, String.format(getResString("PublishNewThemeFragment_3"),
                        publishConfig.getMinPostSize()));
                return false;
            }
            if (length > publishConfig.getMaxPostSize()) {
                ToastUtil.show(mContext, String.format(getResString("PublishNewThemeFragment_4"),
                        publishConfig.getMaxPostSize()));
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * In normal mode any photo counts as unsaved input, while in picture mode more than one entry
     * is needed before photos count. Empty title and content with no qualifying photos let the
     * back press leave at once.
     */
    private boolean hasUnsavedInput() {
        return !TextUtils.isEmpty(themeTitleEdit.getText().toString())
                || !TextUtils.isEmpty(contentEdit.getText().toString())
                || (!addPictureView.isSelected() ? (photos != null && !photos.isEmpty()) : (photos != null && photos
                .size() > 1));
    }

    private void confirmExit() {
        showConfirmDialog(getResString("PublishNewThemeFragment_5"));
    }

    /**
     * Does nothing until categories have loaded and are non-empty. It rebuilds categoryNames from
     * categories and then configures the popup, so it must run after each load for the list to
     * match.
     */
    private void showCategoryPopup() {
        if (categories == null || categories.size() == 0) {
            return;
        }
        int count = categories.size();
        categoryNames = new String[count];
        for (int i = 0; i < count; i++) {
            ThemeType category = categories.get(i);
            categoryNames[i] = category.getName();
        }
        mHiddenSectionPopUp.setBackground(getResDrawableId("lib_select_account_pop_window_background"));
        mHiddenSectionPopUp.setListView(getResLayoutId("lib_listview_select_account"));
        mHiddenSectionPopUp.setAdapter(categoryAdapter);
        mHiddenSectionPopUp.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen category's name replaces the function button's text, which then shows
                // the current choice.
                selectedCategory = categories.get(position);
                ((TextView) functionButton).setText(selectedCategory.getName());
                mHiddenSectionPopUp.hidePopupWindow();
            }
        });
    }

    /**
     * Shows categoryNames in the popup and marks the row whose name equals the selected category's
     * name.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getCategoryName(position);
        }

        @Override
        public int getCount() {
            // Null or empty names give zero rows, so the popup shows nothing before categories
            // load.
            return (categoryNames == null || categoryNames.length == 0) ? 0 : categoryNames.length;
        }

        public String getCategoryName(int position) {
            return categoryNames[position];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row keeps its TextView in the tag, so each bind avoids a findViewById
            // call.
            if (view == null) {
                view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_item_theme_category"), null);
                view.setTag((TextView) view.findViewById(getResViewId("lib_category_name")));
            }
            TextView categoryText = (TextView) view.getTag();
            String categoryName = categoryNames[position];
            categoryText.setText(categoryName + "");
            // Selection is matched by name, so two categories with the same name would both appear
            // selected.
            if (selectedCategory != null && selectedCategory.getName().equals(categoryName)) {
                categoryText.setSelected(true);
            } else {
                categoryText.setSelected(false);
            }
            return view;
        }
    }

    /**
     * 拉取分区的任务
     */
    private class CategoryLoadTask extends LoginResponseTask {

        private CategoryLoadTask() {
            super(mContext, "", false);
        }

        @Override
        protected ForumBaseResult doRequest(Object... ids) {
            ApiClient client = new ApiClient(mContext);
            return client.getThemeTypes(forumId);
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            // The result content is cast to ThemeTypeList. Its list replaces categories, and the
            // popup is rebuilt from it.
            ThemeTypeList themeTypeList = (ThemeTypeList) result.getContent();
            categories = themeTypeList.getThemeTypes();
            showCategoryPopup();
        }
    }


    /**
     * 发表主题的任务
     */
    private class PublishTask extends LoginResponseTask {

        private String title;
        private String content;

        /**
         * Title and content are captured at click time, so edits made while the task runs do not
         * change what is posted.
         */
        public PublishTask(String title, String content) {
            super(mContext, getResString("PublishNewThemeFragment_6"));
            this.title = title;
            this.content = content;
        }

        @Override
        protected ForumBaseResult doRequest(Object... ids) {
            // Photos are uploaded first so that their attachment ids go with the post. When
            // categories were loaded, the category-aware request is used instead of the plain one.
            ApiClient client = new ApiClient(mContext);
            ArrayList<Integer> attachIds = collectImageIds(client);
            if (categories != null && !categories.isEmpty()) {
                // 有可选分区，未选择时分区id为0
                int category = 0;
                try {
                    category = selectedCategory.getId();
                } catch (NullPointerException e) {
                }
                return client.publishThemeWithType(forumId, category, title, content, attachIds);
            } else {
                // 没有分区可供选择
                return client.publishTheme(forumId, title, content, attachIds);
            }
        }

        /**
         * Uploads each photo of type 0 in turn and keeps its attachment id. An upload whose code
         * is not 0, whose content is null, or whose id is not positive is dropped without notice,
         * so the theme can still be posted with fewer images. The ids keep the order of photos.
         */
        private ArrayList<Integer> collectImageIds(ApiClient client) {
            ArrayList<Integer> attachIds = new ArrayList<Integer>();
            if (photos != null && !photos.isEmpty()) {
                for (int i = 0; i < photos.size(); i++) {
                    if (photos.get(i).getType() == 0) {
                        // 图片文件，上传到服务器，换取图片附件id
                        ForumBaseResult<ImageUploadResult> ret = client.uploadImage(photos.get(i).getFilePath());
                        if (ret.getCode() == 0) {
                            ImageUploadResult result = ret.getContent();
                            if (result != null) {
                                if (result.getAttachmentId() > 0) {
                                    attachIds.add(result.getAttachmentId());
                                }
                            }
                        }
                    }
                }
            }
            return attachIds;
        }

        @Override
        protected void onPostExecute(ForumBaseResult result) {
            // Clearing the field after the base handling lets the next tap start a fresh task.
            super.onPostExecute(result);
            publishTask = null;
        }

        @Override
        protected void showAccountError() {
            ToastUtil.show(mContext, getResString("PublishNewThemeFragment_12"));
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            ToastUtil.show(mContext, getResString("lib_publish_card_success"));
            // Marks ForumManager as ready before leaving this page.
            ForumManager.getInstance().setReady(true);
            goBack();
        }

        @Override
        protected void onFailure(ForumBaseResult result) {
            // Only error code 101161 is handled here: it shows the server's error text and leaves
            // the page. Other failure codes do nothing in this method.
            if (result.getCode() == 101161) {
                ToastUtil.show(mContext, result.describeError(mContext));
                goBack();
            }
        }
    }
}
