/*
 * Connects a search item in the toolbar to an OnChatSearchListener. setup must run before start or
 * stop, because it fetches the item's SearchView and registers this object for text, close and
 * expand events. Each text change is forwarded through onSearch. Collapsing the item calls
 * onSearchReset and hides the item again.
 */
package chat.theme.app.ui.contactdetail;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

public class ChatSearchFacade implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener {
    private MenuItem menuItem;
    private OnChatSearchListener listener;

    public ChatSearchFacade(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public void setup() {
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        menuItem.setOnActionExpandListener(this);
    }

    public void start() {
        menuItem.setVisible(true);
        menuItem.expandActionView();
    }

    public void stop() {
        menuItem.setVisible(false);
    }

    public void setListener(OnChatSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself. Filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (listener != null) {
            listener.onSearch(newText);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // The listener restores the full list first, and stop then hides the item until start is
        // called again.
        if (listener != null) {
            listener.onSearchReset();
        }

        stop();
        return true;
    }

    public interface OnChatSearchListener {
        void onSearch(String query);

        void onSearchReset();
    }
}
