package chat.anti.helpers;
import android.content.Context;
import android.content.res.Resources;

import com.antiland.R;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import chat.anti.MainApplication;
import chat.anti.SecureStuff;
import chat.anti.activities.RegOne;
import chat.anti.asynctasks.AsyncMessagePersister;
import chat.anti.fragments.MainFragment;
import chat.anti.interfaces.ConversationActivityUtils;
import chat.anti.interfaces.CustomCallback;
import chat.anti.messagebus.AntiMessageBus;
import chat.anti.objects.Country;
import chat.anti.objects.Language;
import chat.anti.objects.Message;
import chat.anti.objects.SDialogue;
import chat.anti.repositories.PrefsRepository;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import chat.anti.activities.LoginActivity;
import chat.anti.asynctasks.AsyncPNMessageCatcher;
import chat.anti.objects.PriceObject;
import chat.anti.objects.SProfile;
import com.parse.LogInCallback;
import com.parse.ParseConfig;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Random;
import android.content.pm.PackageInfo;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.FrameLayout;
import android.widget.ImageView;
import chat.anti.activities.AntiCoinStore;
import chat.anti.activities.MainSliderActivity;
import chat.anti.interfaces.UserCallback;
import chat.anti.objects.MessageColor;
import chat.anti.objects.RegistrationException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Date;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableString;
import chat.anti.conversation.ConversationActivityStarter;
import chat.anti.objects.Gift;
import com.parse.ParseFile;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.ProfileView;
import chat.anti.activities.ProfileView;
import chat.anti.activities.RegThree;
import chat.anti.settings.UserSettings;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Currency;
import java.util.Locale;
import org.apache.commons.io.IOUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import chat.anti.activities.SendGiftActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.adapters.LinksAdapter;
import chat.anti.objects.AccesorieObject;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import chat.anti.asynctasks.POtoSMParser;
import java.util.Iterator;
import android.content.pm.ApplicationInfo;
import chat.anti.objects.NewMessagesObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import com.parse.GetCallback;
import chat.anti.helpers.menudialogue.CompliantReasonsMenuAlertDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import android.content.ClipData;
import android.content.ClipboardManager;
import java.io.OutputStreamWriter;
import chat.anti.objects.PurchasedProduct;

/**
 * Holds static helpers only. The color lookup needs a
 * Context for every call because it reads resources each time.
 */
public class Utils {

    // given a text this method finds the most identifying color
    public static int getColorForText(String text, Context context) {
        // The palette index comes from the text through encodeUserId and then phoneNumberToInt, in
        // that order. Swapping the order, or changing either step, changes which color every
        // existing text gets. The Context plays no part in the index; it is used only for the
        // resource lookups that follow.
        int colorInt = phoneNumberToInt(encodeUserId(text));
        // Resources are fetched per call and nothing is cached. Any color in a resource file is
        // picked up on the next call, including a theme- or configuration-specific variant.
        Resources res = context.getResources();
        int color = R.color.m000;
        // Each index selects exactly one resource, and every case ends in break, so there is no
        // fall-through between cases. The index must lie between -1 and 305 to match a case. The
        // palette uses the index directly, with no modulo applied here, so keeping colors evenly
        // spread depends on the range that phoneNumberToInt produces.
        switch (colorInt) {
            // The value -1 is kept apart from the numbered palette and gets the gift_sender color.
            // It is the only negative index with its own case.
            case -1:
                color = res.getColor(R.color.gift_sender);
                break;
            // From here on, index N maps to the resource named m plus N padded to three digits: 0
            // gives m000, 7 gives m007, 42 gives m042 and 305 gives m305. To add a color, add both
            // a new case and a matching mNNN resource, and keep the padding so names still sort
            // and line up with their numbers.
            case 0:
                color = res.getColor(R.color.m000);
                break;
            case 1:
                color = res.getColor(R.color.m001);
                break;
            case 2:
                color = res.getColor(R.color.m002);
                break;
            case 3:
                color = res.getColor(R.color.m003);
                break;
            case 4:
                color = res.getColor(R.color.m004);
                break;
            case 5:
                color = res.getColor(R.color.m005);
                break;
            case 6:
                color = res.getColor(R.color.m006);
                break;
            case 7:
                color = res.getColor(R.color.m007);
                break;
            case 8:
                color = res.getColor(R.color.m008);
                break;
            case 9:
                color = res.getColor(R.color.m009);
                break;
            case 10:
                color = res.getColor(R.color.m010);
                break;
            case 11:
                color = res.getColor(R.color.m011);
                break;
            case 12:
                color = res.getColor(R.color.m012);
                break;
            case 13:
                color = res.getColor(R.color.m013);
                break;
            case 14:
                color = res.getColor(R.color.m014);
                break;
            case 15:
                color = res.getColor(R.color.m015);
                break;
            case 16:
                color = res.getColor(R.color.m016);
                break;
            case 17:
                color = res.getColor(R.color.m017);
                break;
            case 18:
                color = res.getColor(R.color.m018);
                break;
            case 19:
                color = res.getColor(R.color.m019);
                break;
            case 20:
                color = res.getColor(R.color.m020);
                break;
            case 21:
                color = res.getColor(R.color.m021);
                break;
            case 22:
                color = res.getColor(R.color.m022);
                break;
            case 23:
                color = res.getColor(R.color.m023);
                break;
            case 24:
                color = res.getColor(R.color.m024);
                break;
            case 25:
                color = res.getColor(R.color.m025);
                break;
            case 26:
                color = res.getColor(R.color.m026);
                break;
            case 27:
                color = res.getColor(R.color.m027);
                break;
            case 28:
                color = res.getColor(R.color.m028);
                break;
            case 29:
                color = res.getColor(R.color.m029);
                break;
            case 30:
                color = res.getColor(R.color.m030);
                break;
            case 31:
                color = res.getColor(R.color.m031);
                break;
            case 32:
                color = res.getColor(R.color.m032);
                break;
            case 33:
                color = res.getColor(R.color.m033);
                break;
            case 34:
                color = res.getColor(R.color.m034);
                break;
            case 35:
                color = res.getColor(R.color.m035);
                break;
            case 36:
                color = res.getColor(R.color.m036);
                break;
            case 37:
                color = res.getColor(R.color.m037);
                break;
            case 38:
                color = res.getColor(R.color.m038);
                break;
            case 39:
                color = res.getColor(R.color.m039);
                break;
            case 40:
                color = res.getColor(R.color.m040);
                break;
            case 41:
                color = res.getColor(R.color.m041);
                break;
            case 42:
                color = res.getColor(R.color.m042);
                break;
            case 43:
                color = res.getColor(R.color.m043);
                break;
            case 44:
                color = res.getColor(R.color.m044);
                break;
            case 45:
                color = res.getColor(R.color.m045);
                break;
            case 46:
                color = res.getColor(R.color.m046);
                break;
            case 47:
                color = res.getColor(R.color.m047);
                break;
            case 48:
                color = res.getColor(R.color.m048);
                break;
            case 49:
                color = res.getColor(R.color.m049);
                break;
            case 50:
                color = res.getColor(R.color.m050);
                break;
            case 51:
                color = res.getColor(R.color.m051);
                break;
            case 52:
                color = res.getColor(R.color.m052);
                break;
            case 53:
                color = res.getColor(R.color.m053);
                break;
            case 54:
                color = res.getColor(R.color.m054);
                break;
            case 55:
                color = res.getColor(R.color.m055);
                break;
            case 56:
                color = res.getColor(R.color.m056);
                break;
            case 57:
                color = res.getColor(R.color.m057);
                break;
            case 58:
                color = res.getColor(R.color.m058);
                break;
            case 59:
                color = res.getColor(R.color.m059);
                break;
            case 60:
                color = res.getColor(R.color.m060);
                break;
            case 61:
                color = res.getColor(R.color.m061);
                break;
            case 62:
                color = res.getColor(R.color.m062);
                break;
            case 63:
                color = res.getColor(R.color.m063);
                break;
            case 64:
                color = res.getColor(R.color.m064);
                break;
            case 65:
                color = res.getColor(R.color.m065);
                break;
            case 66:
                color = res.getColor(R.color.m066);
                break;
            case 67:
                color = res.getColor(R.color.m067);
                break;
            case 68:
                color = res.getColor(R.color.m068);
                break;
            case 69:
                color = res.getColor(R.color.m069);
                break;
            case 70:
                color = res.getColor(R.color.m070);
                break;
            case 71:
                color = res.getColor(R.color.m071);
                break;
            case 72:
                color = res.getColor(R.color.m072);
                break;
            case 73:
                color = res.getColor(R.color.m073);
                break;
            case 74:
                color = res.getColor(R.color.m074);
                break;
            case 75:
                color = res.getColor(R.color.m075);
                break;
            case 76:
                color = res.getColor(R.color.m076);
                break;
            case 77:
                color = res.getColor(R.color.m077);
                break;
            case 78:
                color = res.getColor(R.color.m078);
                break;
            case 79:
                color = res.getColor(R.color.m079);
                break;
            case 80:
                color = res.getColor(R.color.m080);
                break;
            case 81:
                color = res.getColor(R.color.m081);
                break;
            case 82:
                color = res.getColor(R.color.m082);
                break;
            case 83:
                color = res.getColor(R.color.m083);
                break;
            case 84:
                color = res.getColor(R.color.m084);
                break;
            case 85:
                color = res.getColor(R.color.m085);
                break;
            case 86:
                color = res.getColor(R.color.m086);
                break;
            case 87:
                color = res.getColor(R.color.m087);
                break;
            case 88:
                color = res.getColor(R.color.m088);
                break;
            case 89:
                color = res.getColor(R.color.m089);
                break;
            case 90:
                color = res.getColor(R.color.m090);
                break;
            case 91:
                color = res.getColor(R.color.m091);
                break;
            case 92:
                color = res.getColor(R.color.m092);
                break;
            case 93:
                color = res.getColor(R.color.m093);
                break;
            case 94:
                color = res.getColor(R.color.m094);
                break;
            case 95:
                color = res.getColor(R.color.m095);
                break;
            case 96:
                color = res.getColor(R.color.m096);
                break;
            case 97:
                color = res.getColor(R.color.m097);
                break;
            case 98:
                color = res.getColor(R.color.m098);
                break;
            case 99:
                color = res.getColor(R.color.m099);
                break;
            // The padding stays at three digits past 99 as well, so 100 gives m100. Every name in
            // the palette is therefore four characters long.
            case 100:
                color = res.getColor(R.color.m100);
                break;
            case 101:
                color = res.getColor(R.color.m101);
                break;
            case 102:
                color = res.getColor(R.color.m102);
                break;
            case 103:
                color = res.getColor(R.color.m103);
                break;
            case 104:
                color = res.getColor(R.color.m104);
                break;
            case 105:
                color = res.getColor(R.color.m105);
                break;
            case 106:
                color = res.getColor(R.color.m106);
                break;
            case 107:
                color = res.getColor(R.color.m107);
                break;
            case 108:
                color = res.getColor(R.color.m108);
                break;
            case 109:
                color = res.getColor(R.color.m109);
                break;
            case 110:
                color = res.getColor(R.color.m110);
                break;
            case 111:
                color = res.getColor(R.color.m111);
                break;
            case 112:
                color = res.getColor(R.color.m112);
                break;
            case 113:
                color = res.getColor(R.color.m113);
                break;
            case 114:
                color = res.getColor(R.color.m114);
                break;
            case 115:
                color = res.getColor(R.color.m115);
                break;
            case 116:
                color = res.getColor(R.color.m116);
                break;
            case 117:
                color = res.getColor(R.color.m117);
                break;
            case 118:
                color = res.getColor(R.color.m118);
                break;
            case 119:
                color = res.getColor(R.color.m119);
                break;
            case 120:
                color = res.getColor(R.color.m120);
                break;
            case 121:
                color = res.getColor(R.color.m121);
                break;
            case 122:
                color = res.getColor(R.color.m122);
                break;
            case 123:
                color = res.getColor(R.color.m123);
                break;
            case 124:
                color = res.getColor(R.color.m124);
                break;
            case 125:
                color = res.getColor(R.color.m125);
                break;
            case 126:
                color = res.getColor(R.color.m126);
                break;
            case 127:
                color = res.getColor(R.color.m127);
                break;
            case 128:
                color = res.getColor(R.color.m128);
                break;
            case 129:
                color = res.getColor(R.color.m129);
                break;
            case 130:
                color = res.getColor(R.color.m130);
                break;
            case 131:
                color = res.getColor(R.color.m131);
                break;
            case 132:
                color = res.getColor(R.color.m132);
                break;
            case 133:
                color = res.getColor(R.color.m133);
                break;
            case 134:
                color = res.getColor(R.color.m134);
                break;
            case 135:
                color = res.getColor(R.color.m135);
                break;
            case 136:
                color = res.getColor(R.color.m136);
                break;
            case 137:
                color = res.getColor(R.color.m137);
                break;
            case 138:
                color = res.getColor(R.color.m138);
                break;
            case 139:
                color = res.getColor(R.color.m139);
                break;
            case 140:
                color = res.getColor(R.color.m140);
                break;
            case 141:
                color = res.getColor(R.color.m141);
                break;
            case 142:
                color = res.getColor(R.color.m142);
                break;
            case 143:
                color = res.getColor(R.color.m143);
                break;
            case 144:
                color = res.getColor(R.color.m144);
                break;
            case 145:
                color = res.getColor(R.color.m145);
                break;
            case 146:
                color = res.getColor(R.color.m146);
                break;
            case 147:
                color = res.getColor(R.color.m147);
                break;
            case 148:
                color = res.getColor(R.color.m148);
                break;
            case 149:
                color = res.getColor(R.color.m149);
                break;
            case 150:
                color = res.getColor(R.color.m150);
                break;
            case 151:
                color = res.getColor(R.color.m151);
                break;
            case 152:
                color = res.getColor(R.color.m152);
                break;
            case 153:
                color = res.getColor(R.color.m153);
                break;
            case 154:
                color = res.getColor(R.color.m154);
                break;
            case 155:
                color = res.getColor(R.color.m155);
                break;
            case 156:
                color = res.getColor(R.color.m156);
                break;
            case 157:
                color = res.getColor(R.color.m157);
                break;
            case 158:
                color = res.getColor(R.color.m158);
                break;
            case 159:
                color = res.getColor(R.color.m159);
                break;
            case 160:
                color = res.getColor(R.color.m160);
                break;
            case 161:
                color = res.getColor(R.color.m161);
                break;
            case 162:
                color = res.getColor(R.color.m162);
                break;
            case 163:
                color = res.getColor(R.color.m163);
                break;
            case 164:
                color = res.getColor(R.color.m164);
                break;
            case 165:
                color = res.getColor(R.color.m165);
                break;
            case 166:
                color = res.getColor(R.color.m166);
                break;
            case 167:
                color = res.getColor(R.color.m167);
                break;
            case 168:
                color = res.getColor(R.color.m168);
                break;
            case 169:
                color = res.getColor(R.color.m169);
                break;
            case 170:
                color = res.getColor(R.color.m170);
                break;
            case 171:
                color = res.getColor(R.color.m171);
                break;
            case 172:
                color = res.getColor(R.color.m172);
                break;
            case 173:
                color = res.getColor(R.color.m173);
                break;
            case 174:
                color = res.getColor(R.color.m174);
                break;
            case 175:
                color = res.getColor(R.color.m175);
                break;
            case 176:
                color = res.getColor(R.color.m176);
                break;
            case 177:
                color = res.getColor(R.color.m177);
                break;
            case 178:
                color = res.getColor(R.color.m178);
                break;
            case 179:
                color = res.getColor(R.color.m179);
                break;
            case 180:
                color = res.getColor(R.color.m180);
                break;
            case 181:
                color = res.getColor(R.color.m181);
                break;
            case 182:
                color = res.getColor(R.color.m182);
                break;
            case 183:
                color = res.getColor(R.color.m183);
                break;
            case 184:
                color = res.getColor(R.color.m184);
                break;
            case 185:
                color = res.getColor(R.color.m185);
                break;
            case 186:
                color = res.getColor(R.color.m186);
                break;
            case 187:
                color = res.getColor(R.color.m187);
                break;
            case 188:
                color = res.getColor(R.color.m188);
                break;
            case 189:
                color = res.getColor(R.color.m189);
                break;
            case 190:
                color = res.getColor(R.color.m190);
                break;
            case 191:
                color = res.getColor(R.color.m191);
                break;
            case 192:
                color = res.getColor(R.color.m192);
                break;
            case 193:
                color = res.getColor(R.color.m193);
                break;
            case 194:
                color = res.getColor(R.color.m194);
                break;
            case 195:
                color = res.getColor(R.color.m195);
                break;
            case 196:
                color = res.getColor(R.color.m196);
                break;
            case 197:
                color = res.getColor(R.color.m197);
                break;
            case 198:
                color = res.getColor(R.color.m198);
                break;
            case 199:
                color = res.getColor(R.color.m199);
                break;
            case 200:
                color = res.getColor(R.color.m200);
                break;
            case 201:
                color = res.getColor(R.color.m201);
                break;
            case 202:
                color = res.getColor(R.color.m202);
                break;
            case 203:
                color = res.getColor(R.color.m203);
                break;
            case 204:
                color = res.getColor(R.color.m204);
                break;
            case 205:
                color = res.getColor(R.color.m205);
                break;
            case 206:
                color = res.getColor(R.color.m206);
                break;
            case 207:
                color = res.getColor(R.color.m207);
                break;
            case 208:
                color = res.getColor(R.color.m208);
                break;
            case 209:
                color = res.getColor(R.color.m209);
                break;
            case 210:
                color = res.getColor(R.color.m210);
                break;
            case 211:
                color = res.getColor(R.color.m211);
                break;
            case 212:
                color = res.getColor(R.color.m212);
                break;
            case 213:
                color = res.getColor(R.color.m213);
                break;
            case 214:
                color = res.getColor(R.color.m214);
                break;
            case 215:
                color = res.getColor(R.color.m215);
                break;
            case 216:
                color = res.getColor(R.color.m216);
                break;
            case 217:
                color = res.getColor(R.color.m217);
                break;
            case 218:
                color = res.getColor(R.color.m218);
                break;
            case 219:
                color = res.getColor(R.color.m219);
                break;
            case 220:
                color = res.getColor(R.color.m220);
                break;
            case 221:
                color = res.getColor(R.color.m221);
                break;
            case 222:
                color = res.getColor(R.color.m222);
                break;
            case 223:
                color = res.getColor(R.color.m223);
                break;
            case 224:
                color = res.getColor(R.color.m224);
                break;
            case 225:
                color = res.getColor(R.color.m225);
                break;
            case 226:
                color = res.getColor(R.color.m226);
                break;
            case 227:
                color = res.getColor(R.color.m227);
                break;
            case 228:
                color = res.getColor(R.color.m228);
                break;
            case 229:
                color = res.getColor(R.color.m229);
                break;
            case 230:
                color = res.getColor(R.color.m230);
                break;
            case 231:
                color = res.getColor(R.color.m231);
                break;
            case 232:
                color = res.getColor(R.color.m232);
                break;
            case 233:
                color = res.getColor(R.color.m233);
                break;
            case 234:
                color = res.getColor(R.color.m234);
                break;
            case 235:
                color = res.getColor(R.color.m235);
                break;
            case 236:
                color = res.getColor(R.color.m236);
                break;
            case 237:
                color = res.getColor(R.color.m237);
                break;
            case 238:
                color = res.getColor(R.color.m238);
                break;
            case 239:
                color = res.getColor(R.color.m239);
                break;
            case 240:
                color = res.getColor(R.color.m240);
                break;
            case 241:
                color = res.getColor(R.color.m241);
                break;
            case 242:
                color = res.getColor(R.color.m242);
                break;
            case 243:
                color = res.getColor(R.color.m243);
                break;
            case 244:
                color = res.getColor(R.color.m244);
                break;
            case 245:
                color = res.getColor(R.color.m245);
                break;
            case 246:
                color = res.getColor(R.color.m246);
                break;
            case 247:
                color = res.getColor(R.color.m247);
                break;
            case 248:
                color = res.getColor(R.color.m248);
                break;
            case 249:
                color = res.getColor(R.color.m249);
                break;
            case 250:
                color = res.getColor(R.color.m250);
                break;
            case 251:
                color = res.getColor(R.color.m251);
                break;
            case 252:
                color = res.getColor(R.color.m252);
                break;
            case 253:
                color = res.getColor(R.color.m253);
                break;
            case 254:
                color = res.getColor(R.color.m254);
                break;
            case 255:
                color = res.getColor(R.color.m255);
                break;
            case 256:
                color = res.getColor(R.color.m256);
                break;
            case 257:
                color = res.getColor(R.color.m257);
                break;
            case 258:
                color = res.getColor(R.color.m258);
                break;
            case 259:
                color = res.getColor(R.color.m259);
                break;
            case 260:
                color = res.getColor(R.color.m260);
                break;
            case 261:
                color = res.getColor(R.color.m261);
                break;
            case 262:
                color = res.getColor(R.color.m262);
                break;
            case 263:
                color = res.getColor(R.color.m263);
                break;
            case 264:
                color = res.getColor(R.color.m264);
                break;
            case 265:
                color = res.getColor(R.color.m265);
                break;
            case 266:
                color = res.getColor(R.color.m266);
                break;
            case 267:
                color = res.getColor(R.color.m267);
                break;
            case 268:
                color = res.getColor(R.color.m268);
                break;
            case 269:
                color = res.getColor(R.color.m269);
                break;
            case 270:
                color = res.getColor(R.color.m270);
                break;
            case 271:
                color = res.getColor(R.color.m271);
                break;
            case 272:
                color = res.getColor(R.color.m272);
                break;
            case 273:
                color = res.getColor(R.color.m273);
                break;
            case 274:
                color = res.getColor(R.color.m274);
                break;
            case 275:
                color = res.getColor(R.color.m275);
                break;
            case 276:
                color = res.getColor(R.color.m276);
                break;
            case 277:
                color = res.getColor(R.color.m277);
                break;
            case 278:
                color = res.getColor(R.color.m278);
                break;
            case 279:
                color = res.getColor(R.color.m279);
                break;
            case 280:
                color = res.getColor(R.color.m280);
                break;
            case 281:
                color = res.getColor(R.color.m281);
                break;
            case 282:
                color = res.getColor(R.color.m282);
                break;
            case 283:
                color = res.getColor(R.color.m283);
                break;
            case 284:
                color = res.getColor(R.color.m284);
                break;
            case 285:
                color = res.getColor(R.color.m285);
                break;
            case 286:
                color = res.getColor(R.color.m286);
                break;
            case 287:
                color = res.getColor(R.color.m287);
                break;
            case 288:
                color = res.getColor(R.color.m288);
                break;
            case 289:
                color = res.getColor(R.color.m289);
                break;
            case 290:
                color = res.getColor(R.color.m290);
                break;
            case 291:
                color = res.getColor(R.color.m291);
                break;
            case 292:
                color = res.getColor(R.color.m292);
                break;
            case 293:
                color = res.getColor(R.color.m293);
                break;
            case 294:
                color = res.getColor(R.color.m294);
                break;
            case 295:
                color = res.getColor(R.color.m295);
                break;
            case 296:
                color = res.getColor(R.color.m296);
                break;
            case 297:
                color = res.getColor(R.color.m297);
                break;
            case 298:
                color = res.getColor(R.color.m298);
                break;
            case 299:
                color = res.getColor(R.color.m299);
                break;
            case 300:
                color = res.getColor(R.color.m300);
                break;
            case 301:
                color = res.getColor(R.color.m301);
                break;
            case 302:
                color = res.getColor(R.color.m302);
                break;
            case 303:
                color = res.getColor(R.color.m303);
                break;
            case 304:
                color = res.getColor(R.color.m304);
                break;
            case 305:
                color = res.getColor(R.color.m305);
                break;
            // An index with no matching case leaves color exactly as it was before the switch. The
            // default branch changes nothing.
            default:
                break;
        }
        // This check runs after the switch on purpose, so it overrides whatever palette color was
        // chosen. The palette lookup still happens first and its result is thrown away in that
        // case. The match is a plain substring test against the string resource for the current
        // locale. Text containing the phrase anywhere, in any surrounding words, gets the
        // override. The same text may match on one device language and not on another.
        if(text.contains(context.getString(R.string.START_A_CHAT))) {
            // START_A_CHAT is tested before FIND_MORE_CHATS. Text that contains both phrases
            // therefore gets the start-a-chat button color.
            color =  res.getColor(R.color.startaprivate_buttondialogue);
        } else if(text.contains(context.getString(R.string.FIND_MORE_CHATS))) {
            color =  res.getColor(R.color.explore_chats_buttondialogue);
        }
        // When neither phrase occurs, the value from the switch is returned unchanged.
        return color;
    }


    /**
     * The banner is shown on the calling thread; the network-bound logout runs on a new thread.
     */
    private static void onLogoutConfirmed(Activity activity, PrefsRepository prefsRepository, DialogInterface dialog, int which) {
        showProgress(activity);

        Thread thread = new Thread(() -> performLogout(activity, prefsRepository));

        thread.start();

    }

    /**
     * The name lookup uses the lowercased code, but the Language keeps the code as given. Elements
     * must be strings or the loop throws.
     */
    public static List toLanguages(List raw) {
        List toReturn = new ArrayList<>();
        for (String lang : (List<String>) raw) {
            toReturn.add(new Language(getLanguageName(lang.toLowerCase()), false, lang));
        }

        return toReturn;
    }

