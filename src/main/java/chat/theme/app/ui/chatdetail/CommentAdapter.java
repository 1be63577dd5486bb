/*
 * Shows one chat's comments in a RecyclerView, choosing one of four row kinds per comment and
 * filling each row from Realm data. getItemViewType sorts each comment by author: the logged
 * user's own comments, events with author id 0, and everyone else, who are shown as packs in a
 * theme cast chat and as plain contact rows otherwise. onCreateViewHolder inflates the layout for
 * that kind, and onBindViewHolder fills in text, avatars, attachments, nested packed comments and
 * day separators. Author names get trailing non-breaking spaces as wide as the time text plus a
 * margin. The wrapped reply listener records which pack is being answered, so binding can label
 * that pack's button as cancel.
 */
package chat.theme.app.ui.chatdetail;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.core.Utils;
import chat.theme.app.core.downloader.ImageAttachmentDownloader;
import chat.theme.app.core.downloader.UserAvatarDownloader;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.PackedComment;
import chat.theme.app.ui.chatdetail.holders.BaseCommentHolder;
import chat.theme.app.ui.chatdetail.holders.CommentHolder;
import chat.theme.app.ui.chatdetail.holders.CommentPackHolder;
import chat.theme.app.ui.chatdetail.holders.ContactCommentHolder;
import chat.theme.app.ui.chatdetail.holders.EventHolder;

import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DateFormat;

import jp.wasabeef.picasso.transformations.BlurTransformation;

class CommentAdapter extends RecyclerView.Adapter<BaseCommentHolder> {
    private final static String TAG = "CommentAdapter";
    private long loggedUserId;
    private String loggedUserFullName;
    private Context context;
    private Realm realm;
    /**
     * Live results sorted newest first, so position 0 is the latest comment and position + 1 is
     * always the next older one.
     */
    private RealmResults<Comment> dataSource;
    /**
     * Null until the chat row exists in Realm; getItemViewType keeps querying for it while it is
     * null.
     */
    private Chat currentChat;
    /**
     * Used as both the width and the height of attachment images, and as the square size given to
     * the attachment downloader.
     */
    private int maxChatWidth;
    private UserAvatarDownloader avatarDownloader;
    private ImageAttachmentDownloader imageAttachmentDownloader;
    private AdapterView.OnItemLongClickListener itemClickListener;
    private AdapterView.OnItemClickListener attachmentClickListener;
    private AdapterView.OnItemClickListener contactClickListener;
    private AdapterView.OnItemClickListener originalReplyClickListener;
    /**
     * Id of the pack comment whose reply button was last tapped. It starts at 0, so no pack shows
     * the cancel label until a tap.
     */
    private long activeReplyCommentId;
    private DateFormat hourFormat;

    CommentAdapter(long chatId,
                   long loggedUserId,
                   String loggedUserFullName,
                   Context context,
                   Realm realm,
                   int maxChatWidth,
                   AdapterView.OnItemLongClickListener itemClickListener,
                   AdapterView.OnItemClickListener attachmentClickListener,
                   AdapterView.OnItemClickListener contactClickListener,
                   AdapterView.OnItemClickListener replyClickListener)
    {
        this.dataSource = realm.where(Comment.class)
                .equalTo("id_chat", chatId)
                .sort("created", Sort.DESCENDING)
                .findAll();
        // findFirst gives null when no chat with this id is stored yet.
        this.currentChat = realm.where(Chat.class)
                .equalTo("id_chat", chatId)
                .findFirst();
        this.loggedUserId = loggedUserId;
        this.loggedUserFullName = loggedUserFullName;
        this.context = context;
        this.realm = realm;
        this.maxChatWidth = maxChatWidth;
        this.itemClickListener = itemClickListener;
        this.attachmentClickListener = attachmentClickListener;
        this.contactClickListener = contactClickListener;
        this.originalReplyClickListener = replyClickListener;
        this.avatarDownloader = new UserAvatarDownloader(Picasso.with(context),
                new CircleTransform(),
                48);
        this.hourFormat = Utils.getCommentHoursFormat(context);
        // Receives maxChatWidth as a parameter, so it does not depend on the field assignments
        // above.
        setupAttachmentDownloader(context, maxChatWidth);
    }

