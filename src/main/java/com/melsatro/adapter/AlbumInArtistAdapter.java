/*
 * Binds an artist's albums to grid cells that show title, pluralized song count and square cover
 * art loaded by Glide, and passes a tapped cell's Album to an optional ItemListener. It offers no
 * menu actions or fast-scroll labels.
 */
package com.melsatro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.melsatro.R;
import com.melsatro.model.Album;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.TypeFaceProvider;

import java.util.ArrayList;

public class AlbumInArtistAdapter extends RecyclerView.Adapter<AlbumInArtistAdapter.ViewHolder>{

    private Context context;
    /**
     * The caller's list; swap clears and refills this same object.
     */
    private ArrayList<Album> albumArrayList;
    private ItemListener mListener;

    public interface ItemListener {

        void onAlbumClick(Album album);
    }

    public AlbumInArtistAdapter(Context context, ArrayList<Album> albumArrayList, ItemListener itemListener) {

        this.context = context;
        this.albumArrayList = albumArrayList;
        this.mListener = itemListener;
    }

    /**
     * Refills the held list in place with no change notification, so cells redraw only when the
     * caller notifies the adapter; passing the list already held leaves it empty.
     */
    public void swap(ArrayList<Album> albumArrayList) {

        this.albumArrayList.clear();
        this.albumArrayList.addAll(albumArrayList);
    }

    @Override
    public int getItemCount() {

        return albumArrayList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cellView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_album_in_artist, parent, false);

        return new ViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.setData(albumArrayList.get(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textAlbumTitle;
        private TextView textNumberOfSong;
        private ImageView imgAlbum;

        private Album album;

        /**
         * Views are looked up once per holder; the whole cell is the tap target.
         */
        ViewHolder(View rowView) {

            super(rowView);
            rowView.setOnClickListener(this);
            textAlbumTitle = rowView.findViewById(R.id.textTitle);
            textNumberOfSong = rowView.findViewById(R.id.textSubtitle);
            imgAlbum = rowView.findViewById(R.id.imgArt);

            textAlbumTitle.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
            textNumberOfSong.setTypeface(TypeFaceProvider.getTypeFace(context, "Roboto-Light"));
        }

        void setData(Album album) {

            this.album = album;

            textAlbumTitle.setText(album.getAlbumName());

            // The count picks the plural form and is substituted into it, e.g. 3 gives the plural
            // string with "3".
            int numberOfSongs = album.getNumberOfSong();
            String stringNumberOfSongs = context.getResources().getQuantityString(R.plurals.numberOfSongs, numberOfSongs, numberOfSongs);
            textNumberOfSong.setText(stringNumberOfSongs);

            // The grid image height is used for both sides, giving a square decode size. The
            // modified-time signature makes Glide reload the cover when that stored value changes,
            // and crossFade fades the art in.
            int artSize = (int) context.getResources().getDimension(R.dimen.grid_item_album_in_artist_image_height);

            Glide.with(context)
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(album.getAlbumId()))
                    .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(context), 0))
                    .override(artSize, artSize)
                    .crossFade()
                    .centerCrop()
                    .placeholder(R.drawable.default_art)
                    .into(imgAlbum);
        }

        @Override
        public void onClick(View view) {

            // With no listener, taps do nothing; otherwise the bound album is reported.
            if (mListener != null)
                mListener.onAlbumClick(album);
        }
    }
}
