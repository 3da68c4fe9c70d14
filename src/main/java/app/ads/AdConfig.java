package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    private static final String[] DECRYPTED_STRINGS;
    private static final String[] ENCODED_STRINGS;
    static ArrayList<AdEntry> adEntries;
    static boolean bannerActive;
    static boolean hasDefaultConfig;
    static RelativeLayout layout;
    public static boolean loadNextOnFailure;
    private static AdsListener listener;

    // Unpacks the encoded string table used by decryptString.
    static {
        String[] decoded = new String[34];
        int count = 0;
        String packed = "\u00fd\u00a3\u0013\u00a6\u00cf\u0084\u00ef\u0006l\u00adX\u00ef\u00b5\u0013\u0007c\u009c\u0095T\u00e8ht\u000b:\u008b[\u00bc`7;\u0012\u00f5Ak#\u00a6\u00c8Q\u0080\u0018\u000c&\u0080\u0003\u0001D\u00f4\u00af\u0085\u00f4\u00bd\u00d1L\u0008\u009c6\u0084S\u0010\\8\u00e5<\u00c8\u00a8\u0097\u00c1=\u00d0\u00c4 \u0007\u0011\u00be\u00d0\u009c\u0015\u00b1\u009aX\u00b7\u00a0wyD8F\u00c6\u00f2\u00c7\u00b3\u001c\u00a0\u00fdhc)\u00bf\u00c1\u00eb\u0018\u00de9\u0005\u0012\u001b\u001c\u0091\u00c8\u0018\u00dds\u00d2\u00c3\u008a\u0095\u00a31\u00d5\u00bbC\u0084SM\u00f4\u00a4\u0082&\\\u00feSg\u00ed\u0003\u001c\u00f6\u00c5[!Y8\u0016\u0010\u000f\u00c6\u00b3&\u00ee\u00f3\u00ca\u00eb\u00d9K\u0001\u0007\u001b\u0094L\u001c]LC\u00ea\r\u00b02\u00ef\u0081\u00a7\u00d2\u00976yl\u00ea\u00a2\u00f8\u000c0bX\u00be@\u00c5)1('\u00b9G\u0009V\u00cd3~<0\u00f3\u00d0\u0000\u0005YLI\u008d\u0093\u0018Z\u0009\u00f6\u0008\u00e2\u00d2\u00abGeg\u00f2\u0018\u000c97*\u00fa\u00f7S\u00c4\u00b2 \u00d1\u00eb\u0009\u008fwSr\u0014\u00b3!\u00f8T\u0008\u0011\u00ba\u00c6\u000c)p\u00d1t\u001f&\u00f3\u0094\u0016 K\u00d9\u0016\u00b01\u009fH\u0091\u00fb\u00ed\u00d1\u00df-\u0015\u0089\u0091^!O\u00089-\u00de\u0094\u0017\u00f0\u0008cg\\\u000e?\u00ab\u0004\u0093\u0007e\u0097\u009c\u0014,y\u000f\u0008\u0011\u008d0\r\u00fco{e\u0006\u0008\u00bac\u000e\u00d8a\n\u001d\u00c2\u00bf\u0095\u00fb\u0018\u00a7\u00bbs\u0098\u000b\n\u00c1]\u00f5\u00a0\u001e#7\u00f6\u00e5\u000b\u0013\u0090\u00ce\u0097@\u00c0Gi\u00ca+\u001a\u00fb\u00fb\u00c3\u00a2\u00c9R\u00c4\u00dcU\u0018rM\u00f3\u0080B\u00c3\u00bda\u00f60\u00f1\u0007l\u00da;V{xc5\u00b4\u001e\u0011,\u0009z\u00c0\u001fpR\u0082\u00e9\u00deM\u000bS.47\u00cd\u00e9\u009b\u0005\u001dD\u0008\u0005\u00f5|\u008ets\u0013\u0080\rd\u00c9\\\u00b3wj\u0080\u00a9\u00bb\u00a2\u001a0B\u00c1Y\u0006\u00b0\n)\u0088\u00dc\u00d6\u00c1\"Ad\u00ed\u0097\n\u00a0\u00fa\r\u00a7\u00fb\u00e7j\u000e\u00bd`$,AT\u00f0v\"\u00e09\u00b1\u00b8\u0007\u00bf`\u0002\"\u001f\u00c4a\u00aac$K\u0082\u0093\u0088L(/\u00db\u0080;\u00c6\u00bb\u0014W\u0004";
        int packedLength = "\u00fd\u00a3\u0013\u00a6\u00cf\u0084\u00ef\u0006l\u00adX\u00ef\u00b5\u0013\u0007c\u009c\u0095T\u00e8ht\u000b:\u008b[\u00bc`7;\u0012\u00f5Ak#\u00a6\u00c8Q\u0080\u0018\u000c&\u0080\u0003\u0001D\u00f4\u00af\u0085\u00f4\u00bd\u00d1L\u0008\u009c6\u0084S\u0010\\8\u00e5<\u00c8\u00a8\u0097\u00c1=\u00d0\u00c4 \u0007\u0011\u00be\u00d0\u009c\u0015\u00b1\u009aX\u00b7\u00a0wyD8F\u00c6\u00f2\u00c7\u00b3\u001c\u00a0\u00fdhc)\u00bf\u00c1\u00eb\u0018\u00de9\u0005\u0012\u001b\u001c\u0091\u00c8\u0018\u00dds\u00d2\u00c3\u008a\u0095\u00a31\u00d5\u00bbC\u0084SM\u00f4\u00a4\u0082&\\\u00feSg\u00ed\u0003\u001c\u00f6\u00c5[!Y8\u0016\u0010\u000f\u00c6\u00b3&\u00ee\u00f3\u00ca\u00eb\u00d9K\u0001\u0007\u001b\u0094L\u001c]LC\u00ea\r\u00b02\u00ef\u0081\u00a7\u00d2\u00976yl\u00ea\u00a2\u00f8\u000c0bX\u00be@\u00c5)1('\u00b9G\u0009V\u00cd3~<0\u00f3\u00d0\u0000\u0005YLI\u008d\u0093\u0018Z\u0009\u00f6\u0008\u00e2\u00d2\u00abGeg\u00f2\u0018\u000c97*\u00fa\u00f7S\u00c4\u00b2 \u00d1\u00eb\u0009\u008fwSr\u0014\u00b3!\u00f8T\u0008\u0011\u00ba\u00c6\u000c)p\u00d1t\u001f&\u00f3\u0094\u0016 K\u00d9\u0016\u00b01\u009fH\u0091\u00fb\u00ed\u00d1\u00df-\u0015\u0089\u0091^!O\u00089-\u00de\u0094\u0017\u00f0\u0008cg\\\u000e?\u00ab\u0004\u0093\u0007e\u0097\u009c\u0014,y\u000f\u0008\u0011\u008d0\r\u00fco{e\u0006\u0008\u00bac\u000e\u00d8a\n\u001d\u00c2\u00bf\u0095\u00fb\u0018\u00a7\u00bbs\u0098\u000b\n\u00c1]\u00f5\u00a0\u001e#7\u00f6\u00e5\u000b\u0013\u0090\u00ce\u0097@\u00c0Gi\u00ca+\u001a\u00fb\u00fb\u00c3\u00a2\u00c9R\u00c4\u00dcU\u0018rM\u00f3\u0080B\u00c3\u00bda\u00f60\u00f1\u0007l\u00da;V{xc5\u00b4\u001e\u0011,\u0009z\u00c0\u001fpR\u0082\u00e9\u00deM\u000bS.47\u00cd\u00e9\u009b\u0005\u001dD\u0008\u0005\u00f5|\u008ets\u0013\u0080\rd\u00c9\\\u00b3wj\u0080\u00a9\u00bb\u00a2\u001a0B\u00c1Y\u0006\u00b0\n)\u0088\u00dc\u00d6\u00c1\"Ad\u00ed\u0097\n\u00a0\u00fa\r\u00a7\u00fb\u00e7j\u000e\u00bd`$,AT\u00f0v\"\u00e09\u00b1\u00b8\u0007\u00bf`\u0002\"\u001f\u00c4a\u00aac$K\u0082\u0093\u0088L(/\u00db\u0080;\u00c6\u00bb\u0014W\u0004"
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int start = position + 1;
            String chunk = packed.substring(start, start + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int pending;
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            int next;
                            int end;
                            switch (stage) {
                                case 0:
                                    next = count + 1;
                                    decoded[count] = value;
                                    end = start + chunkLength;
                                    if (end < packedLength) {
                                        chunkLength = packed.charAt(end);
                                        break;
                                    }
                                    ENCODED_STRINGS = decoded;
                                    DECRYPTED_STRINGS = new String[34];
                                    adEntries = new ArrayList<>();
                                    hasDefaultConfig = false;
                                    bannerActive = false;
                                    break outer;
                                default:
                                    next = count + 1;
                                    decoded[count] = value;
                                    position = start + chunkLength;
                                    if (position < packedLength) {
                                        chunkLength = packed.charAt(position);
                                        count = next;
                                        continue outer;
                                    }
                                    packed = ".\u0012g\u00de\u0092,\u00e6)\u0011QJ\u009b\u00c5\u00d06j\u0004\\|\u0097B";
                                    packedLength = ".\u0012g\u00de\u0092,\u00e6)\u0011QJ\u009b\u00c5\u00d06j\u0004\\|\u0097B"
                                            .length();
                                    chunkLength = '\u0010';
                                    end = -1;
                                    break;
                            }
                            start = end + 1;
                            chunk = packed.substring(start, start + chunkLength);
                            count = next;
                            stage = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    int step = index;
                    char[] buffer = chars;
                    while (true) {
                        char original = buffer[index];
                        int key;
                        switch (step % 7) {
                            case 0:
                                key = 26;
                                break;
                            case 1:
                                key = 3;
                                break;
                            case 2:
                                key = 97;
                                break;
                            case 3:
                                key = 26;
                                break;
                            case 4:
                                key = 94;
                                break;
                            case 5:
                                key = 50;
                                break;
                            default:
                                key = 114;
                                break;
                        }
                        buffer[index] = (char) (key ^ original);
                        index = step + 1;
                        if (charCount != 0) {
                            pending = 1;
                            break;
                        }
                        buffer = chars;
                        step = index;
                        index = charCount;
                    }
                }
            }
        }
    }

    // Decodes one entry of the string table and caches the result.
    private static String decryptString(int id, int seed) {
        int index = (id ^ 0xffffb878) & 0xffff;
        if (DECRYPTED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int salt;
            switch (chars[0] & 0xff) {
                case 0:
                    salt = 79;
                    break;
                case 1:
                    salt = 69;
                    break;
                case 2:
                    salt = 187;
                    break;
                case 3:
                    salt = 23;
                    break;
                case 4:
                    salt = 115;
                    break;
                case 5:
                    salt = 192;
                    break;
                case 6:
                    salt = 220;
                    break;
                case 7:
                    salt = 120;
                    break;
                case 8:
                    salt = 140;
                    break;
                case 9:
                    salt = 240;
                    break;
                case 10:
                    salt = 221;
                    break;
                case 11:
                    salt = 204;
                    break;
                case 12:
                    salt = 154;
                    break;
                case 13:
                    salt = 96;
                    break;
                case 14:
                    salt = 90;
                    break;
                case 15:
                    salt = 31;
                    break;
                case 16:
                    salt = 145;
                    break;
                case 17:
                    salt = 248;
                    break;
                case 18:
                    salt = 239;
                    break;
                case 19:
                    salt = 161;
                    break;
                case 20:
                    salt = 202;
                    break;
                case 21:
                    salt = 9;
                    break;
                case 22:
                    salt = 68;
                    break;
                case 23:
                    salt = 156;
                    break;
                case 24:
                    salt = 132;
                    break;
                case 25:
                    salt = 227;
                    break;
                case 26:
                    salt = 118;
                    break;
                case 27:
                    salt = 159;
                    break;
                case 28:
                    salt = 173;
                    break;
                case 29:
                    salt = 0;
                    break;
                case 30:
                    salt = 123;
                    break;
                case 31:
                    salt = 12;
                    break;
                case 32:
                    salt = 27;
                    break;
                case 33:
                    salt = 55;
                    break;
                case 34:
                    salt = 146;
                    break;
                case 35:
                    salt = 196;
                    break;
                case 36:
                    salt = 94;
                    break;
                case 37:
                    salt = 251;
                    break;
                case 38:
                    salt = 63;
                    break;
                case 39:
                    salt = 162;
                    break;
                case 40:
                    salt = 218;
                    break;
                case 41:
                    salt = 13;
                    break;
                case 42:
                    salt = 160;
                    break;
                case 43:
                    salt = 249;
                    break;
                case 44:
                    salt = 109;
                    break;
                case 45:
                    salt = 29;
                    break;
                case 46:
                    salt = 178;
                    break;
                case 47:
                    salt = 136;
                    break;
                case 48:
                    salt = 229;
                    break;
                case 49:
                    salt = 40;
                    break;
                case 50:
                    salt = 164;
                    break;
                case 51:
                    salt = 59;
                    break;
                case 52:
                    salt = 106;
                    break;
                case 53:
                    salt = 216;
                    break;
                case 54:
                    salt = 104;
                    break;
                case 55:
                    salt = 18;
                    break;
                case 56:
                    salt = 30;
                    break;
                case 57:
                    salt = 71;
                    break;
                case 58:
                    salt = 181;
                    break;
                case 59:
                    salt = 2;
                    break;
                case 60:
                    salt = 70;
                    break;
                case 61:
                    salt = 81;
                    break;
                case 62:
                    salt = 243;
                    break;
                case 63:
                    salt = 235;
                    break;
                case 64:
                    salt = 122;
                    break;
                case 65:
                    salt = 49;
                    break;
                case 66:
                    salt = 233;
                    break;
                case 67:
                    salt = 188;
                    break;
                case 68:
                    salt = 241;
                    break;
                case 69:
                    salt = 28;
                    break;
                case 70:
                    salt = 209;
                    break;
                case 71:
                    salt = 125;
                    break;
                case 72:
                    salt = 203;
                    break;
                case 73:
                    salt = 92;
                    break;
                case 74:
                    salt = 36;
                    break;
                case 75:
                    salt = 143;
                    break;
                case 76:
                    salt = 153;
                    break;
                case 77:
                    salt = 82;
                    break;
                case 78:
                    salt = 214;
                    break;
                case 79:
                    salt = 21;
                    break;
                case 80:
                    salt = 246;
                    break;
                case 81:
                    salt = 42;
                    break;
                case 82:
                    salt = 217;
                    break;
                case 83:
                    salt = 116;
                    break;
                case 84:
                    salt = 54;
                    break;
                case 85:
                    salt = 89;
                    break;
                case 86:
                    salt = 112;
                    break;
                case 87:
                    salt = 168;
                    break;
                case 88:
                    salt = 215;
                    break;
                case 89:
                    salt = 191;
                    break;
                case 90:
                    salt = 11;
                    break;
                case 91:
                    salt = 197;
                    break;
                case 92:
                    salt = 50;
                    break;
                case 93:
                    salt = 134;
                    break;
                case 94:
                    salt = 180;
                    break;
                case 95:
                    salt = 219;
                    break;
                case 96:
                    salt = 245;
                    break;
                case 97:
                    salt = 95;
                    break;
                case 98:
                    salt = 149;
                    break;
                case 99:
                    salt = 75;
                    break;
                case 100:
                    salt = 182;
                    break;
                case 101:
                    salt = 73;
                    break;
                case 102:
                    salt = 186;
                    break;
                case 103:
                    salt = 226;
                    break;
                case 104:
                    salt = 3;
                    break;
                case 105:
                    salt = 15;
                    break;
                case 106:
                    salt = 179;
                    break;
                case 107:
                    salt = 41;
                    break;
                case 108:
                    salt = 166;
                    break;
                case 109:
                    salt = 172;
                    break;
                case 110:
                    salt = 128;
                    break;
                case 111:
                    salt = 61;
                    break;
                case 112:
                    salt = 91;
                    break;
                case 113:
                    salt = 56;
                    break;
                case 114:
                    salt = 199;
                    break;
                case 115:
                    salt = 184;
                    break;
                case 116:
                    salt = 84;
                    break;
                case 117:
                    salt = 207;
                    break;
                case 118:
                    salt = 67;
                    break;
                case 119:
                    salt = 16;
                    break;
                case 120:
                    salt = 236;
                    break;
                case 121:
                    salt = 200;
                    break;
                case 122:
                    salt = 86;
                    break;
                case 123:
                    salt = 24;
                    break;
                case 124:
                    salt = 52;
                    break;
                case 125:
                    salt = 121;
                    break;
                case 126:
                    salt = 99;
                    break;
                case 127:
                    salt = 141;
                    break;
                case 128:
                    salt = 238;
                    break;
                case 129:
                    salt = 176;
                    break;
                case 130:
                    salt = 62;
                    break;
                case 131:
                    salt = 254;
                    break;
                case 132:
                    salt = 37;
                    break;
                case 133:
                    salt = 78;
                    break;
                case 134:
                    salt = 47;
                    break;
                case 135:
                    salt = 32;
                    break;
                case 136:
                    salt = 76;
                    break;
                case 137:
                    salt = 74;
                    break;
                case 138:
                    salt = 169;
                    break;
                case 139:
                    salt = 171;
                    break;
                case 140:
                    salt = 124;
                    break;
                case 141:
                    salt = 19;
                    break;
                case 142:
                    salt = 158;
                    break;
                case 143:
                    salt = 252;
                    break;
                case 144:
                    salt = 232;
                    break;
                case 145:
                    salt = 72;
                    break;
                case 146:
                    salt = 5;
                    break;
                case 147:
                    salt = 195;
                    break;
                case 148:
                    salt = 193;
                    break;
                case 149:
                    salt = 183;
                    break;
                case 150:
                    salt = 222;
                    break;
                case 151:
                    salt = 107;
                    break;
                case 152:
                    salt = 113;
                    break;
                case 153:
                    salt = 213;
                    break;
                case 154:
                    salt = 237;
                    break;
                case 155:
                    salt = 25;
                    break;
                case 156:
                    salt = 142;
                    break;
                case 157:
                    salt = 157;
                    break;
                case 158:
                    salt = 231;
                    break;
                case 159:
                    salt = 165;
                    break;
                case 160:
                    salt = 57;
                    break;
                case 161:
                    salt = 66;
                    break;
                case 162:
                    salt = 190;
                    break;
                case 163:
                    salt = 177;
                    break;
                case 164:
                    salt = 228;
                    break;
                case 165:
                    salt = 34;
                    break;
                case 166:
                    salt = 6;
                    break;
                case 167:
                    salt = 117;
                    break;
                case 168:
                    salt = 87;
                    break;
                case 169:
                    salt = 35;
                    break;
                case 170:
                    salt = 138;
                    break;
                case 171:
                    salt = 127;
                    break;
                case 172:
                    salt = 80;
                    break;
                case 173:
                    salt = 210;
                    break;
                case 174:
                    salt = 212;
                    break;
                case 175:
                    salt = 103;
                    break;
                case 176:
                    salt = 4;
                    break;
                case 177:
                    salt = 234;
                    break;
                case 178:
                    salt = 151;
                    break;
                case 179:
                    salt = 147;
                    break;
                case 180:
                    salt = 133;
                    break;
                case 181:
                    salt = 129;
                    break;
                case 182:
                    salt = 20;
                    break;
                case 183:
                    salt = 250;
                    break;
                case 184:
                    salt = 83;
                    break;
                case 185:
                    salt = 93;
                    break;
                case 186:
                    salt = 201;
                    break;
                case 187:
                    salt = 88;
                    break;
                case 188:
                    salt = 135;
                    break;
                case 189:
                    salt = 253;
                    break;
                case 190:
                    salt = 175;
                    break;
                case 191:
                    salt = 225;
                    break;
                case 192:
                    salt = 189;
                    break;
                case 193:
                    salt = 170;
                    break;
                case 194:
                    salt = 114;
                    break;
                case 195:
                    salt = 10;
                    break;
                case 196:
                    salt = 198;
                    break;
                case 197:
                    salt = 108;
                    break;
                case 198:
                    salt = 185;
                    break;
                case 199:
                    salt = 46;
                    break;
                case 200:
                    salt = 45;
                    break;
                case 201:
                    salt = 38;
                    break;
                case 202:
                    salt = 7;
                    break;
                case 203:
                    salt = 98;
                    break;
                case 204:
                    salt = 150;
                    break;
                case 205:
                    salt = 53;
                    break;
                case 206:
                    salt = 163;
                    break;
                case 207:
                    salt = 17;
                    break;
                case 208:
                    salt = 126;
                    break;
                case 209:
                    salt = 64;
                    break;
                case 210:
                    salt = 110;
                    break;
                case 211:
                    salt = 97;
                    break;
                case 212:
                    salt = 255;
                    break;
                case 213:
                    salt = 244;
                    break;
                case 214:
                    salt = 26;
                    break;
                case 215:
                    salt = 43;
                    break;
                case 216:
                    salt = 44;
                    break;
                case 217:
                    salt = 223;
                    break;
                case 218:
                    salt = 144;
                    break;
                case 219:
                    salt = 174;
                    break;
                case 220:
                    salt = 14;
                    break;
                case 221:
                    salt = 137;
                    break;
                case 222:
                    salt = 51;
                    break;
                case 223:
                    salt = 77;
                    break;
                case 224:
                    salt = 131;
                    break;
                case 225:
                    salt = 230;
                    break;
                case 226:
                    salt = 33;
                    break;
                case 227:
                    salt = 39;
                    break;
                case 228:
                    salt = 139;
                    break;
                case 229:
                    salt = 224;
                    break;
                case 230:
                    salt = 152;
                    break;
                case 231:
                    salt = 22;
                    break;
                case 232:
                    salt = 60;
                    break;
                case 233:
                    salt = 130;
                    break;
                case 234:
                    salt = 148;
                    break;
                case 235:
                    salt = 208;
                    break;
                case 236:
                    salt = 65;
                    break;
                case 237:
                    salt = 102;
                    break;
                case 238:
                    salt = 155;
                    break;
                case 239:
                    salt = 247;
                    break;
                case 240:
                    salt = 101;
                    break;
                case 241:
                    salt = 1;
                    break;
                case 242:
                    salt = 58;
                    break;
                case 243:
                    salt = 100;
                    break;
                case 244:
                    salt = 205;
                    break;
                case 245:
                    salt = 85;
                    break;
                case 246:
                    salt = 211;
                    break;
                case 247:
                    salt = 105;
                    break;
                case 248:
                    salt = 48;
                    break;
                case 249:
                    salt = 119;
                    break;
                case 250:
                    salt = 206;
                    break;
                case 251:
                    salt = 194;
                    break;
                case 252:
                    salt = 111;
                    break;
                case 253:
                    salt = 167;
                    break;
                case 254:
                    salt = 242;
                    break;
                default:
                    salt = 8;
                    break;
            }
            int lowKey = (seed & 0xff) - salt;
            if (lowKey < 0) {
                lowKey += 256;
            }
            int highOffset = ((0xffff & seed) >>> 8) - salt;
            int highKey = highOffset < 0 ? highOffset + 256 : highOffset;
            for (int pos = 0; pos < chars.length; pos++) {
                int parity = pos % 2;
                char ch = chars[pos];
                if (parity == 0) {
                    chars[pos] = (char) (ch ^ lowKey);
                    lowKey = ((lowKey << 5 | lowKey >>> 3) ^ chars[pos]) & 0xff;
                } else {
                    chars[pos] = (char) (ch ^ highKey);
                    highKey = ((highKey << 5 | highKey >>> 3) ^ chars[pos]) & 0xff;
                }
            }
            DECRYPTED_STRINGS[index] = new String(chars).intern();
        }
        return DECRYPTED_STRINGS[index];
    }

    private static JSONObject loadDefaultConfig(Context context) {
        JSONObject jSONObject = null;
        if (!context.getSharedPreferences(decryptString(-18309, 1884), Context.MODE_PRIVATE).getString(decryptString(-18326, 32171), "").equalsIgnoreCase("")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(decryptString(-18309, 1884), Context.MODE_PRIVATE);
            String adType = sharedPreferences.getString(decryptString(-18326, 32171), "");
            String adId = sharedPreferences.getString(decryptString(-18333, 4741), "");
            int start = sharedPreferences.getInt(decryptString(-18306, -2041), 1);
            int interval = sharedPreferences.getInt(decryptString(-18325, -21458), 1);
            int fallbackStart = sharedPreferences.getInt(decryptString(-18331, 10648), 0);
            int fallbackInterval = sharedPreferences.getInt(decryptString(-18319, -8626), 0);
            int fallbackType = sharedPreferences.getInt(decryptString(-18317, 17595), 0);
            int fallbackId = sharedPreferences.getInt(decryptString(-18310, -15649), 0);
            try {
                jSONObject = new JSONObject().put(decryptString(-18326, 32171), adType).put(decryptString(-18333, 4741), adId).put(decryptString(-18306, -2041), start).put(decryptString(-18325, -21458), interval).put(decryptString(-18313, -23495), new JSONObject().put(decryptString(-18312, -9319), new JSONObject().put(decryptString(-18317, 17595), fallbackType).put(decryptString(-18310, -15649), fallbackId).put(decryptString(-18331, 10648), fallbackStart).put(decryptString(-18319, -8626), fallbackInterval)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jSONObject;
    }

    private static JSONObject loadConfigFor(String placement, Context context) {
        SharedPreferences sharedPreferences;
        if (context.getSharedPreferences(decryptString(-18343, -4872) + placement, Context.MODE_PRIVATE).getString(decryptString(-18326, 32171), "").equalsIgnoreCase("")) {
            sharedPreferences = context.getSharedPreferences(decryptString(-18322, 14082), Context.MODE_PRIVATE);
        } else {
            sharedPreferences = context.getSharedPreferences(decryptString(-18343, -4872) + placement, Context.MODE_PRIVATE);
        }
        String adType = sharedPreferences.getString(decryptString(-18326, 32171), "");
        String adId = sharedPreferences.getString(decryptString(-18333, 4741), "");
        int start = sharedPreferences.getInt(decryptString(-18306, -2041), 1);
        int interval = sharedPreferences.getInt(decryptString(-18325, -21458), 1);
        int fallbackStart = sharedPreferences.getInt(decryptString(-18331, 10648), 0);
        int fallbackInterval = sharedPreferences.getInt(decryptString(-18319, -8626), 0);
        int fallbackType = sharedPreferences.getInt(decryptString(-18317, 17595), 0);
        int fallbackId = sharedPreferences.getInt(decryptString(-18310, -15649), 0);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(placement, new JSONObject().put(decryptString(-18326, 32171), adType).put(decryptString(-18333, 4741), adId).put(decryptString(-18306, -2041), start).put(decryptString(-18325, -21458), interval).put(decryptString(-18313, -23495), new JSONObject().put(decryptString(-18312, -9319), new JSONObject().put(decryptString(-18317, 17595), fallbackType).put(decryptString(-18310, -15649), fallbackId).put(decryptString(-18331, 10648), fallbackStart).put(decryptString(-18319, -8626), fallbackInterval))));
            if (!context.getSharedPreferences(decryptString(-18309, 1884), Context.MODE_PRIVATE).getString(decryptString(-18326, 32171), "").equalsIgnoreCase("")) {
                jSONObject.put(decryptString(-18312, -9319), loadDefaultConfig(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    public static void showMessage(Activity activity, String msg) {
        activity.runOnUiThread(new MessageTask(activity, msg));
    }

    static void startBanner(Context context, int position) {
        displayBanner(context, position);
    }

    public static void addTestDevice(String deviceId) {
        AdSettings.addTestDevice(deviceId);
    }

    public static void loadInterstitial(String adType, String adUnitId, Context context) {
        if (!TextUtils.isEmpty(adType)) {
            if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_ADMOB))) {
                if (!TextUtils.isEmpty(adUnitId)) {
                    InterstitialAd interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(adUnitId);
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    interstitialAd.setAdListener(new AdMobListener(interstitialAd));
                }
            } else if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_UNSUPPORTED))) {
                if (TextUtils.isEmpty(adUnitId)) {
                }
            } else if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_FACEBOOK)) && !TextUtils.isEmpty(adUnitId)) {
                com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(context, adUnitId);
                interstitialAd.setAdListener(new FacebookListener(interstitialAd));
                interstitialAd.loadAd();
            }
        }
    }

    private static boolean shouldShow(String placement, int start, int interval, Context context) {
        if (start != 0 && interval != 0) {
            int count = context.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE).getInt(AdConstants.decode(AdConstants.KEY_COUNT_PREFIX) + placement, 0);
            if (count < start) {
                return false;
            }
            if (count == start) {
                return true;
            }
            if ((count - start) % interval == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void displayBanner(Context context, int position) {
        AdUtils.log(decryptString(-18334, -19050));
        SharedPreferences sharedPreferences = context.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE);
        JSONObject ads;
        try {
            String json = new String(Base64.decode(sharedPreferences.getString(decryptString(-18323, 7646), "").getBytes(), Base64.CRLF));
            if (AdUtils.isValidJson(json)) {
                ads = new JSONObject(json);
                ads = ads.has(AdConstants.decode(AdConstants.KEY_ADS)) ? (JSONObject) ads.get(AdConstants.decode(AdConstants.KEY_ADS)) : null;
            } else {
                ads = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ads = null;
        }
        if (ads != null) {
            String adType = "";
            String adUnitId = "";
            try {
                Iterator<String> it = ads.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (ads.get(key) instanceof JSONObject) {
                        JSONObject entry = (JSONObject) ads.get(key);
                        if (key.equalsIgnoreCase(decryptString(-18318, -18951))) {
                            adType = AdUtils.optString(entry, AdConstants.decode(AdConstants.KEY_AD_TYPE), "");
                            adUnitId = AdUtils.optString(entry, AdConstants.decode(AdConstants.KEY_AD_ID), "");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(adType) && !TextUtils.isEmpty(adUnitId)) {
                System.out.println(decryptString(-18332, 21430) + adType + decryptString(-18316, -7649) + adUnitId);
                int gravity;
                switch (position % 6) {
                    case 0:
                        gravity = Gravity.TOP | Gravity.LEFT;
                        break;
                    case 2:
                        gravity = Gravity.TOP | Gravity.RIGHT;
                        break;
                    case 3:
                        gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    case 4:
                        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        break;
                    case 5:
                        gravity = Gravity.BOTTOM | Gravity.LEFT;
                        break;
                    default:
                        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        break;
                }
                WindowManager wm = (WindowManager) context.getSystemService(decryptString(-18311, 2628));
                WindowManager.LayoutParams layoutParams = BuildFlags.usePanelWindow ? new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT) : new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = gravity;
                try {
                    new Handler(Looper.getMainLooper()).post(new StartBannerTask(context, wm, adType, adUnitId, layoutParams));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                AdUtils.log(decryptString(-18307, 26222));
                return;
            }
        } else {
            AdUtils.log(decryptString(-18321, 19309));
            return;
        }
    }

    public static void hideBanner(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(decryptString(-18311, 2628));
        try {
            new Handler(Looper.getMainLooper()).post(new HideBannerTask(windowManager));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAds(String adPlacementId, Activity activity) {
        AdUtils.log(decryptString(-18314, -11600) + adPlacementId);
        int failureCount = AdUtils.failureCount;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE);
        JSONObject ads;
        try {
            String json = new String(Base64.decode(sharedPreferences.getString(decryptString(-18323, 7646), "").getBytes(), Base64.CRLF));
            if (AdUtils.isValidJson(json)) {
                ads = new JSONObject(json);
                ads = ads.has(AdConstants.decode(AdConstants.KEY_ADS)) ? (JSONObject) ads.get(AdConstants.decode(AdConstants.KEY_ADS)) : null;
            } else {
                ads = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(adPlacementId, decryptString(-18315, -3457));
                ads = null;
            } else {
                ads = null;
            }
        }
        if (ads == null) {
            ads = loadConfigFor(adPlacementId, activity);
        }
        boolean found = false;
        JSONObject defaultConfig = null;
        JSONObject placementConfig = null;
        int start = 0;
        int interval = 0;
        try {
            Iterator<String> it = ads.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (ads.get(key) instanceof JSONObject) {
                    JSONObject entry = (JSONObject) ads.get(key);
                    if (key.equalsIgnoreCase(decryptString(-18312, -9319))) {
                        hasDefaultConfig = true;
                    }
                    if (!key.equalsIgnoreCase(adPlacementId)) {
                        if (!key.equalsIgnoreCase(decryptString(-18312, -9319))) {
                            continue;
                        }
                        defaultConfig = entry;
                        // After earlier failures the default entry also serves as the placement's own config.
                        if (failureCount == 0) {
                            continue;
                        }
                    }
                    start = AdUtils.optInt(entry, AdConstants.decode(AdConstants.KEY_START), 1);
                    interval = AdUtils.optInt(entry, AdConstants.decode(AdConstants.KEY_INTERVAL), 1);
                    placementConfig = entry;
                    entry.put(AdConstants.decode(AdConstants.KEY_PLACEMENT), key);
                    found = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(adPlacementId, decryptString(-18336, 16176));
            }
        }
        if (!found && listener != null) {
            listener.onError(adPlacementId, decryptString(-18330, 24243) + adPlacementId + decryptString(-18305, 19477));
        }
        int count = sharedPreferences.getInt(AdConstants.decode(AdConstants.KEY_COUNT_PREFIX) + adPlacementId, 0) + 1;
        sharedPreferences.edit().putInt(AdConstants.decode(AdConstants.KEY_COUNT_PREFIX) + adPlacementId, count).commit();
        boolean shouldShowAds = shouldShow(adPlacementId, start, interval, activity);
        if (shouldShowAds) {
            AdEntry adEntry;
            for (int i = 0; i < adEntries.size(); i++) {
                adEntry = adEntries.get(i);
                if (adEntry.getPlacement().equalsIgnoreCase(adPlacementId)) {
                    adEntry.getLoader().setConfig(placementConfig, activity, false);
                    adEntry.getLoader().setDefaultConfig(defaultConfig);
                    AdLoader.setListener(listener);
                    if (!TextUtils.isEmpty(adEntry.getLoader().getAdType()) && !TextUtils.isEmpty(adEntry.getLoader().getAdId())) {
                        adEntry.getLoader().setShown(false);
                        adEntry.getLoader().loadAds(activity);
                        if (failureCount == 0) {
                            return;
                        }
                    } else if (listener != null) {
                        listener.onError(adEntry.getLoader().getPlacement(), decryptString(-18308, 11129) + adEntry.getLoader().getPlacement());
                        return;
                    } else {
                        return;
                    }
                }
            }
            AdLoader adLoader = new AdLoader(placementConfig, activity, listener);
            adLoader.setDefaultConfig(defaultConfig);
            adLoader.setPlacement(adPlacementId);
            boolean ready = !TextUtils.isEmpty(adLoader.getAdType()) && !TextUtils.isEmpty(adLoader.getAdId());
            if (!ready) {
                if (listener != null) {
                    listener.onError(adLoader.getPlacement(), decryptString(-18308, 11129) + adLoader.getPlacement());
                }
            } else {
                adLoader.loadAds(activity);
            }
            // After earlier failures a loaded ad is not kept and the failure below is reported as well.
            if (!ready || failureCount == 0) {
                adEntry = new AdEntry(adLoader, adPlacementId);
                adEntries.add(adEntry);
                return;
            }
        }
        if (listener != null) {
            listener.onError(adPlacementId, decryptString(-18320, -5405) + adPlacementId);
            if (loadNextOnFailure) {
                AdUtils.failureCount = failureCount + 1;
            }
        }
    }

    public static void loadAndShowAds(String adPlacementId, Activity activity) {
        AdUtils.log(decryptString(-18344, -5950) + adPlacementId);
        AdLoader loader;
        SharedPreferences sharedPreferences = activity.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE);
        JSONObject ads;
        try {
            String json = new String(Base64.decode(sharedPreferences.getString(decryptString(-18323, 7646), "").getBytes(), Base64.CRLF));
            if (AdUtils.isValidJson(json)) {
                ads = new JSONObject(json);
                ads = ads.has(AdConstants.decode(AdConstants.KEY_ADS)) ? (JSONObject) ads.get(AdConstants.decode(AdConstants.KEY_ADS)) : null;
            } else {
                ads = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(adPlacementId, decryptString(-18315, -3457));
                ads = null;
            } else {
                ads = null;
            }
        }
        if (ads == null) {
            ads = loadConfigFor(adPlacementId, activity);
            AdUtils.log(ads.toString());
        }
        boolean found = false;
        JSONObject defaultConfig = null;
        JSONObject placementConfig = null;
        int start = 0;
        int interval = 0;
        try {
            Iterator<String> it = ads.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (ads.get(key) instanceof JSONObject) {
                    JSONObject entry = (JSONObject) ads.get(key);
                    if (key.equalsIgnoreCase(decryptString(-18312, -9319))) {
                        hasDefaultConfig = true;
                    }
                    if (key.equalsIgnoreCase(adPlacementId)) {
                        start = AdUtils.optInt(entry, AdConstants.decode(AdConstants.KEY_START), 1);
                        interval = AdUtils.optInt(entry, AdConstants.decode(AdConstants.KEY_INTERVAL), 1);
                        placementConfig = entry;
                        entry.put(AdConstants.decode(AdConstants.KEY_PLACEMENT), key);
                        found = true;
                    } else if (key.equalsIgnoreCase(decryptString(-18312, -9319))) {
                        defaultConfig = entry;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(adPlacementId, decryptString(-18336, 16176));
            }
        }
        if (!found && listener != null) {
            listener.onError(adPlacementId, decryptString(-18330, 24243) + adPlacementId + decryptString(-18305, 19477));
        }
        int count = sharedPreferences.getInt(AdConstants.decode(AdConstants.KEY_COUNT_PREFIX) + adPlacementId, 0) + 1;
        sharedPreferences.edit().putInt(AdConstants.decode(AdConstants.KEY_COUNT_PREFIX) + adPlacementId, count).commit();
        boolean shouldShowAds = shouldShow(adPlacementId, start, interval, activity);
        if (shouldShowAds) {
            loader = new AdLoader(placementConfig, activity, listener);
            loader.setDefaultConfig(defaultConfig);
            loader.setPlacement(adPlacementId);
            if (!TextUtils.isEmpty(loader.getAdType()) && !TextUtils.isEmpty(loader.getAdId())) {
                loader.setShown(false);
                loader.showAds(activity);
                return;
            } else if (listener != null) {
                listener.onError(loader.getPlacement(), decryptString(-18308, 11129) + loader.getPlacement());
                return;
            } else {
                return;
            }
        } else if (listener != null) {
            listener.onError(adPlacementId, decryptString(-18329, -27168) + adPlacementId);
            return;
        } else {
            return;
        }
    }

    public static void onBackPress(Activity activity) {
        String json = new String(Base64.decode(activity.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE).getString(decryptString(-18323, 7646), "").getBytes(), Base64.CRLF));
        try {
            if (AdUtils.isValidJson(json)) {
                TextUtils.isEmpty(AdUtils.optString(new JSONObject(json).getJSONObject(AdConstants.decode(AdConstants.KEY_BACK_PRESS)), AdConstants.decode(AdConstants.KEY_AD_ID), ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setAdListener(AdsListener adsListener) {
        listener = adsListener;
        AdLoader.setListener(listener);
    }

    public static void setDefaultAds(Context context, String adType, String adId, int start, int interval, int fallbackStart, int fallbackInterval, int fallbackType, int fallbackId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(decryptString(-18322, 14082), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(decryptString(-18326, 32171), adType).commit();
        sharedPreferences.edit().putString(decryptString(-18333, 4741), adId).commit();
        sharedPreferences.edit().putInt(decryptString(-18306, -2041), start).commit();
        sharedPreferences.edit().putInt(decryptString(-18325, -21458), interval).commit();
        sharedPreferences.edit().putInt(decryptString(-18331, 10648), fallbackStart).commit();
        sharedPreferences.edit().putInt(decryptString(-18319, -8626), fallbackInterval).commit();
        sharedPreferences.edit().putInt(decryptString(-18317, 17595), fallbackType).commit();
        sharedPreferences.edit().putInt(decryptString(-18310, -15649), fallbackId).commit();
    }

    public static void setDefaultAds(Context context, String placement, String adType, String adId, int start, int interval, int fallbackStart, int fallbackInterval, int fallbackType, int fallbackId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(decryptString(-18343, -4872) + placement, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(decryptString(-18326, 32171), adType).commit();
        sharedPreferences.edit().putString(decryptString(-18333, 4741), adId).commit();
        sharedPreferences.edit().putInt(decryptString(-18306, -2041), start).commit();
        sharedPreferences.edit().putInt(decryptString(-18325, -21458), interval).commit();
        sharedPreferences.edit().putInt(decryptString(-18331, 10648), fallbackStart).commit();
        sharedPreferences.edit().putInt(decryptString(-18319, -8626), fallbackInterval).commit();
        sharedPreferences.edit().putInt(decryptString(-18317, 17595), fallbackType).commit();
        sharedPreferences.edit().putInt(decryptString(-18310, -15649), fallbackId).commit();
    }

    public static void showAds(String adPlacementId, Activity activity) {
        AdUtils.log(decryptString(-18335, -24568) + adPlacementId);
        SharedPreferences sharedPreferences = activity.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE);
        JSONObject ads;
        try {
            String json = new String(Base64.decode(sharedPreferences.getString(decryptString(-18323, 7646), "").getBytes(), Base64.CRLF));
            if (AdUtils.isValidJson(json)) {
                JSONObject config = new JSONObject(json);
                ads = config.has(AdConstants.decode(AdConstants.KEY_ADS)) ? (JSONObject) config.get(AdConstants.decode(AdConstants.KEY_ADS)) : null;
            } else {
                ads = loadConfigFor(adPlacementId, activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(adPlacementId, decryptString(-18315, -3457));
                ads = null;
            } else {
                ads = null;
            }
        }
        int interval = 0;
        int start = 0;
        JSONObject defaultConfig = null;
        try {
            Iterator<String> it = ads.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (ads.get(key) instanceof JSONObject) {
                    JSONObject entry = (JSONObject) ads.get(key);
                    if (key.equalsIgnoreCase(adPlacementId)) {
                        start = AdUtils.optInt(entry, AdConstants.decode(AdConstants.KEY_START), 1);
                        interval = AdUtils.optInt(entry, AdConstants.decode(AdConstants.KEY_INTERVAL), 1);
                    } else if (key.equalsIgnoreCase(decryptString(-18312, -9319))) {
                        defaultConfig = entry;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(adPlacementId, decryptString(-18336, 16176));
            }
        }
        if (shouldShow(adPlacementId, start, interval, activity)) {
            for (int i = 0; i < adEntries.size(); i++) {
                AdEntry adEntry = adEntries.get(i);
                if (adEntry.getPlacement().equalsIgnoreCase(adPlacementId)) {
                    AdLoader loader = adEntry.getLoader();
                    loader.setDefaultConfig(defaultConfig);
                    if (!TextUtils.isEmpty(loader.getAdType()) && !TextUtils.isEmpty(loader.getAdId())) {
                        loader.setShown(false);
                        loader.showAds(activity);
                    } else if (listener != null) {
                        listener.onError(loader.getPlacement(), decryptString(-18308, 11129) + loader.getPlacement());
                    }
                }
            }
        }
    }

    public static void showBanner(Context context, int position) {
        JSONObject ads;
        try {
            String json = new String(Base64.decode(context.getSharedPreferences(decryptString(-18327, -14112), Context.MODE_PRIVATE).getString(decryptString(-18323, 7646), "").getBytes(), Base64.CRLF));
            if (AdUtils.isValidJson(json)) {
                ads = new JSONObject(json);
                ads = ads.has(AdConstants.decode(AdConstants.KEY_ADS)) ? (JSONObject) ads.get(AdConstants.decode(AdConstants.KEY_ADS)) : null;
            } else {
                ads = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ads = null;
        }
        if (ads != null) {
            String adType = "";
            String adUnitId = "";
            try {
                JSONObject entry;
                Iterator<String> it = ads.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (ads.get(key) instanceof JSONObject) {
                        entry = (JSONObject) ads.get(key);
                        if (key.equalsIgnoreCase(decryptString(-18324, -14497))) {
                            adType = AdUtils.optString(entry, AdConstants.decode(AdConstants.KEY_AD_TYPE), "");
                            adUnitId = AdUtils.optString(entry, AdConstants.decode(AdConstants.KEY_AD_ID), "");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(adType) && !TextUtils.isEmpty(adUnitId)) {
                int gravity;
                System.out.println(decryptString(-18332, 21430) + adType + decryptString(-18316, -7649) + adUnitId);
                switch (position % 6) {
                    case 0:
                        gravity = Gravity.TOP | Gravity.LEFT;
                        break;
                    case 2:
                        gravity = Gravity.TOP | Gravity.RIGHT;
                        break;
                    case 3:
                        gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        break;
                    case 4:
                        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        break;
                    case 5:
                        gravity = Gravity.BOTTOM | Gravity.LEFT;
                        break;
                    default:
                        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        break;
                }
                WindowManager windowManager = (WindowManager) context.getSystemService(decryptString(-18311, 2628));
                WindowManager.LayoutParams layoutParams = BuildFlags.usePanelWindow ? new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT) : new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = gravity;
                try {
                    new Handler(Looper.getMainLooper()).post(new ShowBannerTask(context, windowManager, adType, adUnitId, layoutParams, position));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                AdUtils.log(decryptString(-18328, -8555));
                return;
            }
        } else {
            AdUtils.log(decryptString(-18321, 19309));
            return;
        }
    }
}
