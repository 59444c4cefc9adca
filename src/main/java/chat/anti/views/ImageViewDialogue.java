/*
 * Shows an image from a URL in a cancelable dialog, loading it into the preview with Picasso. A
 * button shares the URL as plain text through the system chooser. The dialog appears only when
 * show is called.
 */
package chat.anti.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.antiland.R;
import com.squareup.picasso.Picasso;

public class ImageViewDialogue{

    private final AlertDialog dialog;

    public ImageViewDialogue(final Context context, final String imageUrl) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialogue_image_view, null, false);
        dialog = new AlertDialog.Builder(context).setView(view).setCancelable(true).create();

        ImageView imagePreviewIv = (ImageView) view.findViewById(R.id.imagePreview);
        Button shareIv = (Button) view.findViewById(R.id.imageShare);

        shareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText(context, imageUrl);
            }
        });

        Picasso.get().load(imageUrl).into(imagePreviewIv);
    }

    private void sendText(Context context, String url) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);

        Intent chooser = Intent.createChooser(sendIntent, "Share with");
        // The context may not be an Activity, so the chooser is started as a new task; setFlags
        // replaces any flags already on the intent.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public void show() {
        dialog.show();
    }
}