    /**
     * The checks run in order. A comment by the logged user is classed as loggedUser before the
     * id-0 event test, so if loggedUserId were 0, events would show as the user's own comments.
     */
    @Override
    public int getItemViewType(int position) {
        Comment comment = dataSource.get(position);
        if (isLoggedUser(comment.getId_user())) {
            return CommentViewType.loggedUser.getValue();
        }
        if (commentDoesNotHaveAnAuthor(comment)) {
            /* Comments sent with user 0 are considered events */
            return CommentViewType.event.getValue();
        }
        // In a theme cast chat, every comment from another author becomes a pack. Plain contact
        // comments appear only outside theme casts. The chat may be stored only after the screen
        // opened, so it is looked up again until it is found.
        if (currentChat == null) {
            currentChat = realm.where(Chat.class).equalTo("id_chat", comment.getId_chat()).findFirst();
        }
        // A chat that is still missing falls through to contact, so the same comment can change
        // from contact to pack once the chat is stored.
        if (currentChat != null && currentChat.isThemeCast(loggedUserId)) {
            return CommentViewType.pack.getValue();
        }
        return CommentViewType.contact.getValue();
    }

    private boolean commentDoesNotHaveAnAuthor(Comment comment) {
        return comment.getId_user() == 0;
    }

    private boolean isLoggedUser(long id) {
        return id == this.loggedUserId;
    }

