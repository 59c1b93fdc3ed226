package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903296;
        public static int keylines = 2130903545;
        public static int layout_anchor = 2130903555;
        public static int layout_anchorGravity = 2130903556;
        public static int layout_behavior = 2130903557;
        public static int layout_dodgeInsetEdges = 2130903602;
        public static int layout_insetEdge = 2130903611;
        public static int layout_keyline = 2130903612;
        public static int statusBarBackground = 2130903855;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131230806;
        public static int end = 2131230872;
        public static int left = 2131230919;
        public static int none = 2131230989;
        public static int right = 2131231019;
        public static int start = 2131231071;
        public static int top = 2131231121;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131690502;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = new int[]{2130903545, 2130903855};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130903555, 2130903556, 2130903557, 2130903602, 2130903611, 2130903612};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        private styleable() {
        }
    }
}
