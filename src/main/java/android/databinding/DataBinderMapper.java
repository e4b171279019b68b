package android.databinding;

/**
 * The app's binder mapper, which the data binding compiler writes for each app; the runtime's
 * ViewDataBinding reads the app's minimum SDK from it.
 */
class DataBinderMapper {
    /**
     * Must equal the app's minimum SDK, since the runtime reads it from here.
     */
    static final int TARGET_MIN_SDK = 21;
}
