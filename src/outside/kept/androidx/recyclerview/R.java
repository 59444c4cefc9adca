package androidx.recyclerview;

public final class R {

    public static final class attr {
    }

    public static final class color {
    }

    public static final class dimen {
        public static final int a = 2131165348;
        public static final int b = 2131165349;
        public static final int c = 2131165350;
        public static final int d = 2131165359;
    }

    public static final class drawable {
    }

    public static final class id {
        public static final int a = 2131362251;
    }

    public static final class integer {
    }

    public static final class layout {
    }

    public static final class string {
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int i = 0;
        public static final int j = 1;
        public static final int k = 2;
        public static final int l = 3;
        public static final int m = 4;
        public static final int n = 5;
        public static final int o = 6;
        public static final int p = 7;
        public static final int q = 8;
        public static final int r = 9;
        public static final int s = 10;
        public static final int[] a = {16843173, 16843551, 16844359, 2130968622, 2130968949};
        public static final int[] b = {2130968948, 2130969142};
        public static final int[] c = {16842931, 2130968954, 2130968955, 2130968956, 2130969000, 2130969009, 2130969010};
        public static final int[] d = {2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893, 2130968894};
        public static final int[] e = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968886, 2130968895, 2130968896, 2130968897, 2130969248};
        public static final int[] f = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] g = {16843173, 16844052};
        public static final int[] h = {16842948, 16842993, 2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968953, 2130969099, 2130969130, 2130969136};
    }
}
