/*
 * A forum post or reply parsed from JSON, with author, counters, floor info, thread flags and
 * attachments. The main work turns the raw message into HTML. getFormattedMessage builds an
 * id-to-attachment map. replaceAttachmentTags swaps each [attach]id[/attach] tag for an image or
 * file link and drops that id from the map. appendAttachments then adds the attachments no tag
 * referenced to the end. isReply is the only state not read from JSON; the caller sets it.
 */
package com.evdavan.sdk.bean;

import android.text.TextUtils;
import android.util.SparseArray;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumComment {

    @Expose
    @SerializedName("pid")
    private int postId;

    @Expose
    @SerializedName("author")
    private String author;

    @Expose
    @SerializedName("author_type")
    private int authorType;

    @Expose
    @SerializedName("avatarurl")
    private String avatarUrl;

    @Expose
    @SerializedName("authorid")
    private int authorId;

    @Expose
    @SerializedName("subject")
    private String subject;

    /**
     * Starts empty so that getFormattedMessage has a string to match when the JSON has no message
     * key.
     */
    @Expose
    @SerializedName("message")
    private String message = "";

    @Expose
    @SerializedName("views")
    private int views;

    @Expose
    @SerializedName("replies")
    private int replies;

    /**
     * Seconds as sent by the server; getPostTime converts the value to milliseconds.
     */
    @Expose
    @SerializedName("dbdateline")
    private long postTime;

    @Expose
    @SerializedName("thread_type")
    private ThreadType threadType;

    @Expose
    @SerializedName("favid")
    private int favId;

    @Expose
    @SerializedName("praise")
    private int praise;

    /**
     * 美化明星等级
     */
    @Expose
    @SerializedName("forum_level")
    private String forumLevel;

    @Expose
    @SerializedName("number")
    private String floorNumber;

    @Expose
    @SerializedName("lou")
    private String floorName;

    /**
     * Kept as the JSON int; isPraised treats any positive value as praised.
     */
    @Expose
    @SerializedName("is_praise")
    private int isPraised;

    @Expose
    @SerializedName("anonymous")
    private String anonymous;

    @Expose
    @SerializedName("grouplevel")
    private String groupLevel;

    @Expose
    @SerializedName("attachments")
    private List<Attachment> attachments;

    @Expose
    @SerializedName("quote")
    private String quote;

    /**
     * Local flag with no Gson annotations; it stays false until setReply is called.
     */
    private boolean isReply = false;

    private static String imageTemplate = "<a href=\"http://imageurl=%s\"><img src=\"%s\" /></a>";
    /**
     * Takes the link target first and the link text second.
     */
    private static String linkTemplate = "<a href=\"%s\">%s</a>";
    /**
     * Matches a whole tag such as [attach]42[/attach]; replaceAttachmentTags pulls the digits out
     * afterwards.
     */
    private static String attachmentPattern = "\\[attach\\]\\d+\\[/attach\\]";

    public int getPostId() {
        return postId;
    }

    public String getAuthor() {
        return author;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getFormattedMessage() {
        String formattedMessage = message;

        // The matcher scans the original message, so the HTML inserted into the copy later does
        // not disturb matching.
        Pattern pattern = Pattern.compile(attachmentPattern);
        Matcher matcher = pattern.matcher(formattedMessage);
        List<Attachment> attachments = getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            // Keyed by the numeric attachment id. An id that is not a number makes parseInt throw
            // NumberFormatException, and a repeated id keeps the later attachment.
            SparseArray<Attachment> mapAttachments = new SparseArray<>();
            for (Attachment attachment : attachments) {
                if (!TextUtils.isEmpty(attachment.getAttachmentId())) {
                    mapAttachments.put(Integer.parseInt(attachment.getAttachmentId()), attachment);
                }
            }

            // Inline replacement removes each used id from the map, so the append step sees only
            // attachments that no tag referenced.
            formattedMessage = replaceAttachmentTags(formattedMessage, matcher, mapAttachments);

            // Example: the message "a[attach]5[/attach]" with attachments 5 (an image) and 6 (a
            // file). Tag 5 becomes an image link in place, and 6 is appended after the text.
            if (mapAttachments.size() > 0) {
                formattedMessage = appendAttachments(formattedMessage, mapAttachments);
            }
        } else {
            // With no attachments, every attach tag is stripped and the surrounding text is kept.
            formattedMessage = matcher.replaceAll("");
        }
        return formattedMessage;
    }

    private String replaceAttachmentTags(String formattedMessage, Matcher matcher, SparseArray<Attachment> mapAttachments) {
        // Skips the matcher entirely when the opening tag text never occurs.
        if (formattedMessage.contains("[attach]")) {
            Pattern attachPattern = Pattern.compile("\\d+");
            while (matcher.find()) {
                String atta = matcher.group();
                Matcher attaIndexMatcher = attachPattern.matcher(atta);
                // The tag pattern guarantees at least one digit, so this find succeeds for every
                // matched tag.
                if (attaIndexMatcher.find()) {
                    // A digit run too long for an int makes parseInt throw NumberFormatException
                    // here.
                    int attaIndex = Integer.parseInt(attaIndexMatcher.group());
                    // A tag whose id has no attachment stays in the text unchanged, unlike the
                    // no-attachment branch of getFormattedMessage, which strips such tags.
                    if (mapAttachments.get(attaIndex) != null) {
                        if (mapAttachments.get(attaIndex).isImage()) {
                            String imageWithLink =
                                String.format(imageTemplate, mapAttachments.get(attaIndex).getFullUrl(), mapAttachments.get(attaIndex).getFullUrl());
                            // String.replace swaps every copy of this exact tag, so a tag repeated
                            // in the message is replaced everywhere on its first match.
                            formattedMessage = formattedMessage.replace(atta, imageWithLink);
                        } else {
                            String linkRemove = String.format(linkTemplate, mapAttachments.get(attaIndex).getFullUrl(),
                                mapAttachments.get(attaIndex).getFileName());
                            formattedMessage = formattedMessage.replace(atta, linkRemove);
                        }
                        // After removal, a later repeat of the same tag finds no entry and is
                        // skipped, and appendAttachments will not add this attachment again.
                        mapAttachments.remove(attaIndex);
                    }
                }
            }
        }
        return formattedMessage;
    }

    private String appendAttachments(String formattedMessage, SparseArray<Attachment> mapAttachments) {
        if (mapAttachments.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(formattedMessage);
            // SparseArray keeps its keys sorted, so leftover attachments are appended in ascending
            // id order.
            for (int i = 0; i < mapAttachments.size(); i++) {
                Attachment attachment = mapAttachments.valueAt(i);
                if (attachment.isImage()) {
                    stringBuilder.append("<br />");
                    stringBuilder.append("<a href=\"http://imageurl=");
                    stringBuilder.append(attachment.getFullUrl());
                    stringBuilder.append("\"><img src=\"");
                    stringBuilder.append(attachment.getFullUrl());
                    stringBuilder.append("\" /></a>");
                } else {
                    stringBuilder.append("<br />");
                    stringBuilder.append("<a href=\"");
                    stringBuilder.append(attachment.getFullUrl());
                    stringBuilder.append("\">");
                    stringBuilder.append("[附件:");
                    stringBuilder.append(attachment.getFileName());
                    stringBuilder.append("]</a>");
                    stringBuilder.append("<br />");
                }
            }
            formattedMessage = stringBuilder.toString();
        }
        return formattedMessage;
    }

    public String getFloorNumber() {
        return floorNumber;
    }

    public long getPostTime() {
        // Converts seconds to milliseconds: 1,600,000,000 becomes 1,600,000,000,000.
        return postTime * 1000;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isReply() {
        return isReply;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getSubject() {
        return subject;
    }

    public String getQuote() {
        return quote;
    }

    public int getViews() {
        return views;
    }

    public int getReplies() {
        return replies;
    }

    public int getPraise() {
        return praise;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public boolean isPraised() {
        return isPraised > 0;
    }

    public String getGroupLevel() {
        return groupLevel;
    }

    public ThreadType getThreadType() {
        return threadType;
    }

    @Override
    public String toString() {
        return "Comment{" +
            "commentId=" + postId +
            ", author='" + author + '\'' +
            ", authorType=" + authorType +
            ", avatar='" + avatarUrl + '\'' +
            ", authorId=" + authorId +
            ", subject='" + subject + '\'' +
            ", message='" + message + '\'' +
            ", views=" + views +
            ", replies=" + replies +
            ", postTime=" + postTime +
            ", favid=" + favId +
            ", praise=" + praise +
            ", forumlevel='" + forumLevel + '\'' +
            ", floorNumber=" + floorNumber +
            ", floorName='" + floorName + '\'' +
            ", isPraised=" + isPraised +
            ", anonymous='" + anonymous + '\'' +
            ", groupLevel='" + groupLevel + '\'' +
            ", attachmentsList=" + attachments +
            ", isReply=" + isReply +
            '}';
    }

    /**
     * Thread flags from JSON; each is stored as an int, and its getter reports true when the value
     * is positive.
     */
    public static class ThreadType {
        @Expose
        @SerializedName("displayorder")
        private int displayOrder;

        @Expose
        @SerializedName("digest")
        private int digest;

        @Expose
        @SerializedName("heats")
        private int heats;

        @Expose
        @SerializedName("closed")
        private int closed;

        public boolean isDisplayOrder() {
            return displayOrder > 0;
        }

        public boolean isDigest() {
            return digest > 0;
        }

        public boolean isHeated() {
            return heats > 0;
        }

        public boolean isClosed() {
            return closed > 0;
        }

        @Override
        public String toString() {
            return "ThreadType{" +
                "displayorder=" + displayOrder +
                ", digest=" + digest +
                ", heats=" + heats +
                ", closed=" + closed +
                '}';
        }
    }
}
