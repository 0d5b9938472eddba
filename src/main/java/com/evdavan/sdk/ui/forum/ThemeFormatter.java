/*
 * Turns a forum theme's detail into a single HTML page by filling three asset templates with
 * String.format and placeholder replacement. The constructor loads the base-post, comment and page
 * templates into static fields shared by every instance; each is read only while it is still
 * empty. render formats the base post, the featured block and the normal comments, then
 * substitutes them into the page template. renderComments formats a standalone batch whose
 * numbering is offset by baseIndex. Text fields are HTML-escaped, message bodies pass through
 * encodeLinks, and post times are printed as local date strings.
 */
package com.evdavan.sdk.ui.forum;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.ForumComment;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeDetail;
import com.evdavan.sdk.util.ByteDecoder;
import com.evdavan.sdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ThemeFormatter {
	/**
	 * The templates are static, so they are loaded once per process and reused; each stays null if
	 * reading its asset fails.
	 */
	private static String themeTemplate;
	private static String commentTemplate;
	private static String themeBaseTemplate;
	private Context context;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private Theme theme;
	
	private CorePlatform callback;

	ThemeFormatter(Context context, Theme theme, CorePlatform callback) {
		this.context = context;
		this.theme = theme;
		this.callback = callback;
		loadThemeBaseTemplate();
		loadCommentTemplate();
		loadThemeTemplate();
	}

	private void loadThemeTemplate() {
		// A template already holding text is not read again.
		if (!TextUtils.isEmpty(themeTemplate)) {
			return;
		}
		InputStream in = null;
		// The buffer is sized from available() and filled by one read call, and the bytes are
		// decoded as UTF-8.
		try {
			in = context.getAssets().open("forum/lib_themeFormat.html");
			byte[] raw = new byte[in.available()];
			in.read(raw);
			themeTemplate = ByteDecoder.decode(raw, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void loadCommentTemplate() {
		if (!TextUtils.isEmpty(commentTemplate)) {
			return;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open("forum/lib_commentFormat.html");
			byte[] raw = new byte[in.available()];
			in.read(raw);
			commentTemplate = ByteDecoder.decode(raw, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void loadThemeBaseTemplate() {
		if (!TextUtils.isEmpty(themeBaseTemplate)) {
			return;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open("forum/lib_theme_base_format.html");
			byte[] raw = new byte[in.available()];
			in.read(raw);
			themeBaseTemplate = ByteDecoder.decode(raw, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null for a null list and an empty string for an empty one, since encodeLinks maps
	 * empty input to "".
	 */
	public String renderComments(List<ForumComment> comments, int baseIndex) {
		StringBuilder result = new StringBuilder();
		if(comments == null){
			return null;
		}
		for (int i = 0; i < comments.size(); i++) {
			String comment;
			if (comments.get(i).isReply()) {
				// Arguments in template order: post id, author id, escaped author, avatar, floor
				// name, a hide style when the floor is empty, a hide style when the quote is
				// empty, the raw quote, date, message, index, style 3, "clicked" when praised,
				// index, style 3, praise count. With baseIndex 20, the third comment gets index
				// 22.
				comment = String.format(commentTemplate, comments.get(i).getPostId(), comments.get(i).getAuthorId(), escapeText(comments.get(i)
						.getAuthor()), escapeText(comments.get(i).getAvatarUrl()), escapeText(comments.get(i).getFloorName()), StringUtils.isEmptyValue(comments.get(i).getFloorName()) ? "style=\"display:none;\""
						: "", StringUtils.isEmptyValue(comments.get(i).getQuote()) ? "style=\"display:none;\""
						: "", comments.get(i).getQuote(), escapeText(formatDate(comments.get(i).getPostTime())), encodeLinks(comments.get(i).getFormattedMessage()), i
						+ baseIndex, 3, comments.get(i)
						.isPraised() ? "clicked" : "", i + baseIndex, 3, comments.get(i)
						.getPraise());
			} else {
				comment = String.format(commentTemplate, comments.get(i).getPostId(), comments.get(i).getAuthorId(), escapeText(comments.get(i)
						.getAuthor()), escapeText(comments.get(i).getAvatarUrl()), escapeText(comments.get(i).getFloorName()), StringUtils.isEmptyValue(comments.get(i).getFloorName()) ? "style=\"display:none;\""
						: "", StringUtils.isEmptyValue(comments.get(i).getQuote()) ? "style=\"display:none;\""
						: "", comments.get(i).getQuote(), escapeText(formatDate(comments.get(i).getPostTime())), encodeLinks(comments.get(i).getFormattedMessage()), i
						+ baseIndex, 3, comments.get(i)
						.isPraised() ? "clicked" : "", i + baseIndex, 3, comments.get(i)
						.getPraise());
			}
			result.append(comment);
		}
		// The whole block goes through encodeLinks again, which also reaches the quote; text
		// already encoded no longer contains the pattern.
		return encodeLinks(result.toString());
	}
	
	private static String escapeText(String text) {
		// Keeps null as null; other text is HTML-encoded, for example < becomes &lt;.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	private String encodeLinks(String comment){
		if(TextUtils.isEmpty(comment)){
			return "";
		}
		try {
            comment=comment.replaceAll("=http://", URLEncoder.encode("=http://","utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		return comment;
	}

	public String render(ThemeDetail detail) {
		String comments = null;
		List<ForumComment> normalCommentsList  = detail.getPostList();
		List<ForumComment> wonderfulCommentsList = detail.getPostWonderful();
		// With no normal comments, comments stays null, and its placeholder is replaced with ""
		// further down.
		if(normalCommentsList == null ||normalCommentsList.isEmpty()){
			
		}else{
			comments = renderCommentList(normalCommentsList ,false);
		}
		String tops = null;
		if (wonderfulCommentsList != null && !wonderfulCommentsList.isEmpty()) {
			String replies = renderCommentList(wonderfulCommentsList, true);
			// Featured comments use style 2 and are wrapped in a section whose heading shows their
			// count, for example 3 for three entries.
			tops = String.format( "<div class=\"topreplay replies\"><div class=\"replayparttitle\"><span>精彩评论（%d）</span></div><ul class=\"replylistcon\">%s</ul></div>",wonderfulCommentsList.size(),replies);
		}
		// The base post is rendered only when the detail has an owner post; otherwise its
		// placeholder becomes "".
		String formattedBase = detail.getOwner() == null ? "" : renderBaseComment(detail);
		String output = themeTemplate.replace("[WMDiscuzThemeBaseComment]", formattedBase);
		if (normalCommentsList != null && !normalCommentsList.isEmpty()) {
			// The count placeholder takes replyCount from the detail rather than the list size,
			// and 0 when the list is empty.
			output = output.replace("[WMDiscuzThemeNormalComments]", comments).replace("[WMDiscuzThemeNormalCommentsCount]", detail.getReplyCount() +"");
		} else {
			output = output.replace("[WMDiscuzThemeNormalComments]", "").replace("[WMDiscuzThemeNormalCommentsCount]", 0 +"");
		}
		if (wonderfulCommentsList != null && !wonderfulCommentsList.isEmpty()) {
			output = output.replace("[WMDiscuzThemeWonderfulComments]", tops);
		} else {
			output = output.replace("[WMDiscuzThemeWonderfulComments]", "");
		}
		return output;
	}

	/**
	 * Uses style 2 for featured and 3 for normal comments. Indexes start at 0 with no offset, and
	 * a null or empty list gives "".
	 */
	private String renderCommentList(List<ForumComment> wonderfulComments, boolean isExcellent) {
		int newStyle = 3;
		if (isExcellent) {
			newStyle = 2;
		}
		StringBuilder result = new StringBuilder();
		if (wonderfulComments != null && !wonderfulComments.isEmpty()) {
			for (int i = 0; i < wonderfulComments.size(); i++) {
				ForumComment wonderfulComment = wonderfulComments.get(i);
				result.append(String.format(commentTemplate,
						wonderfulComment.getPostId(), wonderfulComment.getAuthorId(),
						escapeText(wonderfulComment.getAuthor()), escapeText(wonderfulComment.getAvatarUrl()),
						escapeText(wonderfulComment.getFloorName()),
						StringUtils.isEmptyValue(wonderfulComment.getFloorName()) ? "style=\"display:none;\"" : "",
						StringUtils.isEmptyValue(wonderfulComment.getQuote()) ? "style=\"display:none;\"" : "",
						wonderfulComment.getQuote(), escapeText(formatDate(wonderfulComment.getPostTime())),
						encodeLinks(wonderfulComment.getFormattedMessage()), i, newStyle,
						wonderfulComment.isPraised() ? "clicked" : "", i, newStyle,
						wonderfulComment.getPraise()));
			}
		}
		return result.toString();
	}

	private String renderBaseComment(ThemeDetail detail) {
		ForumComment base = detail.getOwner();
		ForumComment.ThreadType themeThreadType = base.getThreadType();
		StringBuilder thread_status = new StringBuilder("");
		// Status icons are appended in fixed order, so a thread that is heated and closed gets
		// icon2 followed by icon4.
		if(themeThreadType.isDisplayOrder()){
			thread_status.append("<em class=\"icon icon1\"></em>");
		}
		if(themeThreadType.isHeated()){
			thread_status.append("<em class=\"icon icon2\"></em>");
		}
		if(themeThreadType.isDigest()){
			thread_status.append("<em class=\"icon icon3\"></em>");
		}
		if(themeThreadType.isClosed()){
			thread_status.append("<em class=\"icon icon4\"></em>");
		}
		// Fills the base template with author id, author, avatar, floor, message, status icons,
		// subject, date, views, replies, 1, praise and 1.
		return String.format(themeBaseTemplate, base.getAuthorId(), escapeText(base.getAuthor()),
				escapeText(base.getAvatarUrl()), escapeText(base.getFloorName()), encodeLinks(base.getFormattedMessage()),thread_status.toString(), escapeText(base.getSubject()),
				escapeText(formatDate(base.getPostTime())), base.getViews(), base.getReplies(), 1,
				base.getPraise(), 1);
	}
	
	/**
	 * Prints epoch milliseconds with the shared pattern in the device's default time zone.
	 */
	private String formatDate(long dateLong) {
		Date date = new Date(dateLong);
		return dateFormat.format(date);
	}

}
