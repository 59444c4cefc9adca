package androidx.cardview;

public final class R {

    public static final class attr {
    }

    public static final class color {
    }

    public static final class dimen {
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] a = {android.R.attr.minWidth, android.R.attr.minHeight, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777};
    }
}
