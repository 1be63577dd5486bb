/*
 * Maps each comment row kind to the int view type that RecyclerView stores and passes back, and
 * turns those ints back into kinds.
 */
package chat.theme.app.ui.chatdetail;

import android.util.SparseArray;

public enum  CommentViewType {
    loggedUser(0),
    contact(1),
    event(2),
    pack(3);

    /**
     * Filled once by the static block from values(); getByValue returns null for any int not
     * listed.
     */
    private static final SparseArray<CommentViewType> lookup = new SparseArray<>();

    static {
        for (CommentViewType type : CommentViewType.values()) {
            lookup.put(type.getValue(), type);
        }
    }

    private int value;

    CommentViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static CommentViewType getByValue(int viewType) {
        return lookup.get(viewType);
    }
}