    @NonNull
    @Override
    public BaseCommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getByValue returns null for an int it does not know, and a switch on a null enum throws
        // NullPointerException before any case runs. The final throw is there because the switch
        // has no default.
        CommentViewType type = CommentViewType.getByValue(viewType);
        switch (type) {
            case loggedUser:
                return new CommentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_comment_item, parent, false),
                        itemClickListener,
                        attachmentClickListener);
            case contact:
                return new ContactCommentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_comment_item_contact, parent, false),
                        itemClickListener,
                        attachmentClickListener,
                        contactClickListener);
            case event:
                return new EventHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_comment_event, parent, false));
            // This holder gets the wrapping replyClickListener field, not the raw listener. Field
            // initializers run before the constructor body, so the field is set by the time this
            // is called.
            case pack:
                return new CommentPackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_comment_item_pack, parent, false),
                        itemClickListener,
                        attachmentClickListener,
                        contactClickListener,
                        replyClickListener);
        }
        throw new RuntimeException("Valid viewType not found");
    }

    /**
     * position indexes dataSource, so it must be the adapter position. The id is stored before the
     * outer listener runs, so a rebind started by that listener already sees the new active pack.
     */
    private AdapterView.OnItemClickListener replyClickListener = (parent, view, position, id) -> {
        activeReplyCommentId = dataSource.get(position).getId_comment();
        if (originalReplyClickListener != null) {
            originalReplyClickListener.onItemClick(parent, view, position, id);
        }
    };

    @Override
    public void onBindViewHolder(@NonNull BaseCommentHolder baseHolder, int position) {
        // The holder checks are nested. A ContactCommentHolder is handled only inside the
        // CommentHolder branch, and a CommentPackHolder only inside the ContactCommentHolder
        // branch, so a pack row also gets the time, attachment, author and avatar steps.
        try {
            Comment comment = dataSource.get(position);
            if (baseHolder instanceof CommentHolder) {
                CommentHolder mainHolder = (CommentHolder) baseHolder;
                mainHolder.time.setText(hourFormat.format(comment.getCreated()));

                if (comment.getAttachment() != null) {
                    mainHolder.attachmentImage.setVisibility(View.VISIBLE);
                    // Layout params are set on every bind, because a recycled view may keep the
                    // size from another row.
                    mainHolder.attachmentImage.setLayoutParams(new LinearLayout.LayoutParams(maxChatWidth, maxChatWidth));
                    String attachmentUrl = comment.getAttachment();
                    String thumbUrl = comment.getAttachmentThumb();
                    setAttachmentImage(mainHolder.attachmentImage, attachmentUrl, thumbUrl);
                } else {
                    mainHolder.attachmentImage.setVisibility(View.GONE);
                    // Clearing the drawable stops a recycled row from showing the last comment's
                    // attachment while hidden.
                    mainHolder.attachmentImage.setImageDrawable(null);
                }

                if (baseHolder instanceof ContactCommentHolder) {
                    mainHolder.message.setText(comment.getText());
                    ContactCommentHolder holder = (ContactCommentHolder) mainHolder;
                    // The padding is measured from the hour text set just above, so this must run
                    // after the time is set.
                    String authorFormat = getAuthorStringFormat(mainHolder.authorName, mainHolder.time);
                    holder.authorName.setText(String.format(authorFormat, comment.getAuthor()));
                    // The contact is queried on every bind. With no matching contact, the badge is
                    // hidden and the avatar is cleared so no stale picture stays.
                    Contact contact = realm.where(Contact.class).equalTo("id_user", comment.getId_user()).findFirst();
                    if (contact != null) {
                        if (contact.isOnline()) {
                            holder.onlineImage.setVisibility(View.VISIBLE);
                            holder.onlineImage.setImageResource(R.drawable.badge_online);
                        } else {
                            holder.onlineImage.setVisibility(View.GONE);
                        }
                        avatarDownloader.downloadIntoView(contact, mainHolder.userImage);
                    } else {
                        holder.onlineImage.setVisibility(View.GONE);
                        mainHolder.userImage.setImageDrawable(null);
                    }
                    if (baseHolder instanceof CommentPackHolder) {
                        CommentPackHolder packHolder = (CommentPackHolder) baseHolder;
                        // Recycled pack holders still hold the inner views from their last
                        // comment, so without this the packs would pile up.
                        packHolder.packCommentsContainer.removeAllViews();
                        for (PackedComment packedComment : comment.getPack()) {
                            Context packedCommentContext;
                            // Only the logged user's own packed replies are inflated with the
                            // admin-reply theme overlay; others use the container's context.
                            if (isLoggedUser(packedComment.getId_user())) {
                                packedCommentContext = new ContextThemeWrapper(packHolder.packCommentsContainer.getContext(), R.style.AppTheme_Chat_CommentPack_AdminReply);
                            } else {
                                packedCommentContext = packHolder.packCommentsContainer.getContext();
                            }
                            // Inflated against the container for its layout params but not
                            // attached, so the addView below adds it exactly once.
                            View displayComment = LayoutInflater.from(packedCommentContext).inflate(
                                    R.layout.layout_comment_item_inner, packHolder.packCommentsContainer, false);
                            TextView messageText = displayComment.findViewById(R.id.comment_message);
                            TextView authorText = displayComment.findViewById(R.id.comment_author);
                            TextView timeText = displayComment.findViewById(R.id.comment_time);
                            ImageView attachmentImage = displayComment.findViewById(R.id.comment_attachment);
                            messageText.setText(packedComment.getText());
                            timeText.setText(Utils.getPackedCommentDateFormatted(context, packedComment.getEdited()));
                            // Inner rows use 8 dp of extra padding, where the outer author line
                            // uses the default 4 dp.
                            String packedAuthorFormat = getAuthorStringFormat(authorText, timeText, 8);
                            authorText.setText(String.format(packedAuthorFormat, packedComment.getAuthor()));
                            if (packedComment.getAttachment() != null) {
                                attachmentImage.setVisibility(View.VISIBLE);
                                setAttachmentImage(attachmentImage, packedComment.getAttachment(), packedComment.getAttachmentThumb());
                            } else {
                                attachmentImage.setVisibility(View.GONE);
                            }
                            packHolder.packCommentsContainer.addView(displayComment);
                        }
                        /* Apply the conclusion style (bubble shape) */
                        int childCount = packHolder.packCommentsContainer.getChildCount();
                        // There is one child per packed comment, so childCount > 0 means the pack
                        // is not empty and last() has an element to return.
                        if (childCount > 0) {
                            packHolder.packCommentsContainer.getChildAt(childCount-1)
                                    .setBackgroundResource(isLoggedUser(comment.getPack().last().getId_user()) ?
                                            R.drawable.msg_bubble_last_pack_admin :
                                            R.drawable.msg_bubble_last_pack);
                        }
                        // Overwrites the hour set earlier with the packed date format, and sizes the
                        // author padding again for that longer text.
                        mainHolder.time.setText(Utils.getPackedCommentDateFormatted(context, comment.getCreated()));
                        holder.authorName.setText(String.format(getAuthorStringFormat(mainHolder.authorName, mainHolder.time), comment.getAuthor()));

                        // For example, after a tap on the pack whose id is 42, only the row with
                        // id 42 reads cancel and every other pack reads reply.
                        if (activeReplyCommentId != comment.getId_comment()) {
                            packHolder.replyButton.setText(R.string.chat_pack_reply);
                        } else {
                            packHolder.replyButton.setText(R.string.chat_pack_cancel);
                        }
                    }
                } else {
                    // The logged user's own row loads the avatar from the comment's image URL,
                    // sized to 48 dp and cropped to a circle.
                    Picasso.with(context)
                            .load(comment.getImage())
                            .resize(Utils.dptopx(context.getResources(), 48), Utils.dptopx(context.getResources(), 48))
                            .centerInside()
                            .transform(new CircleTransform())
                            .into(mainHolder.userImage);
                    boolean isRead = comment.isRead();
                    if (isRead) {
                        mainHolder.read.setVisibility(View.VISIBLE);
                    } else {
                        mainHolder.read.setVisibility(View.GONE);
                    }
                    mainHolder.message.setText(comment.getText());
                    Paint authorPaint = new Paint(mainHolder.authorName.getPaint());
                    Paint timePaint = new Paint(mainHolder.time.getPaint());
                    float spaceWidth = authorPaint.measureText("\u00A0");
                    // This follows getAuthorStringFormat but adds 16 dp when the read mark shows.
                    // At density 2, with a time width of 60 px and the comment read: 60 + 32 + 8 =
                    // 100 px. With a 5 px space, ceil(100 / 5) = 20 spaces.
                    int repeat = (int) Math.ceil((timePaint.measureText(mainHolder.time.getText().toString()) + (isRead ? Utils.dptopx(context.getResources(), 16) : 0.0F) + Utils.dptopx(context.getResources(), 4)) / spaceWidth);
                    // A new char array holds only '\0' characters, so replacing them gives exactly
                    // repeat non-breaking spaces.
                    String authorFormat = "%s" + new String(new char[repeat]).replace("\0", "\u00A0");
                    mainHolder.authorName.setText(String.format(authorFormat, loggedUserFullName));
                }
                mainHolder.setItemPosition(position);
            } else if (baseHolder instanceof EventHolder) {
                EventHolder eventHolder = (EventHolder) baseHolder;
                eventHolder.event.setText(comment.getText());
            }
            // The last position is the oldest comment, which always starts a day. Any other row
            // shows the separator only when its day differs from the older row below it. For
            // example, a 09:00 comment above a comment from 23:50 the night before gets a
            // separator.
            if (position == getItemCount() - 1) {
                baseHolder.dateLayout.setVisibility(View.VISIBLE);
                baseHolder.dateSeparator.setText(Utils.getCommentDayFormatted(comment.getCreated()));
            } else {
                baseHolder.dateLayout.setVisibility(View.GONE);
                Comment olderComment = dataSource.get(position + 1);
                if (!Utils.isSameDay(comment.getCreated(), olderComment.getCreated())) {
                    baseHolder.dateLayout.setVisibility(View.VISIBLE);
                    baseHolder.dateSeparator.setText(Utils.getCommentDayFormatted(comment.getCreated()));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, "IndexOutOfBoundsException", e);
        }
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    @Override
    public long getItemId(int position) {
        try {
            Comment comment = dataSource.get(position);
            // Rows are keyed by comment id, and NO_ID is returned when the comment is null or the
            // position is out of range.
            return comment != null ? comment.getId_comment() : RecyclerView.NO_ID;
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "DataSource not aligned with comment list", e);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Returns the same live RealmResults the adapter reads, so callers see every change the
     * adapter sees.
     */
    public RealmResults<Comment> getDataSource() {
        return dataSource;
    }

    public long getCurrentUserId() {
        return loggedUserId;
    }

    private String getAuthorStringFormat(TextView authorName, TextView time) {
        return getAuthorStringFormat(authorName, time, 4);
    }

    /**
     * The result is "%s" followed by enough non-breaking spaces to cover the time text plus
     * padding in dp. For example, a 30 px time, 4 dp at density 2.5 = 10 px, and a 4 px space give
     * ceil(40 / 4) = 10 spaces.
     */
    private String getAuthorStringFormat(TextView authorName, TextView time, int padding) {
        Paint authorPaint = new Paint(authorName.getPaint());
        Paint timePaint = new Paint(time.getPaint());
        float spaceWidth = authorPaint.measureText("\u00A0");
        int repeat = (int) Math.ceil((timePaint.measureText(time.getText().toString()) + Utils.dptopx(authorName.getResources(), padding)) / spaceWidth);
        return "%s" + new String(new char[repeat]).replace("\0", "\u00A0");
    }

    private void setAttachmentImage(ImageView imageView, String url, String thumbUrl) {
        // Uses the text after the last dot, or the whole url if there is no dot. Matching is
        // case-sensitive. Unlisted extensions clear the view, so a recycled one shows no earlier
        // image. A load still pending from the view's earlier comment is cancelled first.
        Picasso.with(imageView.getContext()).cancelRequest(imageView);
        // For example, "report.v2.pdf" yields "pdf" and a document icon, while "photo.png" is
        // handed to the attachment downloader.
        switch (url.substring(url.lastIndexOf(".") + 1)) {
            case "jpg":
            case "png":
                fetchExternalImageResource(imageView, url, thumbUrl);
                break;
            case "pdf":
            case "doc":
            case "docx":
            case "xls":
            case "xlsx":
            case "ppt":
            case "pptx":
                imageView.setImageResource(R.drawable.ic_attachment_document);
                break;
            case "mov":
            case "mp4":
            case "avi":
                imageView.setImageResource(R.drawable.ic_attachment_video);
                break;
            case "mp3":
                imageView.setImageResource(R.drawable.ic_attachment_audio);
                break;
            default:
                imageView.setImageDrawable(null);
                break;
        }
    }

    /**
     * Builds the one downloader shared by all rows, with a blur transformation and a squared
     * resize set to the given width.
     */
    private void setupAttachmentDownloader(Context context, int width) {
        Picasso picasso = Picasso.with(context);
        BlurTransformation blurTransformation = new BlurTransformation(context);
        imageAttachmentDownloader = new ImageAttachmentDownloader(picasso, blurTransformation);
        imageAttachmentDownloader.setResizeTypeSquared(width);
    }

    private void fetchExternalImageResource(ImageView into, String url, String thumbUrl) {
        imageAttachmentDownloader.downloadIntoView(into, url, thumbUrl);
    }
}
