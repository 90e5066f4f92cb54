/*
 * Binds a list of page image URLs to RecyclerView rows, each holding a zoomable PhotoView, and
 * hands the same URLs to Glide's list preloader. Bound rows and preloads both build on the shared
 * RequestBuilder, using the file class as placeholder and error drawable and a 20000 ms timeout.
 * setPageUrls replaces the whole list, and failed preloads report through one reused toast.
 */
package com.dalrenex.triofox;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageItemRVAdapter extends RecyclerView.Adapter<PageItemRVAdapter.PreviewHolder> implements ListPreloader.PreloadModelProvider<GlideUrl> {
    private static final String TAG = "PageItemRVAdapter";
    /**
     * One URL per row, in row order; replaced as a whole by setPageUrls.
     */
    private List<GlideUrl> pageUrls = new ArrayList<>();
    private final Activity activity;
    private RequestBuilder<Drawable> requestBuilder;
    private ViewPreloadSizeProvider<GlideUrl> preloadSizeProvider;
    /**
     * Drawable id used as both the placeholder and the error image.
     */
    private int fileClass;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;

    public PageItemRVAdapter(Activity activity, RequestBuilder<Drawable> requestBuilder, ViewPreloadSizeProvider<GlideUrl> preloadSizeProvider, int fileClass) {
        this.activity = activity;
        this.requestBuilder = requestBuilder;
        this.preloadSizeProvider = preloadSizeProvider;
        this.fileClass = fileClass;
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        View view = activity.getLayoutInflater().inflate(R.layout.pagerow, parent, false);
        return new PreviewHolder(view);
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: " + position);
        GlideUrl pageUrl = pageUrls.get(position);
        // Bound rows build their own request without the failure listener, so only preload
        // failures raise the toast.
        RequestBuilder<Drawable> rBuilder =  requestBuilder
                .load(pageUrl)
                .placeholder(fileClass)
                .timeout(20000)
                .error(fileClass);
        rBuilder.into(holder.photoView);
        // Gives the preloader a shown view to measure, so preloads are sized like the visible
        // rows.
        preloadSizeProvider.setView(holder.photoView);
    }

    /**
     * Keeps the caller's list object as given and redraws every row.
     */
    public void setPageUrls(List<GlideUrl> pageUrls) {
        this.pageUrls = pageUrls;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pageUrls.size();
    }

    @Override
    public List getPreloadItems(int position) {
        // Each position preloads exactly its own URL.
        return Collections.singletonList(pageUrls.get(position));
    }

    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(GlideUrl item) {
        return requestBuilder
                .load(item)
                .placeholder(fileClass)
                .timeout(20000)
                .error(fileClass)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        showToast(activity.getString(R.string.preview_failed));
                        e.printStackTrace();
                        e.logRootCauses("glide");
                        // Returning false lets Glide go on to show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        return false;
                    }
                });
    }

    /**
     * Reusing one Toast means a burst of failures updates its text instead of queueing many
     * toasts.
     */
    public void showToast(String msg)
    {
        if (toast == null)
            toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);

        toast.setText(msg);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static class PreviewHolder extends RecyclerView.ViewHolder {
        private final PhotoView photoView;

        public PreviewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.imageView1);
        }
    }
}
