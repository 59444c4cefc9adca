package androidx.fragment;

public final class R {

    public static final class anim {
    }

    public static final class animator {
        public static final int a = 2130837514;
        public static final int b = 2130837515;
        public static final int c = 2130837516;
        public static final int d = 2130837517;
        public static final int e = 2130837518;
        public static final int f = 2130837519;
    }

    public static final class id {
        public static final int a = 2131362145;
        public static final int b = 2131362605;
        public static final int c = 2131362769;
    }

    public static final class styleable {
        public static final int b = 0;
        public static final int c = 1;
        public static final int d = 2;
        public static final int f = 0;
        public static final int g = 1;
        public static final int[] a = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};
        public static final int[] e = {android.R.attr.name, android.R.attr.tag};
    }
}