    /**
     * The callback is never called when no user is cached or activity is null; when it is, it runs
     * on a background thread.
     */
    public static void loadCurrentUser(Activity activity, CustomCallback callback) {

        if (currentUser == null) {
            currentUser = getCachedUser();
        }

        if (currentUser != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity != null) {
                            setCurrentUser(currentUser, activity);
                            refreshUi(activity);
                            callback.onSuccess(currentUser);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (activity != null) {
                            callback.onFailure(null);
                            refreshUi(activity);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Fetches the current user from the server on a background thread; CurrentUserRefresh tells
     * the callback (which may be null) the result.
     */
    public static void refreshCurrentUser(Activity activity, CustomCallback callback) {
        new Thread(new CurrentUserRefresh(activity, callback)).start();
    }

    /**
     * Refreshes the current user from the server. CurrentUserFetched handles the result.
     */
    static class CurrentUserRefresh implements Runnable {
        final Activity $activity;
        final CustomCallback $callback;

        CurrentUserRefresh(Activity $activity, CustomCallback $callback) {
            this.$activity = $activity;
            this.$callback = $callback;
        }

        @Override
        public void run() {
            Utils.getCurrentUser()
                    .fetchInBackground(new CurrentUserFetched(this));
        }
    }

    static class CurrentUserFetched implements GetCallback<ParseUser> {
        final CurrentUserRefresh parent;

        CurrentUserFetched(CurrentUserRefresh parent) {
            this.parent = parent;
        }

        /**
         * User info is updated before the callback is posted. Success delivers the user through
         * onProgress, and failure calls onSuccess(""). Nothing is posted when the callback is null or
         * the activity is finishing.
         */
        @Override
        public void done(final ParseUser user, ParseException e) {

            if (e == null) {

                Utils.setCurrentUser(user, parent.$activity);

                if (parent.$callback != null) {
                    if (!parent.$activity.isFinishing()) {
                        parent.$activity.runOnUiThread(new CurrentUserDelivery(this, user));
                    }
                }
            } else {
                if (parent.$callback != null) {
                    if (!parent.$activity.isFinishing()) {
                        parent.$activity.runOnUiThread(new CurrentUserFailure(this));
                    }
                }
            }
        }
    }

    static class CurrentUserDelivery implements Runnable {
        final CurrentUserFetched parent;
        final ParseUser $user;

        CurrentUserDelivery(CurrentUserFetched parent, ParseUser $user) {
            this.parent = parent;
            this.$user = $user;
        }

        /**
         * Runs on the UI thread and hands the fetched user to the callback.
         */
        @Override
        public void run() {
            parent.parent.$callback.onProgress($user);
        }
    }

    static class CurrentUserFailure implements Runnable {
        final CurrentUserFetched parent;

        CurrentUserFailure(CurrentUserFetched parent) {
            this.parent = parent;
        }

        /**
         * Runs on the UI thread. An empty string reports that the fetch failed.
         */
        @Override
        public void run() {
            parent.parent.$callback.onSuccess("");
        }
    }

    /**
     * Runs on its own thread and only when the application is a MainApplication; failures are
     * printed.
     */
    public static void logFlurryEvent(String eventName, Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.getApplication() instanceof MainApplication){
                        FlurryAgent.logEvent(eventName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Without a current user or a customChar key, the previously stored value is returned
     * unchanged.
     */
    public static boolean hasCustomChar() {
        if (currentUser != null) {
            if (currentUser.has("customChar"))
                busy = currentUser.getBoolean("customChar");
        }
        return busy;
    }

    /**
     * Runs on a background thread. Any exception in the remote sign-out steps skips the rest of
     * them but still falls through to the local cleanup below.
     */
    public static void performLogout(Activity activity, PrefsRepository prefsRepository) {
        try {
            AntiMessageBus.shutdown();
            ParseUser.logOut();
            GoogleSignInHelper googleSignInHelper = new GoogleSignInHelper(activity);
            googleSignInHelper.signOut();

            // The bus is shut down and the user logged out before the push token and subscriptions
            // are removed.
            FirebaseHelper.Companion.removeFcmToken();
            FirebaseHelper.Companion.deleteInstanceId();
            PubNubHelper.disconnect(activity);
            if (currentUser != null) {
                // Topic name is pvtChannelId when set, otherwise the user's object ID.
                String defaultChannelOrUserPrivateId =
                        currentUser.getString("pvtChannelId") == null ?
                                currentUser.getObjectId() : currentUser.getString("pvtChannelId");

                if (currentUser.getObjectId() != null) {
                    FirebaseHelper.Companion.unsubscribeFromTopic(defaultChannelOrUserPrivateId);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Local registration state is cleared whatever happened in the try block.
        clearInstallationUser();
        setCurrentUser(null, null);
        prefsRepository.setLoggedIn(false);
        prefsRepository.setPassword("");
        prefsRepository.setAutologin(false);

        refreshUi(activity);
        // Navigation is posted to the UI thread because this method runs on the logout thread.
        activity.runOnUiThread(() -> goToLoginScreen(activity));
    }

    private static void goToLoginScreen(Activity activity) {
        Intent intent = new Intent(activity, RegOne.class);
        // CLEAR_TOP together with finish() drops the current screen; the extra tells the login
        // screen it was reached by logging out.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("just_logged_out", true);
        activity.startActivity(intent);
        activity.finish();
    }

    public static List filterVisibleUsers(
            List blockedUsers,
            List dialogueUsers,
            ParseUser currentUser,
            List blockedIds,
            String currentUserId,
            List currentDialogueAttachments) {

        // Works on a copy, so the caller's dialogueUsers list is never modified here.
        List toReturn = new ArrayList<>(dialogueUsers);
        boolean showAll = true;
        boolean isAdmin = currentUser != null && currentUser.getBoolean("isAdmin");

        // Admin status comes from the isAdmin flag, from matching currentUserId, or from being in
        // the current dialogue's groupAdmins. Without a user, showAll ends up false.
        if (currentUser != null) {
            String userId = currentUser.getObjectId();
            if (userId.equals(currentUserId))
                isAdmin = true;

            if (currentDialogue != null
                    && currentDialogue.getGroupAdmins() != null
                    && currentDialogue.getGroupAdmins().contains(userId))
                isAdmin = true;

            // users listed in the last list always see everything
            if (!currentDialogueAttachments.contains(userId))
                showAll = isAdmin;
        } else {
            showAll = isAdmin;
        }

        // Visibility filtering only applies to non-admins: a VIP is always passed through
        // filterVisibleMessages, a non-VIP only when under 17, and every user under 17 also goes
        // through filterPhotoMessages.
        if (!showAll && currentUser != null) {
            boolean isVip = isVip();
            String receiverId = currentUser.getObjectId();

            int age = currentUser.getInt("age");
            if (isVip) {
                toReturn = filterVisibleMessages(toReturn, receiverId);

                if (age < 17) {
                    toReturn = filterPhotoMessages(toReturn, receiverId);
                }
            } else {
                if (age < 17) {
                    toReturn = filterPhotoMessages(filterVisibleMessages(toReturn, receiverId), receiverId);
                }
            }

        }

        // Blocked lists are applied after the age and VIP filters, and only when not showing
        // everything; empty lists are skipped.
        if (!showAll) {
            if (!blockedUsers.isEmpty()) {
                toReturn = filterBlockedMessages(toReturn, blockedUsers);
            }

            if (!blockedIds.isEmpty()) {
                toReturn = filterBlockedMessages(toReturn, blockedIds);
            }
        }

        return toReturn;
    }

    /**
     * Duplicates are allowed; removeTrackedId removes all of them. Exceptions are printed, never
     * thrown.
     */
    public static void addTrackedId(String item) {
        try {
            cache.add(item);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public static void removeTrackedId(String item){
        try {
            // ArrayList.remove(Object) removes only the first match, so this loops until every
            // duplicate is gone.
            while (cache.contains(item)) {
                cache.remove(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void confirmExitGroup(String groupName, String id, Activity activity, MainFragment mainFragment) {

        // The FIND_MORE_CHATS entry is left immediately; any other group asks first.
        if (!groupName.equals(activity.getString(R.string.FIND_MORE_CHATS))) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setIcon(R.mipmap.logo);
            alertDialog.setTitle(activity.getString(R.string.EXIT_GROUP));
            alertDialog.setMessage(activity.getString(R.string.EXIT_GROUP) + " \"" + groupName + "\"?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ExitGroupConfirm(activity, id, mainFragment).onClick(dialog, which);

                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel hides the dialog and marks the fragment for reload so the list is
                    // redrawn.
                    alertDialog.hide();
                    if (mainFragment != null) {
                        mainFragment.needsReload = true;
                    }
                }
            });

            alertDialog.show();

        } else {
            //no confirmation required
            leaveDialogue(id, activity);
        }
    }

    /**
     * Confirm handler for leaving group chat $chatId. ExitGroupResult handles the server's reply.
     */
    static class ExitGroupConfirm implements DialogInterface.OnClickListener {
        final Activity $activity;
        final String $chatId;
        final MainFragment $fragment;

        ExitGroupConfirm(Activity $activity, String $chatId, MainFragment $fragment) {
            this.$activity = $activity;
            this.$chatId = $chatId;
            this.$fragment = $fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Utils.showProgress($activity);

            // Without a chat id, no request is sent.
            if ($chatId == null) {
                return;
            }

            Map<String, String> params = new HashMap<>();
            params.put("chat", $chatId);
            // The app version is sent as a string, like the other parameters.
            params.put("v", String.valueOf(Utils.getAppVersionCode($activity)));
            params.put("androidFlavor", Utils.getAppName());

            ParseCloud.callFunctionInBackground("exitGroupChat", params, new ExitGroupResult(this));
        }
    }

    static class ExitGroupResult implements FunctionCallback<Object> {
        final ExitGroupConfirm parent;

        ExitGroupResult(ExitGroupConfirm parent) {
            this.parent = parent;
        }

        @Override
        public void done(Object object, ParseException e) {
            if (e == null) {
                Utils.leaveDialogue(parent.$chatId, parent.$activity);
            } else {
                Utils.handleParseError(e, parent.$activity);
            }
            // Runs after success and failure. When a fragment was given, it is marked for reload and
            // progress is hidden through the fragment's activity.
            MainFragment fragment = parent.$fragment;
            if (fragment != null) {
                fragment.needsReload = true;
                Utils.hideProgress(fragment.getActivity());
            }
        }
    }

    public static void confirmEmail(Activity activity, final JsonObject json) {

        loadCurrentUser(activity, new CustomCallback() {

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                try {

                    // This only runs after the user reload succeeds; if no user is cached,
                    // loadCurrentUser calls neither branch and no message is shown.
                    String message = json.get("message").toString();
                    activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show());
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().log("Error parsing confirm email response");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            @Override
            public void onFailure(Object result) {
                super.onFailure(result);
                // Type 2 shows the orange warning dialog.
                showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
            }
        });
    }

    public static boolean hasStoragePermission(Context context) {
        // On Android 13 and above both image and video read permissions are required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 and above
            boolean hasReadImages = context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean hasReadVideos = context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            return hasReadImages && hasReadVideos;
        } else {
            // For Android 12 and below
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void showStatusMessage(Activity activity, String message, int type) {//type: 0-orange (longer), 1-success, 2-warning(orange), 3-error, -1 toast, -2 short toast
        // Checked again inside the runnable, since the activity may start finishing before it
        // runs.
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialogs stay 2000 ms, or 5000 ms for type 0; an unlisted type of 4 or more keeps
                // the default background and black text.
                int delay = 2000;
                if (type > -1) {
                    int background = activity.getResources().getColor(R.color.background);
                    int textColor = activity.getResources().getColor(R.color.black);
                    switch (type) {
                        case 0:
                            background = activity.getResources().getColor(R.color.dark_orange);
                            textColor = activity.getResources().getColor(R.color.white);
                            delay = 5000;
                            break;
                        case 1:
                            background = activity.getResources().getColor(R.color.light_green);
                            textColor = activity.getResources().getColor(R.color.white);
                            break;
                        case 2:
                            background = activity.getResources().getColor(R.color.dark_orange);
                            textColor = activity.getResources().getColor(R.color.white);
                            break;
                        case 3:
                            background = activity.getResources().getColor(R.color.red);
                            textColor = activity.getResources().getColor(R.color.white);
                            break;
                    }
                    final int hideDelay = delay;
                    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                    View dialogLayout = layoutInflater.inflate(R.layout.alert_dialog_layout, null);

                    // Set the layout to the AlertDialog
                    dialog.setView(dialogLayout);

                    // Find the TextView inside the layout
                    TextView textView = (TextView) dialogLayout.findViewById(R.id.alert_dialog_message);

                    RelativeLayout root = (RelativeLayout) dialogLayout.findViewById(R.id.alert_dialog_root);

                    textView.setText(message);
                    textView.setTextColor(textColor);
                    root.setBackgroundColor(background);

                    try {
                        if (!activity.isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                            // The handler is created on the UI thread here, so the dismiss runs on
                            // the UI thread too.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isDestroyed()) dialog.dismiss();
                                }
                            }, hideDelay);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else {
                    // Negative types show a toast instead of a dialog.
                    int duration = type == -2 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), message, duration);
                    toast.show();
                }
            }
        });
    }

    /**
     * Returns a lowercase ISO country code, or "" when the telephony service is missing or fails.
     */
    public static String getNetworkCountry(Context context) {
        String toReturn = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            toReturn = telephonyManager.getNetworkCountryIso().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Example: ["a", "b", "c"] gives "a,b,c" with no spaces; null or empty gives "". Elements must
     * be strings.
     */
    public static String joinWithCommas(List array) {
        String toReturn;

        if (array != null && !array.isEmpty()) {
            int n = array.size();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < n; i++) {
                sb.append((String) array.get(i));

                // add comma(,) at the middle strings
                if (n > 1 && i < n - 1) {
                    sb.append(",");
                }
            }
            toReturn = sb.toString();
        } else {
            toReturn = "";
        }
        return toReturn;
    }

    /**
     * Keeps messages that have a message id, or a replyTo starting with "flood". Null input gives an
     * empty list, never null.
     */
    public static List filterValidMessages(List messages) {
        List toReturn = new ArrayList();
        if (messages != null) {
            for (Message msg : (List<Message>) messages) {
                if (msg.getMessageId() != null || (msg.getReplyTo() != null && msg.getReplyTo().startsWith("flood"))) {
                    toReturn.add(msg);
                }
            }
        }
        return toReturn;
    }

    public static void fetchPhotos(List messages, Activity activity, String id) {

        final List messagesMissingPhotos = DBHelper.getInstance(activity).findMessagesMissingPhotos(messages, id);
        final List messageTexts = filterMessageTexts(messages);
        final List suspiciousIds = new ArrayList();

        for (Object m : messages) {
            Message m2 = (Message) m;
            if (m2.isSuspicious()) {
                suspiciousIds.add(m2.getMessageId());
            }
        }

        // When no photos are missing nothing is parsed or persisted here, and a successful call
        // that returns null photos also does nothing.
        if (messagesMissingPhotos != null && !messagesMissingPhotos.isEmpty()) {
            //one or more photos were not found, download them
            Map<String, Object> params = new HashMap<>();

            params.put("ids", messagesMissingPhotos);
            params.put("v", String.valueOf(getAppVersionCode(activity)));
            params.put("androidFlavor", getAppName());

            ParseCloud.callFunctionInBackground("getPhotos", params, new FunctionCallback<List<ParseObject>>() {
                @Override
                public void done(List photos, ParseException e) {
                    if (e == null) {

                        if (photos != null) {

                            List fetchedPhotoIds = new ArrayList();

                            for (Object photo : photos) {
                                ParseObject photo2 = (ParseObject) photo;
                                String objectId = photo2.getObjectId();
                                fetchedPhotoIds.add(objectId);

                                // Photos are flagged by matching their object ID against the
                                // ids of suspicious messages collected above, so that message id
                                // is expected to hold the photo ID.
                                if (suspiciousIds.contains(objectId)) {
                                    photo2.put("suspicious", true);
                                }
                            }

                            // Example: missing [p1, p2, p3] with p1 and p3 returned leaves [p2] as
                            // not fetched.
                            List notFetchedPhotoIds = new ArrayList(messagesMissingPhotos);
                            notFetchedPhotoIds.removeAll(fetchedPhotoIds);

                            startParserTask(mergeLists(photos, messages), id, false, activity, notFetchedPhotoIds, messageTexts, null);
                        }
                    } else {
                        handleParseError(e, activity);
                    }
                }
            });
        }
    }

    /**
     * Each probe has its own try so one failure does not drop the later lines; every line has the
     * form "label: value\n".
     */
    public static String buildDeviceInfo(Context context, boolean _encrypt) {
        String toSend = "";
        try {
            toSend += "Build.PRODUCT: " + android.os.Build.PRODUCT + "\n";
            toSend += "Build.MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n";
            toSend += "Build.BRAND: " + android.os.Build.BRAND + "\n";
            toSend += "Build.DEVICE: " + android.os.Build.DEVICE + "\n";
            toSend += "Build.MODEL: " + android.os.Build.MODEL + "\n";
            toSend += "Build.HARDWARE: " + android.os.Build.HARDWARE + "\n";
            toSend += "Build.FINGERPRINT: " + android.os.Build.FINGERPRINT + "\n";

            try {
                toSend += "android version: " + Build.VERSION.SDK_INT + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                toSend += "app version: " + getAppVersionName(context) + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Without a current GL context on this thread the renderer may come back null.
                toSend += "OpenGL renderer: " + GLES20.glGetString(GLES20.GL_RENDERER) + "\n";
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "BstSharedFolder exists: ";
            String sharedFolderExists;
            try {
                sharedFolderExists = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists() ? "true" : "false";
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the exception message is written instead of true/false; it already
                // ends in a newline, so a blank line follows.
                sharedFolderExists = ex.getMessage() + "\n";
            }
            toSend += sharedFolderExists + "\n";

            toSend += "BigNoxGameHD exists: ";
            String noxFolderExists = "false";
            try {
                if (new File(Environment.getExternalStorageDirectory().toString() + "/BigNoxGameHD").exists()) {
                    noxFolderExists = "true";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                noxFolderExists = ex.getMessage() + "\n";
            }
            toSend += noxFolderExists + "\n";

            String addr = "none";
            try {
                BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                if (bta != null) {
                    addr = bta.getAddress();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "Bluetooth adapter: " + addr + "\n";

            String _kernelVersion = "null";
            try {
                _kernelVersion = System.getProperty("os.version");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "Kernel version: " + _kernelVersion + "\n";

            String _deviceId = "null";
            try {
                TelephonyManager mTelephonyManager = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                // now get deviceId
                if (mTelephonyManager != null && KUtilsKt.hasPhoneStatePermission(context)) {
                    _deviceId = mTelephonyManager.getDeviceId();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            toSend += "Device id: " + _deviceId + "\n";

            String _operator = "null";
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                _operator = manager.getNetworkOperatorName().toLowerCase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            toSend += "Network operator: " + _operator + "\n";

            if (currentUser != null) {
                toSend += "username: " + currentUser.getUsername() + "\n";
                toSend += "userId: " + currentUser.getObjectId() + "\n";
                toSend += "user email: " + currentUser.getEmail() + "\n";

            } else {
                toSend += "user is null \n";
            }

            // Only the finished text is encrypted, so all lines, including the user's name, ID and
            // email, are inside it.
            if (_encrypt) {
                toSend = SecureStuff.encrypt(toSend);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toSend;
    }

    /**
     * Reads assets/misc/<fileName>.json. Returns null on any failure, including a short read or
     * invalid JSON.
     */
    public static JSONObject readAssetJson(String fileName, Context context) {
        JSONObject toReturn = null;

        try (InputStream is = context.getAssets().open("misc/" + fileName + ".json")) {
            // The whole asset is read in one call sized by available(); a partial read is treated
            // as an error.
            int size = is.available();
            byte[] buffer = new byte[size];
            int bytesRead = is.read(buffer);
            if (bytesRead != size) {
                throw new IOException("Failed to read the entire file");
            }
            String json = new String(buffer, StandardCharsets.UTF_8);
            toReturn = new JSONObject(json);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return toReturn;
    }

    /**
     * An entry with fewer than three parts throws and aborts the whole load.
     */
    public static List loadCountries(Context context) {
        List countries = new ArrayList<>();
        String[] entries = context.getResources().getStringArray(R.array.country_codes);
        for (String entry : entries) {
            // each entry is "first|dialCode|third"
            String[] parts = entry.split("\\|");
            // Example: "ab|44|cd" gives a dial code of "+44".
            countries.add(new Country(parts[0], "+" + parts[1], parts[2]));
        }
        return countries;
    }

    public static void handleIncomingMessage(JsonObject json, Activity activity, String userId, boolean updateDialogues) {
        Context applicationContext = activity.getApplicationContext();
        Message message = parseMessageFromJson(json, activity);
        // A VIP user drops suspicious incoming messages entirely: they are neither saved, persisted
        // nor notified.
        if (isVip() && message != null && message.isSuspicious()) {
            return;
        }
        if (message != null) {
            String dialogueId = message.getDialogueId();
            message.setReceived(true);
            // A "[photo]" message returns early, unsaved, when the open conversation already shows
            // any message with the same message id that has a photo file.
            if (activity instanceof ConversationActivityUtils && message.getText().equals("[photo]")) {
                // skip photos that are already shown with their file
                List shownMessages = ((ConversationActivityUtils) activity).getMessages();
                String messageId = message.getMessageId();
                if (shownMessages != null && !shownMessages.isEmpty()) {
                    for (Message shown : (List<Message>) shownMessages) {
                        String shownMessageId = shown.getMessageId();
                        if (shownMessageId != null && shownMessageId.equals(messageId) && shown.getPhoto() != null) {
                            return;
                        }
                    }
                }
            }
            DBHelper.getInstance(applicationContext).updateDialogueLastMessage(message, applicationContext);
            List messages = new ArrayList<>();
            messages.add(message);
            String openId = getOpenDialogueId();
            String text = message.getText();
            // Operator precedence makes this (not photo and not video) or (dialogue not open):
            // only a photo or video in the currently open dialogue goes to fetchPhotos, everything
            // else to the persister.
            if (!text.startsWith("[photo]") && !text.startsWith("[video]") || !openId.equals(message.getDialogueId())) {
                new AsyncMessagePersister(messages, message.getDialogueId(), true, activity).execute();
            } else {
                List photoMessages = new ArrayList<>();
                photoMessages.add(message);
                fetchPhotos(photoMessages, activity, message.getDialogueId());
            }
            if (updateDialogues) {
                sendDialogueUpdate(applicationContext);
            }
            String receiverId = message.getReceiver();
            String body = message.getText();
            String senderName = message.getSenderName();
            if (receiverId != null && receiverId.equals(userId) && dialogueId != null && senderName != null) {
                // Notifies only when this user is the receiver and the dialogue and sender name
                // are known; a bare "[photo]" body is shown as "New Photo".
                NotificationHelperKt.processNotification(applicationContext, dialogueId, body.equals("[photo]") ? "New Photo" : body,
                        senderName, message.getAvatar(), false, false, true, false);
            }
        }
    }

    /**
     * Keeps only the five newest messages, dropping from the front.
     */
    public static void addRecentMessage(Message message) {
        recentMessages.add(message);
        while (recentMessages.size() > 5) {
            recentMessages.remove(0);
        }
    }

    public static String getOpenDialogueId() {
        return openDialogueId;
    }

    /**
     * Falls back to ParseUser.getCurrentUser() only when nothing is cached; isVipExpired runs on
     * every call, even with a null user.
     */
    public static ParseUser getCachedUser() {
        if (currentUser == null) {
            try {
                currentUser = ParseUser.getCurrentUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isVipExpired(currentUser);
        return currentUser;
    }

    /**
     * The activity must implement ConversationActivityUtils or the cast throws.
     */
    private static void showBanDialog(Activity activity, ParseException e) {
        String title = activity.getString(R.string.BAN_HEADER);
        String text;
        if (!((ConversationActivityUtils) activity).isBlocked()) {
            // The error message is lowercased, so "code001" matches in any case and selects the
            // room-ban text; otherwise the general ban text with its app-name placeholder filled
            // in.
            text = e.getMessage().toLowerCase().contains("code001") ? activity.getString(R.string.BAN_TEXT_ROOM)
                    : activity.getString(R.string.BAN_TEXT).replace("[[[APP_NAME]]]", "Chatverse");
        } else {
            text = activity.getString(R.string.BLOCK_TEXT);
            title = activity.getString(R.string.MESSAGE_NOT_SENT);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNeutralButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(activity.getString(R.string.THE_RULES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KUtilsKt.logRulesOpened();
                openWebView(getUserAgreementUrl(), activity);
            }
        });
        try {
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * showUserOptions checks these object ids next to the isAdmin flag to show the report entry.
     */
    public static final List<String> adminIds = Arrays.asList(
            "ZY1Nl9w6MP",
            "r9xVQxTrYF",
            "ZegKL2s3nA"
    );

    public static List cachedItems;
    public static Uri fileUri;
    private static boolean busy;
    public static String openDialogueId;
    public static boolean enabled;
    private static ParseUser currentUser;
    private static String storedText;
    private static long firstStoredTime;
    private static long secondStoredTime;
    private static long thirdStoredTime;
    public static SDialogue currentDialogue;


    public static final List<String> productIds = Arrays.asList(
            "a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
            "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25",
            "a26", "a27", "a28"
    );
    public static boolean screenVisible = false;
    public static boolean refreshPending = false;
    public static int defaultCount = 1;
    public static String lastInput = "";
    /**
     * Capped at five entries by addRecentMessage.
     */
    public static List recentMessages = new ArrayList<>();
    /**
     * Accessed through addTrackedId, removeTrackedId and getCachedItems.
     */
    private static final List cache = new ArrayList<>();
    public static String selectedMode = "none";
    public static String previousMode = "none";
    public static boolean pendingFlag = false;
    public static int defaultSize = 800;
    public static String configKey = "config";
    public static String countryCode;
    public static boolean enabled2;
    private static String sessionToken;
    private static long lastSyncTime;
    private static long lastRequestTime;
    private static long lastPollTime;
    public static List pendingItems = new ArrayList();
    private static ProgressDialog progressDialog;
    private static final List countryCodes = Arrays.asList(
            "br", "cl", "co", "eg", "hu", "in", "id", "my", "mx", "ng", "pe", "ph", "pl", "ru", "sa", "za",
            "th", "tr", "ua", "vn");

    // Screen state: each screen sets currentScreen and screenVisible on resume and pause,
    // and the notification code reads them to leave out pushes for the chat that is open.
    public static String currentScreen;
    public static int currentPage;
    public static boolean isMainReceiverRegistered;
    public static boolean inChat;
    public static boolean inPrivateChat;
    public static boolean cameraActivityOpen;
    public static boolean appInitialized;
    // Country name picked on the login screen; LoginHelper stores it after a login.
    public static String countryKey;
    // Words that removeFilteredWords drops and containsBannedWord looks for, and the ids of blocked
    // users whose pushes are hidden.
    public static List bannedWords = new ArrayList();
    public static List filteredWords = new ArrayList();
    public static List<String> blockedUsers;
    // Sticker names shipped in assets/stickers, filled by init.
    public static List<String> bundledStickers = new ArrayList<>();
    // Subscription prices in millionths of the currency, from calculateSubscriptionPrice.
    private static String currencyCode;
    private static long weekPrice;
    private static long yearPrice;
    private static long halfYearPrice;
    private static long monthPrice;
    private static long quarterPrice;
    // Dialogues that have a notification showing; cleared when its delete timer ends.
    private static final List<String> notifiedDialogues = new ArrayList<>();
    // Avatars of other users seen in chats.
    private static final List<Integer> cachedAvatars = new ArrayList<>();

    public static String getCurrencyCode() {
        return currencyCode;
    }

    public static long getWeekPrice() {
        return weekPrice;
    }

    public static long getYearPrice() {
        return yearPrice;
    }

    public static long getHalfYearPrice() {
        return halfYearPrice;
    }

    public static long getMonthPrice() {
        return monthPrice;
    }

    public static long getQuarterPrice() {
        return quarterPrice;
    }

    public static void init(Context context) {
        try {
            String[] files = context.getAssets().list("stickers");
            if (files != null) {
                for (String file : files) {
                    if (file.endsWith(".png")) bundledStickers.add(file.substring(0, file.length() - 4));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ParseUser fetchCurrentUser() {
        try {
            return ParseUser.getCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * After a login: caches the user (and its country), links the push installation to it and
     * saves this device with its IP address.
     */
    public static void initAfterLogin(Activity activity) {
        setCurrentUser(fetchCurrentUser(), activity);
        linkInstallationToUser(activity);
        registerIpAddress(activity);
    }

    // Drops the cached user and session after the server refused the session.
    public static void clearSession() {
        currentUser = null;
        sessionToken = null;
    }

    public static boolean isVip() {
        return isVip(currentUser);
    }

    public static boolean isVip(ParseUser user) {
        return user != null && user.getBoolean("isVIP") && !isVipExpired(user);
    }

    public static boolean isWhitelistedDevice(Context context) {
        try {
            List whitelist = ParseConfig.getCurrentConfig().getList("whitelistedDevices");
            return whitelist != null && whitelist.contains(getDeviceId(context));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isBlueMessagesEnabled(ParseUser user) {
        return user != null && user.getBoolean("blueMessages");
    }

    public static boolean isFilterEnabled() {
        return enableFilter;
    }

    public static String getAppMode() {
        return currentMode;
    }

    public static void hideProgressDialog(Context context) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    public static void hideProgress(Context context) {
        hideProgressDialog(context);
    }

    public static String getRulesUrl() {
        return "https://examplechat.example/" + KUtilsKt.getNormalizedLocale() + "/terms";
    }

    public static List getRecentMessages() {
        return recentMessages;
    }

    public static List<String> getSupportedLanguages() {
        return Arrays.asList("en", "ru", "zh-Hans", "zh-Hant", "fr", "it", "de", "es", "fi", "el", "cs",
                "uk", "sk", "sv", "ar", "ca", "da", "pt", "nl", "tr", "pl", "ms", "nb", "ro", "id", "th",
                "hr", "ja", "hu", "vi", "ko", "lv", "he");
    }

    /**
     * Title of a chat for the current user: in a private chat the other person's name (the guest's
     * when the user founded it, else the founder's); a group's name is stored as its guest name.
     */
    public static String getChatTitle(String founderId, String founderName, boolean isPrivate, String guestName, String currentUserId) {
        if (!isPrivate || founderId != null && founderId.equals(currentUserId)) {
            return guestName;
        }
        return founderName;
    }

    // A private chat is active once it holds two messages and one of them is from the other user.
    public static boolean isChatActive(List messages, String currentUserId) {
        boolean hasForeignMessage = false;
        for (Message message : (List<Message>) messages) {
            String senderId = message.getSenderId();
            if (senderId != null && !senderId.equals(currentUserId)) hasForeignMessage = true;
        }
        return messages.size() >= 2 && hasForeignMessage;
    }

    // Messages the server has (no dummy id of a message still being sent).
    public static List getDeliveredMessages(List messages) {
        List delivered = new ArrayList();
        for (Message message : (List<Message>) messages) {
            if (message.getDummyId() == null) delivered.add(message);
        }
        return delivered;
    }

    public static List<String> getSenderIds(List messages) {
        List<String> ids = new ArrayList<>();
        for (Message message : (List<Message>) messages) {
            String senderId = message.getSenderId();
            if (senderId != null && !ids.contains(senderId)) ids.add(senderId);
        }
        return ids;
    }

    // The dialogues this user may see: the age rules of filterDialoguesByAge for the cached user.
    public static List filterUserDialogues(List dialogues, String userId) {
        ParseUser user = getCachedUser();
        return user != null && user.getObjectId().equals(userId) ? filterDialoguesByAge(dialogues, user) : dialogues;
    }

    // Text messages are everything but photo and video messages.
    public static boolean isTextMessage(String text) {
        return text != null && !isMediaMessage(text);
    }

    // Words starting with "@" (a mention of a user), without trailing punctuation.
    public static List<String> findMentions(String text) {
        List<String> mentions = new ArrayList<>();
        if (text == null) return mentions;
        for (String word : text.split("\\s+")) {
            String name = word.replaceAll("[^\\w@]+$", "");
            if (name.length() > 1 && name.startsWith("@")) mentions.add(name);
        }
        return mentions;
    }

    // The first word of the text: its leading run of letters and digits.
    public static String extractFirstWord(String text) {
        int end = 0;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) end++;
        return text.substring(0, end);
    }

    // The text without white space and invisible characters (zero-width spaces and joiners).
    public static String cleanText(String text) {
        if (text == null) return "";
        return text.replaceAll("[\\s\\u200B-\\u200D\\u2060\\uFEFF]", "");
    }

    // A formatted amount without its currency sign and spaces, e.g. "1,500 ₭" gives "1,500".
    public static String cleanCurrencyString(String text) {
        return text.replaceAll("[^0-9,.]", "");
    }

    // Two regional indicator letters that show as the flag of an ISO country code, e.g. "de".
    public static String isoToFlag(String iso) {
        return iso == null ? "" : encodeText(iso.toUpperCase(Locale.ROOT));
    }

    // A phone number in international format ("+49 30 123456"), or the input when it is not one.
    public static String formatNumber(String number) {
        try {
            com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, null), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return number;
        }
    }

    public static void addNotifiedDialogue(String dialogueId) {
        synchronized (notifiedDialogues) {
            if (dialogueId != null && !notifiedDialogues.contains(dialogueId)) notifiedDialogues.add(dialogueId);
        }
    }

    public static void clearNotifiedDialogue(String dialogueId) {
        synchronized (notifiedDialogues) {
            notifiedDialogues.remove(dialogueId);
        }
    }

    public static List<String> getNotifiedDialogues() {
        synchronized (notifiedDialogues) {
            return new ArrayList<>(notifiedDialogues);
        }
    }

    public static void cacheAvatar(int avatar) {
        synchronized (cachedAvatars) {
            if (!cachedAvatars.contains(avatar)) cachedAvatars.add(avatar);
        }
    }

    // When the sign-up screen got no referral code, the link stored in the preferences is the referrer.
    public static void handleNoReferralCode(Activity activity) {
        setReferrer(PrefsRepository.getInstance().getReferralCode());
    }

    // Restored subscriptions replace the purchase receipts stored on this device.
    public static void clearPurchases(Context context, CustomCallback callback) {
        new Thread(() -> {
            try {
                DBHelper.getInstance(context).getWritableDatabase().delete("receipts", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) callback.onProgress("");
        }).start();
    }

    // Makes the user a moderator of the dialogue; the callback hears of success, as with removeModerator.
    public static void addMod(String userName, String userId, String dialogue, Activity activity, CustomCallback callback) {
        if (userId == null || dialogue == null) return;
        Map<String, Object> params = new HashMap<>();
        params.put("modId", userId);
        params.put("dialogue", dialogue);
        params.put("v", String.valueOf(getAppVersionCode(activity)));
        params.put("androidFlavor", getAppName());
        showProgress(activity);
        ParseCloud.callFunctionInBackground("addMod", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                if (e == null) {
                    if (callback != null) callback.onProgress("");
                } else {
                    handleParseError(e, activity);
                }
                Utils.hideProgress(activity);
            }
        });
    }

    /**
     * Box blur with the given radius, one horizontal and one vertical pass; the bitmap keeps its
     * size. A radius below 1 returns the bitmap unchanged.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        boxBlur(pixels, out, w, h, radius, 1, w);
        boxBlur(out, pixels, h, w, radius, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    // Averages each line of length len over a window of 2 * radius + 1; step walks along a line
    // and lineStep from line to line, so the same code does rows and columns.
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[base + Math.min(Math.max(i, 0), len - 1) * step];
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            int size = 2 * radius + 1;
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (int) (a / size) << 24 | (int) (r / size) << 16 | (int) (g / size) << 8 | (int) (b / size);
                int c = in[base + Math.max(i - radius, 0) * step];
                int d = in[base + Math.min(i + radius + 1, len - 1) * step];
                a += (d >>> 24) - (c >>> 24);
                r += ((d >> 16) & 0xff) - ((c >> 16) & 0xff);
                g += ((d >> 8) & 0xff) - ((c >> 8) & 0xff);
                b += (d & 0xff) - (c & 0xff);
            }
        }
    }

    /**
     * Fits the bitmap inside a size by size box and keeps its aspect ratio. The long side becomes
     * size, so small images are scaled up as well. For example, 1600×1200 at 800 gives 800×600,
     * and 200×100 gives 800×400.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        double mWidth = bitmap.getWidth();
        double mHeight = bitmap.getHeight();
        double newWidth = size;
        double newHeight = mHeight * newWidth / mWidth;
        // This is the portrait case, where the height computed from the width would leave the box.
        // Height is clamped to size and width shrinks by the same ratio, so 1200×1600 at 800 gives
        // a height of 1066.67 clamped to 800 and a width of 600.
        if (newHeight > newWidth) {
            double scaledWidth = newWidth * newWidth / newHeight;
            newHeight = newWidth;
            newWidth = scaledWidth;
        }
        Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
        // The input bitmap is recycled here, so callers must not draw or reuse it after this call.
        bitmap.recycle();
        return bitmap1;
    }

    /**
     * The template comes from the remote config key "androidURLPatterns", under "groups" or
     * "profiles", with "{id}" replaced. A missing config or key, a non-string template or a null
     * isGroup all land in the catch. That path returns "" and logs to Crashlytics.
     */
    public static String buildHumanLink(Boolean isGroup, String id) {
        try {
            HashMap config = (HashMap) ParseConfig.getCurrentConfig().get("androidURLPatterns");
            Object linkTemplate;
            if (isGroup) {
                linkTemplate = config.get("groups");
            } else {
                linkTemplate = config.get("profiles");
            }
            return ((String) linkTemplate).replace("{id}", id);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Error while human link generation");
            FirebaseCrashlytics.getInstance().recordException(ex);
            return "";
        }
    }

    private static void calculateSubscriptionPrice(Activity activity, String subscriptionType) {
        // This runs off the main thread because it reads prices from the local database.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<PriceObject> priceObjects = DBHelper.getInstance(activity).getPricesByType("subs");
                for (PriceObject priceObject : priceObjects) {
                    String priceObjectLabel = priceObject.getLabel();
                    if (priceObjectLabel == null) continue;
                    // The currency code is set on every row, so the last row read decides it.
                    Utils.setCurrencyCode(priceObject.getCurrency());
                    long amount = priceObject.getPriceAmount();
                    switch (priceObjectLabel) {
                        case "sp1week":
                            Utils.setWeekPrice(amount);
                            break;
                        case "sp12months":
                            Utils.setYearPrice(amount);
                            break;
                        case "sp6months":
                            Utils.setHalfYearPrice(amount);
                            break;
                        case "sp1month":
                            Utils.setMonthPrice(amount);
                            break;
                        case "sp3months":
                            Utils.setQuarterPrice(amount);
                            break;
                    }
                }
                BigDecimal price = getProductPrice(subscriptionType, null);
                try {
                    switch (subscriptionType) {
                        case "sp1week":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getWeekPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp12months":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getYearPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp6months":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getHalfYearPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp1month":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getMonthPrice(), 0, Utils.getCurrencyCode()));
                            break;
                        case "sp3months":
                            price = Utils.parseLocalizedNumber(Utils.formatPrice(Utils.getQuarterPrice(), 0, Utils.getCurrencyCode()));
                            break;
                    }
                    String currencyCode = Utils.getCurrencyCode();
                    if (currencyCode != null) {
                        if (!currencyCode.isEmpty()) {
                            currencyCode.toUpperCase();
                        }
                    }
                    price.multiply(new BigDecimal("0.7"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void sendBringToFrontBroadcast(Activity activity) {
        Intent intent = new Intent("chat.anti.BRING_MF_TOFRONT");
        // Above API 33, the intent is limited to the app's own package, so only that package
        // receives the broadcast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        activity.sendBroadcast(intent);
    }

    public static String getAppName() {
        return "antiland";
    }

    public static void autoLogin(final Activity activity, final CustomCallback callback) {

        PrefsRepository repository = PrefsRepository.getInstance();
        String userName = repository.getName();
        String password = repository.getPass();

        // With stored credentials, the login result alone decides, and on failure the callback is
        // never called. Without them, it falls back to loading the cached user.
        if (!userName.isEmpty() && !password.isEmpty()) {
            // The username is lowercased before login, the same as in loginWithCredentials.
            ParseUser.logInInBackground(userName.toLowerCase(), password, new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        Utils.setCurrentUser(user, activity);
                        if (callback != null) callback.onProgress("");
                    }
                }
            });
        } else {
            Utils.loadCurrentUser(activity, callback);
        }
    }

    public static Bitmap scaleBitmapToDefault(Bitmap bitmap) {
        return scaleBitmap(bitmap, maxImageSize);
    }

    public static Uri bitmapToUri(Bitmap bitmap, Activity activity) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            // A random int in the name keeps earlier files from being overwritten in most cases.
            // Nothing here deletes them.
            File f = new File(activity.getFilesDir(), "Image" + new Random().nextInt() + ".jpeg");
            // openFileOutput writes into getFilesDir() under f's name, so f's absolute path points
            // at the file just written.
            FileOutputStream outStream = activity.openFileOutput(f.getName(), Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, outStream);
            outStream.flush();
            outStream.close();
            String imagePath = f.getAbsolutePath();
            File imgFile = new File(imagePath);
            return Uri.fromFile(imgFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.logMessage("error converting bitmap to uri bitmapToUriConverter");
        } catch (Error ex) {
            ex.printStackTrace();
            Utils.logMessage("error converting bitmap to uri bitmapToUriConverter");
        }
        return null;
    }

    public static String getDeviceId(Context context) {
        String deviceId = buildDeviceId(context);
        // ANDROID_ID is used only when buildDeviceId returns null.
        return deviceId == null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : deviceId;
    }

    public static void logMessage(String message) {
        Log.i("antichat_custom", "\n " + message + " \n");
    }

    // Strips latin, digits, cyrillic, greek and some symbols, and returns the first remaining token
    // when it sits near the start of the text; otherwise the first character of the text.
    public static String extractLeadingSymbol(String text) {
        String result;
        try {
            // A null text makes replaceAll throw, and the catch returns text as given.
            result = text.replaceAll("[a-zA-Z]", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return text;
        }
        try {
            result = result.replaceAll("[0-9]", "");
            // Covers Ё, ё and the basic Cyrillic letters.
            result = result.replaceAll("[\u0401\u0451\u0410-\u044f]", "");
            // Covers the Greek and Coptic block plus Greek Extended.
            result = result.replaceAll("[\\u0370-\\u03ff\\u1f00-\\u1fff]", "");
            result = result.replaceAll("[!@#$%^&*]", "");
            result = result.trim();
            int spaceIndex = result.indexOf(" ");
            if (spaceIndex > 0) {
                result = result.substring(0, spaceIndex).trim();
            }
            // The stripped token is kept only if it appears within the first four characters of
            // the original. "Hi 😀 there" keeps "😀" at index 3, while "Hello world 😀" falls back to
            // "H".
            if (!result.isEmpty() && (text.indexOf(result) <= 3 || text.isEmpty())) {
                return result;
            }
            // On empty input this substring throws, and the catch then returns the empty stripped
            // string.
            return text.substring(0, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void broadcastMessagePersisted(Context context, String messageId) {
        if (context == null) return;
        Intent intent = new Intent("chat.anti.MESSAGE_PERSISTED");
        intent.putExtra("messageId", messageId);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    public static void clearInstallationUser() {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.put("groupPushes", false);
        // The save result is ignored, so a failed save goes unreported.
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    public static void loginWithCredentials(String userName, String password, final Activity activity) {
        ParseUser.logInInBackground(userName.toLowerCase(), password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    String errorText = e.getMessage().toLowerCase();
                    // Only an error whose message mentions both "invalid" and "password" logs the
                    // user out. Network and other failures leave the session in place.
                    if (errorText.contains("invalid") && errorText.contains("password")) {
                        Utils.logoutUser(activity);
                    }

                }
            }
        });
    }

    /**
     * Within this method, currentUser is the profile the menu is for and shadows the static field
     * of the same name. Permissions come from the cached signed-in user.
     */
    public static void showUserOptions(SProfile currentUser, final Activity activity, final String dialogue, final String authorId, final CustomCallback callback, final boolean showAdmin) {
        final AlertDialog authorMenuDialog = new AlertDialog.Builder(activity).create();
        if (authorMenuDialog.getWindow() == null) return;
        authorMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        authorMenuDialog.setIcon(R.mipmap.logo);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.mod_menu, (ViewGroup) activity.findViewById(R.id.mode_menu_root));

        LinearLayout plusMod = (LinearLayout) dialogLayout.findViewById(R.id.plusmod);
        LinearLayout minusMod = (LinearLayout) dialogLayout.findViewById(R.id.minusmod);
        LinearLayout privateChat = (LinearLayout) dialogLayout.findViewById(R.id.private_chat);
        LinearLayout reportUser = (LinearLayout) dialogLayout.findViewById(R.id.report_user);
        LinearLayout banUser = (LinearLayout) dialogLayout.findViewById(R.id.ban_user);
        LinearLayout sendGift = (LinearLayout) dialogLayout.findViewById(R.id.send_gift);

        final ParseObject cachedUser = Utils.getCachedUser();
        // Without a cached user, the dialog is never shown and no listeners are set.
        if (cachedUser == null) return;

        boolean currentIsAuthor = authorId != null && authorId.equals(cachedUser.getObjectId());

        // Only the author gets a mod toggle: remove if the target's role is "moderator", add
        // otherwise.
        if (currentIsAuthor) {
            if (currentUser.getRole() != null && currentUser.getRole().equals("moderator")) {
                minusMod.setVisibility(View.VISIBLE);
                plusMod.setVisibility(View.GONE);
            } else {
                minusMod.setVisibility(View.GONE);
                plusMod.setVisibility(View.VISIBLE);
            }
        } else {
            minusMod.setVisibility(View.GONE);
            plusMod.setVisibility(View.GONE);
        }
        boolean isAdmin = cachedUser.getBoolean("isAdmin");

        // A viewer who is not the author, not isAdmin and not in adminIds keeps only private chat
        // and gift. Everyone else sees ban if isAdmin and report otherwise.
        if (!currentIsAuthor && !isAdmin && !Utils.adminIds.contains(cachedUser.getObjectId())) {
            plusMod.setVisibility(View.GONE);
            minusMod.setVisibility(View.GONE);
            reportUser.setVisibility(View.GONE);
            banUser.setVisibility(View.GONE);
        } else {
            if (isAdmin) {
                banUser.setVisibility(View.VISIBLE);
                reportUser.setVisibility(View.GONE);
            } else {
                banUser.setVisibility(View.GONE);
                reportUser.setVisibility(View.VISIBLE);
            }
        }

        privateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openProfile(currentUser, activity);
                authorMenuDialog.cancel();
            }
        });

        plusMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.addMod(currentUser.getDisplayName(), currentUser.getUserId(), dialogue, activity, callback);
                authorMenuDialog.cancel();
            }
        });

        minusMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.removeModerator(currentUser.getDisplayName(), currentUser.getUserId(), activity, dialogue, callback);
                authorMenuDialog.cancel();
            }
        });

        reportUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorMenuDialog.cancel();
                String currentDialogue = null;
                // The report form by name is used only when showAdmin is set and the viewer is not
                // an admin. Otherwise the target is reported by id.
                if (!isAdmin) {
                    currentDialogue = "profile_espresso_menu";
                }
                if (showAdmin && currentDialogue != null) {
                    Utils.showReportDialog(currentUser.getDisplayName(), dialogue, activity, currentDialogue, "");
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(currentUser.getUserId());
                    Utils.showReportDialog(ids, dialogue, activity, "", "");
                }
            }
        });

        banUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorMenuDialog.cancel();
                String currentDialogue = null;
                if (!isAdmin) {
                    currentDialogue = "profile_espresso_menu";
                }
                if (showAdmin && currentDialogue != null) {
                    Utils.showBlockUserReportDialog(currentUser.getDisplayName(), dialogue, activity, currentDialogue, "");
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(currentUser.getUserId());
                    Utils.showBlockUserReportDialog(ids, dialogue, activity, "menu_espresso_mod", "");
                }
            }
        });

        sendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorMenuDialog.cancel();
                Utils.showConfirmDialog(false, dialogue, currentUser.getUserId(), activity, "usr_list");
            }
        });

        authorMenuDialog.setView(dialogLayout);
        authorMenuDialog.show();
    }

    /**
     * Click handler that swaps the options menu for the complaint-reason menu. ReportProfileReason forwards the
     * chosen reason to reportProfile.
     */
    static class ReportProfileClick implements View.OnClickListener {
        final AlertDialog $menuOptions;
        final boolean $reporterPremium;
        final boolean $targetPremium;
        final String $userId;
        final SProfile $profile;
        final Activity $activity;

        ReportProfileClick(AlertDialog $menuOptions, boolean $reporterPremium, boolean $targetPremium, String $userId, SProfile $profile, Activity $activity) {
            this.$menuOptions = $menuOptions;
            this.$reporterPremium = $reporterPremium;
            this.$targetPremium = $targetPremium;
            this.$userId = $userId;
            this.$profile = $profile;
            this.$activity = $activity;
        }

        @Override
        public void onClick(View v) {
            // Cancel the options menu first so it is not left open under the reason menu.
            $menuOptions.cancel();
            new CompliantReasonsMenuAlertDialog($reporterPremium, $targetPremium, new ReportProfileReason(this)).attachTo($activity).show();
        }
    }

    static class ReportProfileReason extends CustomCallback {
        final ReportProfileClick parent;

        ReportProfileReason(ReportProfileClick parent) {
            this.parent = parent;
        }

        /**
         * Only a String payload counts as the chosen reason; any other payload sends no report.
         */
        @Override
        public void onProgress(Object params) {
            if (params instanceof String) {
                Utils.sendComplaintRequest(parent.$userId, "none", parent.$profile.getUserId(), false, (String) params, parent.$activity, null);
            }
        }
    }

    /**
     * Click handler that swaps the options menu for the complaint-reason menu. BanUserReason forwards the
     * chosen reason to banUser.
     */
    static class BanUserClick implements View.OnClickListener {
        final AlertDialog $menuOptions;
        final boolean $periodBanAllowed;
        final boolean $targetPremium;
        final SProfile $profile;
        final String $userId;
        final Activity $activity;

        BanUserClick(AlertDialog $menuOptions, boolean $periodBanAllowed, boolean $targetPremium, SProfile $profile, String $userId, Activity $activity) {
            this.$menuOptions = $menuOptions;
            this.$periodBanAllowed = $periodBanAllowed;
            this.$targetPremium = $targetPremium;
            this.$profile = $profile;
            this.$userId = $userId;
            this.$activity = $activity;
        }

        @Override
        public void onClick(View v) {
            $menuOptions.cancel();
            // $periodBanAllowed fills the first slot, where ReportProfileClick passes the reporter's premium
            // flag.
            new CompliantReasonsMenuAlertDialog($periodBanAllowed, $targetPremium, new BanUserReason(this)).attachTo($activity).show();
        }
    }

    static class BanUserReason extends CustomCallback {
        final BanUserClick parent;

        BanUserReason(BanUserClick parent) {
            this.parent = parent;
        }

        /**
         * Only a String payload counts as the chosen reason. It becomes the first argument to banUser;
         * other payloads are ignored.
         */
        @Override
        public void onProgress(Object params) {
            if (params instanceof String) {
                KUtilsKt.banUser(
                    (String) params,
                    parent.$profile.getUserId(),
                    parent.$userId,
                    "none",
                    "[none]",
                    parent.$activity,
                    null
                );
            }
        }
    }

    public static void removeModerator(String userName, String userId, Activity activity, String dialogue, CustomCallback callback) {
        showConfirmDialog(activity.getString(R.string.REMOVE_MOD), activity.getString(R.string.REMOVE_MOD) + " " + userName + "?", true, activity,
                new CustomCallback() {
                    @Override
                    public void onProgress(Object result) {
                        super.onProgress(result);
                        // Nothing is sent when userId or dialogue is null, and the progress
                        // indicator is then never shown.
                        if (userId != null && dialogue != null) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("modId", userId);
                            params.put("dialogue", dialogue);
                            Utils.showProgress(activity);
                            ParseCloud.callFunctionInBackground("removeMod", params, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object response, ParseException e) {
                                    // The progress indicator is hidden after success or failure,
                                    // but the caller's callback runs only on success.
                                    if (e == null) {
                                        callback.onProgress("");
                                    }
                                    Utils.hideProgress(activity);
                                }
                            });
                        }
                    }
                });
    }

    public static void processPushNotification(JsonObject json, Activity activity, String group, boolean isPm) {
        try {
            AsyncPNMessageCatcher parseTask = new AsyncPNMessageCatcher(json, activity, group, isPm);
            parseTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getGiftEmoji(String giftType) {
        String giftEmoji = "🎁";
        // A null giftType throws NullPointerException from the string switch. Unknown types return
        // the bare gift box.
        switch (giftType) {
            case "heart":
                giftEmoji += "\u2764\ufe0f";
                break;
            case "rose":
                giftEmoji += "🌹";
                break;
            case "teddy":
                giftEmoji += "🐻";
                break;
            case "diamond":
                giftEmoji += "💎";
                break;
            case "diamond10":
                giftEmoji += "10X💎";
                break;
            case "100diamonds":
                giftEmoji += "100X💎";
                break;
        }
        return giftEmoji;
    }

    public static void confirmLogout(Activity activity) {
        final Activity finalActivity = activity;
        PrefsRepository repository = PrefsRepository.getInstance();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(finalActivity.getString(R.string.LOGOUT_ALERTTXT));
        alert.setIcon(R.mipmap.logo);
        alert.setTitle(finalActivity.getString(R.string.LOGOUT_ALERT));
        alert.setPositiveButton(finalActivity.getString(R.string.OK), (dialog, id) -> {
            repository.setLogoutRequested(true);
            onLogoutConfirmed(finalActivity, repository, dialog, id);
        });

        alert.setNegativeButton(finalActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public static void logoutUser(final Activity activity) {
        // Logout work runs on a background thread, and only the switch to the login screen goes
        // back to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.clearInstallationUser();
                    ParseUser.logOut();
                    PrefsRepository prefsRepository = PrefsRepository.getInstance();
                    prefsRepository.setPushable(false);
                    prefsRepository.setLanguage("");
                    prefsRepository.setOnline(false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TASK with NEW_TASK empties the back stack, so the login
                                // screen becomes the only activity left.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        thread.start();
    }

    public static void showBlockConfirmDialog(String userId, Activity activity) {
        final AlertDialog mDialog = new AlertDialog.Builder(activity).create();

        mDialog.setTitle(R.string.BLOCK);
        mDialog.setMessage(activity.getString(R.string.BLOCK_ARE_YOU_SURE));

        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BlockHelperKt.blockUser(userId, activity, null);
            }
        });

        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
            }
        });
        mDialog.setCancelable(true);
        mDialog.show();
    }

    public static List findServiceEmails(String text) {
        List emails = new ArrayList<>();
        // Splits on whitespace and keeps every word containing either domain, ignoring case. Words
        // stay in their original case with any attached punctuation, and empty text gives an empty
        // list.
        for (String word : text.split("\\s+")) {
            if (word.toLowerCase().contains("@mail-one.example") || word.toLowerCase().contains("@mail-two.example")) {
                emails.add(word);
            }
        }
        return emails;
    }

    // Drops every word that contains one of the filtered words, and a trailing "new".
    public static String removeFilteredWords(String text) {
        StringBuilder builder = new StringBuilder();
        // Words are split on single spaces, and matching is a substring check, so a filtered word
        // with punctuation attached is still dropped whole. Every copy of a matched word goes,
        // because the second pass compares by equals.
        String[] words = text.split(" ");
        List matchedWords = new ArrayList<>();
        for (Object item : filteredWords) {
            String filtered = ((String) item).toLowerCase();
            // This whole-text check skips the per-word scan for filters that don't occur in the
            // text.
            if (text.toLowerCase().contains(filtered)) {
                for (String word : words) {
                    if (word.toLowerCase().contains(filtered)) {
                        matchedWords.add(word);
                    }
                }
            }
        }
        for (String word : words) {
            if (!matchedWords.contains(word)) {
                builder.append(word.trim());
                builder.append(" ");
            }
        }
        StringBuilder result = new StringBuilder(builder.toString().trim());
        if (result.toString().toLowerCase().equals("new")) {
            result = new StringBuilder();
        }
        // This check ignores case and works on characters, so the last three characters are cut
        // even when they end a longer word. "hello renew" becomes "hello re".
        if (result.toString().toLowerCase().endsWith("new")) {
            try {
                result = new StringBuilder(result.substring(0, result.length() - 3));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result.toString();
    }

    // Turns the digits of each id into letters, each followed by a random digit.
    public static List encodeIds(List ids) {
        List encodedIds = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String digits = (String) ids.get(i);
            if (digits != null) {
                digits = digits.replaceAll("[^0-9]", "");
            }
            StringBuilder builder = new StringBuilder("ui");
            // A null id becomes "none", and an id without digits becomes just "ui".
            if (digits == null) {
                builder = new StringBuilder("none");
            } else {
                for (int position = 0; position < digits.length(); position++) {
                    try {
                        // The index is the digit plus its position in the 52-letter table, so
                        // "a12" gives 'b' then 'd', e.g. "uib7d3". Once digit plus position passes
                        // 51, charAt throws, the catch swallows it, and that digit is left out.
                        builder.append("abcdefghijklmnopqrstuvxywzabcdefghijklmnopqrstuvxywz"
                                .charAt(Integer.parseInt(String.valueOf(digits.charAt(position))) + position));
                        // A random digit follows each letter, so the same id encodes differently
                        // on every call, and results can't be matched against earlier ones as
                        // strings.
                        builder.append((int) (Math.random() * 10.0));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            encodedIds.add(builder.toString());
        }
        return encodedIds;
    }

    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean canUseCameraStorage = false;

    public static boolean canCallVideo = false;

    public static int apiVersion = 1;

    public static String pendingText = "";

    public static boolean enableFilter = true;
    public static boolean isCancelled = false;
    /**
     * The box side in pixels that scaleBitmapToDefault passes to scaleBitmap.
     */
    public static int maxImageSize = 800;
	public static boolean debugMode = false;
	public static String currentMode = "none";
	public static int defaultDuration = 800;
	public static void startRandomChat(final Activity a)
	{
		DBHelper dbh = DBHelper.getInstance(a);
		final AlertDialog dialog = new AlertDialog.Builder(a).create();
		dialog.setIcon(R.mipmap.logo);
		dialog.setTitle(a.getString(R.string.CREATING));
		dialog.setMessage(a.getString(R.string.RANDOM_CHAT_ALERTTXT));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.getString(R.string.OK), (dialog1, which) -> dialog.hide());
        // currentUser must already be set, or this throws before any request is made. At most 20
        // recent dialogue ids are sent.
        List<String> recents = dbh.getRecentDialogueIds(currentUser.getObjectId(), 20);
        Map<String, Object> fParams = new HashMap<>();
		fParams.put("platform", "android");
		if(recents != null) fParams.put("myLastChats", recents);
		try {
			PackageInfo pInfo = a.getPackageManager().getPackageInfo("com.antiland", 0);
			fParams.put("appversion", pInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fParams.put("v", String.valueOf(getAppVersionCode(a)));
		fParams.put("androidFlavor", getAppName());
		ParseCloud.callFunctionInBackground("startRandomChat", fParams, new FunctionCallback<Object>() {
			@Override
            public void done(final Object object, final ParseException e) {
				if(e != null) {
					try {
						dialog.cancel();
					} catch (Exception excc)
					{
						excc.printStackTrace();
					}
					handleParseError(e, a);
					return;
				}
				ParseObject dialogue = null;
				// The function may return either a ParseObject or a plain map. A map must carry
				// "objectId", or toString throws. Any other result leaves dialogue null, and
				// nothing further happens.
				if(object instanceof ParseObject)
				{
					dialogue = (ParseObject) object;
				} else if(object instanceof HashMap)
				{
					HashMap map = (HashMap) object;
					dialogue = new ParseObject("Dialogues");
					if(map.containsKey("guestname")) dialogue.put("guestname", map.get("guestname"));
					if(map.containsKey("guestId")) dialogue.put("guestId", map.get("guestId"));
					if(map.containsKey("acceptRandoms")) dialogue.put("acceptRandoms", map.get("acceptRandoms"));
					if(map.containsKey("avatar")) dialogue.put("guestAvatar", map.get("avatar"));
					dialogue.setObjectId(map.get("objectId").toString());
				}
				ParseObject finalDialogue = dialogue;
				if(finalDialogue != null) {
					final String objectId = finalDialogue.getObjectId();
					long miliseconds = PrefsRepository.getInstance().getLastChatNotification();
					// Fields the server already set are kept, and only missing ones get local
					// defaults.
					if (!finalDialogue.has("updatedAtByClient"))
						finalDialogue.put("updatedAtByClient", new Date(miliseconds));
					if (!finalDialogue.has("founderId"))
						finalDialogue.put("founderId", getCurrentUser().getObjectId());
					finalDialogue.put("private", true);
					saveDialogueLocally(finalDialogue, a, true, new CustomCallback() {
						@Override
						public void onProgress(Object _object) {
							super.onProgress("");
							// The callback arrives on saveDialogueLocally's worker thread, so the
							// dialog has to be dismissed on the UI thread.
							a.runOnUiThread(() -> {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							});
							Utils.openStoredDialogue(objectId, a, false);
							sendBringToFrontBroadcast(a);
						}
					});
				}
			}
        });
			// The dialog is shown after the request has been started. The callback only hides or
			// cancels it later.
			try {
				dialog.show();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	public static int getGiftPrice(String name)
	{
		switch (name)
		{
			case "rose": return 1000;
			case "teddy": return 3000;
			case "heart": return 5000;
			case "diamond": return 10000;
			case "diamond10": return 90000;
			// Unknown gift names get a price no balance is expected to reach. "diamond10" costs
			// 90000, which is less than ten times 10000.
			default: return 999999999;
		}
	}
	public static boolean isEmailVerified()
	{
		if(currentUser == null) return false;
		return currentUser.getBoolean("emailIsVerified");
	}

	public static void processChatsInBackground(final Activity a, final List<String> filterChats, final boolean priority, final boolean processCache, final CustomCallback callback)
	{
		// The banner is shown on the caller's thread before the worker starts. The worker casts
		// the activity to MainSliderActivity, so any other activity throws there, and
		// chatsProcessed runs off the UI thread.
		if(priority) {
			Utils.showProgress(a);
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				DBHelper dbHelper = DBHelper.getInstance(a);
				List<String> result;
				// processCache only has an effect when a filter list is given; with no filter,
				// every cached chat is used.
				if(filterChats != null) {
					result = filterChats;
					if (processCache) {
						result = dbHelper.getCachedChatsFromList(filterChats);
					}
				} else {
					result = dbHelper.getCachedChats();
				}
				((MainSliderActivity)a).chatsProcessed(result, callback, priority, false);
			}
		})).start();
	}
	/**
	 * Validates an email address using a built-in [Patterns] regex.
	 *
	 * @param email The email address to validate.
	 * @return true if the email is valid, false otherwise.
	 */
	public static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static List<String> getRecentChats()
	{
	    // This returns the shared static list itself, so changes by the caller affect
	    // pendingItems.
	    return pendingItems;
	}
	public static void showFriendRequestDialog(final Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(activity.getString(R.string.NEW_FRIEND_REQUEST));
		dialog.setMessage(activity.getString(R.string.YOU_HAVE_NEW_FRIEND_REQUESTS));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.OK), (dialogInterface, i) -> dialogInterface.cancel());
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.FRIENDS), (dialogInterface, i) -> {
			if(activity instanceof MainSliderActivity) ((MainSliderActivity) activity).showContacts();
        });
		try {
			dialog.show();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void registerIpAddress(final Activity a)
	{
		IPUtils.fetchIpAddress(a, new CustomCallback() {
			@Override
			public void onSuccess(Object _object) {
				// onSuccess is the failure path of fetchIpAddress here. It retries the whole fetch
				// every 10 seconds until an address arrives through onProgress.
				Log.i("RETRYING_IPS", "error getting ip");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						registerIpAddress(a);
					}
				}, 10000);
			}
			@Override
			public void onProgress(Object _object) {
				if(_object instanceof String){
					saveDevice((String) _object, a, getCurrentUser());
				}
			}
		});
	}

	/**
	 * Verifies the email for login or registration, retrying the server check once on failure.
	 *
	 * @param email The email address to check.
	 * @param a The Activity context.
	 * @param callback The callback to handle the result.
	 */
	public static void verifyEmailOrRetry(final String email, final Activity a, final CustomCallback callback) {
		// Debuggable builds skip the server check entirely. A null email, on the other hand, never
		// invokes the callback at all.
		if (isDebuggable(a)) {
			callback.onProgress("");
		} else if (email != null) {
			// In this callback convention, onProgress means the address passed and onSuccess means
			// it failed. A failure is retried exactly once, and only the second failure reaches
			// the caller as onSuccess.
			checkEmailWithServer(email, new CustomCallback() {
				@Override
				public void onProgress(Object _object) {
					callback.onProgress("");
				}

				@Override
				public void onSuccess(Object _object) {
					checkEmailWithServer(email, new CustomCallback() {
						@Override
						public void onSuccess(Object _object) {
							callback.onSuccess("");
						}

						@Override
						public void onProgress(Object _object) {
							callback.onProgress("");
						}
					});
				}
			});
		}
	}

	/**
	 * Extracts chat links and web links from a string.
	 *
	 * @param input The string to search for links.
	 * @return A list of found links.
	 */
	public static List<String> extractChatLinks(String input) {
		List<String> links = new ArrayList<>();
		String[] words = input.split("\\s+");

		for (String word : words) {
			// Each prefix is 30 or 31 characters long, so the length checks demand a 10-character
			// id after "uid=" or "chat=". The input must not be null.
			boolean isChatLinkWithParam = word.contains("https://share.go2.example?uid=") && word.length() == 40;
			boolean isChatLinkWithParam2 = word.contains("https://share.go2.example?chat=") && word.length() == 41;
			boolean isWebUrl = Patterns.WEB_URL.matcher(word).matches();

			if (isChatLinkWithParam || isChatLinkWithParam2 || isWebUrl) {
				links.add(word);
			}
		}

		return links;
	}

	public static String stripToNumber(String input) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			String h = String.valueOf(input.charAt(i));
			// Only ASCII digits, commas and dots survive. For example, "$1,234.50" becomes
			// "1,234.50".
			if (h.matches("[0-9,\\.]")) {
				result.append(h);
			}
		}
		return result.toString();
	}

	public static void saveDevice(String ip, Context a, ParseUser user)
	{
		// The guard checks the cached currentUser, while the saved record uses the user argument.
		if(currentUser == null) {
			FirebaseCrashlytics.getInstance().log("Error saving device. User is null");
			FirebaseCrashlytics.getInstance().recordException(new RegistrationException("User is null"));
			return;
		}
		String deviceId = Utils.getDeviceId(a);
		BluetoothAdapter BA = BluetoothAdapter.getDefaultAdapter();
		boolean hasBluetooth = BA != null;
		ParseObject o = new ParseObject("Devices");
		o.put("user", user);
		o.put("deviceId", deviceId);
		List<String> ips = new ArrayList<>();
		ips.add(ip);
		o.put("ips", ips);
		o.put("ids", encodeIds(ips));
		o.put("hasBluetooth", hasBluetooth);
		o.put("package", "com.antiland");
        o.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if(e != null)
				{
					FirebaseCrashlytics.getInstance().recordException(new RegistrationException(user.getObjectId() + "Parse exception: " + e.getMessage()));
				}
			}
		});
	}

