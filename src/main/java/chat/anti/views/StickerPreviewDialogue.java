/*
 * Displays a set of stickers in a cancelable dialog, laid out as a three-column grid. At
 * construction the grid is wired to a StickerPreviewAdapter over the same id list. Later, show
 * asks the asset repository to download every sticker. Once the repository reports completion, the
 * callback hides the progress bar and makes the grid visible.
 */
package chat.anti.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.anti.MainApplication;
import chat.anti.helpers.assets.StickerImageItem;

import com.antiland.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class StickerPreviewDialogue {

    private final AlertDialog dialog;
    private final List stickers;
    private RecyclerView stickerRecyclerView;
    private ProgressBar progressBar;

    public StickerPreviewDialogue(Context context, List stickers){
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialogue_sticker_preview, null, false);

        dialog = new AlertDialog.Builder(context).setView(v).setCancelable(true).create();

        this.stickers = stickers;

        StickerPreviewAdapter adapter = new StickerPreviewAdapter(stickers);

        stickerRecyclerView = (RecyclerView) v.findViewById(R.id.stickersRv);
        stickerRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        stickerRecyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) v.findViewById(R.id.stickerLoadProgressBar);
    }

    public void show(){
        // Calling show while the dialog is already visible does not reopen it, but the downloads
        // below are still requested again.
        if(!dialog.isShowing()){
            dialog.show();
        }

        List images = new ArrayList();
        // Every entry must be a String; any other type fails the cast during iteration.
        for(String stickerId: (List<String>) stickers){
            images.add(new StickerImageItem(stickerId));
        }

        // Show the stickers once all of them have been downloaded
        MainApplication.assetRepository.downloadAllAndNotify(images,new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // Swaps the progress bar for the grid once the repository signals that all
                // requested stickers are done.
                progressBar.setVisibility(View.GONE);
                stickerRecyclerView.setVisibility(View.VISIBLE);
                return null;
            }
        });
    }
}
