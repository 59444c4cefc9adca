/*
 * Builds a cancelable purchase dialog that offers an item for karma or for tokens, plus a link to
 * the coin store. Each price button shows its price. When clicked, it passes the resource keys, a
 * currency label, the price and the dialog to the caller's PurchaseActions, which is left to
 * dismiss the dialog. A price of zero hides the matching button. The view is attached at the end
 * of the constructor, and nothing appears until show is called.
 */
package chat.anti.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.activities.AntiCoinStore;

import com.antiland.R;

public class PurchaseDialogue {

    final AlertDialog dialog;

    public PurchaseDialogue(final Activity activity, final String[] purchaseResourceKeys, int karmaPriceInt, int antiTokenPriceInt, final PurchaseActions purchaseActions) {

        dialog = new AlertDialog.Builder(activity).setCancelable(true).create();

        final LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.sticker_purchase_dialog, null);

        TextView infoTv = (TextView) view.findViewById(R.id.text);


        Button karmaPurchaseButton = (Button) view.findViewById(R.id.sticker_purchase_karma);
        Button antitokenPurchaseButton = (Button) view.findViewById(R.id.sticker_purchase_tokens);
        Button getTokensButton = (Button) view.findViewById(R.id.sticker_purchase_get_tokens);

        final int karmaPrice = karmaPriceInt;
        final int antiTokenPrice = antiTokenPriceInt;

        String GET_FOR = activity.getString(R.string.GET_FOR);
        String antiToken = activity.getString(R.string.ANTITOKEN);
        String KARMASIGN = activity.getString(R.string.KARMASIGN);


        // Example: a karma price of 50 yields the GET_FOR text, then "50", then the karma sign,
        // separated by spaces.
        String karmaText = GET_FOR + " " + karmaPrice + " " + KARMASIGN;
        String antitokenText = GET_FOR + " " + antiTokenPrice + " " + antiToken;

        karmaPurchaseButton.setText(karmaText);
        antitokenPurchaseButton.setText(antitokenText);

        infoTv.setText("Choose option");

        // A zero price hides the button and attaches no listener, so that currency cannot be
        // chosen.
        if (karmaPrice == 0) {
            karmaPurchaseButton.setVisibility(View.GONE);
        } else {
            karmaPurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "karma" and "tokens" are the labels the callback receives to tell the two
                    // buttons apart.
                    purchaseActions.onPurchase(purchaseResourceKeys, "karma", karmaPrice, dialog);
                }
            });
        }
        if (antiTokenPrice == 0) {
            antitokenPurchaseButton.setVisibility(View.GONE);
        } else {
            antitokenPurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseActions.onPurchase(purchaseResourceKeys, "tokens", antiTokenPrice, dialog);
                }
            });
        }

        getTokensButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the coin store without dismissing this dialog.
                Intent intent = new Intent(activity, AntiCoinStore.class);
                activity.startActivity(intent);
            }
        });

        dialog.setView(view);
    }

    public void show() {
        dialog.show();
    }

    public interface PurchaseActions {
        /**
         * For either button, the second argument carries the currency label and the third the
         * matching price, whatever the parameter names say.
         */
        void onPurchase(String[] purchaseResourceKeys, String karma, int karmaPrice, AlertDialog dialog);
    }
}
