/*
 * Feeds a list of favorites mixed with section headers, choosing a layout per row by the item's
 * view type and letting each item bind itself into it. Item rows also get an update marker, a
 * divider, and a delete button whose confirmed dialog removes the stored favorite with its
 * reminder and cookie. The same favorites list is read by getView and by the delete handler, which
 * swaps in a shortened copy and asks the fragment to refresh.
 */
package at.fenvaria.eventbert.util.favorites;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import at.fenvaria.eventbert.R;
import at.fenvaria.eventbert.data.FavoriteReference;
import at.fenvaria.eventbert.data.agendaitem.Favorite;
import at.fenvaria.eventbert.notification.ReminderNotificationUtils;
import at.fenvaria.eventbert.ui.agenda.FavoritesFragment;
import at.fenvaria.eventbert.ui.agenda.FavouriteListItem;
import at.fenvaria.eventbert.ui.agenda.FavouriteSectionItem;
import at.fenvaria.eventbert.util.FavoriteUtils;
import at.fenvaria.eventbert.util.MyCookieHandler;

import java.util.ArrayList;
import java.util.List;

public class FavouriteSectionListAdapter extends ArrayAdapter<FavouriteListItem> {

    /**
     * These values must equal what items return from getViewType, since getViewTypeCount reports
     * two types and the switch in getView dispatches on them.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private final Context context;
    private final LayoutInflater mInflater;
    /**
     * Reassigned to a shortened copy after each confirmed delete, and read by getView to inspect
     * the current and following rows.
     */
    private List<FavouriteListItem> favorites;
    private final FavoritesFragment fragment;

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds, so the list recycles header and item views separately and never hands one
        // kind to the other.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    public FavouriteSectionListAdapter(Context context, List<FavouriteListItem> favoriteListItems, FavoritesFragment fragment) {
        super(context, 0, favoriteListItems);
        this.context = context;
        this.favorites = favoriteListItems;
        mInflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        int type = getItemViewType(position);
        // Rows are inflated only when no recycled view of their type is given, and bound on every
        // call, so a recycled view shows its new position.
        holder = new ViewHolder();
        switch (type) {
            case TYPE_ITEM:
                if (rowView == null) rowView = mInflater.inflate(R.layout.favourite_cell_entry, null);
                setDeleteDialog(rowView, position);
                holder.View = getItem(position).getView(mInflater, rowView);
                if (favorites.get(position).getViewType() == TYPE_ITEM) {
                    // Visibility is set on both branches because a recycled row may still show the
                    // marker from the item it displayed before.
                    FavoriteReference reference = ((FavouriteSectionItem) favorites.get(position)).toFavoriteReference();
                    reference.setWasUpdated(((FavouriteSectionItem) favorites.get(position)).getWasUpdated());
                    if (reference.getWasUpdated()) {
                        holder.View.findViewById(R.id.updated_pip).setVisibility(View.VISIBLE);
                    } else {
                        holder.View.findViewById(R.id.updated_pip).setVisibility(View.GONE);
                    }
                }
                // The divider shows only when the next row is also an item; with items at 0 and 1
                // and a header at 2, row 0 shows it and row 1 hides it, and the size check keeps
                // the last row from reading past the end.
                if (position < favorites.size() - 1 && favorites.get(position + 1).getViewType() == TYPE_ITEM)
                    holder.View.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                else
                    holder.View.findViewById(R.id.separator).setVisibility(View.GONE);
                break;
            case TYPE_SEPARATOR:
                if (rowView == null) rowView = mInflater.inflate(R.layout.favourite_section_header, null);
                holder.View = getItem(position).getView(mInflater, rowView);
                break;
        }
        rowView.setTag(holder);
        return rowView;
    }

    /**
     * Called on every bind, replacing the listener, so a recycled row deletes the position it
     * shows now rather than an earlier one.
     */
    private void setDeleteDialog(View rowView, final int pos) {
        ImageView deleteButton = rowView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_dialog_title);
                builder.setMessage(R.string.delete_dialog_message);

                builder.setNegativeButton(R.string.delete_dialog_negativ_button, null);
                builder.setPositiveButton(R.string.delete_dialog_positiv_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Works on a copy, which becomes the adapter's list only after the
                        // matching favorite has been looked up at pos.
                        List<FavouriteListItem> list = new ArrayList<>(favorites);
                        for (Favorite favorite: FavoriteUtils.INSTANCE.loadFavorites(fragment.requireContext())) {
                            // A stored favorite matches only when both the agenda item id and the
                            // content id equal the row's; the loop stops at the first match, and
                            // the row is removed even if none matches.
                            if (favorite.getAgendaItemHeader().getId() == ((FavouriteSectionItem) list.get(pos)).getAgendaItemId() && favorite.getFavoriteHeader().getContentId() == ((FavouriteSectionItem) list.get(pos)).getContentId()) {
                                ReminderNotificationUtils.Companion.cancelNotification(favorite, context);
                                MyCookieHandler.INSTANCE.setEmptyCookie(favorite, context);
                                FavoriteUtils.INSTANCE.deleteFavorite(favorite, context);
                                break;
                            }
                        }
                        list.remove(pos);
                        favorites = list;
                        fragment.updateListView();
                        try {
                            // Once the last favorite is gone the fragment shows its tutorial
                            // again; any exception thrown there is printed and the dialog still
                            // closes.
                            if (favorites == null || favorites.isEmpty()) { //no more favorites, show tutorial again
                                fragment.showFavoriteTutorial(fragment.getView());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Stored as the row's tag, though getView builds a new holder on each call rather than reading
     * it back.
     */
    static class ViewHolder {
        View View;
    }
}