    /**
     * Save callback for the device record. Success does nothing; failure logs context and schedules a
     * retry.
     */
    static class DeviceSaveRetry implements SaveCallback {
        final ParseUser $user;
        final Context $context;
        final String $token;

        DeviceSaveRetry(ParseUser $user, Context $context, String $token) {
            this.$user = $user;
            this.$context = $context;
            this.$token = $token;
        }

        @Override
        public void done(ParseException e) {
            if (e != null) {
                // Ids are attached only when the user and its object id are present.
                if ($user != null && $user.getObjectId() != null) {
                    FirebaseCrashlytics.getInstance().setUserId($user.getObjectId());
                    FirebaseAnalytics.getInstance($context).setUserId($user.getObjectId());
                }

                long signupTime = PrefsRepository.getInstance().getTraceSignup();
                FirebaseCrashlytics.getInstance().log("Error saving device");

                FirebaseCrashlytics.getInstance().log("Signup time: " + signupTime);
                // Milliseconds between the registration time stored in prefs and now.
                FirebaseCrashlytics.getInstance().log("Difference: " + (System.currentTimeMillis() - signupTime));
                FirebaseCrashlytics.getInstance().recordException(new RegistrationException(e.getMessage()));

                // new Handler() binds to the current thread's Looper and throws if that thread has
                // none.
                Handler handler = new Handler();
                handler.postDelayed(new DeviceSaveRetryRun(this), 10000L);
            }
        }
    }

