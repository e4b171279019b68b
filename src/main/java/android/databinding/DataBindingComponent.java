package android.databinding;

/**
 * The app's data binding component, which the data binding compiler writes for each app: it
 * gives the bindings the instances of the binding adapters, and this app declares none.
 */
public interface DataBindingComponent {
}
