package chat.anti.helpers;
import android.content.Context;
import android.content.res.Resources;

import com.antiland.R;

/**
 * Holds static helpers only. The color lookup is the only method in this file, and it needs a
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

}