    static class DeviceSaveRetryRun implements Runnable {
        final DeviceSaveRetry parent;

        DeviceSaveRetryRun(DeviceSaveRetry parent) {
            this.parent = parent;
        }

        /**
         * Runs 10,000 ms after a failed device save to try it again.
         */
        @Override
        public void run() {
            Utils.saveDevice(parent.$token, parent.$context, parent.$user);
        }
    }

	public static void checkEmailWithServer(String email, final CustomCallback callback)
	{
		final Map<String, Object> fParams = new HashMap<>();
		fParams.put("email", email);
		ParseCloud.callFunctionInBackground("validateEmail", fParams, new FunctionCallback<Object>() {
			@Override
            public void done(final Object object, final ParseException e) {
				// A call without error is reported through onProgress, and any ParseException
				// through onSuccess. Callers must read the two methods the other way round from
				// their names.
				if(e == null)
				{
					callback.onProgress("");
				} else
				{
					callback.onSuccess("");
				}
			}
		});
	}

	/**
	 * This collects the message ids of live messages.
	 */
	public static List<String> filterMessageTexts(List<Message> messages) {
		List<String> texts = new ArrayList<>();
		for (Message m : messages) {
			boolean isLive = m.isLive();
			String text = m.getMessageId();
			if (isLive) {
				texts.add(text);
			}
		}
		return texts;
	}

