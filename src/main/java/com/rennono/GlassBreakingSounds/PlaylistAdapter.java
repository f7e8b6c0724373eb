/*
 * Binds a Playlist's tracks to RecyclerView rows and builds each row's long-press menu. The
 * adapter keeps one playlist reference, and every bind, tap and menu build reads it through
 * getItem, so a position is always checked against the playlist held at that moment. The row icon
 * depends on playlist.isCurrent and playlist.playerState, so a change of current track or player
 * state only shows after setPlaylist or another notify rebinds the rows. The screen's
 * TrackMenuCreator adds its entries first, then addTrackEntries adds group-coded entries for the
 * screen's context-item handler to act on.
 */
package com.rennono.GlassBreakingSounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows with title, description and, on the current track, its play
 * state. A tap reports the row to the TrackClickListener; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * Adds its own entries to a row's context menu before the adapter adds the cache and playback
     * entries.
     */
    public interface TrackMenuCreator {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final TrackMenuCreator trackMenuCreator;
    /**
     * Not final and may be null; with no playlist the list has zero rows and getItem returns null
     * for every position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                           TrackMenuCreator trackMenuCreator, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.trackMenuCreator = trackMenuCreator;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one, changed) and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because no per-row change is computed; passing the same changed
        // object is how new play-state icons get drawn.
        notifyDataSetChanged();
    }

    /**
     * Returns the track at the position, or null when there is no playlist or no such position.
     */
    public AudioItem getItem(int position) {
        // Guards stale and missing positions: with 3 tracks, position 3 or NO_POSITION (-1) both
        // give null instead of an index error.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params are resolved against it.
        View view = inflater.inflate(R.layout.audio_list_item, parent, false);
        return new TrackViewHolder(view);
    }

    /**
     * Fills the row: the title, the description (hidden when empty) and, for the playlist's current
     * track, a play icon while playing or preparing and a pause icon while paused.
     */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem audioItem = getItem(position);

        String title = audioItem != null ? audioItem.title : null;
        // Recycled rows keep the previous text, so a missing title must set "" rather than leave
        // the old value.
        holder.titleView.setText(title != null ? title : "");

        String description = audioItem != null ? audioItem.description : null;
        if (description != null && description.length() > 0) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText("");
            // GONE rather than INVISIBLE so a row with no description takes no room, and the text
            // is cleared so a recycled row never shows another track's description.
            holder.descriptionView.setVisibility(View.GONE);
        }

        // 0 is never a valid resource id, so it marks "no icon"; every state other than Playing,
        // Preparing or Paused, and every non-current row, keeps it.
        int stateIcon = 0;
        if (playlist != null && playlist.isCurrent(position)) {
            AudioService.State state = playlist.playerState;
            // Preparing counts as playing here, so the play icon appears as soon as the current
            // track is started.
            if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                stateIcon = android.R.drawable.ic_media_play;
            } else if (state == AudioService.State.Paused) {
                stateIcon = android.R.drawable.ic_media_pause;
            }
        }
        if (stateIcon != 0) {
            holder.stateView.setImageResource(stateIcon);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the drawable keeps a recycled row from the former current track from
            // showing its icon.
            holder.stateView.setImageDrawable(null);
            holder.stateView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the entries that onContextItemSelected handles by group, with the position as item id:
     * the cache entries (11 download and play when ready, 12 download, 13 cancel download, 19 remove
     * from cache) for a cacheable track that is not a live stream, 14 play, 16 pause and 17 stop for
     * the current track, and 18 rewind to start.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        // The position can be stale by the time the menu opens; an out-of-range one adds no
        // entries at all.
        AudioItem audioItem = getItem(position);
        if (audioItem == null) {
            return;
        }

        // Cache entries only for a track that can be cached and is not a live stream; live streams
        // get just play, rewind and, when current, pause and stop.
        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // The group id says which action it is and the item id carries the row position, so
            // the handler reads both from the MenuItem; order 0 keeps entries in the order added.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
        }

        menu.add(14, position, 0, R.string.audio_context_menu_play);

        // playlist is not null here, since getItem above returned null whenever it was.
        if (playlist.isCurrent(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }

        // Added for every track, including live streams.
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }

    /**
     * One row's views. The row reports taps and builds its context menu on a long press.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
            descriptionView = itemView.findViewById(R.id.track_row_description);
            stateView = itemView.findViewById(R.id.track_row_state);
            // The holder itself is both the click and the menu listener, so both see the same
            // position lookup.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // Makes sure a long press on the row reaches the context menu listener.
            itemView.setLongClickable(true);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or data has
            // changed without a new layout; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && trackClickListener != null) {
                trackClickListener.onTrackClicked(position);
            }
        }

        /**
         * The screen's entries come first, then the adapter's cache and playback entries.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // No menu entries are added for a row without a valid position, so the menu opens with
            // nothing from this adapter.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (trackMenuCreator != null) {
                trackMenuCreator.onCreateTrackMenu(menu, position);
            }
            addTrackEntries(menu, position);
        }
    }
}
