/*
 * Lets the user pick a hat, eyes and mouth accessory for the avatar, price those picks in karma,
 * preview them and apply them through Parse cloud functions. Once a user is known,
 * setupClickListeners loads the owned accessories from the local profile database and wires each
 * slot row to AccessoriesSelector, whose answers return through onActivityResult under request
 * code 994. selectedAccessories is the shared state: dropSlotEntries followed by an add keeps at
 * most one pick per slot, and updatePriceLabel recomputes karmaTotal after each change. The select
 * button calls getAccessories directly when karmaTotal is zero, or first buys the unowned SKUs
 * with v1:iap.purchase.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.helpers.AccessoryUtilsKt;
import chat.anti.helpers.BitmapUtilsKt;
import chat.anti.helpers.DBHelper;
import chat.anti.helpers.KUtilsKt;
import chat.anti.helpers.Utils;
import chat.anti.helpers.assets.AccessoryImageItem;
import chat.anti.interfaces.CustomCallback;
import chat.anti.interfaces.UserCallback;
import chat.anti.newiap.Accessory;
import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AccesorieObject;
import chat.anti.objects.SProfile;

import com.antiland.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Accesories extends BaseDesignActivity implements UserCallback {

    private ParseUser user;
    private RelativeLayout hatLayout;
    private RelativeLayout eyesLayout;
    private RelativeLayout mouthLayout;
    private ImageView hatImage;
    private ImageView eyesImage;
    private ImageView mouthImage;
    private TextView priceText;
    private Button selectButton;
    private Button previewButton;
    /**
     * Current pick per slot, stored as slot name plus bare id; dropSlotEntries replaces this list
     * with a new one instead of editing it, so a reference taken earlier does not see later
     * changes.
     */
    private List<AccesorieObject> selectedAccessories;
    /**
     * Accessories from the locally stored profile; empty until loadOwnedAccessories replaces it
     * from its worker thread.
     */
    private List<AccesorieObject> ownedAccessories;
    /**
     * Karma cost of the picks not yet owned, written only by updatePriceLabel; zero makes the
     * select button skip the purchase call.
     */
    private int karmaTotal;
    private DBHelper dbHelper;
    /**
     * Accessory catalog delivered asynchronously from IAPRepository's cache in onCreate; used for
     * price, purchase state and SKU lookups.
     */
    private IAPResponse iapResponse;

    /**
     * Setup needs a user: with none cached, Utils.loadCurrentUser receives this activity as its
     * UserCallback and onUserLoaded runs setupClickListeners instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesories);

        selectedAccessories = new ArrayList<>();
        ownedAccessories = new ArrayList<>();
        dbHelper = DBHelper.getInstance(this);

        hatLayout = findViewById(R.id.hat_layout);
        eyesLayout = findViewById(R.id.eyes_layout);
        mouthLayout = findViewById(R.id.mouth_layout);
        hatImage = findViewById(R.id.hat_image);
        eyesImage = findViewById(R.id.eyes_image);
        mouthImage = findViewById(R.id.mouth_image);
        priceText = findViewById(R.id.price_value);
        selectButton = findViewById(R.id.select_button);
        previewButton = findViewById(R.id.preview_button);

        user = Utils.getCurrentUser();
        if (user != null) {
            setupClickListeners();
        } else {
            Utils.loadCurrentUser(this);
        }

        // Returning null satisfies the Kotlin function type that expects a Unit result.
        IAPRepository.Companion.getFromCache(this, (iapResponse) -> {
            Accesories.this.iapResponse = iapResponse;
            return null;
        });
    }

    /**
     * A null user leaves the screen without any click listeners.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
        if (user != null) {
            setupClickListeners();
        }
    }

    /**
     * Sums the karma price of each pick the user neither owns locally nor has unlocked on the user
     * object, both checked with the key slot_id. For example, a hat pick with id 5 gives
     * acc_hat_5; if that key is in neither list and the catalog prices it at 500, karmaTotal grows
     * by 500. Picks the catalog does not know add nothing. The total appears in the price field
     * and after the SELECT_FOR text on the select button.
     */
    private void updatePriceLabel() {
        String currency = getString(R.string.KARMASIGN);
        karmaTotal = 0;

        List<String> unlockedItems = user != null ? Utils.getAccessoryNames(user) : null;

        if (selectedAccessories == null) {
            selectedAccessories = new ArrayList<>();
        }

        for (AccesorieObject accessorie : selectedAccessories) {
            String id = accessorie.getId();
            String slot = accessorie.getSlot();
            String key = slot + "_" + id;

            if (ownedAccessories == null || Utils.containsAccessory(ownedAccessories, key)) {
                continue;
            }

            // With no user, unlockedItems is null and every pick counts as free.
            if (unlockedItems == null || unlockedItems.contains(key)) {
                continue;
            }

            Accessory accessory = iapResponse.getAccessories().getByPlaceAndId(accessorie.getSlot(), accessorie.getId());
            if (accessory == null) {
                continue;
            }
            int price = accessory.getPrice("karma");
            karmaTotal += price;
        }

        String total = KUtilsKt.formatThousands(karmaTotal) + currency;
        priceText.setText(total);

        String currentText = getString(R.string.SELECT_FOR);
        selectButton.setText(currentText + " " + total);
    }

    /**
     * Maps each pick to its catalog SKU, leaving out entries the catalog lacks or marks as
     * purchased; the result is the sku list sent to v1:iap.purchase.
     */
    private List<String> collectUnpurchasedSkus() {
        List<String> skus = new ArrayList<>();

        for (AccesorieObject object: selectedAccessories) {
            String id = object.getId();
            String slot = object.getSlot();

            if (id == null || slot == null) {
                break;
            }

            Accessory accessory = iapResponse.getAccessories().getByPlaceAndId(slot, id);

            if (accessory == null || accessory.isPurchased()) {
                continue;
            }

            skus.add(accessory.getPurchase().getIap().getSku());
        }

        return skus;
    }

    /**
     * Runs only once a user is known, because loadOwnedAccessories reads that user's profile by
     * object id.
     */
    private void setupClickListeners() {

        String karma = getString(R.string.KARMASIGN);
        // Appends a zero karma price to the button's layout text until updatePriceLabel rewrites
        // it.
        String select = selectButton.getText().toString() + " " + karma + "0";
        selectButton.setText(select);

        loadOwnedAccessories();

        // Each slot row opens the selector for its slot and passes the current pick's id as
        // selected so the carousel starts on it; 994 is the request code onActivityResult matches.
        hatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Accesories.this, AccessoriesSelector.class);
                intent.putExtra("slot", "acc_hat");
                for (AccesorieObject object: selectedAccessories) {
                    String slot = object.getSlot();
                    String id = object.getId();
                    if (slot.equals("acc_hat")) {
                        intent.putExtra("selected", id);
                    }
                }
                startActivityForResult(intent, 994);
            }
        });

        eyesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Accesories.this, AccessoriesSelector.class);
                intent.putExtra("slot", "acc_eyes");
                for (AccesorieObject object: selectedAccessories) {
                    String slot = object.getSlot();
                    String id = object.getId();
                    if (slot.equals("acc_eyes")) {
                        intent.putExtra("selected", id);
                    }
                }
                startActivityForResult(intent, 994);
            }
        });

        mouthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Accesories.this, AccessoriesSelector.class);
                intent.putExtra("slot", "acc_mouth");
                for (AccesorieObject object: selectedAccessories) {
                    String slot = object.getSlot();
                    String id = object.getId();
                    if (slot.equals("acc_mouth")) {
                        intent.putExtra("selected", id);
                    }
                }
                startActivityForResult(intent, 994);
            }
        });

        // A zero total means nothing needs buying, so the picks go straight to getAccessories;
        // otherwise the unowned SKUs are bought with karma first and the picks are applied after a
        // successful purchase. Whichever callback ends the chain hides the progress shown here.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showProgress(Accesories.this);

                if (karmaTotal == 0) {
                    fetchAccessoriesFromCloud();
                } else {
                    callPurchaseFunction(collectUnpurchasedSkus(), "karma");
                }
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders the avatar with the current picks inside a dialog; the bitmap arrives
                // asynchronously and is set on the dialog's image view.
                AlertDialog dlg = new AlertDialog.Builder(Accesories.this)
                        .create();
                dlg.setIcon(R.mipmap.logo);
                dlg.setTitle(R.string.PREVIEW);
                View layout = getLayoutInflater().inflate(R.layout.acc_preview_layout, (ViewGroup) findViewById(R.id.preview_root));
                final ImageView imageView = layout.findViewById(R.id.preview_image);


                int avatarCode = Utils.getAvatarId(user);
                AccessoryUtilsKt.getAvatarAsync(avatarCode, null,
                        Accesories.this, 1.0F,
                        2, selectedAccessories,
                        bitmap -> {
                            imageView.setImageBitmap(bitmap);
                            return null;
                        });

                dlg.setView(layout);
                dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "RANDOM", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Replaced in onShow so that this button does not dismiss the dialog
                            }
                        });
                // The buttons exist only once the dialog is shown, so their listeners are replaced
                // here: OK still dismisses, RANDOM redraws in place.
                dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dd) {
                        final AlertDialog d = (AlertDialog) dd;
                        Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                d.dismiss();
                            }
                        });
                        Button third = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                        third.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Draws a code from 1 to 134 and shifts the top ranges: 113 to 127
                                // move up by 87 to 200 to 214, and 128 to 134 move up by 172 to
                                // 300 to 306, so 120 becomes 207 and 130 becomes 302, while 1 to
                                // 112 stay as drawn. The avatar for that code is drawn with the
                                // current picks.
                                int code = 0;
                                try {
                                    Random r = new Random();
                                    code = r.nextInt(134) + 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if ((code > 112) && (code < 128)) {
                                    code = code + 87;
                                } else if ((code > 127) && (code < 135)) {
                                    code = code + 172;
                                }
                                System.gc();
                                AccessoryUtilsKt.getAvatarAsync(code, null,
                                        Accesories.this, 1.0F,
                                        2, selectedAccessories,
                                        bitmap -> {
                                            imageView.setImageBitmap(bitmap);
                                            return null;
                                        });
                            }
                        });
                    }
                });

                dlg.show();
            }
        });
    }

    /**
     * Applies a selector result: the slot's old pick is dropped, the slot image is redrawn and the
     * new pick is stored, then the price is recomputed. A slot prefix on the id is stripped, so
     * acc_eyes_12 becomes 12. The id none shows the empty image and is stored with id 0. A missing
     * slot or id shows a status error, and the price is still recomputed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 994) && (resultCode == RESULT_OK)) {
            String id = data.getStringExtra("accesorie_id");
            String slot = data.getStringExtra("slot");

            if ((slot == null) || (slot.isEmpty()) || ((id == null) || id.isEmpty())) {
                Utils.showStatusMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            } else {

                ImageView currentImage = null;

                int value = -1;
                // The slot name maps to a number and the number to an image view; an unrecognised
                // slot leaves currentImage null, so that slot's picks are dropped and nothing is
                // added.
                switch (slot) {
                    case "acc_hat":
                        value = 0;
                        break;
                    case "acc_eyes":
                        value = 2;
                        break;
                    case "acc_mouth":
                        value = 1;
                        break;
                }

                switch (value) {
                    case 0: {
                        currentImage = hatImage;
                        break;
                    }
                    case 1: {
                        currentImage = mouthImage;
                        break;
                    }
                    case 2: {
                        currentImage = eyesImage;
                        break;
                    }
                }

                dropSlotEntries(slot);

                if (currentImage != null) {
                    if (id.equals("none")) {
                        currentImage.setImageBitmap(BitmapUtilsKt.loadRawBitmap("acc_nothing", this, 1.0F));
                        selectedAccessories.add(new AccesorieObject(null, "0", slot));
                    } else {
                        String rId = id
                                .replace("acc_hat_", "")
                                .replace("acc_eyes_", "")
                                .replace("acc_mouth_", "");

                        AccessoryImageItem item = new AccessoryImageItem(slot, rId);
                        MainApplication.assetRepository.loadInto(item, currentImage);

                        selectedAccessories.add(new AccesorieObject(null, rId, slot));
                    }
                }
            }

            updatePriceLabel();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the stored profile's accessory list on a new thread, then on the UI thread shows each
     * owned item in its slot and adds it to selectedAccessories, so owned items start as the
     * picks. An id of null or 0 shows the empty image and adds no pick. The progress shown here is
     * hidden after the price label is updated.
     */
    private void loadOwnedAccessories() {
        Utils.showProgress(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> values = dbHelper.getProfile(user.getObjectId()).getAccessories();
                ownedAccessories = Utils.buildAccessoryList(values);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ownedAccessories == null) {
                            ownedAccessories = new ArrayList<>();
                        }

                        for (AccesorieObject object : ownedAccessories) {
                            String id = object.getId();
                            String slot = object.getSlot();
                            ImageView currentImage = null;

                            switch (slot) {
                                case "acc_hat":
                                    currentImage = hatImage;
                                    break;
                                case "acc_eyes":
                                    currentImage = eyesImage;
                                    break;
                                case "acc_mouth":
                                    currentImage = mouthImage;
                                    break;
                            }

                            dropSlotEntries(slot);

                            if (currentImage != null) {

                                if ((id == null) || (id.equals("0"))) {
                                    currentImage.setImageBitmap(BitmapUtilsKt.loadRawBitmap("acc_nothing", Accesories.this, 1.0F));
                                    continue;
                                }

                                AccessoryImageItem item = new AccessoryImageItem(slot, id);
                                MainApplication.assetRepository.loadInto(item, currentImage);
                                selectedAccessories.add(new AccesorieObject(null, id, slot));
                            }
                        }
                        updatePriceLabel();
                        Utils.hideProgress(Accesories.this);
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds selectedAccessories without any entry for the given slot, rather than removing
     * entries from the existing list.
     */
    private void dropSlotEntries(String slot) {
        List<AccesorieObject> currentList = selectedAccessories;
        selectedAccessories = new ArrayList<>();

        for (AccesorieObject o : currentList){
            if (!o.getSlot().equals(slot)) {
                selectedAccessories.add(o);
            }
        }
    }

    /**
     * Encodes each pick as a one-letter slot prefix plus its id, h for hat, e for eyes and c for
     * mouth, so hat 5 and mouth 3 are sent as h5 and c3. It then calls getAccessories with the app
     * version code and flavor. With no picks nothing is sent and only the progress indicator is
     * hidden.
     */
    private void fetchAccessoriesFromCloud() {

        List<String> selected = new ArrayList<>();

        for (AccesorieObject a : selectedAccessories) {

            String id = a.getId();
            String slot = a.getSlot();

            switch (slot) {
                case "acc_hat":
                    selected.add("h" + id);
                    break;
                case "acc_eyes":
                    selected.add("e" + id);
                    break;
                case "acc_mouth":
                    selected.add("c" + id);
                    break;
            }
        }

        if (!selected.isEmpty()) {

            final Map<String, Object> params = new HashMap<>();

            params.put("accessories", selected);
            params.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
            params.put("androidFlavor", Utils.getAppName());

            ParseCloud.callFunctionInBackground("getAccessories", params, new
                    FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, ParseException e) {
                            if (e == null) {
                                processLoginResult(result);
                            } else {
                                Utils.handleParseError(e, Accesories.this);
                                Utils.hideProgress(Accesories.this);
                            }
                        }
                    });
        } else {
            Utils.hideProgress(Accesories.this);
        }
    }

    /**
     * A ParseUser result becomes the current user; the IAP data is requested again, the profile is
     * saved to the local database and the screen closes. Any other result shows an error dialog
     * whose callback hides progress and closes the screen.
     */
    private void processLoginResult(final Object object) {
        if (object instanceof ParseUser) {
            ParseUser customUser = (ParseUser) object;
            Utils.setCurrentUser(customUser, this);
            Utils.hideProgress(this);
            user = Utils.getCurrentUser();
            IAPRepository.Companion.get(Accesories.this, null);
            SProfile profile = Utils.profileFromUser(customUser);
            dbHelper.saveProfileAsync(profile, user.getObjectId());
            finish();
        } else {
            Utils.showErrorDialog(this, new CustomCallback() {
                @Override
                public void onProgress(Object object) {
                    Utils.hideProgress(Accesories.this);
                    finish();
                }
            });
        }
    }

    /**
     * Buys the given SKUs in the given currency; on success fetchAccessoriesFromCloud applies the
     * picks and takes over hiding the progress indicator.
     */
    private void callPurchaseFunction(List<String> skusToPurchase, String currency) {
        Utils.showProgress(this);
        final Map<String, Object> purchaseParams = new HashMap<>();
        purchaseParams.put("skus", skusToPurchase);
        purchaseParams.put("currency", currency);
        purchaseParams.put("v", String.valueOf(Utils.getAppVersionCode(getApplicationContext())));
        purchaseParams.put("androidFlavor", Utils.getAppName());

        ParseCloud.callFunctionInBackground("v1:iap.purchase", purchaseParams, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e == null) {
                    fetchAccessoriesFromCloud();
                } else if (e.getMessage().toLowerCase().contains("code30")) {
                    user.fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                int karma = user.getInt("rating") - user.getInt("antiKarma");
                                Utils.promptKarma(Accesories.this, karmaTotal, karma, false);
                            } else {
                                Utils.handleParseError(e, Accesories.this);
                            }
                            Utils.hideProgress(Accesories.this);
                        }
                    });
                } else {
                    Utils.handleParseError(e, Accesories.this);
                    Utils.hideProgress(Accesories.this);
                }
            }
        });
    }
}