	public static List<Language> normalizeLanguages(List<Language> languages) {
		List<Language> normalizedLanguages = new ArrayList<>();
		for (Language language : languages) {
			Language normalized = normalizeLanguage(language);
			// Order is preserved, and the first occurrence of each normalized language wins.
			if (!chat.anti.objects.Language.Companion.containsLanguage(normalizedLanguages, normalized)) {
				normalizedLanguages.add(normalized);
			}
		}
		return normalizedLanguages;
	}
	public static void linkInstallationToUser(Activity a)
	{
        a.getApplicationContext();
		ParseUser currentUser = getCachedUser();
		if(currentUser != null)
		{
			ParseInstallation iObj = ParseInstallation.getCurrentInstallation();
			iObj.put("user", currentUser);
			iObj.put("groupPushes", false);
			// Save errors are ignored.
			iObj.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {

				}
			});
		}
	}

	public static boolean checkMessageLimit()
	{
		// Users under 17 are never limited, and neither are callers with no user. With msgCount 50
		// and configS 50, an adult is over the limit.
		if(currentUser != null) {
			int age = currentUser.getInt("age");
			boolean underLimit = currentUser.getInt("msgCount") < ParseConfig.getCurrentConfig().getInt("configS");
			return age >= 17 ?
					underLimit :
					true;
		} else {
			return true;
		}
	}

	public static String collectDebugLog(Context c, Runtime r, String tag) {
		String result = "";
		try {
			Process process = r.exec("logcat -d");
			try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// A null tag keeps every logcat line.
				if(tag == null || line.contains(tag))
				{
					log.append("\n").append(line);
				}
			}
			result = "=====LOG DATA BELOW=====\n" + log;
			} finally {
				process.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The user header is prepended even when reading logcat failed and result is still empty.
		ParseUser user = getCachedUser();
		if(user != null) {
			try {
				String userId = user.getObjectId();
				String name = user.getString("profileName");
				String deviceInfo = buildDeviceInfo(c, false);
				result = "userId: " + userId + "\n" + "profileName: " + name + "\n" + "device data: \n" + deviceInfo + "\n" + result;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

    /**
     * Writes content to fileName in the logs folder. If the folder cannot be found or created, content
     * goes to the clipboard instead. All three fields must be set before run.
     */
    static class LogFileWriter implements Runnable {
        Activity activity;
        String fileName;
        String content;

        @Override
        public void run() {
            try {
                File folder = new File(Utils.getAntiChatDirectory("logs", activity));

                // exists() is checked first because mkdirs() returns false for a folder that already
                // exists.
                boolean success = folder.exists() || folder.mkdirs();

                if (success) {
                    File file = new File(folder, fileName);
                    // The result is ignored; FileOutputStream truncates an existing file anyway.
                    file.createNewFile();

                    FileOutputStream outputStream = new FileOutputStream(file);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
                    outputWriter.append(content);

                    outputWriter.close();
                    outputStream.flush();
                    outputStream.close();

                    final String folderPath = folder.toString();

                    // Toasts and clipboard access are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Utils.showStatusMessage(activity, fileName + " saved to " + folderPath, -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("antichat log", content);
                                clipboard.setPrimaryClip(clipData);

                                Utils.showStatusMessage(activity, "log data copied to clipboard, paste to see it", -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Errors are caught as well as exceptions, so this background task only prints them.
                e.printStackTrace();
            } catch (Error error) {
                error.printStackTrace();
            }
        }
    }

	public static String extractDigits(String input) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char character = input.charAt(i);
			if (Character.isDigit(character)) {
				// Character.isDigit also accepts non-ASCII digits. getNumericValue writes them as
				// ASCII, so a digit from another script still counts once.
				digits.append(Character.getNumericValue(character));
			}
		}
		return digits.toString();
	}

	public static void saveDialogueLocally(final ParseObject dialogue, final Context a, final boolean e, final CustomCallback callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				DBHelper dbh = DBHelper.getInstance(a.getApplicationContext());
				List<ParseObject> dialogues = new ArrayList<>();
				dialogues.add(dialogue);
				// When e is false, "hide" is passed as the user id. When e is true but no user is
				// cached, the save is skipped, yet the broadcast and callback still run.
				String currentUserId = e ? (getCurrentUser() != null ? getCurrentUser().getObjectId() : null) : "hide";
				if(currentUserId != null) {
					dbh.saveDialogues(dialogues, currentUserId, false, false);
				}
				sendDialoguePopBroadcast(a);
				// The callback fires on this worker thread, not on the UI thread.
				if(callback != null) callback.onProgress("");
			}
		}).start();
	}

	public static boolean isStrongPassword(String password) {
		if (password == null || password.isEmpty()) {
			return false;
		}
		// The minimum length is 6, and the four listed common passwords are rejected even when
		// they meet it.
		if (password.length() < 6) {
			return false;
		}
		if(hasNoFormatting(password)) {
			return false;
		}
		if (isEmptyText(password)) {
			return false;
		}
		if (password.equals("123456") || password.equals("password") ||
				password.equals("12345678") || password.equals("qwerty") ){
			return false;
		}
		return true;
	}

	public static int getMessageColor(Context c, Message m) {
		int color = getColorForText(m.getSenderId(), c);
		// Priority runs from admin colour, to the dummy colour for a missing message id, to the
		// per-sender colour.
		if(m.getMessageId() == null) color = c.getResources().getColor(R.color.msgDummy);
		if(m.checkAdmin())
		{
			color = c.getResources().getColor(R.color.gift_sender);
		}
		return color;
	}

	// Helper function to normalize a single language
	private static Language normalizeLanguage(Language language) {
		String originalCode = language.getName();
		if (originalCode == null) {
			return language;
		}

		// This mutates the passed object in place. Both Chinese variants become "zh", so
		// normalizeLanguages keeps only the first of them.
		String normalizedCode = originalCode.equals("zh-Hans") || originalCode.equals("zh-Hant") ? "zh" : originalCode;
		language.setName(normalizedCode);
		return language;
	}

    public static void notifyUserLoaded(UserCallback callback, ParseUser u)
	{
        callback.onUserLoaded(u);
        // This reads the static currentUser rather than u, so currentUser must be set.
        // enableFilter keeps its old value when the field is absent.
        if(currentUser.has("customChar")) enableFilter = currentUser.getBoolean("customChar");
    }

	public static void checkPermissions(Context a)
	{
		boolean readContactsPermission =
				a.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		boolean cameraPermission = a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean audioPermission = a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		boolean writeStoragePermission = hasWriteStoragePermission(a);
		debugMode = readContactsPermission;
		// Both storage checks and the camera must be granted. Video calls need camera, storage and
		// audio instead.
		canUseCameraStorage = cameraPermission && hasStoragePermission(a) && writeStoragePermission;
		canCallVideo = cameraPermission && hasStoragePermission(a) && audioPermission;
	}

	public static List<MessageColor> loadMessageColors(Context c) {
		String[] resMsgColors = c.getResources().getStringArray(R.array.message_colors);
		List<MessageColor> messageColors = new ArrayList<>();

		for (String msgColor : resMsgColors) {
			// A resource value such as "0xFF00AA" becomes "#FF00AA", and other values pass through
			// unchanged.
			String formattedColor = msgColor.startsWith("0x") ? "#" + msgColor.substring(2) : msgColor;
			messageColors.add(new MessageColor(formattedColor, false));
		}

		return messageColors;
	}

	public static void showNotEnoughKarmaDialog(final Activity activity, int price, int balance, String currencyName)
	{
		boolean karma = currencyName.equals("karma");
		String currencyString = activity.getString(karma ? R.string.KARMASIGN : R.string.ANTITOKEN);
		String errorString = activity.getString(R.string.ERROR);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
		final AlertDialog a = dlgAlert.create();
		a.setIcon(R.mipmap.logo);
		a.setTitle(errorString);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.not_enough_karma, activity.findViewById(R.id.not_enough_karma_root));
		ImageView okBtn = dialogLayout.findViewById(R.id.ok);
		ImageView earnKarmaBtn = dialogLayout.findViewById(R.id.earnKarma);
		ImageView buyKarmaBtn = dialogLayout.findViewById(R.id.buyKarma);
		ImageView getTokensBtn = dialogLayout.findViewById(R.id.getTokens);
		TextView textLabel = dialogLayout.findViewById(R.id.text);
		FrameLayout buyKarmaFrame = dialogLayout.findViewById(R.id.buyKarmaLayout);
        FrameLayout earnKarmaFrame = dialogLayout.findViewById(R.id.earnKarmalayout);
        FrameLayout getTokensFrame = dialogLayout.findViewById(R.id.getTokensLayout);
		// With price 0, the text and the frame visibility stay as the layout defines them.
		if(price != 0){
			String notEnoughKarmaText = activity.getString(R.string.NOKARMA_TEXT);
			String regex = "\\[\\[\\[[A-Z]+\\]\\]\\]";
			// NOKARMA_TEXT must hold exactly three [[[UPPERCASE]]] markers so it splits into four
			// pieces. split drops trailing empty strings, so a text that ends in a marker yields
			// fewer pieces, and texts[3] throws.
			String[] texts = notEnoughKarmaText.split(regex);
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			formatter.setMaximumFractionDigits(0);
			// The currency format adds grouping, and stripToNumber then removes the symbol. In a
			// US locale, price 1000 and balance 400 give "1,000", "400" and "600". stripToNumber
			// also drops a minus sign, so a negative lack shows without it.
			String priceS = stripToNumber(formatter.format(price));
			String balanceS = stripToNumber(formatter.format(balance));
			String lackS = stripToNumber(formatter.format(price - balance));

			String recoveredText = texts[0] + "<u> " + priceS + currencyString + "</u>" + texts[1] + "<u> " + balanceS + currencyString + "</u>" + texts[2] + "<u> " + lackS + currencyString + "</u>" + texts[3];

			textLabel.setText(Html.fromHtml(recoveredText));
            if (karma) {
                buyKarmaFrame.setVisibility(View.VISIBLE);
                earnKarmaFrame.setVisibility(View.VISIBLE);
                getTokensFrame.setVisibility(View.GONE);
			}
			else {
                buyKarmaFrame.setVisibility(View.GONE);
                earnKarmaFrame.setVisibility(View.GONE);
                getTokensFrame.setVisibility(View.VISIBLE);
			}
		}
		a.setView(dialogLayout);

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.cancel();
			}
		});


		earnKarmaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
				a.cancel();
				String link = "https://portal.example/" + KUtilsKt.getNormalizedLocale() + "/tutorial.htm#karma";
				openWebView(link, activity);
			}
		});

		buyKarmaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCurrentUser() != null)
				{
					openSendGift(false, null, getCurrentUser().getObjectId(), activity, true, "nekpop");
				} else
				{
					Utils.showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
				}
				a.cancel();
			}
		});

		// Unlike the other buttons, this one leaves the dialog open.
		getTokensBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(activity, AntiCoinStore.class);
				activity.startActivity(myIntent);
			}
		});
		try {
			a.show();
		}catch (Exception exc){
			exc.printStackTrace();
		}
	}

	public static void sendComplaintRequest(String dId, String mId, final String violator, final boolean hasPhoto, String reason, final Activity a, CustomCallback callback)
	{
		final CustomCallback fCallback = callback;
		// Missing ids report failure through onSuccess without sending anything.
		if(dId == null || mId == null || violator == null)
		{
			if(fCallback != null) fCallback.onSuccess("");
			return;
		}
		Utils.showProgress(a);
		HashMap<String, Object> fParams = new HashMap<>();
		fParams.put("dialogueId", dId);
		fParams.put("messageId", mId);
		fParams.put("violatorId", violator);
		fParams.put("v", String.valueOf(getAppVersionCode(a)));
		// The hasPhoto flag is sent under the key "private".
		fParams.put("private", hasPhoto);
		if(reason != null) fParams.put("reason", reason);
		fParams.put("androidFlavor", getAppName());
		ParseCloud.callFunctionInBackground("sendComplaint", fParams, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, ParseException e) {
				if(e == null)
				{
					if(fCallback != null) fCallback.onProgress("");
				} else {
					if(fCallback != null) fCallback.onSuccess("");
					Utils.handleParseError(e, a);
				}
				Utils.refreshUi(a);
			}
		});
	}

	public static boolean isValidUsername(String uName) {
		// Check if username contains only alphanumeric characters and underscores
		boolean isAlphanumericOrUnderscore = uName.matches("[A-Za-z0-9_]+");

		// Check if the entire username is not composed of numbers
		String n = extractDigits(uName);
		// The regex above already allows only ASCII, so equal lengths mean the name is all digits;
		// "12345" is rejected and "user1" passes. A null name throws, and an empty one fails the
		// regex.
		boolean isNotAllNumbers = n.length() == uName.length() ? false : true;

		// Combine the checks
		return isAlphanumericOrUnderscore && isNotAllNumbers;
	}

    public static int getAvatarId(ParseUser u)
	{
		// Priority runs from a non-zero exclusiveAvatar, to premiumAvatar for VIP users who have
		// one, to the base avatar.
		int avatar = u.getInt("avatar");
		avatar = ((u.getBoolean("isVIP")) && u.has("premiumAvatar")) ? u.getInt("premiumAvatar") : avatar;
		avatar = ((u.has("exclusiveAvatar")) && u.getInt("exclusiveAvatar") != 0) ? u.getInt("exclusiveAvatar") : avatar;
		return avatar;
	}

	public static void showKarmaPrompt(Activity a, int price, int karma, String currency){
		Utils.showNotEnoughKarmaDialog(a, price, karma, false, false, currency, false, null);
	}
    public static boolean statusFlag;
    private static long syncTime;
    private static long checkTime;
    public static boolean visibleFlag;
    public static final List accessoryCodes = Arrays.asList(new String[]{"a7", "a2", "a8", "a6", "a1", "a4", "a5", "a10", "a9", "a3",
            "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25",
            "a26", "a27", "a28"});
    public static boolean refreshFlag = false;
    public static boolean updateFlag = false;
    public static int currentLevel = 1;
    public static String stateLabel = "none";
    public static String modeLabel = "none";

    /**
     * A null product code returns at once without calling back. On success the callback gets
     * onProgress(""); on failure it gets onSuccess(e) with the ParseException.
     */
    public static void purchaseGift(Activity activity, Gift gift, final CustomCallback callback) {
        Log.i("purchases_test", "processSendingGift called");
        if (gift.getProductCode() == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("product", gift.getProductCode());
        map.put("v", String.valueOf(getAppVersionCode(activity)));

        if (gift.getEncodedPayload() != null) {
            map.put("receiptData", gift.getEncodedPayload());
        }

        map.put("androidFlavor", Utils.getAppName());

        // The gift's thumbnail URL field is sent as the orderId parameter.
        if (gift.getThumbnailUrl() != null) {
            map.put("orderId", gift.getThumbnailUrl());
        }
        Log.i("purchases_test", "making purchase " + gift.getProductCode());

        ParseCloud.callFunctionInBackground("purchaseAntiTokens", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    if (callback != null) {
                        callback.onProgress("");
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(e);
                    }
                }
            }
        });
    }

    /**
     * A missing expiry date counts as not expired. An expired date also sets main flag two in the
     * preferences as a side effect.
     */
    public static boolean isVipExpired(ParseUser user) {
        if (user != null) {
            Date vipExpirationDate = user.getDate("vipExpDate");
            Date currentDate = new Date();
            if (vipExpirationDate != null && currentDate.getTime() > vipExpirationDate.getTime()) {
                PrefsRepository.getInstance().setMainFlagTwo(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the newest active subscription among the purchase JSON strings on a background
     * thread (SubscriptionRestore). showErrors shows toasts for failures; saveProduct saves the
     * restored subscription.
     */
    public static void verifyPurchases(Activity activity, List purchases, boolean showErrors, boolean saveProduct, CustomCallback callback) {
        new Thread(new SubscriptionRestore(purchases, activity, callback, saveProduct, showErrors)).start();
    }

    /**
     * Picks the newest purchase with state "0" from a list of purchase JSON strings and asks the
     * server to restore it. Each element must be a String; a failed cast or parse lands in the outer
     * catch.
     */
    static class SubscriptionRestore implements Runnable {
        final List $purchases;
        final Activity $activity;
        final CustomCallback $callback;
        final boolean $saveProduct;
        final boolean $showErrors;

        SubscriptionRestore(List $purchases, Activity $activity, CustomCallback $callback, boolean $saveProduct, boolean $showErrors) {
            this.$purchases = $purchases;
            this.$activity = $activity;
            this.$callback = $callback;
            this.$saveProduct = $saveProduct;
            this.$showErrors = $showErrors;
        }

        @Override
        public void run() {
            if (Utils.getCurrentUser() != null)
                Utils.getCurrentUser().getObjectId();

            try {
                if ($purchases != null && !$purchases.isEmpty()) {
                    boolean signatureVerified = false;
                    long maxPurchaseTimestamp = 0;

                    Iterator iterator = $purchases.iterator();
                    String productId = "";
                    String purchaseToken = "";
                    String purchaseData = "";

                    // Pick the newest purchase whose state is "0"
                    while (iterator.hasNext()) {
                        String purchase = (String)iterator.next();
                        JSONObject first = new JSONObject(purchase);

                        // get() throws JSONException when the key is absent, which ends the whole loop
                        // through the outer catch.
                        Object item = first.get("purchaseState");
                        item.getClass().toString();

                        String purchaseState = "";

                        try {
                            // The state may arrive as a string or an integer. Any other type leaves it
                            // empty, and the entry is skipped.
                            if (item instanceof String) {
                                purchaseState = (String) item;
                            } else if (item instanceof Integer) {
                                purchaseState = String.valueOf((Integer) item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.getMessage();
                            purchaseState = "";
                        }

                        if (!purchaseState.trim().equals("0")) {
                            continue;
                        }

                        // The time may be Long or Integer. Other types count as 0, which never beats
                        // the starting maximum of 0.
                        Object third = first.get("purchaseTime");
                        third.getClass().toString();

                        long purchaseTime = 0;

                        try {
                            if (third instanceof Long) {
                                purchaseTime = ((Long) third).longValue();
                            } else if (third instanceof Integer) {
                                purchaseTime = Long.valueOf((Integer)third);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.getMessage();
                            purchaseTime = 0;
                        }

                        // Strictly greater, so among equal times the earliest entry in the list wins.
                        if (purchaseTime > maxPurchaseTimestamp) {
                            try {
                                productId = first.getString("productId");
                                purchaseToken = first.getString("purchaseToken");
                                purchaseData = purchase;
                            } catch (Exception e) {
                                e.printStackTrace();
                                e.getMessage();
                            }
                            // This is set whenever an entry is chosen here; no signature is checked in
                            // this method.
                            signatureVerified = true;
                            maxPurchaseTimestamp = purchaseTime;
                        }
                    }

                    // Example: entries (state 0, time 100), (state 1, time 300) and (state 0, time
                    // 200) select the third, and its productId and token are sent.
                    if (signatureVerified && !productId.isEmpty() && !purchaseToken.isEmpty()) {
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("product", productId);
                        params.put("token", purchaseToken);
                        params.put("v", String.valueOf(Utils.getAppVersionCode($activity)));
                        params.put("androidFlavor", Utils.getAppName());

                        params.toString();

                        // The chosen entry's raw JSON travels to SubscriptionRestored for the callback.
                        ParseCloud.callFunctionInBackground("restoreSubscriptionAndroid", params, new SubscriptionRestored(this, productId, purchaseData));
                    } else {
                        // This message is for entries that exist but none qualify. The branch below
                        // reports a null or empty list.
                        if ($callback != null) {
                            $activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    $callback.onSuccess("no active subscriptions");
                                }
                            });
                        }
                        if ($showErrors) {
                            Utils.showStatusMessage($activity, $activity.getString(R.string.NO_PURCHASES_FOUND), 2);
                        }
                        Utils.hideProgress($activity);
                    }
                } else {
                    if ($callback != null) {
                        $activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                $callback.onSuccess("no subscriptions found");
                            }
                        });
                    }
                    Utils.hideProgress($activity);
                    if ($showErrors) {
                        Utils.showStatusMessage($activity, $activity.getString(R.string.NO_PURCHASES_FOUND), 2);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
                if ($showErrors) {
                    Utils.showStatusMessage($activity, $activity.getString(R.string.ERROR_TRY_LATER), 2);
                }
                Utils.hideProgress($activity);
            }
        }
    }

    static class SubscriptionRestored implements FunctionCallback<Object> {
        final SubscriptionRestore parent;
        final String $productId;
        final String $purchaseData;

        SubscriptionRestored(SubscriptionRestore parent, String $productId, String $purchaseData) {
            this.parent = parent;
            this.$productId = $productId;
            this.$purchaseData = $purchaseData;
        }

        /**
         * On success, stored purchases are cleared, the callback gets the product, and the
         * subscription is saved if $saveProduct is set. On failure, a toast appears only if
         * $showErrors is set. Progress is hidden either way.
         */
        @Override
        public void done(Object object, ParseException e) {
            if (e == null) {
                Utils.clearPurchases(parent.$activity, null);

                if (parent.$callback != null) {
                    parent.$activity.runOnUiThread(new RestoredProductDelivery(this));
                }

                if (parent.$saveProduct) {
                    Utils.saveSubscription(parent.$activity, $productId);
                }
            } else {
                if (parent.$showErrors) {
                    Utils.showStatusMessage(parent.$activity, parent.$activity.getString(R.string.ERROR_TRY_LATER), 2);
                }
            }
            Utils.hideProgress(parent.$activity);
        }
    }

    static class RestoredProductDelivery implements Runnable {
        final SubscriptionRestored parent;

        RestoredProductDelivery(SubscriptionRestored parent) {
            this.parent = parent;
        }

        /**
         * Runs on the UI thread. It passes the restored product id and the raw purchase JSON.
         */
        @Override
        public void run() {
            parent.parent.$callback.onProgress(new PurchasedProduct(parent.$productId, parent.$purchaseData));
        }
    }

    /**
     * Returns the shared list itself, so changes by callers affect every other reader.
     */
    public static List getCachedItems() {
        return cache;
    }

    public static void promptKarma(Activity activity, int targetKarma, int currentKarma, boolean showBuyKarma) {
        showNotEnoughKarmaDialog(activity, targetKarma, currentKarma, false, false, null, showBuyKarma, null);
    }

    /**
     * Reading the receipts runs off the main thread; the report is prefixed with the cached user's
     * id when one exists.
     */
    public static void sendReceipts(final Activity activity) {
        Thread sendData = new Thread(new Runnable() {
            @Override
            public void run() {
                String receiptsText = DBHelper.getInstance(activity).getDecodedReceipts();
                if (null != receiptsText && !receiptsText.isEmpty()) {
                    ParseObject user = getCachedUser();
                    String data = "";
                    if (user != null) {
                        data += ("user: " + user.getObjectId() + "\n\n");
                    }
                    data += receiptsText;

                    activity.runOnUiThread(() -> Utils.showProgress(activity));
                    Map<String, String> map = new HashMap<>();
                    map.put("data", data);
                    map.put("androidFlavor", Utils.getAppName());
                    ParseCloud.callFunctionInBackground("sendReceipts", map, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, ParseException e) {
                            if (null == e) {
                                showStatusMessage(activity, "OK", 1);
                            } else {
                                showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 1);
                            }
                            Utils.refreshUi(activity);
                        }
                    });
                } else {
                    Utils.showStatusMessage(activity, "no receipts found", 1);
                }
            }
        });
        sendData.start();
    }

    /**
     * OK and a cancel both report onProgress(""); only the Cancel button reports onSuccess("").
     */
    public static void showConfirmDialog(String title, String message, boolean showCancel, Activity activity, final CustomCallback callback) {
        AlertDialog builder = new AlertDialog.Builder(activity).create();
        if (null != title) {
            builder.setTitle(title);
        }
        if (null != message) {
            // The "[photo]" and "[video]" placeholders are replaced with readable text before
            // display.
            if (message.equals("[photo]")) {
                message = "New Photo";
            }
            if (message.equals("[video]")) {
                message = "New Video";
            }
            builder.setMessage(message);
        }
        builder.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onProgress("");
                        }
                    }
                });
        if (showCancel) {
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onSuccess("");
                            }
                        }
                    });
        }
        // Back presses and outside touches cannot cancel, so the cancel listener fires only when
        // cancel() is called in code.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onProgress("");
                }
            }
        });

        // Showing on a finishing activity is skipped, and show() failures are swallowed, so the
        // callback may never fire.
        try {
            if (!activity.isFinishing()) {
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ends are inclusive: for min 1 and max 3, Math.random() * 3 truncates to 0..2, giving
     * 1..3. max must not be below min.
     */
    public static int randomInRange(final int min, final int max) {
        return min + (int) (Math.random() * ((max - min) + 1));
    }


    public static void showNotEnoughKarmaDialog(final Activity activity, int dbFounderKarma, int dbGuestKarma, boolean silent,
                                                boolean showSendGift, String giftCode, boolean showBuyKarma, final CustomCallback mCustomInterface) {
        String title = activity.getString(R.string.NOKARMA_HEADER);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setTitle(title);

        View dialogContentView = activity.getLayoutInflater().inflate(R.layout.not_enough_karma,
                (ViewGroup) activity.findViewById(R.id.not_enough_karma_root));

        ImageView ok = (ImageView) dialogContentView.findViewById(R.id.ok);
        ImageView horny = (ImageView) dialogContentView.findViewById(R.id.buyKarma);
        TextView selectText = (TextView) dialogContentView.findViewById(R.id.selectText);
        ImageView select = (ImageView) dialogContentView.findViewById(R.id.select);

        TextView textView = (TextView) dialogContentView.findViewById(R.id.text);
        FrameLayout buyKarmaLayout = (FrameLayout) dialogContentView.findViewById(R.id.buyKarmaLayout);
        FrameLayout earnKarmaLayout = (FrameLayout) dialogContentView.findViewById(R.id.earnKarmalayout);

        // True hides the buy-karma layout.
        if (showBuyKarma) {
            buyKarmaLayout.setVisibility(View.GONE);
        }

        // With a founder karma of 0 the explanatory text is left as the layout sets it.
        if (dbFounderKarma != 0) {
            // The text is split on [[[UPPERCASE]]] markers and indexes 0 to 3 are read below, so
            // the string needs at least three markers.
            final String textArray[] = activity.getString(R.string.NOKARMA_TEXT).split("\\[\\[\\[[A-Z]+\\]\\]\\]");

            final String KARMA_SIGN = activity.getString(R.string.KARMASIGN);
            // For example, 500 required and 120 held give 380.
            int karmaDifference = dbFounderKarma - dbGuestKarma;

            // "private" and "minkarma" replace only the leading sentence; the karma values are
            // still filled in after it.
            if (giftCode != null) {
                if (giftCode.equals("private")) {
                    textArray[0] = activity.getString(R.string.MIN_KARMA_TOSTART) + " ";
                } else if (giftCode.equals("minkarma")) {
                    textArray[0] = activity.getString(R.string.YOU_WANT_TO_SET_MINIMUM_KARMA) + " ";
                }
            }

            // Each value is formatted in the locale's currency style with no fraction digits, and
            // the result is passed to stripToNumber before being shown after KARMA_SIGN.
            NumberFormat n = NumberFormat.getCurrencyInstance();
            n.setMaximumFractionDigits(0);

            String strDbGuestKarma = stripToNumber(n.format(dbGuestKarma));
            String strDbFounderKarma = stripToNumber(n.format(dbFounderKarma));
            String strKarmaDifference = stripToNumber(n.format(karmaDifference));

            textView.setText(Html.fromHtml(textArray[0] + "<u> " + KARMA_SIGN + strDbFounderKarma + "</u>" + textArray[1]
                    + "<u> " + KARMA_SIGN + strDbGuestKarma + "</u>" + textArray[2] + "<u> " + KARMA_SIGN + strKarmaDifference + "</u>" + textArray[3]));
        }

        FrameLayout selectLayout = (FrameLayout) dialogContentView.findViewById(R.id.selectLayout);

        // Silent mode also hides the buy layout and shows the select option.
        if (silent) {
            buyKarmaLayout.setVisibility(View.GONE);
            selectLayout.setVisibility(View.VISIBLE);

            if (showSendGift) {
                selectText.setText(R.string.SEND_A_GIFT);
            }

            // mCustomInterface is called here without a null check, so callers passing silent=true
            // must supply it.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCustomInterface.onProgress(1);
                    dialog.cancel();
                }
            });
        }
        dialog.setView(dialogContentView);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });



        earnKarmaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("TJ_EARN_KARMA_CLICKED", activity);
                dialog.cancel();
                String url = "https://chat-app.example/" + KUtilsKt.getNormalizedLocale() + "/tutorial.htm#karma";
                openWebView(url, activity);
            }
        });

        // Opens the gift screen for the current user's own id; with no current user it shows an
        // error instead. The dialog is closed either way.
        horny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.getCurrentUser() != null ) {
                    openSendGift(false, null, Utils.getCurrentUser().getObjectId(),activity, true, "nekpop");
                } else {
                    showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                }
                dialog.cancel();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setReferrer(String url) {
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            String groupId = uri.getQueryParameter("chat");
            String userId = uri.getQueryParameter("uid");
            String referrerId = null;
            String callbackFunction = null;
            // A "chat" parameter wins over "uid"; with neither, nothing is sent.
            if (groupId != null) {
                callbackFunction = "referrerGroupId";
                referrerId = groupId;
            } else {
                if (userId == null) {
                    return;
                }
                callbackFunction = "referrerId";
                referrerId = userId;
            }

            HashMap<String, String> map = new HashMap<>();
            map.put(callbackFunction, referrerId);
            ParseCloud.callFunctionInBackground("v1:user.setReferrer", map);
        }
    }

    /**
     * The match is a case-insensitive substring test against each trimmed entry. An entry that is
     * blank after trimming matches every non-null message.
     */
    public static boolean containsBannedWord(String message) {
        if (message != null) {
            for (String forbidden : (List<String>) bannedWords) {
                if (message.toLowerCase().contains(forbidden.toLowerCase().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A UUID string is 36 characters with hyphens, so a length of 9 or more can include a hyphen.
     * A length of 0, or of 36 and up, returns the whole UUID.
     */
    public static String randomId(int length) {
        String uuid = UUID.randomUUID().toString();
        return length == 0 || length >= uuid.length() ? uuid : uuid.substring(0, length);
    }

    public static boolean isEmptyText(String text) {
        return cleanText(text).isEmpty();
    }

    public static void restoreLogin(Activity activity) {
        if (activity != null) {
            PrefsRepository repository = PrefsRepository.getInstance();
            String username = repository.getSavedUsername();
            String password = repository.getSavedPassword();
            // A login is attempted only when both a username and a password are saved; otherwise a
            // fresh login starts.
            if (!username.isEmpty() && !password.isEmpty()) {
                loginWithCredentials(username, password, activity);
            } else {
                startFreshLogin(activity);
            }
        }
    }

    /**
     * Only receiver, antiFlood, message, dialogue and photo are copied into a new Messages object,
     * which has no object id.
     */
    public static ParseObject copyMessage(ParseObject original) {
        String receiver = original.getString("receiver");
        boolean antiFlood = original.getBoolean("antiFlood");
        String message = original.getString("message");
        String dialogueId = original.getString("dialogue");
        ParseFile attachment = original.getParseFile("photo");

        ParseObject clone = new ParseObject("Messages");
        clone.put("receiver", receiver);
        clone.put("antiFlood", antiFlood);
        clone.put("message", message);
        clone.put("dialogue", dialogueId);
        if (attachment != null) {
            clone.put("photo", attachment);
        }
        return clone;
    }

    public static Bitmap roundCorners(Bitmap source, int pixels) {
        // Round corners in the resulting bitmap
        Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Bitmap result;
        try {
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);
            // SRC_IN keeps source pixels only where the rounded rectangle was painted, so the
            // paint colour matters only for its opaque alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        result = dest;
        return result;

    }


    public static void openDialogue(SDialogue dialogue, Activity activity) {
        Utils.refreshUi(activity);
        startConversation(dialogue, activity, false, false);
    }

    /**
     * Opens the private chat with $friendId. The local store is checked first; the server is asked
     * only when no local dialogue exists.
     */
    static class PrivateChatOpener implements Runnable {
        final DBHelper $dbHelper;
        final String $friendId;
        final Activity $activity;
        final String $userId;
        final boolean $breadcrumbs;
        final int $count;
        final boolean $showToast;

        PrivateChatOpener(DBHelper $dbHelper, String $friendId, Activity activity, String $userId, boolean $breadcrumbs, int $count, boolean $showToast) {
            this.$dbHelper = $dbHelper;
            this.$friendId = $friendId;
            this.$activity = activity;
            this.$userId = $userId;
            this.$breadcrumbs = $breadcrumbs;
            this.$count = $count;
            this.$showToast = $showToast;
        }

        @Override
        public void run() {
            List<SDialogue> dialogues;
            // With no current user, nothing runs.
            if (Utils.getCurrentUser() != null) {
                String currentUserId = Utils.getCurrentUser().getObjectId();
                dialogues = $dbHelper.getLatestDialogue(currentUserId, $friendId, false);
                // Try the reversed user order when the first lookup finds nothing.
                if (dialogues == null || dialogues.isEmpty()) {
                    dialogues = $dbHelper.getLatestDialogue($friendId, currentUserId, false);
                }
                if (dialogues != null && !dialogues.isEmpty()) {
                    final SDialogue dialogue = dialogues.get(0);
                    Utils.hideProgress($activity);
                    Utils.openDialogue(dialogue, $activity);
                } else {
                    // A null $friendId with no local match ends here, and no server call is made.
                    if ($friendId != null) {
                        final HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("friendId", $friendId);
                        params.put("androidFlavor", Utils.getAppName());
                        // PrivateChatResult hides progress once this call completes.
                        ParseCloud.callFunctionInBackground("getPrivate", params, new PrivateChatResult(this));
                    }
                }
            }
        }
    }

    static class PrivateChatResult implements FunctionCallback<Object> {
        final PrivateChatOpener parent;

        PrivateChatResult(PrivateChatOpener parent) {
            this.parent = parent;
        }

        /**
         * On success the returned dialogue is saved locally and read back by id, so the dialogue that
         * is opened comes from the local store. On failure the error is logged and the fallback loader
         * runs.
         */
        @Override
        public void done(Object response, ParseException e) {
            if (e == null) {
                if (response instanceof ParseObject) {
                    ParseObject dialogue = (ParseObject) response;
                    List<ParseObject> dialogues = new ArrayList<>();
                    dialogues.add(dialogue);
                    String dialogueId = dialogue.getObjectId();
                    // Save before reading back, because the next step queries the local store.
                    parent.$dbHelper.saveDialogues(dialogues, Utils.getCurrentUser().getObjectId(), false, false);
                    List<SDialogue> dlgs = parent.$dbHelper.getDialoguesById(dialogueId, Utils.getCurrentUser().getObjectId());
                    // An empty read-back opens nothing, but progress is still hidden below.
                    if (dlgs != null && !dlgs.isEmpty()) {
                        Utils.openDialogue(dlgs.get(0), parent.$activity);
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().log("Error calling getPrivate");
                FirebaseCrashlytics.getInstance().recordException(e);
                Utils.startNewDialogue(parent.$activity, parent.$userId, parent.$friendId, parent.$breadcrumbs, parent.$count, parent.$showToast);
            }
            // Runs after success and failure alike.
            Utils.hideProgress(parent.$activity);
        }
    }

    public static void setDialogueId(String id) {
        countryCode = id;
    }

    /**
     * Counts messages whose checkAdmin() is false; a null list throws.
     */
    public static  int countUnread(List<Message> messages) {
        int result = 0;
        for (Message message : messages) {
            if (!message.checkAdmin()) {
                result++;
            }
        }
        return result;
    }

    public static SpannableString toSpannable(String line) {
        // a trailing space is added to each line
        return new SpannableString(line + " ");
    }

    public static void startConversation(SDialogue dialogue, Activity activity, boolean refreshTopChats, boolean fromNotification) {
        try {
            String guestName = KUtilsKt.replaceGirlEmoji(dialogue.getDisplayName());
            String founder = dialogue.getTag();
            String dialogueId = dialogue.getDialogueId();
            String foundername = KUtilsKt.trimLeadingSymbols(dialogue.getFounderName());
            String guestId = dialogue.getGuestId();
            String founderId = dialogue.getFounderId();
            int guestMessages = dialogue.getMode();
            boolean silent = dialogue.isPinned();
            int publicMsgs = dialogue.getPublic();
            int coinsInThread = dialogue.getPrivate();

            // A pending count is taken only when private is 1 and a user is set. If the user
            // matches both ids, the founder-side count wins because it is checked last.
            if (coinsInThread == 1 && currentUser != null) {
                try {
                    String myId = currentUser.getObjectId();
                    int myMessages = dialogue.getFounderAvatar();
                    int strangerMessages = dialogue.getGuestAvatar();

                    int value =0;
                    if (guestId != null && guestId.equals(myId)) {
                        value = myMessages;
                    }

                    if (founderId != null && founderId.equals(myId)) {
                        value = strangerMessages;
                    }

                    setPendingCount(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setPendingCount(0);
            }


            Intent intent = new Intent(activity, ConversationActivityStarter.class);
            intent.putExtra("new_dialogue", false);
            intent.putExtra("guestname", guestName);
            intent.putExtra("public", publicMsgs);
            intent.putExtra("private", coinsInThread);
            intent.putExtra("founder", founder);
            intent.putExtra("guestId", guestId);
            intent.putExtra("founderId", founderId);
            intent.putExtra("foundername", foundername);
            intent.putExtra("dialogueId", dialogueId);
            intent.putExtra("from_top_chats", refreshTopChats);
            intent.putExtra("acceptRandoms", guestMessages);
            intent.putExtra("secret", silent);
            intent.putExtra("from_notification", fromNotification);

            if (dialogue.isIgnoreFlood()) {
                intent.putExtra("ignoreFlood", true);
            }
            intent.putExtra("isJoined", dialogue.isSeen());
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentUser(ParseUser user, Activity activity) {
        Utils.currentUser = user;
        // A country is detected and saved only when the user has none yet, so an existing value is
        // never overwritten.
        if (user != null && modeLabel != null && !user.has("country") && activity != null && !activity.isFinishing()) {
            String country = getNetworkCountry(activity);
            if (country != null && !country.isEmpty()) {
                Utils.currentUser.put("country", country);
                Utils.currentUser.saveInBackground();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static byte[] buildGiftImage(String giftCode, String guestAvatarId, String founderAvatarId, Context context, Activity activity, String dbGuestAccessories, String dbFounderAccessories) {
        byte[] byteArray = null;
        try {
            String filename = giftCode;
            // diamond10 shares the image of the plain diamond gift.
            if (filename.equals("diamond10")) {
                filename = "diamond";
            }
            // This is the inverse of the display density, passed on to the bitmap loaders.
            float density = 1.0F / context.getResources().getDisplayMetrics().density;

            Bitmap founderAvatar = null;
            List accessories = parseAccessoryString(dbFounderAccessories);

            // The avatar ids must parse as integers; a NumberFormatException is caught below and
            // the method returns null.
            founderAvatar = AccessoryUtilsKt.getAvatarLegacy(Integer.parseInt(founderAvatarId), null, activity, density, 1, accessories);
            Bitmap guestAvatar = null;
            accessories = parseAccessoryString(dbGuestAccessories);
            guestAvatar = AccessoryUtilsKt.getAvatarLegacy(Integer.parseInt(guestAvatarId), null, activity, density, 1, accessories);
            Bitmap gift = BitmapUtilsKt.loadRawBitmap("gift_"+filename, context, density);
            Bitmap preview = BitmapUtilsKt.loadRawBitmap("gift_sent", context, density);
            Bitmap image = preview.copy(Bitmap.Config.ARGB_8888, true);

            int height = image.getHeight();
            int width = image.getWidth();
            int founderAvatarHeight = founderAvatar.getHeight();
            int founderAvatarWidth = founderAvatar.getWidth();
            int guestAvatarHeight = guestAvatar.getHeight();
            int guestAvatarWidth = guestAvatar.getWidth();
            int giftHeight = gift.getHeight();
            int giftWidth = gift.getWidth();

            Canvas canvas = new Canvas(image);
            try {
                // The guest avatar sits one tenth of its width from the left edge and the founder
                // avatar the same margin from the right, both centred vertically.
                canvas.drawBitmap(guestAvatar, (guestAvatarWidth/10) , height/2-guestAvatarHeight/2, null);
                canvas.drawBitmap(founderAvatar, width-founderAvatarWidth-(founderAvatarWidth/10) , height/2-founderAvatarHeight/2, null);
                // The gift's top is at giftHeight/2 - giftHeight/3; a 90 px gift starts at 45 - 30
                // = 15.
                canvas.drawBitmap(gift, width/2-giftWidth/2 , giftHeight/2-giftHeight/3, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            ByteArrayOutputStream giftImageStream = new ByteArrayOutputStream();

            boolean isDay = false;
            try {
                isDay = PrefsRepository.getInstance().getTheme().equals(context.getString(R.string.THEME_TOGGLE_LIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The light theme encodes PNG, where Android ignores the quality value; otherwise it
            // encodes JPEG at quality 50.
            if (isDay) {
                image.compress(Bitmap.CompressFormat.PNG, 50, giftImageStream);
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 50, giftImageStream);
            }

            byteArray = giftImageStream.toByteArray();

            preview.recycle();
            gift.recycle();
            image.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    /**
     * Pads the hex to eight digits, then groups them in fours from the right; 255 gives "000000ff"
     * and then "0000-00ff". A negative input already has eight hex digits, so no padding is added.
     */
    public static String formatHexGroups(int input) {
        StringBuilder grouped = new StringBuilder();
        String hex = Integer.toHexString(input);
        char[] zeroes = new char[8-hex.length()];
        Arrays.fill(zeroes, '0');
        hex = new String(zeroes) + hex;
        int counter = 0;
        for (int i=hex.length()-1; i>=0; i--) {
            counter++;
            grouped.insert(0, hex.charAt(i));
            if (counter == 4) {
                grouped.insert(0, "-");
                counter = 0;
            }
        }
        // With eight digits the loop always ends by putting a dash in front of the first group, so
        // this removes it.
        if (grouped.toString().startsWith("-")) {
            grouped = new StringBuilder(grouped.substring(1, grouped.length()));
        }
        return grouped.toString();
    }

    /**
     * Opens the installed app if it has a launch intent, otherwise its store page. The progress
     * dialog is hidden on both paths.
     */
    public static void startTask(String packageName, Activity activity) {
        Utils.showProgressDialog(activity, true);

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent launchIntent = activity.getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        activity.startActivity(launchIntent);
                    } else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + packageName));
                        activity.startActivity(marketIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(() -> Utils.hideProgressDialog(activity));
            }
        });
        task.start();
    }

    public static void setBusy(boolean busy) {
        Utils.busy = busy;
    }

    /**
     * When cut, the result is exactly max characters including the "..."; "abcdefghij" with max 8
     * gives "abcde...". A max below 3 makes substring throw once the text is longer than max.
     */
    public static String ellipsize(String text, int max) {
        return text.length() > max ? text.substring(0, max - 3) + "..." : text;
    }

    /**
     * Gives "" when the column is absent or not a list.
     */
    public static String getListAsString(ParseObject user, String column) {
        String result = "";
        try {
            Object mData = user.get(column);
            if (mData instanceof List) {
                result = joinWithCommas((List) mData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void openProfile(SProfile profile, Activity activity) {

        int coins = profile.getCoins();

        if (KUtilsKt.hasMinRating(coins)) {
            Utils.fetchMessages(profile.getUserId(), profile.getDisplayName(), activity, false, false);
        } else {
            KUtilsKt.showMinKarmaToast(activity, coins);
        }
    }

    public static void broadcastDialogueId(String dialogueId, Context activity) {
        Intent intent = new Intent("chat.anti.CONV_SET_ID");
        intent.putExtra("dialogueId", dialogueId);
        // On API levels above 33 the broadcast is limited to this package.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        activity.sendBroadcast(intent);
    }

    public static List decryptAll(List keys) {
        List result = new ArrayList();
        for (String encrypted : (List<String>) keys) {
            result.add(SecureStuff.decrypt(encrypted));
        }
        return result;
    }

    public static List getFilters() {
        return languageCodes;
    }

    public static void sendEmail(String email, Activity activity) {
        String link = "";
        ParseObject user = getCachedUser();
        if (user != null) {
            link = "My link: " + KUtilsKt.buildProfileUrl(user.getObjectId()) + "\n\n\n\n";
        }
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:" + email
                + "?body=" + link);
        emailIntent.setData(data);
        activity.startActivity(emailIntent);
    }

    /**
     * Only text is used. An empty string becomes "_" and null is returned unchanged.
     */
    public static String defaultIfEmpty(String s, String item, boolean b, String text, String dialogueId) {
        if (text != null && text.isEmpty()) {
            text = "_";
        }
        return text;
    }

    static String getToken() {
        return sessionToken;
    }

    /**
     * Returns false both when nothing was deleted and when deletion threw.
     */
    public static boolean deleteFile(String path) {
        try {
            File file = new File(path);
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            Log.i("AC_CUSTOM_LOGGING", "Utils" + ".deleteFile()");
            t.printStackTrace();
        }
        return false;
    }

    /**
     * If the first-word extraction is empty but the term is not, the first character of the
     * untrimmed term is used. A null term throws inside the try and is returned as null.
     */
    public static String sanitizeInput(String term) {
        String processed = term;
        try {
            String quickAndDirtyImprovement = extractFirstWord(term.trim());
            if (quickAndDirtyImprovement.isEmpty() && !term.isEmpty()) {
                processed = term.substring(0, 1);
            } else {
                processed = quickAndDirtyImprovement;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processed;
    }
    public static boolean featureFlag = false;
    public static String configName = "config";

    public static String lastMessage = "";

    /**
     * Handles clicks on the links.
     *
     * @param link A link that we should handle. It can be any type of link.
     */
    public static void handleLink(String link, Activity activity) {
        if (link == null) return;

        UrlHelper urlHelper = UrlHelper.INSTANCE;

        if (urlHelper.isExternalAntiUrl(link))  {
            openWebView(link, activity);
        } else if (urlHelper.isAllowedUrl(link)) {
            // The task check must come before the plain user-id check, because a task link also
            // has a user id. Links that are neither web-view nor app links are ignored.
            if (urlHelper.isProfileUrl(link) && urlHelper.isTaskLink(link)) {
                startTask(urlHelper.extractId(link), activity);
            } else if (urlHelper.isProfileUrl(link)) {
                String userId = urlHelper.extractId(link);
                Intent i = new Intent(activity, ProfileView.class);
                i.putExtra("userId", userId);
                activity.startActivity(i);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                activity.startActivity(Intent.createChooser(i, link));
            }
        }
    }

    public static int pendingCount;

    public static void setPendingCount(int count) {
        pendingCount = count;
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public static void leaveDialogue(String dialogueId, Activity activity) {
        // Does nothing when no user is cached, not even the local removal.
        if (currentUser != null){
            DBHelper.getInstance(activity).deleteDialogue(dialogueId, currentUser.getObjectId());
            sendDialogueUpdate(activity);

            // Only from group info does leaving also close the screen and go back to the main
            // slider, clearing activities above it.
            if (activity instanceof GroupInfoActivity) {
                activity.finish();
                Intent i =  new Intent(activity, MainSliderActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
            }
        }
    }

    /**
     * Get a price of a product from our list. If the user's country is in the discounted list, the price is halved.
     * @param productId In-App product id.
     * @param userCountry Country of the user.
     * @return Price of the product.
     */
    public static BigDecimal getProductPrice(String productId, String userCountry) {
        // Unknown product ids leave the price at zero, and zero stays zero after halving.
        // productId must not be null, because a switch on a null String throws
        // NullPointerException.
        BigDecimal price = new BigDecimal(0);
        boolean isDevelopingCountry = false;
        try {
            if (userCountry != null) {
                // Lower-casing first lets "BR" and "br" both match the lower-case country list.
                isDevelopingCountry = countryCodes.contains(userCountry.toLowerCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        switch (productId) {
            case "rose":
                price = new BigDecimal("0.69");
                break;
            case "teddy":
                price = new BigDecimal("2.09");
                break;
            case "sp1week":
            case "heart":
                price = new BigDecimal("3.49");
                break;
            case "sp1month":
            case "diamond":
                price = new BigDecimal("6.99");
                break;
            case "sp3months":
                price = new BigDecimal("17.49");
                break;
            case "sp6months":
                price = new BigDecimal("44.49");
                break;
            case "sp12months":
                price = new BigDecimal("55.99");
                break;
            case "diamond10":
                price = new BigDecimal("62.99");
                break;
        }

        // Dividing by 2 always gives an exact decimal, so divide() without a scale cannot throw
        // here; the scale grows instead, e.g. 3.49 becomes 1.745 and 0.69 becomes 0.345.
        if (isDevelopingCountry) {
            return price.divide(new BigDecimal(2));
        } else {
            return price;
        }
    }

    /**
     * Opens the given URL with an ACTION_VIEW intent.
     * @param url Link to open.
     */
    public static void openViewIntent(String url, Activity activity) {
        Intent launchNextActivity;
        launchNextActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(launchNextActivity);
    }

    public static void showKeyboard(View view, Activity activity) {
        try {
            view.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager)  activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public static void deleteFile(String path, Context context) {
        try {
            // On API 29 and above the static fileUri is deleted and path is ignored, so fileUri
            // must point at the same file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getContentResolver().delete(fileUri, null, null);
            } else {
                new File(path).delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            Log.i("AC_CUSTOM_LOGGING", "Utils.deleteFile()");
            t.printStackTrace();
        }
    }

    private static String buildDeviceId(Context context) {
        // Fallback strings make sure there is always something to hash when an id cannot be read.
        String deviceID = "NoTelephonyId";
        String androidID = "NoAndroidId";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && KUtilsKt.hasPhoneStatePermission(context)) {
                String tmpId = tm.getDeviceId();
                if (tmpId != null) {
                    deviceID = tmpId;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String tmpAndroid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (tmpAndroid != null) {
                androidID = tmpAndroid;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Only hash codes of the ids go into the result, joined as android part, then
            // telephony part.
            String androidCode = formatHexGroups(androidID.hashCode());
            String telephonyCode = formatHexGroups(deviceID.hashCode());

            String resultId = androidCode + "-" + telephonyCode;
            return resultId;
        } catch (Exception deafultEx) {
            return "0000-0000-1111-1111";
        }
    }

    public static void openDialogueLinks(String text, Activity activity) {
        // Chat links take precedence, and emails are only looked at when the text has no link. One
        // match opens at once, and several open a chooser.
        List urls = extractChatLinks(text);
        if (!urls.isEmpty()){
            if (urls.size() == 1) {
                Utils.handleLink((String) urls.get(0), activity);
            } else {
                showLinksDialog(urls, null, null, activity, new CustomCallback() {
                    @Override
                    public void onProgress(Object progress) {
                        if (progress instanceof String) {
                            handleLink((String) progress, activity);
                        }
                    }
                });
            }
        } else {
            List emails = findServiceEmails(text);
            if (!emails.isEmpty()) {
                if (emails.size() == 1) {
                    Utils.sendEmail((String) emails.get(0), activity);
                } else {
                    showLinksDialog(emails, null, null, activity, new CustomCallback() {
                        @Override
                        public void onProgress(Object progress) {
                            if (progress instanceof String) {
                                sendEmail((String) progress, activity);
                            }
                        }
                    });
                }
            }
        }
    }

    public static void handleInAppNotification(JsonObject data, Context context, String userId) {
        String messageType = null;
        if (data.has("type")) {
            try {
                messageType = data.get("type").getAsString();
            } catch (Exception jsonEx) {
                jsonEx.printStackTrace();
            }
        }

        Log.i("PUSH_REC", "inapp notif received " + data);

        String message = null;
        String dialogueId = null;
        String nickname = null;
        int avatar = 0;

        // Returns after logging, so payloads without a readable type are still logged.
        if (messageType == null) return;

        switch (messageType) {
            case "join_notification":
                try {
                    if (data.has("dialogueId")) {
                        // toString() on a JSON string element keeps its surrounding quotes, so
                        // they are stripped by hand. Any exception here is only logged, and fields
                        // read before it keep their values.
                        String preliminary = data.get("dialogueId").toString();
                        if (preliminary.charAt(0) == '\"' && preliminary.charAt(preliminary.length() -1) == '\"') {
                            preliminary = preliminary.substring(1, preliminary.length() - 1);
                        }

                        dialogueId = preliminary;
                    }
                    if (data.has("message")) {
                        String preliminary = data.get("message").toString();
                        if (preliminary.charAt(0) == '\"' && preliminary.charAt(preliminary.length() -1) == '\"') {
                            preliminary = preliminary.substring(1, preliminary.length() - 1);
                        }

                        message = preliminary;
                    }
                    if (data.has("dialogueName")) {
                        String preliminary = data.get("dialogueName").toString();
                        if (preliminary.charAt(0) == '\"' && preliminary.endsWith("\"")) {
                            preliminary = preliminary.substring(1, preliminary.length() - 1);
                        }

                        nickname = preliminary;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "mention":
            case "private_notification":
                String senderId = null;
                try {
                    if (data.has("message")) message = data.get("message").getAsString();
                    if (data.has("dialogueId")) dialogueId = data.get("dialogueId").getAsString();
                    if (data.has("title")) nickname = data.get("title").getAsString();
                    if (data.has("senderId")) senderId = data.get("senderId").getAsString();
                    if (data.has("avatar")) avatar = data.get("avatar").getAsInt();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reading the block list needs both ids; without either, the sender counts as not
                // blocked.
                boolean hasBlocked = senderId != null && userId != null && DBHelper.getInstance(context).getBlockedIds(userId).contains(senderId);
                boolean isBanned = currentUser != null && senderId != null && dialogueId != null;

                // The dialogue status is updated before the block check, so a blocked sender still
                // updates it but gets no notification.
                if (isBanned) {
                    updateDialogueStatus(currentUser.getObjectId(), dialogueId, avatar, context);
                }

                if (hasBlocked) return;
                break;
        }

        // Only shown when all three fields were found, so an unknown type or a partial payload
        // shows nothing. The join flag tells the helper which of the two kinds this is.
        if (nickname != null && message != null && dialogueId != null) {
            NotificationHelperKt.processNotification(context, dialogueId, message, nickname, avatar, false, messageType.equals("join_notification"), true, false);
        }
    }

    static long getLastRequestTime() {
        return lastRequestTime;
    }

    public static String formatPrice(long price, int divider, String priceCurrencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Currency.getInstance throws for a code that is not an ISO 4217 currency, so
        // priceCurrencyCode must be a valid code.
        format.setCurrency(Currency.getInstance(priceCurrencyCode));

        // The price comes in millionths of the currency unit and divider splits it further, e.g.
        // 4990000 with divider 3 gives 4.99 / 3 ≈ 1.6633 before currency formatting. A divider of
        // 0 means no split.
        double unformattedValue = price / 1000000d;
        if (divider != 0) unformattedValue = unformattedValue / divider;

        return format.format(unformattedValue);
    }

    public static List getAccessoryNames(ParseUser user) {
        List accessoryNames = new ArrayList<>();

        Object userMarkList = user.get("accessories");
        if (userMarkList instanceof List) {
            for (String mark : (List<String>) userMarkList) {
                if (mark == null) continue;

                // Skips "none" and any one-character mark, which cannot hold both a prefix and a
                // name.
                if (mark.equals("none") || mark.length() <= 1) continue;

                String preliminaryMark = mark.replace("\"", "");
                // The prefix is taken after quotes are removed but before the "x2"/"x3" markers
                // are dropped, e.g. "\"e5x2\"" becomes "e5" and then "acc_eyes_5". Prefixes other
                // than e, h and c are kept unchanged.
                String prefix = preliminaryMark.substring(0, 1);
                preliminaryMark = preliminaryMark.replace("x2", "");
                preliminaryMark = preliminaryMark.replace("x3", "");

                switch (prefix) {
                    case "e":
                        preliminaryMark = "acc_eyes_" + preliminaryMark.substring(1);
                        break;
                    case "h":
                        preliminaryMark = "acc_hat_" + preliminaryMark.substring(1);
                        break;
                    case "c":
                        preliminaryMark = "acc_mouth_" + preliminaryMark.substring(1);
                        break;
                }

                accessoryNames.add(preliminaryMark);
            }
        }

        return accessoryNames;
    }

    public static void startNewDialogue(Activity activity, String guestName, String identifier, boolean fromContact, int needed, boolean disableFreshDialogue) {
        hideKeyboard(activity);

        Intent intent = new Intent(activity, ConversationActivityStarter.class);
        intent.putExtra("new_dialogue", true);
        guestName = KUtilsKt.trimLeadingSymbols(guestName);
        intent.putExtra("guestname", guestName);

        // Contacts are sent by username under "username", others by id under "guestId".
        if (fromContact) {
            intent.putExtra("username", identifier);
            intent.putExtra("fromcontact", true);
        } else {
            intent.putExtra("guestId", identifier);
        }

        intent.putExtra("private", 1);
        intent.putExtra("needed", needed);
        intent.putExtra("temp_dialogue", true);
        intent.putExtra("disable_fresh_dialogue", disableFreshDialogue);
        // Needs a cached user, otherwise getObjectId() fails.
        String userId = getCachedUser().getObjectId();
        intent.putExtra("founderId", userId);

        activity.startActivity(intent);
    }

    public static void openForcedLogin(Activity activity) {
        Intent intent = new Intent(activity, RegThree.class);
        intent.putExtra("force_login", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Finishes the caller after starting login, so back does not return to it.
        activity.finish();
    }

    static long getLastPushTime() {
        return lastPushTime;
    }
    private static long lastPushTime;

    private static long lastAlertTime;

    public static List encodeAll(List items) {
        List encodedItems = new ArrayList<>();
        // Keeps the input order, one encoded item per input item; items must be Strings.
        for (String item : (List<String>) items) {
            encodedItems.add(SecureStuff.encode(item));
        }
        return encodedItems;
    }

    /**
     * @return Return a string link to user agreement
     */
    public static String getUserAgreementUrl() {
        String resultUrl = "https://messenger.example/" + KUtilsKt.getNormalizedLocale() + "/useragreement";

        return resultUrl;
    }

    public static void shareText(String caption, String link, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, caption);
        intent.putExtra(Intent.EXTRA_TEXT, link);

        Intent shareIntent = Intent.createChooser(intent,  activity.getString(R.string.INVITE_FRIENDS_TITLE));
        // The chooser is started in a new task.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    public static void showScreenshotNotification(Activity activity, JsonObject params) {
        ScreenshotMessageParser parser = new ScreenshotMessageParser(params);
        String nickname = parser.getProfileName();
        String dialogueId = parser.getDialogueId();
        int avatar = parser.getAvatarIdx();
        String messageType = parser.getType();
        String message;
        // Any type other than the screenshot type is treated as a screen recording.
        if (messageType.equals("dialogue.presence.screenShot")) {
            message = activity.getString(R.string.SCREENSHOT_TAKEN);
            message = message.replace("[[[Nickname]]]", nickname);
        } else {
            message = activity.getString(R.string.SCREENRECORDING_TAKEN);
            message = message.replace("[[[Nickname]]]", nickname);
        }

        NotificationHelperKt.showPresenceNotification(activity, nickname, message, dialogueId, avatar, 1, null, false, false,true, true, true, true);
    }

    static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static List expandChineseLocales(List languages) {
        List resultLanguages = new ArrayList<>();
        if (languages == null) return resultLanguages;

        for (String code: (List<String>) languages) {
            // Only the exact code "zh" is split into both scripts; "zh-CN" and other codes pass
            // through unchanged. A null list gives an empty list.
            if (code.equals("zh")) {
                resultLanguages.add("zh-Hans");
                resultLanguages.add("zh-Hant");
            } else {
                resultLanguages.add(code);
            }
        }

        return resultLanguages;
    }

    public static int getAppVersionCode(Context context) {
        // Returns 0 when the package info cannot be read.
        int code = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.antiland", 0);
            code = packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return  code;
    }

    public static void openPrivacyPolicy(Activity activity) {
        String url = "https://messenger.example/" + KUtilsKt.getNormalizedLocale() + "/confidential/";
        openWebView(url, activity);
    }


    public  static void showAlert(String title, String msg, Activity activity) {
        // Show Alert
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.logo);

        if (title != null) alertDialog.setTitle(title);
        if (msg != null) alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // An exception from show() is only logged, and no alert appears.
        try {
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static long getLastPollTime() {
        return lastPollTime;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        boolean result = false;

        boolean externalStorageAvailable = false;
        result = false;
        // Only a mounted state counts as writable; read-only media counts as available but not
        // writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            result = false;

        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
            result = false;
        }

        KUtilsKt.logWithTag(String.format("external storage writable %b, available %b", result, externalStorageAvailable));
        return result;
    }

    public static String getAppVersionName(Context context) {
        // Returns an empty string when the package info cannot be read.
        String ver = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.antiland", 0);
            ver = packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ver;
    }

    public static void showConfirmDialog(boolean spendActive, String identifier, String username, Activity activity, String isPrivate){
        openSendGift(spendActive, identifier, username, activity, false, isPrivate);
    }

    public static void showProgress(Context context) {
        // Same as showProgressDialog with false.
        showProgressDialog(context, false);
    }

    static long getLastAlertTime() {
        return lastAlertTime;
    }

    /**
     * Runs on a new thread, so the listener is called off the UI thread. A null or "none" url
     * gives no callback at all.
     */
    public static void downloadBytes(final String url, CustomCallback listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                if (url != null && !url.equals("none")) {
                    try (InputStream in = new URL(url).openStream()) {
                       data = IOUtils.toByteArray(in);
                    } catch (FileNotFoundException fnfEx) {
                        fnfEx.printStackTrace();
                        if (listener != null) {
                            listener.onSuccess("fnf " + url);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onSuccess("exc " + url);
                        }
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        if (listener != null) {
                            listener.onSuccess("oome " + url);
                        }
                    }

                    if (data != null){
                        if (listener != null) {
                            listener.onProgress(data);
                        }
                    }
                }
            }
        }).start();

    }
    /**
     * e.getMessage() must not be null, because it is lower-cased and searched on every path. The
     * branches are checked in order, so a message matching an earlier text rule never reaches the
     * code checks below it.
     */
    public static void handleParseError(ParseException e, final Activity activity){
        Log.i("PARSE_ERROR", e.getCode() + ": " + e.getMessage());
        String lowerErrorMessage = e.getMessage().toLowerCase();
        KUtilsKt.logWithTag(lowerErrorMessage, "PARSE_SERVER_ERROR");
        // Logging happens before this return, so errors raised while the activity is closing are
        // still recorded.
        if (activity == null || activity.isFinishing()) return;

        if (e.getMessage().toLowerCase().contains("CODE100".toLowerCase())) {
            showStatusMessage(activity, activity.getString(R.string.INCORRECT_NUMBER), 2);
        } else {
            if (e.getMessage().toLowerCase().contains("code30")) {
                promptKarma(activity, 0, 0, false);
            } else {
                // Inside UserSettings, code 209 does not relogin. It falls through to the message
                // checks, where the last branch stays silent for 209.
                if (e.getCode() == 209 && !(activity instanceof UserSettings)) {
                    restoreLogin(activity);
                } else if (e.getCode() == 137) {
                    logoutUser(activity);
                } else if (!e.getMessage().equals("invalid login parameters") && !e.getMessage().contains("already taken")) {
                    if (e.getMessage().contains("undefined")) {
                        restoreLogin(activity);
                    } else if (e.getMessage().contains("cannot be cast")) {
                        logoutUser(activity);
                    } else if (activity instanceof ConversationActivityUtils) {
                        if (lowerErrorMessage.contains("code001") || lowerErrorMessage.contains("code002")) {
                            showBanDialog(activity, e);
                        } else if (lowerErrorMessage.contains("code003")) {
                            ((ConversationActivityUtils) activity).clearMessages();
                            sendBanScreenBroadcast(activity);
                        } else {
                            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                        }
                    } else if (activity instanceof ProfileView) {
                        if (lowerErrorMessage.contains("once per month")) {
                            showAlert(null, "You can change age not more than once per month", activity);
                        }
                    } else {
                        if (e.getCode() != 209) {
                            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                            FirebaseCrashlytics.getInstance().log("UNKNOWN PARSE ERROR. Code: " + e.getCode() + ", msg: " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(new Exception("UNKNOWN PARSE ERROR"));
                        }
                    }
                } else {
                    showStatusMessage(activity, activity.getString(R.string.WRONG_PASSWORD_TRY_ANOTHER), 3);
                }
            }
        }
    }

    public static void openSendGift(boolean from_private, String dialogueId, String receiversId, Activity activity, boolean buyingSession, String from) {
        if(receiversId != null) {
            Intent i = new Intent(activity, SendGiftActivity.class);
            i.putExtra("dialogue", dialogueId);
            i.putExtra("receiversId", receiversId);
            i.putExtra("from", from);
            i.putExtra("from_private", from_private);
            i.putExtra("buyingSession", buyingSession);
            // The result comes back to the activity's onActivityResult with request code 503.
            activity.startActivityForResult(i, 503);
        } else {
            showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    public static void showProgressDialog(Context context, boolean cancelable) {
        try {
            // At most one spinner is tracked at a time; while one is showing, further calls do
            // nothing.
            if(progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.setCancelable(cancelable);
                progressDialog.setTitle(context.getString(R.string.PROCESSING));
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The chat id is stored in the sessionToken field.
     */
    static void setCurrentChatId(String chatId) {
        Utils.sessionToken = chatId;
    }
    public static String status = "none";
    public static boolean optionalUpdate = false;

    public static void fetchDialogue(final String dialogueId, final Context context, final boolean saveLocally, final CustomCallback callback) {
        if(dialogueId == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("dialogueId", dialogueId);
        data.put("v", String.valueOf(getAppVersionCode(context)));
        data.put("androidFlavor", getAppName());
        ParseCloud.callFunctionInBackground("getDialogue", data, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e == null) {
                    ParseObject dialogue = null;
                    // Only a HashMap result is read. For any other result type the callback is
                    // never invoked.
                    if(result instanceof HashMap) {
                        HashMap map = (HashMap) result;

                        dialogue = new ParseObject("Dialogues");
                        if(map.containsKey("guestname")) dialogue.put("guestname",  map.get("guestname"));
                        if(map.containsKey("foundername")) dialogue.put("foundername", map.get("foundername"));
                        if(map.containsKey("guestId"))dialogue.put("guestId", map.get("guestId"));
                        if(map.containsKey("private")) dialogue.put("private", map.get("private"));
                        if(map.containsKey("public")) dialogue.put("public", map.get("public"));
                        if(map.containsKey("objectId")) dialogue.setObjectId(map.get("objectId").toString());
                        if(map.containsKey("founderId")) dialogue.put("founderId", map.get("founderId").toString());
                        if(map.containsKey("founderAvatar"))dialogue.put("founderAvatar", map.get("founderAvatar"));
                        if(map.containsKey("guestAvatar")) dialogue.put("guestAvatar", map.get("guestAvatar"));
                        if(map.containsKey("lastmessage")) dialogue.put("lastmessage", map.get("lastmessage").toString());
                        if(map.containsKey("secret")) dialogue.put("secret", map.get("secret"));
                        if(map.containsKey("groupAdmins")) dialogue.put("groupAdmins", map.get("groupAdmins"));
                        if(map.containsKey("lang")) dialogue.put("lang", map.get("lang"));
                        if(map.containsKey("flags")) dialogue.put("flags", map.get("flags"));
                        if(map.containsKey("humanLink")) dialogue.put("humanLink", map.get("humanLink"));
                    }

                    if(dialogue != null) {
                        long clientTime = PrefsRepository.getInstance().getClientTime();
                        // The object is built fresh from the map above and that key is never
                        // copied, so the client time is always applied here.
                        if(!dialogue.has("updatedAtByClient")) dialogue.put("updatedAtByClient", new Date(clientTime));
                        // Falls back to the requested id when the reply carries no objectId, so
                        // the callback always gets a non-null id.
                        final String id = dialogue.getObjectId() != null ? dialogue.getObjectId() : dialogueId;
                        saveDialogueLocally(dialogue, context, saveLocally, new CustomCallback() {
                            @Override
                            public void onProgress(Object id1) {
                                if(callback!=null) callback.onProgress(id);
                            }
                        });
                    }
                } else if(callback!=null) {
                    callback.onSuccess("");
                }
            }
        });
    }

    public static boolean hasMessageFromSender(List<Message> messages, String senderId) {
        for (Message message : messages) {
            String id = message.getSenderId();
            // A null senderId never matches, so the result is then false.
            if (id != null && id.equals(senderId)) return true;
        }
        return false;
    }

    public static void openWebView(String link, Activity activity) {
        Intent i = new Intent(activity, WebViewActivity.class);
        i.putExtra("link", link);
        activity.startActivity(i);
    }

    public static void showLinksDialog(List links, String title, String message, Activity activity, final CustomCallback callback) {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        if(title != null) alert.setTitle(title);
        if(message != null) alert.setMessage(message);
        alert.setIcon(R.mipmap.logo);
        LinksAdapter adapter = new LinksAdapter(activity, links);
        View layout = activity.getLayoutInflater().inflate(R.layout.links_popup, null);
        ListView listView = (ListView) layout.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        alert.setView(layout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(callback != null) {
                    // Only String items reach the callback. The dialog closes on any item click,
                    // even with no callback.
                    Object item = parent.getItemAtPosition(position);
                    if(item instanceof String) callback.onProgress((String) item);
                }
                alert.cancel();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setCurrentUser(ParseUser parseUser) {
        Utils.currentUser = parseUser;
    }

    public static boolean openStoredDialogue(String dialogueId, Activity activity, boolean isBuyingSession) {
        List<SDialogue> dialogues = DBHelper.getInstance(activity).getDialoguesById(dialogueId, null);
        boolean finalRes = false;
        if(dialogues != null && !dialogues.isEmpty()) {
            SDialogue d = dialogues.get(0);
            if(d!=null) {
                finalRes = true;
                // Returns true only when the first stored match exists and a conversation was
                // started with it.
                startConversation(d, activity, true, isBuyingSession);
            }
        }

        return finalRes;
    }

    public static boolean hasUnreadMessageFromSender(List<Message> messages, String senderId) {
        for (Message message : messages) {
            String id = message.getSenderId();
            // Same as hasMessageFromSender, but read messages are skipped.
            if (!message.isRead() && id != null && id.equals(senderId)) return true;
        }
        return false;
    }

    public static synchronized List<AccesorieObject> buildAccessoryList(List<String> accessoriesString) {
        List<AccesorieObject> accesories = new ArrayList<>();
        if(accessoriesString == null || accessoriesString.isEmpty()) return accesories;
        String hat = "0", eyes = "0", mouth = "0";
        for(int i=0; i<accessoriesString.size();i++) {
            String accessory = accessoriesString.get(i);
            if(accessory == null || accessory.equals("none") || accessory.length()<=1) {

            } else {
                // Quotes and any "x2"/"x3" text are removed before reading the key, e.g.
                // "\"h12x2\"" gives hat "12".
                accessory = accessory.replace("\"", "").replace("x2", "").replace("x3","");
                String key = accessory.substring(0, 1);
                // Keys other than h, e and c are ignored. A later entry for the same key
                // overwrites an earlier one.
                switch (key) {
                    case "h":
                        hat = accessory.substring(1);
                        break;
                    case "e":
                        eyes = accessory.substring(1);
                        break;
                    case "c":
                        mouth = accessory.substring(1);
                        break;
                }
            }
        }
        // A non-empty input always yields exactly three objects, in hat, eyes, mouth order, with
        // "0" for any slot not found. A null or empty input yields an empty list.
        accesories.add(new AccesorieObject(null, hat, "acc_hat"));
        accesories.add(new AccesorieObject(null, eyes, "acc_eyes"));
        accesories.add(new AccesorieObject(null, mouth, "acc_mouth"));
        return accesories;
    }

    public static void showPrivacyWarning(final Activity activity) {
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setIcon(R.mipmap.logo);
        alert.setTitle(activity.getString(R.string.WONT_SEE_MY_PHONE));
        // The [[[APP_NAME]]] placeholder in the string resource is filled in here.
        alert.setMessage(activity.getString(R.string.ANONIMITY_WARRANTY_TXT).replace("[[[APP_NAME]]]", "ChatApp"));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.SETTINGS_PRIVACY), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openWebView("https://chatapp.example/"+ KUtilsKt.getNormalizedLocale()+"/confidential", activity);
                dialog.cancel();
            }
        });
        alert.show();
    }

    static void setProgressDialog(ProgressDialog progressDialog) {
        Utils.progressDialog = progressDialog;
    }

    public static Bitmap decodeSampledBitmap(Context context, Uri filePath) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inDither = false;
        options.inJustDecodeBounds = true;
        // Bounds-only pass: with inJustDecodeBounds set, nothing is allocated and only outWidth
        // and outHeight are filled in.
        InputStream boundsStream = context.getContentResolver().openInputStream(filePath);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            IOUtils.closeQuietly(boundsStream);
        }

        // Must be cleared before the real decode, or it would return null again.
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        int maxDim = width > height ? width : height;
        // maxImageSize is the divisor below, so it must stay positive; it is read on every call,
        // so changing it affects later decodes only.
        if (maxDim > Utils.maxImageSize) {
            // Integer division gives the factor, e.g. 2400 / 800 = 3. BitmapFactory rounds
            // inSampleSize down to a power of two, so 3 acts as 2 and a 2400 px side comes out
            // near 1200 px, above maxImageSize. Sides up to 800 keep factor 1.
            sampleSize = maxDim / Utils.maxImageSize;
        }
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        // A second stream is opened because the first pass has already consumed the first one.
        InputStream is = context.getContentResolver().openInputStream(filePath);
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return bitmap;
    }

    public static void hideKeyboard(Activity activity) {
        try {
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                if (view != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<String> extractAccessoryCodes(List<String> slots) {
        List<String> out = new ArrayList<>();
        // Inverse of buildAccessoryList's naming. "acc_hat_5" becomes "h5", and slots that are
        // absent stay at code 0. The result always has three entries in hat, eyes, mouth order.
        String hat = "h0", eyes = "e0", mouth = "c0";
        for(String accesory : slots) {
            if(accesory == null) continue;
            if(accesory.startsWith("acc_hat")) {
                hat = accesory.replace("acc_hat_", "h");
            } else if(accesory.startsWith("acc_eyes")) {
                eyes = accesory.replace("acc_eyes_", "e");
            } else if(accesory.startsWith("acc_mouth")) {
                mouth = accesory.replace("acc_mouth_", "c");
            }
        }
        out.add(hat);
        out.add(eyes);
        out.add(mouth);
        return out;
    }

    public static void showTextInputDialog(final String title, final Activity activity, final CustomCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.logo);
        if(title!=null) builder.setMessage(title);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.edittext_dialog, (ViewGroup) activity.findViewById(R.id.edittextdialog_root));
        final EditText input = (EditText) layout.findViewById(R.id.textfield);
        builder.setView(layout);
        builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = input.getText().toString();
                // Empty input is reported as onSuccess(""), exactly like Cancel, so callers can't
                // tell the two apart. The callback must be non-null.
                if(!text.isEmpty()) callback.onProgress(text);
                else callback.onSuccess("");
                dialogInterface.cancel();
            }
        });

        builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                callback.onSuccess("");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Focus is requested after show(), once the view is attached.
        input.requestFocus();
    }

    static void setLastRequestTime(long time) {
        Utils.lastRequestTime = time;
    }

    public static void fetchUserProfile(final String userId, final Activity activity, final CustomCallback callback, final boolean forceRefresh) {
        if(userId == null) return;

        Map<String, String> data = new HashMap<>();
        data.put("userId", userId);
        data.put("v", String.valueOf(getAppVersionCode(activity)));
        data.put("androidFlavor", getAppName());

        // With no current user set, nothing is fetched and the callback is never called.
        if(currentUser!=null) {
            final String my_id = currentUser.getObjectId();

            // Empty or "none" ids show an error instead of calling the server, and the callback is
            // not invoked.
            if (!userId.isEmpty() && !userId.equals("none")) {
                if (my_id != null && my_id.equals(userId)) {
                    loadCurrentUser(activity, new CustomCallback() {
                        @Override
                        public void onProgress(Object object2) {
                            if (object2 instanceof ParseUser) {
                                final SProfile profile = profileFromUser((ParseUser) object2);
                                // forceRefresh zeroes karma both on the callback's copy and on the
                                // copy saved locally.
                                if(forceRefresh) profile.setKarma(0);
                                if(getCurrentUser()!=null) DBHelper.getInstance(activity).saveProfileAsync(profile, getCurrentUser().getObjectId());
                                if(callback!=null) callback.onProgress(profile);
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            if (result instanceof ParseUser) onProgress(result);
                            else if (callback != null) callback.onSuccess("");
                        }
                    });
                } else {
                    ParseCloud.callFunctionInBackground("getUserData", data, new FunctionCallback<Map>() {
                        public void done(Map data, ParseException e) {
                            if (e == null) {
                                final SProfile profile = parseProfile(data);
                                profile.setUserId(userId);
                                if(forceRefresh) profile.setKarma(0);
                                // The local save runs off the callback thread, so it may finish
                                // after the callback below has already received the profile.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //save locally
                                        if(getCurrentUser()!=null) DBHelper.getInstance(activity).saveProfileAsync(profile, getCurrentUser().getObjectId());
                                    }
                                }).start();

                                if (callback != null)
                                    callback.onProgress(profile);
                            } else {
                                // On a server error the callback gets onSuccess(""), the same
                                // signal the own-profile path gives through loadCurrentUser.
                                handleParseError(e, activity);
                                if (callback != null) {
                                    callback.onSuccess("");
                                }
                            }
                        }
                    });
                }
            } else {
                showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                Log.i("AC_ERROR", "userId is incorrect");
            }
        }
    }

    private static List<Message> filterPhotoMessages(List<Message> messages, String myId) {
        List<Message> output = new ArrayList<>();
        try {
            for (Message item : messages) {
                String senderId = item.getSenderId();
                // Photo messages are kept only when they were sent by myId; all other messages are
                // kept. Any exception, such as a null text, ends the loop and returns the messages
                // collected so far.
                boolean isPhoto = item.getText().equals("[photo]");
                boolean my = senderId != null && senderId.equals(myId);

                if (isPhoto) {
                    if (my) output.add(item);
                } else {
                    output.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    public static String encodeText(String text) {
        StringBuilder out = new StringBuilder();
        // Null or empty text gives "". Otherwise each char is mapped on its own, so the output has
        // one piece per input char.
        if(text!= null && !text.isEmpty()) for(int x=0;x<text.length();x++) out.append(letterToFlagEmoji(text.charAt(x)));
        return out.toString();
    }

    public static List<AccesorieObject> applyAccessoryColors(List accessories, int[] colors) {
        int count = accessories.size();
        int count2 = colors.length;
        // Colour index 0 goes to the hat, 1 to the eyes and 2 to the mouth. Slots whose index is
        // past the end of colors keep their order. With an empty array nothing is assigned, but
        // the list is still sorted.
        if(count2> 0) {
            for (int i = 0; i < count; i++) {
                AccesorieObject a = (AccesorieObject) accessories.get(i);
                String slot = a.getSlot();
                if(slot== null) continue;
                // Only exact slot names become a single letter that a case matches; anything else
                // falls through and keeps its current order.
                slot = slot.replace("acc_hat", "h").replace("acc_eyes", "e").replace("acc_mouth", "c");
                switch (slot) {
                    case "h":
                        a.setOrder(colors[0]);
                        break;
                    case "e":
                        if(colors.length>1) a.setOrder(colors[1]);
                        break;
                    case "c":
                        if(colors.length>2) a.setOrder(colors[2]);
                        break;
                }
            }
        }

        //bubble sort
        for(int i = 0; i < count; i++) {
            for(int j=1; j < count - i; j++) {
                AccesorieObject a = (AccesorieObject) accessories.get(j - 1);
                AccesorieObject b = (AccesorieObject) accessories.get(j);
                if(a.getOrder() > b.getOrder()) {
                    //swap elements
                    accessories.set(j-1, b);
                    accessories.set(j, a);
                }
            }
        }

        return accessories;
    }

    static void setLastPushTime(long time) {
        Utils.lastPushTime = time;
    }

    public static void fetchProfile(final String userId, final Activity activity, final CustomCallback callback) {
        final DBHelper dbHelper = DBHelper.getInstance(activity);
        SProfile p = dbHelper.getProfile(userId);
        // A cached profile is used unless its display name is "Anonymous", which forces a server
        // fetch. The callback must be non-null on every path.
        if(p!=null && !p.getDisplayName().equals("Anonymous")) {
            callback.onProgress(p);
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("userId", userId);
            ParseCloud.callFunctionInBackground("getUserData", data, new FunctionCallback<Map>() {
                public void done(Map data, ParseException e) {
                    if (e == null) {
                        SProfile profile = parseProfile(data);
                        // Saved with an empty owner id, unlike fetchUserProfile, which passes the
                        // current user's id.
                        dbHelper.saveProfileAsync(profile, "");
                        callback.onProgress(profile);
                    } else {
                        // Failure is reported as onSuccess(null) rather than the "" other fetch
                        // methods use.
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }

    private static void broadcastRefresh() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getProgressDialog() != null) {
                        getProgressDialog().cancel();
                        getProgressDialog().dismiss();
                    }
                    // Clearing the field lets the next showProgressDialog build a fresh dialog.
                    setProgressDialog(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static List<AccesorieObject> parseAccessoryString(String accessoryRaw) {
        List<AccesorieObject> out = null;
        // Null input gives null. Any other input gives a list, which may be empty.
        if(accessoryRaw == null) return out;
        // Strips quotes and brackets and splits on commas, e.g. ["h3","e2"] gives acc_hat "3" and
        // acc_eyes "2". Entries are not trimmed.
        String[] arr = accessoryRaw.replace("\"", "").replace("[", "").replace("]", "").split(",");
        out = new ArrayList<>();
        if(arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == null || arr[i].equals("none") || arr[i].length()<=1) continue;
                //acc_hat acc_eyes acc_mouth
                String accesoryStripped = arr[i].replace("\"", "");
                String key = accesoryStripped.substring(0, 1);
                String value = accesoryStripped.substring(1, accesoryStripped.length());

                switch (key) {
                    case "h":
                        key = "acc_hat";
                        break;
                    case "e":
                        key = "acc_eyes";
                        break;
                    case "c":
                        key = "acc_mouth";
                        break;
                }

                AccesorieObject am = new AccesorieObject(null, value, key);
                out.add(am);
            }
        }

        return out;
    }

    public static List<SDialogue> sortDialogues(List<SDialogue> dialogues, String myId) {
        List<SDialogue> output = new ArrayList<>();

        //step 1.1 normal
        List<SDialogue> normal = new ArrayList<>();

        //step 1.2 unanswered
        List<SDialogue> unanswered = new ArrayList<>();

        for(SDialogue d : dialogues) {
            //step 1 search for unanswered my dialogues
            boolean mine = d.getGuestId()!= null && d.getGuestId().equals(myId) && d.getSpFounder() == 1;
            if(d.getFounderId()!= null && d.getFounderId().equals(myId) && d.getSpGuest()==1) mine = true;

            // spFounder 1 with spGuest 1 counts as mine whatever the ids are, so the two checks above
            // add nothing for such dialogues.
            if(d.getSpFounder() == 1 && d.getSpGuest() == 1) mine = true;

            // Only dialogues that are mine and are unread move to the front. Both groups keep
            // their input order, and every input dialogue appears exactly once in the output.
            if(d.getIsRead() == 0 && mine) {
                unanswered.add(d);
            } else {
                normal.add(d);
            }
        }

        output.addAll(unanswered);
        output.addAll(normal);

        return output;
    }

    static void setLastSyncTime(long time) {
        Utils.lastSyncTime = time;
    }
    public static List dialogueList;
    public static Uri imageUri;
    public static boolean isActive;
    private static String cachedText;
    private static long lastCheckTime;
    private static long lastRefreshTime;
    public static int counter;
    public static boolean shouldSync = false;
    public static int pageNumber = 1;

    /**
     * Returns a human-readable language name for the given language code.
     */
    public static String getLanguageName(String languageCode) {
        // Matching is case-insensitive; an unknown code is returned unchanged in its original
        // case. The code must not be null.
        String code = languageCode.toLowerCase();
        switch (code) {
            case "en":              languageCode = "English"; break;
            case "ru":              languageCode = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"; break;
            case "zh":              languageCode = "\u50b3\u7d71\u7684\u4e2d\u570b\u4eba"; break;
            case "zh_cn": case "zh-hans": languageCode = "\u7b80\u4f53\u4e2d\u6587"; break;
            case "fr":              languageCode = "Fran\u00e7ais"; break;
            // "zh" and "zh-hant" map to the same name.
            case "zh-hant":         languageCode = "\u50b3\u7d71\u7684\u4e2d\u570b\u4eba"; break;
            case "it":              languageCode = "Italiano"; break;
            case "de":              languageCode = "Deutsch"; break;
            case "es":              languageCode = "Espa\u00f1ol"; break;
            case "fi":              languageCode = "Suomi"; break;
            case "el":              languageCode = "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac"; break;
            case "cs":              languageCode = "\u010ce\u0161tina"; break;
            case "uk":              languageCode = "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430"; break;
            case "sk":              languageCode = "Sloven\u010dina"; break;
            case "sv":              languageCode = "Svenska"; break;
            case "ar":              languageCode = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"; break;
            case "ca":              languageCode = "Catal\u00e0"; break;
            case "da":              languageCode = "Dansk"; break;
            case "pt":              languageCode = "Portugu\u00eas"; break;
            case "nl":              languageCode = "Nederlands"; break;
            case "tr":              languageCode = "T\u00fcrk\u00e7e"; break;
            case "pl":              languageCode = "Polski"; break;
            case "ms":              languageCode = "Bahasa Melayu"; break;
            case "nb":              languageCode = "Norsk bokm\u00e5l"; break;
            case "ro":              languageCode = "Rom\u00e2n\u0103"; break;
            case "id":              languageCode = "Bahasa Indonesia"; break;
            case "th":              languageCode = "\u0e44\u0e17\u0e22"; break;
            case "hr":              languageCode = "Hrvatski"; break;
            case "ja":              languageCode = "\u65e5\u672c\u8a9e"; break;
            case "hu":              languageCode = "Magyar"; break;
            case "vi":              languageCode = "Ti\u1ebfng Vi\u1ec7t"; break;
            case "ko":              languageCode = "\ud55c\uad6d\uc5b4"; break;
            case "lv":              languageCode = "Latvie\u0161u"; break;
            case "he":              languageCode = "\u05e2\u05d1\u05e8\u05d9\u05ea"; break;
        }
        return languageCode;
    }

    public static List filterUniqueDialogues(List dialogues, String userId) {
        List filtered = new ArrayList<>();
        // dialogueList is rebuilt on every call and ends up holding the partner ids seen in
        // deduplicated dialogues. Null or empty input returns an empty list.
        dialogueList = new ArrayList<>();
        if (dialogues != null && !dialogues.isEmpty()) {
            Iterator it = dialogues.iterator();
            while (it.hasNext()) {
                SDialogue dialogue = (SDialogue) it.next();
                int postCount = dialogue.getPrivate();
                String posterId = dialogue.getFounderId();
                String likerId = dialogue.getGuestId();
                String comment = dialogue.getLastMessage();
                // Only private dialogues the user created whose last message carries the marker
                // are deduplicated: the first per partner id is kept, later ones dropped. All
                // others pass through.
                if (postCount == 1 && posterId != null) {
                    if (!posterId.equals(userId)) {
                        likerId = posterId;
                    }
                    if (!posterId.equals(userId) || comment == null || !comment.contains("\u00b1>")) {
                        filtered.add(dialogue);
                    } else if (!dialogueList.contains(likerId)) {
                        dialogueList.add(likerId);
                        filtered.add(dialogue);
                    } else {
                        dialogue.getLastMessage();
                    }
                } else {
                    filtered.add(dialogue);
                }
            }
        }
        return filtered;
    }

    public static List filterHiddenDialogues(List dialogues, String userId, Activity activity) {
        DBHelper dbHelper = DBHelper.getInstance(activity);
        List blockedIds = dbHelper.getBlockedIds(userId);
        List<SDialogue> filtered = dialogues;
        try {
            List filtered2 = new ArrayList();
            for (SDialogue dialogue : filtered) {
                if (!blockedIds.contains(dialogue.getDialogueId())) {
                    filtered2.add(dialogue);
                }
            }
            return filtered2;
        } catch (Exception e) {
            e.printStackTrace();
            return filtered;
        }
    }

    public static List filterDialoguesByAge(List list, ParseUser user) {
        boolean unverifiedPass;
        boolean tooYoungForUnverifiedAdult;
        boolean visible;
        ArrayList arrayList = new ArrayList();
        // With no user the input list itself is returned, not a copy.
        if (user == null) {
            return list;
        }
        int userAge = user.getInt("age");
        Iterator<SDialogue> iterator = list.iterator();
        while (iterator.hasNext()) {
            SDialogue dialogue = iterator.next();
            boolean defaultVisible = true;
            if (dialogue.getPrivate() == 1) {
                unverifiedPass = true;
            } else {
                unverifiedPass = false;
            }
            boolean hiddenPass = false;
            if (dialogue.getFavourite() == 1) {
                hiddenPass = true;
            }
            // Private or favourite dialogues are always shown. Otherwise users aged 18 or over see
            // all, and younger users see only porn-free dialogues whose title lacks "18+".
            if (unverifiedPass || hiddenPass) {
                tooYoungForUnverifiedAdult = false;
            } else {
                String title = dialogue.getGuestName();
                if (userAge < 18) {
                    boolean hasAgeGate = title.contains("18+");
                    if (dialogue.isPornFree()) {
                        tooYoungForUnverifiedAdult = !hasAgeGate;
                    } else {
                        tooYoungForUnverifiedAdult = false;
                    }
                } else {
                    tooYoungForUnverifiedAdult = defaultVisible;
                }
            }
            if (unverifiedPass || hiddenPass || tooYoungForUnverifiedAdult) {
                visible = true;
            } else {
                visible = false;
            }
            if (visible) {
                arrayList.add(dialogue);
            }
        }
        return arrayList;
    }

    public static List filterVisibleMessages(List list, String opponentId) {
        boolean notHidden;
        String myId;
        boolean toMe;
        ArrayList arrayList = new ArrayList();
        Message lastMessage = null;
        try {
            Iterator<Message> iterator = list.iterator();
            while (iterator.hasNext()) {
                lastMessage = iterator.next();
                if (lastMessage.isHidden()) {
                    notHidden = false;
                } else {
                    notHidden = true;
                }
                String fromId = lastMessage.getSenderId();
                String text = lastMessage.getText();
                // With no opponent id the current user's id is used; opponentId is then
                // overwritten with myId at the end of each pass, so this is resolved once.
                if (opponentId == null) {
                    ParseUser parseUser = currentUser;
                    if (parseUser == null) {
                        myId = opponentId;
                    } else {
                        myId = parseUser.getObjectId();
                    }
                } else {
                    myId = opponentId;
                }
                // A message is kept if not hidden, if sent by myId, by either of the two listed
                // ids, or if its text contains "APPEAL".
                toMe = notHidden;
                if (fromId != null && myId != null && fromId.equals(myId)) {
                    toMe = true;
                }
                if (fromId != null && fromId.equals("ZY1Nl9w6MP")) {
                    toMe = true;
                }
                if (fromId != null && fromId.equals("r9xVQxTrYF")) {
                    toMe = true;
                }
                if (text.contains("APPEAL")) {
                    toMe = true;
                }
                if (toMe) {
                    arrayList.add(lastMessage);
                }
                opponentId = myId;
            }
            // A non-empty input never yields an empty result: the last message is kept with its
            // text masked as "*****".
            if (arrayList.isEmpty() && lastMessage != null) {
                lastMessage.setText("*****");
                arrayList.add(lastMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public static List sortMessagesByDate(List messages) {
        List<Message> messages2 = new ArrayList<>(messages);
        int messageCount = messages2.size();

        // Pairwise exchange, O(n^2) in the number of messages. Any comparison involving a null
        // date is skipped. The input list is copied, never reordered.
        for (int i = 0; i < messageCount; i++) {
            for (int j = i + 1; j < messageCount; j++) {
                Long firstDate = messages2.get(i).getCreatedAt() != null
                        ? messages2.get(i).getCreatedAt().getTime() : null;
                Long secondDate = messages2.get(j).getCreatedAt() != null
                        ? messages2.get(j).getCreatedAt().getTime() : null;
                if (firstDate != null && secondDate != null && firstDate > secondDate) {
                    Message temp = messages2.get(i);
                    messages2.set(i, messages2.get(j));
                    messages2.set(j, temp);
                }
            }
        }
        return messages2;
    }

    /**
     * Drops repeated service messages arriving within 3 seconds, and merges a server copy
     * of a message into the pending local copy (the one with a dummy id) sent by the same
     * sender with the same text within 25 seconds.
     */
    public static List removeDuplicateMessages(List list) {
        List result = new ArrayList<>();
        long lastServiceTime = 0L;
        String lastText = "";
        long lastPendingTime = 0L;
        String lastSenderId = "";
        int lastPendingIndex = 0;
        for (int index = 0; index < list.size(); index++) {
            Message message = (Message) list.get(index);
            boolean serviceMessage = message.isServiceMessage();
            long time = message.getCreatedAt().getTime();
            String senderId = message.getSenderId();
            String text = message.getText();
            boolean keep = true;
            // Service messages and those from this sender id are kept only if more than 3 seconds
            // after the last kept one; lastServiceTime starts at 0, so the first is always kept.
            if ((senderId != null && senderId.equals("sDQnEsu6TC")) || serviceMessage) {
                if (time - lastServiceTime > 3000L) {
                    result.add(message);
                    lastServiceTime = time;
                }
            } else {
                // A server copy (no dummy id) with the pending message's text and sender within 25
                // seconds either way gives its id to the pending entry and is dropped. The pending
                // record is not cleared, so further matching copies within the window are dropped
                // too.
                if (message.getDummyId() == null && text.equals(lastText) && lastSenderId.equals(senderId)) {
                    long difference = time - lastPendingTime;
                    if (difference > -25000L && difference < 25000L) {
                        ((Message) list.get(lastPendingIndex)).setMessageId(message.getMessageId());
                        ((Message) list.get(lastPendingIndex)).setDummyId(null);
                        keep = false;
                    }
                }
                // lastPendingIndex indexes the input list, not the result, which is why the merge
                // reads list.get above.
                if (message.getDummyId() != null) {
                    lastText = text;
                    lastPendingIndex = index;
                    lastPendingTime = time;
                    lastSenderId = senderId;
                }
                if (keep) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    public static void loadCurrentUser(UserCallback callback) {
        Activity activity;
        // The callback must be an Activity or a Fragment attached to one; otherwise this returns
        // without ever calling it.
        if (callback instanceof Activity) {
            activity = (Activity) callback;
        } else {
            activity = null;
        }
        if (callback instanceof Fragment) {
            activity = ((Fragment) callback).getActivity();
        }
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        if (Utils.currentUser == null) {
            Utils.currentUser = fetchCurrentUser();
        }
        PrefsRepository repository = PrefsRepository.getInstance();
        ParseUser user = Utils.currentUser;
        // With no cached user, a background login is attempted only when "remember" is set and
        // both stored credentials are non-empty; if not, the callback is never called.
        if (user == null) {
            boolean remembered = repository.isRemembered();
            String username = repository.getUsername();
            String password = repository.getPassword();
            if (remembered && !username.isEmpty() && !password.isEmpty()) {
                Activity loginActivity = activity;
                // The stored username is lowercased before login.
                ParseUser.logInInBackground(username.toLowerCase(), password, new LogInCallback() {
                    @Override
                    public void done(ParseUser loggedInUser, ParseException e) {
                        if (e == null) {
                            // Store first, then refresh the cached user, so notifyUserLoaded receives
                            // the stored user.
                            Utils.setCurrentUser(loggedInUser, loginActivity);
                            Utils.setCurrentUser(Utils.fetchCurrentUser());
                            Utils.initAfterLogin(loginActivity);
                            Utils.notifyUserLoaded(callback, Utils.getCachedUser());
                            if (Utils.shouldSync) {
                                // The application context is used here so the database helper does
                                // not hold the activity.
                                DBHelper.getInstance(context).syncDialogues(loginActivity);
                            }
                        } else {
                            Utils.handleParseError(e, loginActivity);
                        }
                    }
                });
            }
        } else {
            notifyUserLoaded(callback, user);
            repository.setAvatar(Utils.currentUser.getInt("avatar"));
        }
    }

    public static void fetchMessages(String dialogueId, String userId, Activity activity, boolean isDeletion, boolean forceRefresh) {
        fetchMessagesWithOffset(dialogueId, userId, activity, isDeletion, forceRefresh, 0);
    }

    public static void fetchMessagesWithOffset(String dialogueId, String userId, Activity activity, boolean isDeletion, boolean forceRefresh, int offset) {
        DBHelper dbHelper = DBHelper.getInstance(activity);
        // The banner is shown on the calling thread before the fetch starts on a new thread.
        showProgress(activity);
        new Thread(new FetchMessagesTask(dbHelper, dialogueId, activity, userId, isDeletion, offset, forceRefresh)).start();
    }

    public static void sendConversationUpdate(String dialogueId, Context context, boolean recreate) {
        Intent intent = new Intent("chat.anti.CONV_UPDATE");
        intent.putExtra("dialogueId", dialogueId);
        intent.putExtra("forceRecreate", recreate);
        // From API 34 on, the intent is limited to one package, making it an explicit broadcast
        // rather than an implicit one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Maps an uppercase letter to its Unicode regional indicator symbol; two of them side by side
     * render as a flag. Lowercase and other characters give an empty string.
     */
    private static String letterToFlagEmoji(char c) {
        switch (c) {
            case 'A': return "\uD83C\uDDE6";
            case 'B': return "\uD83C\uDDE7";
            case 'C': return "\uD83C\uDDE8";
            case 'D': return "\uD83C\uDDE9";
            case 'E': return "\uD83C\uDDEA";
            case 'F': return "\uD83C\uDDEB";
            case 'G': return "\uD83C\uDDEC";
            case 'H': return "\uD83C\uDDED";
            case 'I': return "\uD83C\uDDEE";
            case 'J': return "\uD83C\uDDEF";
            case 'K': return "\uD83C\uDDF0";
            case 'L': return "\uD83C\uDDF1";
            case 'M': return "\uD83C\uDDF2";
            case 'N': return "\uD83C\uDDF3";
            case 'O': return "\uD83C\uDDF4";
            case 'P': return "\uD83C\uDDF5";
            case 'Q': return "\uD83C\uDDF6";
            case 'R': return "\uD83C\uDDF7";
            case 'S': return "\uD83C\uDDF8";
            case 'T': return "\uD83C\uDDF9";
            case 'U': return "\uD83C\uDDFA";
            case 'V': return "\uD83C\uDDFB";
            case 'W': return "\uD83C\uDDFC";
            case 'X': return "\uD83C\uDDFD";
            case 'Y': return "\uD83C\uDDFE";
            case 'Z': return "\uD83C\uDDFF";
            default: return "";
        }
    }

    /**
     * Converts a user's object id into a numeric string.
     *
     * @param id - Object ID of user
     * @return converted ID string
     */
    private static String encodeUserId(String id) {
        // An id for which hasNoFormatting reports true is returned as it is, before any other rule
        // applies.
        if (hasNoFormatting(id)) {
            return id;
        }
        if (id.equals("sDQnEsu6TC")) {
            return "70000000000";
        }
        // Only the last 8 characters count, so ids that share their final 8 characters give the
        // same result.
        if (id.length() >= 8) {
            id = id.substring(id.length() - 8);
        }
        id = id.toLowerCase();

        int n = id.length();

        // Alphabet whose index gives each character's value
        String pattern = "0123456789abcdefghijklmnopqrstuvxywz";

        /* Stores the integer value
        of the string*/
        int out = 100000000;
        int v = 0;

        // Each character adds its alphabet index times a power of ten set by its position. For
        // "abc": 100000000 + 10*100 + 11*10 + 12*1 = 100001122. A character not in the alphabet
        // has index -1 and lowers the sum. With at most 8 characters and indices up to 35 the
        // total stays under about 489 million, inside int range.
        for (int i = 0; i < n; i++) {
            // Find the current character
            char ch = id.charAt(i);

            // Finding the index of ch
            int index = pattern.indexOf(ch);

            // Calculate out + (index * 10^(n - v - 1))
            out += index * (int) Math.pow(10.0, n - v - 1);
            v++;
        }

        return String.valueOf(out);
    }

    private static void updateDialogueStatus(final String eventId, final String posterId, final int unreadCount, final Context context) {
        // Runs on a new thread. Only the first matching dialogue is touched, and an unread count
        // is set only while that side's count is still zero.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DBHelper helper = DBHelper.getInstance(context);
                List<SDialogue> dialogues = helper.getDialoguesById(posterId, eventId);
                if (dialogues != null && !dialogues.isEmpty()) {
                    SDialogue dialogue = dialogues.get(0);
                    String hostId = dialogue.getFounderId();
                    String memberId = dialogue.getGuestId();
                    if (eventId.equals(hostId)) {
                        if (dialogue.getCreatorUnread() == 0) {
                            dialogue.setCreatorUnread(unreadCount);
                            helper.saveDialogue(dialogue, eventId);
                        }
                    } else if (eventId.equals(memberId) && dialogue.getPartnerUnread() == 0) {
                        dialogue.setPartnerUnread(unreadCount);
                        helper.saveDialogue(dialogue, eventId);
                    }
                }
            }
        }).start();
    }

    public static void sendBanScreenBroadcast(Activity activity) {
        Intent intent = new Intent("chat.anti.BAN_SCREEN");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        activity.sendBroadcast(intent);
    }

    public static void sendDialogueUpdate(Context context) {
        Intent intent = new Intent("chat.anti.DIAL_UPDATE");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    public static SProfile parseProfile(Map mapTransform) {
        String Ob;
        SProfile sProfile = new SProfile();
        // Absent keys leave SProfile defaults. The first value that fails to parse, or is null,
        // stops parsing; the fields read so far are kept and the partial profile is returned.
        try {
            if (mapTransform.containsKey("profileName")) sProfile.setDisplayName(mapTransform.get("profileName").toString());
            if (mapTransform.containsKey("age")) sProfile.setAge(Integer.parseInt(mapTransform.get("age").toString()));
            if (mapTransform.containsKey("avatar")) sProfile.setAvatar(Integer.parseInt(mapTransform.get("avatar").toString()));
            if (mapTransform.containsKey("karma")) sProfile.setKarma(Integer.parseInt(mapTransform.get("karma").toString()));
            if (mapTransform.containsKey("isAdmin")) {
                // Boolean flags become 1 only for the exact text "true", else 0.
                Ob = "0";
                if (mapTransform.get("isAdmin").toString().equals("true")) Ob = "1";
                sProfile.setAdmin(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("female")) sProfile.setFemale(mapTransform.get("female").toString().equals("true"));
            if (mapTransform.containsKey("teddies")) sProfile.setTeddies(Integer.parseInt(mapTransform.get("teddies").toString()));
            if (mapTransform.containsKey("diamonds")) sProfile.setDiamonds(Integer.parseInt(mapTransform.get("diamonds").toString()));
            if (mapTransform.containsKey("roses")) sProfile.setRoses(Integer.parseInt(mapTransform.get("roses").toString()));
            if (mapTransform.containsKey("hearts")) sProfile.setHearts(Integer.parseInt(mapTransform.get("hearts").toString()));
            if (mapTransform.containsKey("blessed")) {
                Ob = "0";
                if (mapTransform.get("blessed").toString().equals("true")) Ob = "1";
                sProfile.setBlessed(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("likesFemale")) {
                Ob = "0";
                if (mapTransform.get("likesFemale").toString().equals("true")) Ob = "1";
                sProfile.setLikesFemale(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("likesMale")) {
                Ob = "0";
                if (mapTransform.get("likesMale").toString().equals("true")) Ob = "1";
                sProfile.setLikesMale(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("isVIP")) {
                Ob = "0";
                if (mapTransform.get("isVIP").toString().equals("true")) Ob = "1";
                sProfile.setVip(Integer.parseInt(Ob));
            }
            if (mapTransform.containsKey("accessories")) sProfile.setAccessories((List) mapTransform.get("accessories"));
            if (mapTransform.containsKey("objectId")) sProfile.setUserId(mapTransform.get("objectId").toString());
            if (mapTransform.containsKey("username")) sProfile.setUsername(mapTransform.get("username").toString());
            if (mapTransform.containsKey("position")) sProfile.setPosition(mapTransform.get("position").toString());
            if (mapTransform.containsKey("priority")) sProfile.setPriority(Integer.parseInt(mapTransform.get("priority").toString()));
            if (mapTransform.containsKey("activity")) sProfile.setActivity(Integer.parseInt(mapTransform.get("activity").toString()));
            if (mapTransform.containsKey("minKarma")) sProfile.setMinKarma(Integer.parseInt(mapTransform.get("minKarma").toString()));
            if (mapTransform.containsKey("showOnline")) sProfile.setShowOnline(mapTransform.get("showOnline").toString().equals("true"));
            if (mapTransform.containsKey("aboutMe")) sProfile.setAboutMe(mapTransform.get("aboutMe").toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sProfile;
    }

    public static void refreshUi(Activity activity) {
        // With an activity the refresh runs on its UI thread; without one the broadcast is sent on
        // the calling thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAll();
                }
            });
        } else {
            broadcastRefresh();
        }
    }

    static void setLastPollTime(long pollTime) {
        lastPollTime = pollTime;
    }

    static void setLastAlertTime(long alertTime) {
        lastAlertTime = alertTime;
    }

    static void refreshAll() {
        broadcastRefresh();
    }

    static void notifyUser(Activity activity, String forceLsq) {
        calculateSubscriptionPrice(activity, forceLsq);
    }

    private static List filterBlockedMessages(List list, List blockedIds) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                Message message = (Message) it.next();
                String senderId = message.getSenderId();
                String status = message.getText();
                boolean isBlocked = false;
                if (blockedIds.contains(senderId)) {
                    isBlocked = true;
                }
                boolean isDeletedPlaceholder = false;
                // The masked "*****" placeholder from filterVisibleMessages is kept even when its
                // sender is blocked.
                if (status.equals("*****")) {
                    isDeletedPlaceholder = true;
                }
                if (!isBlocked || isDeletedPlaceholder) {
                    arrayList.add(message);
                }
            } else {
                return arrayList;
            }
        }
    }

    public static void startParserTask(List messages, String dialogueId, boolean isUpdate, Activity activity, List firstIds, List likedIds, List dislikedIds) {
        POtoSMParser parser = new POtoSMParser(messages, dialogueId, isUpdate, activity, firstIds);
        // Liked and disliked id lists are optional; null leaves the parser's own values in place.
        if (likedIds != null) {
            parser.setLikedIds(likedIds);
        }
        if (dislikedIds != null) {
            parser.setSavedIds(dislikedIds);
        }
        parser.execute();
    }

    /**
     * Transform Parse Object into Message object
     *
     * @param messageObject - data provider
     * @return transformed Message instance
     */
    public static Message parseMessage(ParseObject messageObject, Activity activity) {
        String filterOwnerId = messageObject.getString("receiver");
        String senderId = messageObject.getString("senderId");
        String messageText = messageObject.getString("message");
        String eventId = messageObject.getString("dialogue");
        Date messageDate = messageObject.getCreatedAt();
        ParseFile photoFile = messageObject.getParseFile("photo");
        String messageId = messageObject.getObjectId();
        int senderStatus = messageObject.getInt("avatar");
        boolean isSpotlight = messageObject.getBoolean("blessed");
        String dummyId = null;

        // A message carrying a dummy id may have no server creation time yet, so its own
        // "createdAt" field is used instead.
        if (messageObject.has("dummyId")) {
            dummyId = messageObject.getString("dummyId");
            if (messageDate == null) {
                messageDate = messageObject.getDate("createdAt");
            }
        }
        byte[] photoData = null;
        // getData blocks until the file is fetched, so this method must not run on the main
        // thread. If the fetch fails, the message is built without photo data.
        if (photoFile != null) {
            try {
                photoData = photoFile.getData();
            } catch (ParseException parseException) {
                parseException.printStackTrace();
                handleParseError(parseException, activity);
            }
        }

        // The sender id is set separately below; the second constructor argument is left null.
        final Message newMessage = new Message(filterOwnerId, null, messageText, eventId, messageDate, photoData, messageId);
        if (null != dummyId) {
            newMessage.setDummyId(dummyId);
        }
        newMessage.setBlessed(isSpotlight ? 1 : 0);
        newMessage.setAvatar(senderStatus);
        newMessage.setSenderId(senderId);
        newMessage.setAccessories(messageObject.getList("accessories"));
        return newMessage;
    }

    static List mergeLists(List existingMessages, List parsedMessages) {
        return mergeMessageFields(existingMessages, parsedMessages);
    }

    public static void requestStoragePermission(Activity activity) {
        // Only write access is checked, but both permissions are requested. The request code is
        // 4823, which is what the permission result callback receives.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 5 * 1000 - 177);
        }
    }
    public static boolean active;

    /**
     * Turns a pushed JSON payload into a Message. An "android" mask notice returns null, and so
     * does a payload with neither a receiver nor a gift field. A missing receiver, message,
     * dialogue, createdAt, blessed, senderId or objectId also yields null. A failure after the
     * Message is created returns it partly filled.
     */
    public static Message parseMessageFromJson(final JsonObject response, final Activity activity) {
        // handle android part
        if (response.has("android")) {
            try {
                // An "android" flag masks one stored message and never produces a Message. The
                // conversation update is sent only after the database change.
                if (response.get("android").getAsBoolean()) {
                    final String did = response.get("did").getAsString();
                    final String mid = response.get("mid").getAsString();

                    final DBHelper dbHelper = DBHelper.getInstance(activity);
                    List list = new ArrayList();
                    list.add(mid);
                    dbHelper.maskMessages(did, list);
                    sendConversationUpdate(did, activity, shouldRefresh());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        if (!response.has("receiver")) {
            // A gift payload without a receiver is shown as an in-app notification and also
            // returned as a system message.
            if (response.has("giftname") || response.has("gift")) {
                // display an in-app notification
                handleInAppNotification(response, activity, null);
                return buildGiftMessage(response);
            }
        } else {
            Message messageObject = null;
            try {
                String receiverId = response.get("receiver").getAsString();
                String senderId = "none";
                if (response.has("sender")) {
                    senderId = response.get("sender").getAsString();
                }
                String messageString = response.get("message").getAsString();
                String threadId = response.get("dialogue").getAsString();
                Date createdAt = new Date(response.get("createdAt").getAsLong());
                // A createdAt of 0 is treated as missing and replaced by the current time.
                if (createdAt.getTime() == 0L)
                    createdAt = new Date();

                int avatar = response.has("avatar") ? response.get("avatar").getAsInt() : 0;
                int blessed = response.get("blessed").getAsBoolean() ? 1 : 0;
                String senderObjectId = response.get("senderId").getAsString();
                // JsonElement.toString keeps the JSON quotes around a string. Every double quote
                // is removed, including any inside the name.
                String sendersName = response.has("sendersName") ? response.get("sendersName").toString().replace("\"","") : "Anonymous";
                int color = response.has("color") ? response.get("color").getAsInt() : 0;
                boolean s = response.has("s") ? response.get("s").getAsBoolean() : false;
                String objectId = response.get("objectId").getAsString();
                boolean highlighted = response.has("highlighted") ? response.get("highlighted").getAsBoolean() : false;
                boolean superMessage = response.has("super") ? response.get("super").getAsBoolean() : false;
                messageObject = new Message(receiverId, senderId, messageString, threadId, createdAt, null, objectId);
                messageObject.setAvatar(avatar);
                messageObject.setBlessed(blessed);
                messageObject.setSenderId(senderObjectId);
                messageObject.setColor(color);
                messageObject.setS(s);
                messageObject.setSenderName(sendersName);
                messageObject.setHighlighted(highlighted);
                messageObject.setSuperMessage(superMessage);
                if (response.has("mediaUrl")) {
                    messageObject.setMediaUrl(response.get("mediaUrl").getAsString());
                }
                // Only messages from these sender values are marked as system messages. Only they
                // keep the sender and receiver accessory arrays that the gift image is drawn from.
                if (senderId.equals("70000000000") || senderObjectId.equals("sDQnEsu6TC")) {
                    messageObject.setSystemMessage(true);
                    if (response.has("receiverAcc")) {
                        messageObject.setGiftReceiverAccessories(response.get("receiverAcc").getAsJsonArray().toString());
                    }
                    if (response.has("senderAcc")) {
                        messageObject.setGiftSenderAccessories(response.get("senderAcc").getAsJsonArray().toString());
                    }
                }
                List<String> accessories = new ArrayList<>();
                if (response.has("accessories")) {
                    JsonArray accessoryList = response.get("accessories").getAsJsonArray();
                    if (accessoryList != null && !accessoryList.isEmpty()) {
                        for (int i = 0; i < accessoryList.size(); i++) {
                            // Each accessory id has its quotes stripped the same way. The list is
                            // set only when non-empty, so an empty array leaves the accessories
                            // unset.
                            String accString = accessoryList.get(i).toString().replace("\"", "");
                            accessories.add(accString);
                        }
                        messageObject.setAccessories(accessories);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return messageObject;
        }

        return null;
    }

    private static Message buildGiftMessage(JsonObject response) {
        // Needs a gift name, a dialogue and a signed-in user; otherwise it returns null. The
        // message is addressed to currentUser. A missing receiverName, senderName, senderAva,
        // receiverAva, objectId or karma throws, and null is returned.
        if (response.has("giftname") && response.has("dialogue") && currentUser != null) {
            Message messageObject = null;
            try {
                String threadId = response.get("dialogue").getAsString();
                String giftName = response.get("giftname").getAsString();
                String receiver = response.get("receiverName").getAsString();
                String senderName = response.get("senderName").getAsString();
                int senderAvatar = response.get("senderAva").getAsInt();
                int receiverAvatar = response.get("receiverAva").getAsInt();
                String objectId = response.get("objectId").getAsString();
                Date createdAt;
                Date today = new Date();
                try {
                    JsonElement je = response.get("createdAt");
                    if (je instanceof JsonPrimitive) {
                        String primitive = ((JsonPrimitive) je).getAsString();
                        if (primitive != null) {
                            // Expects an ISO-8601 UTC string with milliseconds. Any other shape, a
                            // non-primitive value, or a parse error falls back to the current
                            // time.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            createdAt = format.parse(primitive);
                        } else {
                            createdAt = today;
                        }
                    } else {
                        createdAt = today;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    createdAt = today;
                }
                String giftEmoji = Utils.getGiftEmoji(giftName);
                int coins = response.get("karma").getAsInt();
                if (senderName == null) {
                    senderName = "Anonymous";
                }
                if (receiver == null) {
                    receiver = "Anonymous";
                }
                messageObject = new Message(currentUser.getObjectId(), "sDQnEsu6TC", senderName + " >> " + giftEmoji + " >> " + receiver + " (+\u20ad" + coins + ")<\n" + "[" + giftName + "]" + "[" + senderAvatar + "]" + "[" + receiverAvatar + "]", threadId, createdAt, null, objectId);
                messageObject.setAvatar(2002);
                messageObject.setSenderId("sDQnEsu6TC");
                messageObject.setSenderName(senderName);
                messageObject.setSystemMessage(true);
                if (response.has("receiverAcc")) {
                    messageObject.setGiftReceiverAccessories(response.get("receiverAcc").getAsJsonArray().toString());
                }
                if (response.has("senderAcc")) {
                    messageObject.setGiftSenderAccessories(response.get("senderAcc").getAsJsonArray().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return messageObject;
        }
        return null;
    }

    public static boolean hasWriteStoragePermission(Context context) {
        // From API 33 on, true is returned without checking any storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean containsAccessory(List<AccesorieObject> accessories, String accessory) {
        boolean shouldShow = false;
        for (AccesorieObject object : accessories) {
            String objectId = object.getId();
            // Accessories are compared in the form "type_id"; type "A" with id "7" gives "A_7".
            String andId = object.getType() + "_" + objectId;
            if (accessory.equals(andId))
                return true;
        }
        return shouldShow;
    }

    public static void updateDialoguesInBackground(final List<SDialogue> dialogues, final Activity activity, final String currentUserId) {
        if (dialogues == null || dialogues.isEmpty() || currentUserId == null) return;
        // Runs on a new thread for every call, and errors are only printed. The caller must not
        // change the dialogues list while the thread iterates it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(activity);
                    for (SDialogue dialogue : dialogues) {
                        // Only private 1 dialogues are repaired, and only on the side that belongs to
                        // the current user and has avatar 0.
                        if (dialogue.getPrivate() == 1) {
                            String currentSender = dialogue.getFounderId();
                            String currentReceiver = dialogue.getGuestId();
                            int receiverAvatar = dialogue.getGuestAvatar();
                            int senderAvatar = dialogue.getFounderAvatar();
                            boolean isTheSender = false;
                            if (currentUserId.equals(currentSender) && senderAvatar == 0) {
                                isTheSender = true;
                            }
                            boolean isTheReceiver = false;
                            if (currentUserId.equals(currentReceiver) && receiverAvatar == 0) {
                                isTheReceiver = true;
                            }
                            // id whose profile avatar is looked up below
                            if (!isTheSender)
                                currentReceiver = "";
                            if (!isTheReceiver)
                                currentSender = currentReceiver;
                            if (isTheSender || isTheReceiver) {
                                final String threadId = dialogue.getDialogueId();
                                // The avatar seen in this thread's messages is preferred, and the
                                // profile avatar is the fallback. Changes go to a copy that is
                                // then saved. Nothing is saved when both sources give 0.
                                int correctAvatar = dbHelper.getAvatarOfSender(threadId, currentUserId);
                                SDialogue sDialogue = dialogue.copy();
                                if (correctAvatar != 0) {
                                    if (isTheSender) {
                                        sDialogue.setFounderAvatar(correctAvatar);
                                    } else if (isTheReceiver) {
                                        sDialogue.setGuestAvatar(correctAvatar);
                                    }
                                    dbHelper.saveDialogue(sDialogue, currentUserId);
                                    continue;
                                }
                                int correctAvatar2 = dbHelper.getProfileAvatar(currentSender);
                                if (correctAvatar2 != 0) {
                                    sDialogue = dialogue.copy();
                                    if (isTheSender) {
                                        sDialogue.setFounderAvatar(correctAvatar2);
                                    } else if (isTheReceiver) {
                                        sDialogue.setGuestAvatar(correctAvatar2);
                                    }
                                    dbHelper.saveDialogue(sDialogue, currentUserId);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // Sends a broadcast that the inbox should pop.
    public static void sendDialoguePopBroadcast(Context context) {
        if (context == null)
            return;
        Intent intent = new Intent("chat.anti.DIAL_POP_LOCAL");
        // Above API 33 the explicit package limits delivery to that package. Below it the
        // broadcast is implicit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.setPackage("com.antiland");
        }
        context.sendBroadcast(intent);
    }

    // Locale-aware price parser
    public static BigDecimal parseLocalizedNumber(String price) throws java.text.ParseException {
        // Get the default locale
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());

        // If format supports BigDecimal, enable it
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }

        // Everything except digits, '.' and ',' is removed, so currency symbols, spaces and a
        // minus sign are dropped and the result is never negative. For example, "US$ 4.99" becomes
        // "4.99", which is 4.99 in an English locale. The device locale decides whether '.' or ','
        // is the decimal separator. Throws ParseException when nothing parseable is left.
        String result = price.replaceAll("[^\\d.,]", "");

        return (BigDecimal) format.parse(result);
    }

    public static void addButtonDialogues(Activity activity) {
        if (currentUser == null)
            return;

        String startChat = activity.getString(R.string.START_A_CHAT);
        String withStrangers = activity.getString(R.string.WITH_STRANGERS);
        String findMoreChats = activity.getString(R.string.FIND_MORE_CHATS);
        String discoverChats = activity.getString(R.string.DISCOVER_CHATS);

        // The two button rows use fixed timestamps 1 ms and 2 ms after the epoch. This makes them
        // older than any real dialogue and keeps the start row before the find row.
        SDialogue sDialogue = new SDialogue(startChat, startChat, startChat, withStrangers, startChat, true, true, new Date(1L), startChat, new Date(1L), 0L, 0);
        sDialogue.setStartChatButton(1);
        sDialogue.setFindChatsButton(0);
        sDialogue.setIsButton(1);
        sDialogue.setIsLocal(1);
        SDialogue sDialogue2 = new SDialogue(findMoreChats, findMoreChats, findMoreChats, discoverChats, findMoreChats, true, true, new Date(2L), findMoreChats, new Date(2L), 0L, 0);
        sDialogue2.setStartChatButton(0);
        sDialogue2.setFindChatsButton(1);
        sDialogue2.setIsButton(1);
        sDialogue2.setIsLocal(1);

        DBHelper dbHelper = DBHelper.getInstance(activity);
        long startTime = (new Date()).getTime();

        List dialogues1 = dbHelper.getDialoguesById(sDialogue.getDialogueId(), currentUser.getObjectId());
        List dialogues2 = dbHelper.getDialoguesById(sDialogue2.getDialogueId(), currentUser.getObjectId());
        // Each button row is saved only if no dialogue with its id exists for this user, so
        // repeated calls add nothing.
        if (dialogues1 == null || dialogues1.isEmpty())
            dbHelper.saveDialogue(sDialogue, currentUser.getObjectId());
        if (dialogues2 == null || dialogues2.isEmpty())
            dbHelper.saveDialogue(sDialogue2, currentUser.getObjectId());

        Log.i("PERFORMANCE", "add button dialogues method took " + ((new Date()).getTime() - startTime));
    }

    public static String getAntiChatDirectory(String type, Context context) {
        String baseFilePath;

        //if external media, use this path
        if (isExternalStorageWritable())
            baseFilePath = Environment.getExternalStorageDirectory().getPath() + "/Documents/AntiChat/" + type;
        else
            baseFilePath = context.getFilesDir().getAbsolutePath() + "/Documents/AntiChat/" + type;

        File baseFileDir = new File(baseFilePath);
        boolean created = true;
        // The path is returned even when mkdirs fails; the result is only logged.
        if (!baseFileDir.exists())
            created = baseFileDir.mkdirs();
        Utils.logMessage("creating directory: " + baseFilePath + "\ncreated: " + created);
        return baseFilePath;
    }

    public static boolean isDebuggable(Context ctx) {
        // Reflects the debuggable flag of the installed build.
        return ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Copies only the keys present on the user. A read error stops the copying, and the partly
     * filled profile is still returned.
     */
    public static SProfile profileFromUser(ParseUser currentUser) {
        SProfile pro = new SProfile();
        try {
            pro.setUserId(currentUser.getObjectId());
            if (currentUser.containsKey("profileName")) {
                pro.setDisplayName(currentUser.getString("profileName"));
            }
            if (currentUser.containsKey("age")) {
                pro.setAge(currentUser.getInt("age"));
            }
            if (currentUser.containsKey("avatar")) {
                pro.setAvatar(currentUser.getInt("avatar"));
            }
            if (currentUser.containsKey("rating")) {
                pro.setRating(currentUser.getInt("rating"));
            }
            if (currentUser.containsKey("isAdmin")) {
                pro.setAdmin(currentUser.getBoolean("isAdmin") ? 1 : 0);
            }
            if (currentUser.containsKey("female")) {
                pro.setFemale(currentUser.getBoolean("female"));
            }
            if (currentUser.containsKey("artifacts")) {
                List artifacts = currentUser.getList("artifacts");
                // artifacts is used only when it has exactly four entries, in the order roses,
                // teddies, hearts, diamonds.
                if (artifacts.size() == 4) {
                    pro.setRoses((Integer) artifacts.get(0));
                    pro.setTeddies((Integer) artifacts.get(1));
                    pro.setHearts((Integer) artifacts.get(2));
                    pro.setDiamonds((Integer) artifacts.get(3));
                }
            }
            if (currentUser.containsKey("blessed")) {
                pro.setBlessed(currentUser.getBoolean("blessed") ? 1 : 0);
            }
            if (currentUser.containsKey("likesFemale")) {
                pro.setLikesFemale(currentUser.getBoolean("likesFemale") ? 1 : 0);
            }
            if (currentUser.containsKey("likesMale")) {
                pro.setLikesMale(currentUser.getBoolean("likesMale") ? 1 : 0);
            }
            if (currentUser.containsKey("isVIP")) {
                pro.setIsVip(currentUser.getBoolean("isVIP") ? 1 : 0);
            }
            if (currentUser.containsKey("accessories")) {
                List accessories = currentUser.getList("accessories");
                pro.setAccessories(accessories);
            }
            if (currentUser.containsKey("username")) {
                String username = currentUser.getString("username");
                pro.setUsername(username);
            }
            if (currentUser.containsKey("minKarma")) {
                int minKarma = currentUser.getInt("minKarma");
                pro.setMinKarma(minKarma);
            }
            if (currentUser.containsKey("antiTokens")) {
                pro.setAntiTokens(currentUser.getInt("antiTokens"));
            }
            if (currentUser.containsKey("exclusiveAvatar")) {
                pro.setExclusiveAvatar(currentUser.getInt("exclusiveAvatar"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pro;
    }

    public static String getPlayStoreUrl(Activity activity) {
        String packageName = "com.antiland";

        // Return the URL of the app on the Play Store
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static boolean isMediaMessage(String text) {
        // Only a prefix counts here, while the media check in buildNewMessagesObject uses
        // contains. A null text throws.
        return text.startsWith("[photo]") || text.startsWith("[video]");
    }

    private static List mergeMessageFields(final List list, final List allSelectedMessages) {
        for (int i = 0, nListSize = list.size(); i < nListSize; i++) {
            ParseObject innerObj = (ParseObject) list.get(i);
            String innerObjId = innerObj.getObjectId();
            for (Object messageWrapper : allSelectedMessages) {
                Message messageObject = ((Message) messageWrapper);
                String id = messageObject.getMessageId();
                if (innerObjId.equals(id)) {
                    // if the avatar field does not exists, then populate:
                    if (!innerObj.has("avatar"))
                        innerObj.put("avatar", messageObject.getAvatar());
                    List accessories = messageObject.getAccessories();
                    if (!innerObj.has("accesories") && accessories != null)
                        innerObj.put("accesories", accessories);
                    String dialogueId = messageObject.getDialogueId();
                    if (!innerObj.has("dialogue") && dialogueId != null)
                        innerObj.put("dialogue", dialogueId);
                    if (!innerObj.has("blessed"))
                        innerObj.put("blessed", messageObject.getBlessed());
                    if (!innerObj.has("color"))
                        innerObj.put("color", messageObject.getColor());
                    String receiver = messageObject.getReceiver();
                    if (!innerObj.has("receiver") && receiver != null)
                        innerObj.put("receiver", receiver);
                    String sender = messageObject.getSenderId();
                    if (!innerObj.has("sender") && sender != null)
                        innerObj.put("sender", sender);
                    if (!innerObj.has("senderId") && sender != null)
                        innerObj.put("senderId", sender);
                    String messageText = messageObject.getText();
                    if (!innerObj.has("message") && messageText != null)
                        innerObj.put("message", messageText);
                    String dummyId = messageObject.getDummyId();
                    if (!innerObj.has("dummyId") && dummyId != null)
                        innerObj.put("dummyId", dummyId);
                }
            }
        }
        return list;
    }

    /**
     * Merges newly fetched messages into the current list. Returns the merged list together with
     * the number of appended and replaced messages. currentMessages itself is not modified, and a
     * null list counts as empty. newMessages must not be null, and every message in it needs a
     * non-null body.
     */
    public static NewMessagesObject buildNewMessagesObject(List currentMessages, List newMessages, Context context, Activity activity) {
        // The below code deals with adding and syncing new messages to the list
        if (currentMessages == null)
            currentMessages = new ArrayList();

        List copyOfCurrentMessages = new ArrayList(currentMessages);
        int nNewCount = 0;
        int appendedMessageCount = 0;
        // build a list with all the ids to check against below
        List lookUp = new ArrayList();
        for (Object msgObj : copyOfCurrentMessages) {
            Message message = (Message) msgObj;
            String id = message.getMessageId();
            String text = message.getDummyId();
            // A message is keyed by its dummy id when it has one, and by its object id otherwise.
            // A locally sent message and its server echo with the same dummy id therefore count as
            // one.
            lookUp.add(text != null ? text : id);
        }
        // append the new messages to the list
        for (Object objMessage : newMessages) {
            Message sMessage = (Message)objMessage;
            String id = sMessage.getMessageId();
            String text = sMessage.getDummyId();
            String refToCheck = text != null ? text : id;
            // Only unseen keys are appended, and appendedMessageCount counts them. The sync loop
            // below also walks these appended entries.
            if (!lookUp.contains(refToCheck)) {
                copyOfCurrentMessages.add(sMessage);
                appendedMessageCount++;
            }
        }
        int nFinalSize = copyOfCurrentMessages.size();

        // sync the messages of the list with the matching new messages
        for (int i = 0; i < nFinalSize; i++) {
            Message copyOfcurrentMessage = (Message) copyOfCurrentMessages.get(i);
            String id = copyOfcurrentMessage.getMessageId();
            String text = copyOfcurrentMessage.getDummyId();
            byte[] newPayload = copyOfcurrentMessage.getPhoto();
            String action = copyOfcurrentMessage.getMediaUrl();

            for (Object sObjM : newMessages) {
                Message serverMessage = (Message) sObjM;
                String newId = serverMessage.getMessageId();
                byte[] payloadInformation = serverMessage.getPhoto();
                String newMessageBody = serverMessage.getText();
                String newText = serverMessage.getDummyId();
                String action1 = serverMessage.getMediaUrl();
                boolean isNewMessageMedia = newMessageBody.contains("[photo]") || newMessageBody.contains("[video]");

                boolean t0 = text != null && text.equals(newText);
                boolean t1 = id != null && id.equals(newId);
                // mediaUrl is compared with equals, so both local and server messages must carry a
                // non-null URL. "none" means no media.
                boolean t2 = (newPayload == null && payloadInformation != null) ||
                        (newPayload != null && payloadInformation != null && id == null && newId != null) ||
                        (action.equals("none") && !action1.equals("none"));
                boolean t4 = newMessageBody.equals("*****");
                boolean t5 = text != null && newText != null && id == null && newId != null;
                // A match on either the dummy id or the object id copies the send status, read
                // status and media URL, even when the message itself is not replaced.
                if (t1 || t0) {
                    copyOfcurrentMessage.setSendStatus(serverMessage.getSendStatus());
                    copyOfcurrentMessage.setReadStatus(serverMessage.getReadStatus());
                    copyOfcurrentMessage.setMediaUrl(action1);
                    // The server copy replaces the local one in three cases. The first is when the
                    // ids match and the server copy brings media data or a media URL the local one
                    // lacks. The second is when the ids match and the server body is "*****". The
                    // third is when a local message that had only a dummy id now has a server id;
                    // for media this case also needs the new data or URL. Only the first
                    // replacement per message is counted, which is why the loop breaks.
                    if ((t1 && t2) || (t1 && t4) || (t5 && !isNewMessageMedia) || (t5 && isNewMessageMedia && t2)) {
                        copyOfCurrentMessages.set(i, serverMessage);
                        nNewCount++;
                        break;
                    }
                }
            }
        }
        // manage duplicate subsequent messages due to coming from two places simultaneously
        List copyFinalMessages = new ArrayList(copyOfCurrentMessages);
        List uniqueMessages = new ArrayList();
        List checkagainst = new ArrayList();
        // The first pass keeps the first message for each dummy id. Messages without a dummy id
        // are always kept.
        for (Object msgObj : copyFinalMessages) {
            Message sMessage = (Message) msgObj;
            String id = sMessage.getDummyId();
            if (id != null) {
                if (!checkagainst.contains(id)) {
                    checkagainst.add(id);
                    uniqueMessages.add(sMessage);
                }
            } else {
                uniqueMessages.add(sMessage);
            }
        }

        List copyUnique = new ArrayList(uniqueMessages);
        List lastCheckAgainst = new ArrayList();
        List finalListReally = new ArrayList();
        // The second pass does the same by object id, so the earlier position in the list wins
        // over a later duplicate.
        for (Object msgObj : copyUnique) {
            Message sMessage = (Message) msgObj;
            String id = sMessage.getMessageId();
            if (id != null) {
                if (!lastCheckAgainst.contains(id)) {
                    lastCheckAgainst.add(id);
                    finalListReally.add(sMessage);
                } else {
                    Log.i("utils", "duplicate id found, removed");
                }
            } else {
                finalListReally.add(sMessage);
            }
        }

        // decode the gift messages; messages without a sender are left out
        List finalCopy = new ArrayList(finalListReally);
        List resultMessages = new ArrayList();
        for (Object msgObj : finalCopy) {
            Message msg = (Message) msgObj;
            String senderId = msg.getSenderId();
            if (senderId != null) {
                if (senderId.equals("sDQnEsu6TC")) {
                    String text = msg.getText();
                    // Gift text from buildGiftMessage puts the visible line before "<\n" and the
                    // image data after it. Only the sender id checked above is decoded this way. A
                    // marker at index 0, or no marker at all, leaves the message as it is.
                    int firstIndexOf = text.indexOf("<\n");
                    if (firstIndexOf > 0) {
                        String msgTxt = text.substring(0, firstIndexOf);
                        String informationString = text.substring(firstIndexOf + 2);
                        // The text after the marker has the form "[gift][senderAva][receiverAva]".
                        // Dropping the outer brackets and splitting on "][" gives three parts:
                        // "[rose][12][34]" becomes "rose", "12" and "34". Indexes 0 to 2 are read,
                        // so the text must hold at least three groups.
                        String[] accessoriesArr = informationString.substring(1, informationString.length() - 1).split("]\\[");
                        byte[] sendObjectData = buildGiftImage(accessoriesArr[0], accessoriesArr[1], accessoriesArr[2], context, activity, msg.getGiftSenderAccessories(), msg.getGiftReceiverAccessories());
                        // Without image data the message still gets its display text and the
                        // system flag.
                        if (sendObjectData != null)
                            msg.setPhoto(sendObjectData);
                        msg.setText(msgTxt);
                        msg.setSystemMessage(true);
                    }
                }
                resultMessages.add(msg);
            }
        }

        NewMessagesObject newMessagesObj = new NewMessagesObject(resultMessages, appendedMessageCount, nNewCount);
        return newMessagesObj;
    }

    private static int phoneNumberToInt(String phoneString) {
        String digitsOnly = extractDigits(phoneString);
        if (digitsOnly.equals("70000000000"))
            return -1;
        int z = 300;
        if (hasNoFormatting(phoneString)) {
            String lastNinePhone = extractDigits(phoneString).trim();
            while (lastNinePhone.length() > 9) {
                lastNinePhone = lastNinePhone.substring(1);
            }
            if (!lastNinePhone.isEmpty())
                z = Integer.parseInt(lastNinePhone);
        }

        if (z < 300)
            return z;
        int len = digitsOnly.length();
        if (len >= 9)
            digitsOnly = digitsOnly.substring(digitsOnly.length() - 9);
        else {
            digitsOnly = "0000000000".substring(len + 1) + digitsOnly;
        }

        Double l = Double.parseDouble(digitsOnly);
        int n = (int)(l / 3.344481E06);

        return n;
    }

    public static boolean hasNoFormatting(String phone) {
        String onlyDigits = extractDigits(phone);
        // True when extractDigits leaves the length unchanged.
        return phone.length() == onlyDigits.length();
    }

    /**
     * Unlike profileFromUser, the counters here come from separate diamonds, teddies, roses and
     * hearts keys, and female defaults to false when absent.
     */
    public static SProfile profileFromParseObject(ParseObject object) {
        SProfile profile = new SProfile();

        String profileName = object.getString("profileName");
        int age = object.getInt("age");
        boolean isFemale = object.has("female") ? object.getBoolean("female") : false;
        int avatar = object.getInt("avatar");
        int exclusiveAvatar = object.getInt("premiumAvatar");
        int rating = object.getInt("rating");
        // A null or empty name becomes "Anonymous".
        if (profileName == null || profileName.isEmpty())
            profileName = "Anonymous";
        int isAdmin = object.getBoolean("isAdmin") ? 1 : 0;

        int diamonds = object.getInt("diamonds");
        int teddies = object.getInt("teddies");
        int roses = object.getInt("roses");
        int hearts = object.getInt("hearts");

        int blessed = object.getBoolean("blessed") ? 1 : 0;

        int likesFemale = object.getBoolean("likesFemale") ? 1 : 0;

        int likesMale = object.getBoolean("likesMale") ? 1 : 0;

        int isVIP = object.getBoolean("isVIP") ? 1 : 0;
        // For a VIP the shown avatar is replaced by premiumAvatar, which is also stored on its
        // own.
        if (isVIP == 1)
            avatar = exclusiveAvatar;

        profile.setTeddies(teddies);
        profile.setDiamonds(diamonds);
        profile.setRoses(roses);
        profile.setHearts(hearts);
        // Set props
        profile.setBlessed(blessed);
        profile.setLikesFemale(likesFemale);
        profile.setLikesMale(likesMale);
        profile.setIsVip(isVIP);
        profile.setExclusiveAvatar(exclusiveAvatar);

        profile.setDisplayName(profileName);
        profile.setAge(age);
        profile.setFemale(isFemale);
        profile.setAvatar(avatar);
        profile.setRating(rating);
        profile.setAdmin(isAdmin);
        profile.setUserId(object.getObjectId());

        return profile;
    }

    /**
     * Fetches remote data for $target. RemoteStatusApply applies the status and hides progress.
     */
    static class RemoteStatusFetch implements Runnable {
        final String $target;
        final Activity $activity;

        RemoteStatusFetch(String $target, Activity $activity) {
            this.$target = $target;
            this.$activity = $activity;
        }

        @Override
        public void run() {
            Utils.fetchDialogue($target, $activity, false, new RemoteStatusApply(this));
        }
    }

    static class RemoteStatusApply extends CustomCallback {
        final RemoteStatusFetch parent;

        RemoteStatusApply(RemoteStatusFetch parent) {
            this.parent = parent;
        }

        /**
         * onSuccess only hides progress. onProgress also applies the status.
         */
        @Override
        public void onSuccess(Object params) {
            super.onSuccess(params);
            Utils.hideProgress(parent.$activity);
        }

        @Override
        public void onProgress(Object params) {
            super.onProgress(params);
            // The status is applied before progress is hidden.
            Utils.openStoredDialogue(parent.$target, parent.$activity, false);
            Utils.hideProgress(parent.$activity);
        }
    }

    // ---- Members the callers reach by these names ----

    /**
     * The list getFilters() hands out; it starts empty.
     */
    public static List languageCodes = new ArrayList();

    // Subscription prices read from the local price table by calculateSubscriptionPrice, kept in
    // the price fields the getters read; the currency code is the one of the last row read.
    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void setWeekPrice(long price) {
        weekPrice = price;
    }

    public static void setMonthPrice(long price) {
        monthPrice = price;
    }

    public static void setQuarterPrice(long price) {
        quarterPrice = price;
    }

    public static void setHalfYearPrice(long price) {
        halfYearPrice = price;
    }

    public static void setYearPrice(long price) {
        yearPrice = price;
    }

    /**
     * The id of the dialogue on screen; "not_dialogue" while the main screen is in front.
     */
    public static void setOpenDialogue(String dialogueId) {
        openDialogueId = dialogueId;
    }

    /**
     * Whether a conversation update asks the chat screen to recreate its list.
     */
    static boolean shouldRefresh() {
        return refreshFlag;
    }

    /**
     * Runs on the dialogue loader's thread before the local dialogues are read, so the cached
     * user the later steps rely on is loaded.
     */
    public static void prepareDialogueLoad(Activity activity) {
        if (currentUser == null) {
            getCachedUser();
        }
    }

    /**
     * Back to the first login screen, as after a logout.
     */
    public static void restartToLogin(Activity activity) {
        goToLoginScreen(activity);
    }

    /**
     * No stored credentials to log in with: the login form opens and this screen closes.
     */
    public static void startFreshLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * A user without age and gender goes through the age/gender step of the registration again.
     */
    public static void openProfileSetup(Activity activity) {
        Intent intent = new Intent(activity, RegThree.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Removes the soft keyboard on entry, as the registration screens do.
     */
    public static void setupScreen(Activity activity) {
        try {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same rate sheet as on the main screen: skip and rate are remembered, rate opens the
     * store page.
     */
    public static void requestReview(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        chat.anti.views.RateAppBottomSheetDialog sheet = new chat.anti.views.RateAppBottomSheetDialog(activity,
                new chat.anti.views.RateAppBottomSheetDialog.OnClickListener() {
                    @Override
                    public void onSkip() {
                        PrefsRepository.getInstance().setRateSkipped(true);
                    }

                    @Override
                    public void onRate() {
                        PrefsRepository.getInstance().setAppRated(true);
                        openViewIntent(getPlayStoreUrl(activity), activity);
                    }
                });
        try {
            sheet.show();
            PrefsRepository.getInstance().setRateDialogShown(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the server accepted a restored subscription, the user is fetched again so the VIP
     * state on this device follows the server.
     */
    public static void saveSubscription(Activity activity, String productId) {
        FirebaseCrashlytics.getInstance().log("subscription restored: " + productId);
        refreshCurrentUser(activity, null);
    }

    /**
     * A gift went into the dialogue: the open conversation reloads to show it.
     */
    public static void onGiftSent(String dialogueId, Activity activity) {
        if (dialogueId != null && activity != null) {
            sendConversationUpdate(dialogueId, activity, false);
        }
    }

    /**
     * A message was stored: the chat list reloads from the database. The context is null once
     * the screen that started the store is gone, and then nothing is sent.
     */
    public static void onMessageReceived(Context context, String sender) {
        sendDialoguePopBroadcast(context);
    }

    /**
     * The in-app cue for a new message outside its chat: the app's notification sound.
     */
    public static void showNewMessageNotification(Context context) {
        if (context == null) return;
        try {
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.serious_strike);
            android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(context, sound);
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login with a name and password the server does not know.
     */
    public static void showInvalidLoginDialog(Activity activity) {
        showAlert(activity.getString(R.string.ERROR), activity.getString(R.string.WRONG_PASSWORD_TRY_ANOTHER), activity);
    }

    /**
     * A plain error; OK reports onProgress("") to the callback.
     */
    public static void showErrorDialog(Activity activity, CustomCallback callback) {
        showConfirmDialog(activity.getString(R.string.ERROR), activity.getString(R.string.ERROR_TRY_LATER), false, activity, callback);
    }

    /**
     * The user picks a reason, and a complaint about each target (one id or name, or a list of
     * them) in the dialogue is sent.
     */
    public static void showReportDialog(Object targets, String dialogueId, Activity activity, String source, String messageId) {
        final List<String> violators = toTargetList(targets);
        new CompliantReasonsMenuAlertDialog(false, false, null, null, new CustomCallback() {
            @Override
            public void onProgress(Object reason) {
                if (reason instanceof String) {
                    for (String violator : violators) {
                        sendComplaintRequest(dialogueId, messageId, violator, false, (String) reason, activity, null);
                    }
                }
            }
        }).attachTo(activity).show();
    }

    /**
     * The user picks a reason, and each target (one id or name, or a list of them) is banned in
     * the dialogue with it.
     */
    public static void showBlockUserReportDialog(Object targets, String dialogueId, Activity activity, String source, String messageId) {
        final List<String> violators = toTargetList(targets);
        final String message = messageId == null || messageId.isEmpty() ? "none" : messageId;
        new CompliantReasonsMenuAlertDialog(false, false, null, null, new CustomCallback() {
            @Override
            public void onProgress(Object reason) {
                if (reason instanceof String) {
                    for (String violator : violators) {
                        KUtilsKt.banUser((String) reason, violator, dialogueId, message, "[none]", activity, null);
                    }
                }
            }
        }).attachTo(activity).show();
    }

    private static List<String> toTargetList(Object targets) {
        List<String> list = new ArrayList<>();
        if (targets instanceof String) {
            list.add((String) targets);
        } else if (targets instanceof List) {
            for (Object target : (List) targets) {
                if (target instanceof String) list.add((String) target);
            }
        }
        return list;
    }

    /**
     * Object ids of a list that holds users or other objects, or the ids themselves.
     */
    public static List toIdList(List items) {
        List<String> ids = new ArrayList<>();
        if (items == null) return ids;
        for (Object item : items) {
            if (item instanceof ParseObject) {
                ids.add(((ParseObject) item).getObjectId());
            } else if (item instanceof String) {
                ids.add((String) item);
            }
        }
        return ids;
    }

    /**
     * Opens the link in an app that can show it. onSuccess when one was started, onFailure when
     * none can (or starting failed), so the caller can fall back to openLink.
     */
    public static void tryOpenLink(String link, Activity activity, boolean finishAfter, CustomCallback callback) {
        boolean opened = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                opened = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (opened && finishAfter) activity.finish();
        if (callback != null) {
            if (opened) callback.onSuccess(link);
            else callback.onFailure(link);
        }
    }

    /**
     * Shows the link in the app's own web view.
     */
    public static void openLink(String link, Activity activity, boolean finishAfter) {
        if (link == null || activity == null) return;
        openWebView(link, activity);
        if (finishAfter) activity.finish();
    }

}
