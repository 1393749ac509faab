/*
 * Shows a list of VideoFile entries as RecyclerView rows, each with the file name, a formatted
 * date and a small thumbnail. Delete, share and whole-row taps go to a VideosAdapterListener along
 * with the row position. The play button starts VideoPlayerActivity directly, passing the file
 * path. The page value, set once at construction, hides the share and play buttons on every row
 * when it equals 1. The list is stored by reference, so the row count follows the caller's list.
 */
package com.taltenor.clipmerge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vincent.filepicker.filter.entity.VideoFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.VideoViewHolder> {

    private Context mCtx;
    private List<VideoFile> videoFileList;
    private VideosAdapterListener onClickListener;
    private int page;

    //getting the context, page and video list with constructor
    VideosAdapter(Context mCtx, int page, List<VideoFile> videoFileList, VideosAdapterListener onClickListener) {
        this.mCtx = mCtx;
        this.page = page;
        this.videoFileList = videoFileList;
        this.onClickListener = onClickListener;
    }

    @Override
    @NonNull
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflating and returning our view holder
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.video_list_item, parent, false);

        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // Any exception while binding is passed to Logcat.Error instead of propagating, which
        // leaves that row only partly filled.
        try {
            VideoFile video = videoFileList.get(position);

            //binding the data with the viewholder views
            holder.textViewTitle.setText(video.getName());
            // getDate is treated as epoch milliseconds; hh with a gives a 12-hour clock with an
            // AM/PM marker in the default locale.
            String date = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(video.getDate()));
            holder.txtDate.setText(date);

            // Because page never changes after construction, every row in this adapter either
            // shows or hides both buttons together.
            if (page == 1) {
                holder.shareButton.setVisibility(View.GONE);
                holder.playBtn.setVisibility(View.GONE);
            }

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time is an index into videoFileList, and the
                    // listener uses it to identify the item.
                    onClickListener.deleteOnClick(view, position);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.shareOnClick(view, position);
                }
            });

            // Unlike the other buttons, play is handled here with the bound item's path under the
            // "file_path" extra, not through the listener.
            holder.playBtn.setOnClickListener(view -> {
                Intent intent = new Intent(mCtx, VideoPlayerActivity.class);
                intent.putExtra("file_path", video.getPath());
                mCtx.startActivity(intent);
            });

            holder.itemView.setOnClickListener(view -> {
                onClickListener.playVideoThumbNailSet(view, position);
            });

            // The thumbnail is decoded from the file on every bind, at MICRO_KIND size; the method
            // returns null if decoding fails, which leaves the image empty.
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(video.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
            holder.imageView.setImageBitmap(bMap);
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }

    @Override
    public int getItemCount() {
        return videoFileList.size();
    }


    /**
     * Looks up the row's child views once per inflated row so that rebinding a recycled row reuses
     * them.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView textViewTitle, txtDate;
        ImageView imageView;
        ImageButton deleteButton, shareButton, playBtn;

        VideoViewHolder(View itemView) {
            super(itemView);

            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            imageView = itemView.findViewById(R.id.imageView);
            deleteButton = itemView.findViewById(R.id.delBtn);
            shareButton = itemView.findViewById(R.id.shareBtn);
            playBtn = itemView.findViewById(R.id.playBtn);
            txtDate = itemView.findViewById(R.id.txtDate);
        }

    }

    public interface VideosAdapterListener {
        void deleteOnClick(View v, int position);

        void shareOnClick(View v, int position);

        void playVideoThumbNailSet(View v, int position);
    }
}
