/*
 * Collects the attribute id arrays that two custom views read, each with a fixed index order; the
 * outer class and the nested one only carry constants and cannot be instantiated.
 */
package cn.quaravio.silk;

/**
 * 自定义控件读取的属性，按控件读取时用的下标排列
 */
public final class AttrIds {

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private AttrIds() {
    }

    /**
     * Moving an id inside an array shifts the index of every id after it, so the index used by the
     * reading view must change with it.
     */
    public static final class Styleables {

        private Styleables() {
        }

        /**
         * 0 默认边框色，1 边框色，2 边框宽，3 边框圆角，4 密码点颜色，5 密码点宽，6 密码点半径，7 密码长度
         */
        public static final int[] PasswordInputView = {R.attr.pivRectColor, R.attr.pivBorderColor,
                R.attr.pivBorderWidth, R.attr.pivBorderRadius, R.attr.pivPasswordColor, R.attr.pivPasswordWidth,
                R.attr.pivPasswordRadius, R.attr.pivPasswordLength};

        /**
         * 0 箭头颜色，1 隐藏箭头，2 背景，3 文字颜色
         */
        public static final int[] NiceSpinner = {R.attr.arrowTint, R.attr.hideArrow, R.attr.backgroundSelector,
                R.attr.textTint};
    }
}
