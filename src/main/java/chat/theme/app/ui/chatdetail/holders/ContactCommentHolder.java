/*
 * Comment row that also shows the author's online indicator and reports taps on the author avatar
 * to a separate listener; attachment taps still reach CommentHolder through super.onClick.
 */
package chat.theme.app.ui.chatdetail.holders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import chat.theme.app.R;

public class ContactCommentHolder extends CommentHolder {

    private AdapterView.OnItemClickListener authorListener;
    public ImageView onlineImage;

    public ContactCommentHolder(View itemView, AdapterView.OnItemLongClickListener listener,
                                AdapterView.OnItemClickListener attachmentListener,
                                AdapterView.OnItemClickListener authorListener) {
        super(itemView, listener, attachmentListener);

        this.authorListener = authorListener;
        onlineImage = itemView.findViewById(R.id.comment_author_online);
        // userImage is already bound by the parent constructor, so this holder can register itself
        // here; onClick then tells the avatar apart from other views by id.
        userImage.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.comment_author_image) {
            if (authorListener != null) {
                authorListener.onItemClick(null, v, itemPosition, getItemId());
            }
        } else {
            super.onClick(v);
        }
    }
}
