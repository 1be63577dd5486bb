package chat.theme.app.core.objects;

/**
 * Which side of the "from" date a comment page is taken from; sent by name.
 */
public enum FromDateOrder {
    old
}
