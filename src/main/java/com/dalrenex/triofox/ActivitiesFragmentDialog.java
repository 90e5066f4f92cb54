/*
 * Builds one tab of the info sheet for a file or folder. It shows the display path, a preview for
 * files whose class allows it, and action icons that close the hosting bottom sheet before handing
 * work to MainActivity. It also starts a background query for recent changes.
 * AsyncGetRecentFileChanges or AsyncGetRecentFolderChanges report back through the two listener
 * callbacks. Those callbacks either fill RecentChangeRecyclerAdapter or show the no-activity text.
 * The node is always reloaded from the fragment arguments, so the tab also works after the system
 * recreates it.
 */
package com.dalrenex.triofox;

import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class ActivitiesFragmentDialog extends Fragment implements AsyncGetRecentFolderChanges.AsyncGetRecentChangesListener, AsyncGetRecentFileChanges.AsyncGetRecentFileChangesListener {

    private static String TAG = "ActivitiesFragmentDialog";
    /**
     * Holds the last list received from either callback; starts empty.
     */
    private ArrayList<GladFileChange> changes = new ArrayList<>();
    private RecentChangeRecyclerAdapter adapter;
    private FileNode file;
    private String path;
    private ImageView placeholder;
    private TopCropImageView preview;
    private FileVM viewModel;
    private TextView noActivityView;
    private ContentLoadingProgressBar progBar;
    private RecyclerView rv;

    /**
     * The system recreates the tab through this constructor; the node comes back from the
     * arguments that the other constructor sets.
     */
    public ActivitiesFragmentDialog() {
    }

    /**
     * Keeps the node in fields and in the arguments; onCreateView reads only the arguments.
     */
    ActivitiesFragmentDialog(FileNode f) {
        Log.d(TAG, f.toString());
        file = f;
        path = f.cloudFullPath;
        Bundle args = new Bundle();
        args.putSerializable("file", f);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        file = (FileNode) requireArguments().getSerializable("file");
        path = file.cloudFullPath;
        View view = inflater.inflate(R.layout.file_activities_tab, container, false);

        //Init ViewModel
        viewModel = new ViewModelProvider(this).get(FileVM.class);
        TextView filePathTextView = (TextView) view.findViewById(R.id.filePath);
        String displayPath = path;
        // Only the display text loses its leading slash, for example "/Projects/a.txt" shows as
        // "Projects/a.txt".
        if (displayPath.charAt(0) == '/') {
            displayPath = path.substring(1);
        }
        // When the display path starts with this fixed identifier string, the identifier is
        // swapped for the localized shared-with-me page label. The path used for requests is
        // unchanged.
        if (displayPath.startsWith("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8")) {
            displayPath = displayPath.replace("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8", MainActivity.mThisActivity.getString(R.string.page_shared_with_me));
        }
        filePathTextView.setText(displayPath);

        ImageView downloadImage = (ImageView) view.findViewById(R.id.downloadImage);
        ImageView shareImage = (ImageView) view.findViewById(R.id.shareImage);
        ImageView versionImageView = (ImageView) view.findViewById(R.id.versionImage);
        preview = (TopCropImageView) view.findViewById(R.id.preview);
        placeholder = (ImageView) view.findViewById(R.id.placeholder);
        noActivityView = (TextView) view.findViewById(R.id.noActivity);
        rv = (RecyclerView) view.findViewById(R.id.activities);

        progBar = view.findViewById(R.id.progBar);
        // The bar stays in front of the list until setRecentChangesView hides it.
        progBar.bringToFront();
        progBar.show();

        // Each action dismisses the hosting sheet through a cast, so this tab must live inside a
        // BottomSheetDialogFragment.
        downloadImage.setOnClickListener(v -> {
            ((BottomSheetDialogFragment) getParentFragment()).dismiss();
            MainActivity.mThisActivity.createDownloadFile(file.Key, path, file.getSize());
        });
        shareImage.setOnClickListener(v -> {
            // The share check runs in the background with MainActivity as its listener and type
            // SHARE_MANAGER; the sheet closes without waiting for the answer.
            new AsyncCanShare(MainActivity.mThisActivity, file, "SHARE_MANAGER").execute(file.cloudFullPath);
            ((BottomSheetDialogFragment) getParentFragment()).dismiss();
        });
        versionImageView.setOnClickListener(v -> {
            // The parent path is everything before the last slash, for example "/a/b/c.txt" gives
            // "/a/b". A path without a slash gives an empty parent.
            int lastSlashIndex = file.cloudFullPath.lastIndexOf('/');
            String parentPath = "";
            if (lastSlashIndex != -1) {
                parentPath = file.cloudFullPath.substring(0, lastSlashIndex);
            }
            ((BottomSheetDialogFragment) getParentFragment()).dismiss();
            MainActivity.mThisActivity.GetFileRevisions(path, parentPath);
        });

        // The first class decides whether a preview is fetched; the second is the icon resource
        // shown in the placeholder.
        int fileClass1 = SuffixMap.staticMap.GetFileClass1(path.toLowerCase());
        int fileIconId = SuffixMap.staticMap.GetFileClass(path.toLowerCase());

        // Files may get a preview and use the file-change query. Folders hide download, versions
        // and preview, and use the folder-change query.
        if (!file.isIsFolder()) {
            if (Common.fileClassSet.contains(fileClass1)) {
                // Returning false from both methods lets Glide carry on normally: on success it
                // sets the drawable after the preview is made opaque and the placeholder hidden;
                // on failure the placeholder stays.
                RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        preview.setAlpha(1f);
                        placeholder.setVisibility(View.GONE);
                        return false;
                    }
                };
                // The request is tied to this fragment's lifecycle and times out after 20000 ms.
                GlideApp.with(this)
                        .load(getPreviewURL())
                        .timeout(20000)
                        .listener(requestListener)
                        .into(preview);

            }
            placeholder.setImageResource(fileIconId);
            startFileChangeTask();
        } else {
            downloadImage.setVisibility(View.GONE);
            versionImageView.setVisibility(View.GONE);
            preview.setVisibility(View.GONE);
            startFolderChangeTask();
        }
        setupRecentChangesRecyclerView();
        return view;
    }

    /**
     * Sizes the preview to the usable screen. On API 30 and later, system-bar insets are
     * subtracted from the window bounds. For example, 1080x2400 bounds with an 80 px top and a 120
     * px bottom bar give 1080x2200. Older versions use the default display's pixel size.
     */
    private GlideUrl getPreviewURL() {
        int width;
        int height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = windowMetrics.getBounds().width() - insets.left - insets.right;
            height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        // Height is passed before width.
        return viewModel.getFirstPageUrl(file, height, width);
    }

    private void startFolderChangeTask() {
        new AsyncGetRecentFolderChanges(this).execute(path);
    }

    private void startFileChangeTask() {
        new AsyncGetRecentFileChanges(this).execute(path);
    }

    private void setupRecentChangesRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(mLayoutManager);
        rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter is told whether the node is a folder.
        adapter = new RecentChangeRecyclerAdapter(getContext(), file.isIsFolder());
        rv.setAdapter(adapter);
    }

    @Override
    public void setRecentFolderChanges(FolderChangeResult result) {
        Log.d(TAG, "Set folder changes");
        if ((result == null) || (!result.isSuccess())) {
            hideRecentChangesView();
        } else {
            changes = result.getContents();
            setRecentChangesView();
        }
    }

    private void setRecentChangesView() {
        progBar.hide();
        // A null or empty list is shown the same way as a failed request.
        if (changes == null || changes.isEmpty()) {
            hideRecentChangesView();
        } else {
            adapter.setChanges(changes);
            noActivityView.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setRecentFileChanges(JsonGetFileChangesResult result) {
        Log.d(TAG, "Set file changes");
        if ((result == null) || !result.isSuccess()) {
            hideRecentChangesView();
        } else {
            changes = result.getContents();
            setRecentChangesView();
        }
    }

    private void hideRecentChangesView() {
        noActivityView.setVisibility(View.VISIBLE);
        rv.setVisibility(View.GONE);
    }
}
